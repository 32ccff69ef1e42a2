package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Composite implementation that collects a collection of {@link IMerlinObj}s and adds properties to support setting and getting
 * over a collection
 * 
 *
 * @param <ObjT> the type of {@link IMerlinObj} the group contains
 */
public class GeomComposite<ObjT extends IMerlinObj> extends Composite<ObjT> {


////////////////////////////////////////
// Class data

private static final long serialVersionUID = 6410485383956905837L;

/**
 * Visibility of this group alone, ignoring the hierarchy. The effective value is read through
 * MerlinData.VISIBILITY.
 */
private boolean d_visible = true;

public static final PropertyDefs<GeomComposite< ? extends IMerlinObj >> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(
		theUtil.makeGeneric(GeomComposite.class), null, Composite.PROP_TYPES);




/** set of contained items*/
@SuppressWarnings("hiding")
protected static final TypedProp<Set< IMerlinObj >> CHILDREN = Composite.CHILDREN;

/**
 * The actual visibility state of this entity, ignoring hierarchy.
 */
protected static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps
		.build( "GeomComposite.VISIBILITY", true)
		.attrMarkers( MerlinData.VISIBILITY_MARKER )
		.attrStoreAsPlainOldData( PROP_TYPES )
		.attrGetter( (GeomComposite<?> obj) -> obj.getLocalVisibility(), Stream.empty() )
		.attrSetter( (BiConsumer<GeomComposite<?>, Boolean>) (obj, val) -> obj.setLocalVisibility(val), null )
		.attrSurrogateEquals( null )
		.attrFinish();


/**
 * Defines a visibility property on the given definitions that is backed by the locally stored visibility.
 * 
 * @param defs                     the definitions
 * @param includeInSurrogateEquals whether to include with surrogate equals
 * @return prop type
 */

protected static DisplayProp<Boolean> defineVisibilityLocally(
		PropertyDefs< ? extends GeomComposite< ? extends IMerlinObj > > defs, boolean includeInSurrogateEquals) {

	// This copy of the stored property serves as the getter's dependency for the wrapper defined
	// below.
	TypedProp<Boolean> local = defs.copyFrom(PROP_TYPES, STORED_VISIBILITY);

	// VISIBILITY on these definitions is a wrapper whose value is the locally stored field. Undo
	// restores STORED_VISIBILITY.
	PropertyDefsFramework.AttributeBuilder<GeomComposite<? extends IMerlinObj>, Boolean, DisplayProp<Boolean>> builder = defs
			.storeAsWrapper( MerlinData.VISIBILITY )
			.attrGetter( (Function<GeomComposite<?>, Boolean>) GeomComposite::getLocalVisibility, local)
			.attrSetter( (BiConsumer<GeomComposite<?>, Boolean>) GeomComposite::setLocalVisibility, null )
			.attrUndoPropRestore( false, STORED_VISIBILITY);
			
	// Exclusion is requested only when asked for, as STORED_VISIBILITY itself does.
	if (!includeInSurrogateEquals) {
		builder.attrSurrogateEquals( null );
	}
	
	return builder.attrFinish();
}

////////////////////////////////////////
// Constructor



/**
 * Create an empty composite with given name
 * 
 * @param name the name
 */
public GeomComposite(String name) {
	super(name);
}

////////////////////////////////////////
// IO

private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	
	// Field initializers do not run when a Serializable object is read back, so a field missing
	// from the stream would be false. For VER_0007 streams the field is seeded from the effective
	// visibility after the default fields are read.
	if (MerlinOIS.isVersion(in, MerlinIO.Version.VER_0007)) {
		// initialize the locally stored visibility from the effective visibility
		boolean visible = isVisible();
		d_visible = visible;
	}
}

////////////////////////////////////////
// Accessors

/**
 * {@inheritDoc} Returns a new GeomComposite instead
 */
@Override
public Composite< ? > newGroup( String name ) {
	// Overridden so that subgroups created from this group are also GeomComposites.
	return new GeomComposite<>( name );
}

/** {@inheritDoc} accepts all objects by default */
@Override
public Predicate<IMerlinObj> getFilter()
{
	return Filters.acceptAll();
}


@Override
public PropertyDefs< ? extends IMerlinObj > getAllLocalProperties()
{
	return PROP_TYPES;
}


@Override
@SuppressWarnings( "unchecked" )
public GeomComposite<ObjT> clone() {
	// The cast is unchecked because of the generic parameter.
	return (GeomComposite<ObjT>)super.clone();
}


protected final boolean getLocalVisibility() {
	return d_visible;
}

protected final void setLocalVisibility( boolean visible ) {
	// Setting an equal value is a no-op, so no change event fires.
	if (visible == d_visible) {
		return;
	}
	d_visible = visible;
	// The event names the stored property, not the VISIBILITY wrapper.
	changedEvt(STORED_VISIBILITY);
}


@Override
public final boolean isVisible() {
	// An unsupported value counts as visible.
	return getWithDetails(MerlinData.VISIBILITY).orElse( true );
}

@Override
public final void setVisible(boolean visible) {
	set(MerlinData.VISIBILITY, visible);
}

////////////////////////////////////////
// methods
/**
 * Gets the default name for a new group
 *
 * @return string naming group
 */
@Override
public String getNewGroupName()
{
	return Intl.intl( "Geometry Group" );
}



}
