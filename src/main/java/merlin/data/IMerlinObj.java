package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

/**
 * Base interface for objects held in {@link MerlinData}
 *
 */
public interface IMerlinObj  extends IDomainObject<MerlinData>, Serializable, Cloneable, INamed
{
    /** whether the name should be mutable through GUI and methods */
	@Override
	default boolean isSetNameSupported() { return MerlinUtil.isNonRoot(this); }

	/**
	 * Composites that report no children are skipped when supported properties are intersected.
	 */
	boolean isComposite();

    Collection< ? extends IMerlinObj > getChildren();


	/**
	 * sets the domain and (optionally) keeps track of a parent
	 * 
	 * this won't update the parent or child in any way, you must do it yourself
	 * 
	 * when re-opening, the domain should be set first, then all children, then all parents
	 * 
	 * @param domain  the domain
	 * @param parent  possible parent to store
	 */
	void setDomain(MerlinData domain, IMerlinObj parent);

	/**
	 * get the parent from the hierarchy of the domain
	 * 
	 * @return parent, or null if there is no domain
	 */
	default Object getParent() {
		// The parent is looked up in the domain hierarchy rather than stored on the object, so it
		// is null until a domain is set.
		return getDomain() != null ? getDomain().hierarchy.getParent(this) : null;
	};

	/**
	 * Clone for undo purposes. perform deep copy that will not include domain
	 *
	 * @return copied data
	 */
	Object clone();

	default boolean isPlaceholder() {
		return false;
	}

	/**
	 * {@inheritDoc} That is, implementors must define this behaviour
	 * 
	 */
	@Override
	public boolean equals(Object obj);

	/**
	 * {@inheritDoc} That is, implementors must define this behaviour
	 * 
	 */
	@Override
	public int hashCode();

	
	
	void restoreFrom(Object old);
	
	Object getRestoreObj();


	/** Get the id of this entity in the results, -1 by default */
	default long getResultsId() { return -1; }
	
	
	/**
	 * Selects which properties getSupportedProps reports for an object and its descendants.
	 */
	public static enum SupportMode {
		/**
		 * only return properties that are immediately supported locally by this object, ignoring descendants
		 */
		LOCAL_ONLY,
		/**
		 * only return properties that are supported by all descendants
		 */
		INTERSECTION,
		/**
		 * return the unified set of properties, no matter if any/all/none of the objects supports it
		 */
		UNION;
	}
	
	default boolean getScenariosSupported() {
		return true;
	}
	
	default Set<IDisplayProp<?>> getSupportedScenarioProps(PropertyDefs.ScenarioProps forWhat) {
		// When scenarios are not supported, the result is an immutable empty set, whatever the
		// definitions hold.
		if (!getScenariosSupported()) {
			return Set.of();
		}
		
		return getAllLocalProperties().getScenarioProps(forWhat);
	}
	
	Set<TypedProp<?>> getSupportedProps(SupportMode mode);
	
	
	PropertyDefs<? extends IMerlinObj> getAllLocalProperties();
	
	
	/**
	 * returns whether the property is currently supported by this object alone (if the property is supported on descendants, this does not check that)
	 * @param typ the property
	 * @return whether supported
	 */
	public default boolean isSupportedLocallyCurrently(TypedProp<?> typ) {
		// This reflects the current state. isSupportedLocallyEver asks whether the definitions
		// could ever hold the property.
		return getSupportedProps(SupportMode.LOCAL_ONLY).contains(typ);
	}
	
	
	/**
	 * same as {@link PropertyDefs#contains(TypedProp)} on {@link #getAllLocalProperties()}
	 * @param typ the property
	 * @return whether the property could be supported locally
	 */
	public default boolean isSupportedLocallyEver(TypedProp<?> typ) {
		return getAllLocalProperties().contains(typ);
	}
	
	public default Optional<UndoFramework.UndoOp> getUndoOpPropRestore(Collection< ? extends TypedProp< ? > > props) {
		MerlinData md = getDomain();
		// Without a domain, a minor empty undo operation is returned, so this branch never yields
		// an empty Optional.
		if (md == null)	return Optional.of(UndoFramework.MINOR_EMPTY_OP);
		
		return getAllLocalProperties().<IMerlinObj>getUndoOpPropRestore(md, this, props);
	}
	
	/** 
	 * notification that a proxy referring to this object was added
	 * @param added
	 */
	public default void notifyProxyAdded(Proxy< ? extends IMerlinObj > added) {
		// Checked only when assertions are enabled.
		assert added.getObj() == this;
	}
	
	/** 
	 * notification that a proxy referring to this object was removed
	 * @param removed
	 */
	public default void notifyProxyRemoved(Proxy< ? extends IMerlinObj > removed) {
		assert removed.getObj() == this;
	}
	
	public <T> void set(TypedProp<T> typ, T val);

	/** Sets a value under a property known only at run time (its value type unknown to the caller). */
	@SuppressWarnings("unchecked")
	public default void set(IPropertySet.Prop<?> prop, Object val) {
		set((TypedProp<Object>) prop, val);
	}
	
	public <T> PropValue<T> getWithDetails(TypedProp<T> typ);
	
	public default <T> T get(TypedProp<T> typ) {
		PropValue<T> propVal = getWithDetails(typ);
		// With assertions disabled, an unsupported property makes this return null instead of
		// failing.
		assert propVal.isSupported() : String.format("%s: Property expected to be supported: %s", this.getClass().getSimpleName(), typ);
		return propVal.orElse( null );
	}


	@Override
	public void setName(String val);
}
