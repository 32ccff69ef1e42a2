package merlin.data.egress.agents;

import merlin.data.IMerlinObj;

import thunderheadeng.util.TypedProp;

/**
 * An object that can store and return values for profile properties.
 */
public interface IProfileObj extends IMerlinObj {

    void initProfileValueStorage();

    /**
     * Stores the value for the property.
     * @return true on success
     */
    <T> boolean storeProfileValue(TypedProp<T> prop, T value, boolean attempt, boolean rmIfExists);

    /**
     * Retrieves and returns the value for the property from the object.
     * @param <T> the value type for the property
     * @param prop the profile property to obtain the value for
     */
    <T>  T retrieveProfileValue(TypedProp<T> prop, boolean get);
}
