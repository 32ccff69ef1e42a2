/*
 * Base for objects whose properties live in one PropertySet, which the property definitions expose
 * only for serialization; loadFrom copies both another instance's properties and its results id.
 */
package merlin.data;

import merlin.data.property.PropertyDefs;

import thunderheadeng.util.PropertySet;

/** A collection of properties that can be restored from another instance.
 *   Loading from another object also takes over its results id. */
public abstract class RestorableProperties extends AMerlinObj
{
    static final long serialVersionUID = 1L;

    public static final PropertyDefs<RestorableProperties> PROP_TYPES = PropertyDefs.defsRoot(RestorableProperties.class,
                                                                                              PropertyDefs.serializedOnly(obj -> obj.d_props, 
                                                                                                                                obj -> obj.d_props = new PropertySet()));
    

    public PropertySet d_props = new PropertySet();
    
    /**
     * Restores this object's properties from obj first, then adopts obj's results id, so
     * afterwards both objects carry the same id.
     */
    public void loadFrom(RestorableProperties obj)
    {
        restoreFrom(obj);
        setResultsId(obj.getResultsId());
    }
    
    @Override
    public String getName()                      {return this.getClass().getName();}
    @Override
    public void setName(String name)             {}
    @Override
    public boolean isSetNameSupported()          {return false;}
}
