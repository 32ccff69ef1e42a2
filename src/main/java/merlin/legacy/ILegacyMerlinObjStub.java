/*
 * Gives legacy classes read from older files default bodies for the listed IMerlinObj methods, so
 * they need only their own fields and conversion code. Each default starts with assert(false):
 * with assertions enabled any call throws AssertionError, and with them disabled it returns a
 * neutral value such as null, an empty set, false or an empty string.
 */
package merlin.legacy;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/** This interface is used to implement an Inteface "do nothing / not supported" stub for the
 * deprecated or "legacy" version of the {@link IMerlinObj} interface.  Objects of this
 * type are restricted to read-only use during deserialization.  <b>They should not be used/restored!</b> */
public interface ILegacyMerlinObjStub extends IMerlinObj {
	@Override
	default Object getRestoreObj() { assert(false); return this; }
	@Override
	default void restoreFrom( Object restoreObj ) { assert(false); }
	/**
	 * With assertions off, clone returns this same object rather than a copy.
	 */
	@Override
	default Object clone() { assert(false); return this; }
	@Override
	default PropertyDefs<? extends IMerlinObj > getAllLocalProperties() { assert(false); return null; }
	@Override
	default Set<IDisplayProp<?>> getSupportedScenarioProps( PropertyDefs.ScenarioProps filter ) { assert(false); return Set.of(); }
	@Override
	default Optional<UndoFramework.UndoOp> getUndoOpPropRestore( Collection<? extends TypedProp<?>> props )
	{ assert(false); return Optional.empty(); }
	@Override
	default boolean isSupportedLocallyEver( TypedProp<?> prop ) { assert(false); return false; }
	@Override
	default boolean isSupportedLocallyCurrently( TypedProp<?> prop ) { assert(false); return false; }
	@Override
	default String getName() { assert(false); return ""; }
	@Override
	default void setName( String name ) { assert(false); }
	@Override
	default boolean isSetNameSupported() { assert(false); return false; }
	/**
	 * With assertions off, get falls back to the property's default value, cast unchecked to the
	 * requested type.
	 */
	@Override
	default <T> T get(TypedProp<T> prop) { assert(false); return (T) prop.defVal; }
	/**
	 * getWithDetails reports the property as unsupported instead of giving a value.
	 */
	@Override
	default <T> PropValue<T> getWithDetails(TypedProp<T> prop) { assert(false); return PropValue.unsupported(); }
	@Override
	default <T> void set(TypedProp<T> prop, T val) { assert(false); }
	@Override
	default Set<TypedProp<?>> getSupportedProps( SupportMode mode ) { assert(false); return Set.of(); }
	@Override
	default boolean changedEvt(Object... changes) { assert(false); return false; }
}
