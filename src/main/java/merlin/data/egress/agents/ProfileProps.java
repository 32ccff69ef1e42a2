/*
 * Defines descriptors for occupant-profile properties and the fluent builders that create them.
 * Prop adds a group, a simulation key, a geometric flag and an optional error check to a
 * DisplayProp. UnaryProp keeps one value type, while DistProp stores a DistT value and converts to
 * and from a sampled value through functions given at build time. A builder is started by
 * buildUnaryProp or buildDistProp, which call init and attrGroup, then takes further attr* calls,
 * and attrToProp creates the property. ProfileFunctionProp and ProfileFunction1dProp wrap a
 * Function1dProp and forward names, descriptions and markers to it, and every property class here
 * serializes as a key-only OccProfile.SerializedProp.
 */
package merlin.data.egress.agents;

import java.io.ObjectStreamException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.property.IFormatValue;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.util.TypedProp;

public class ProfileProps {
    /**
     * Headings under which profile properties are grouped for display. NONE has an empty heading
     * and every other constant is localized through Intl.intl.
     */
    public static enum Group {
        NONE(""),
        APPEARANCE(Intl.intl("Appearance")),
        CHARACTERISTICS(Intl.intl("Characteristics")),
        MOVEMENT(Intl.intl("Movement")),
        RESTRICTIONS(Intl.intl("Restrictions")),
        DOOR_CHOICE(Intl.intl("Door Choice")),
        OUTPUT(Intl.intl("Output")),
        ADVANCED(Intl.intl("Advanced")),
        ADVANCED_SPEED(Intl.intl("Advanced Speed")),
        ANIMATION(Intl.intl("Animation")),
        ;
        /**
         * Passed to DisplayProp as the group display name, and returned directly by
         * getGroupDisplayName in the two function-wrapping property classes.
         */
        public final String displayStr;
        Group(final String displayStr) {
            this.displayStr = displayStr;
        }
    }

    /**
     * ProfT is the stored value type handed to DisplayProp. OccT only flows through to
     * IProfileProp; in DistProp it is the sampled type that toOccValue returns.
     */
    public static abstract class Prop<OccT, ProfT>
        extends DisplayProp<ProfT>
        implements IProfileProp<OccT, ProfT>
    {
        private static final long serialVersionUID = 1L;
        /**
         * Never null after construction, because the constructor substitutes the display key when
         * no separate simulation key is given.
         */
        public final Object simKey;
        public final Group group;
        public final boolean geometric;
        /**
         * May be null, in which case getValueErrors reports nothing.
         */
        public final IGetErrors<ProfT> getErrors;

        <PropT extends Prop<OccT, ProfT>> Prop(final Group group, final String key, final Object simKey, final Class<ProfT> type, final ProfT defVal, final boolean geometric,
                                               final String displayName, final String description,
                                               final IFormatValue<Object, ? super ProfT> formatValue,
                                               final ValEditorSupplier<ProfT> getValEditor,
                                               final IGetErrors<ProfT> getErrors,
                                               final Set<Object> markers,
                                               final IPropComparisonEditorSupplier<MerlinData, IProfileObj, ? super ProfT> comparisonEditorSupplier) {
            // A null group gives the same empty heading as Group.NONE, although the group field
            // itself still stores null.
            super(key, group != null ? group.displayStr : "", displayName, description, type, defVal, getValEditor, comparisonEditorSupplier, formatValue, markers);
            // Example: key "speed" built without attrSimKey gives getSimKey() == "speed"; with
            // attrSimKey(X) it returns X instead.
            this.simKey = simKey != null ? simKey : key;
            this.group = group;
            this.geometric = geometric;
            this.getErrors = getErrors;
        }

        /** we store keys only, not full objects */
        protected Object writeReplace() throws ObjectStreamException {
            // Serialization writes only the key, so formatters, editors and the error callback
            // never enter the stream.
            return new OccProfile.SerializedProp(getKey());
        }

        @Override
        public Object getSimKey() {
            return simKey;
        }

        @Override
        public String toString() {
            return "[OccProfile.Prop:"+key+"]";
        }

        @Override
        public boolean testMarker(Object marker) { return markers.contains(marker); }
        @Override
        public Stream<?> streamMarkers() { return markers.stream(); }

        @Override
        public void getValueErrors(MerlinData md, IMerlinObj owner, ProfT value, Consumer<? super SimError> errors) {
            // The check is optional, so a property built without attrGetErrors adds nothing to the
            // consumer.
            if (getErrors != null) {
                getErrors.get(md, owner, value, errors);
            }
        }
    }

    /**
     * BuilderT is the concrete builder type, so each attr* method can return it and subclass
     * methods stay available in a chain.
     */
    public static abstract class PropTBuilder<
            OccT, ProfT,
            PropT extends Prop<OccT, ProfT>,
            BuilderT extends PropTBuilder<OccT, ProfT, PropT, BuilderT>
        > extends TeciDisplayProps.TBuilder<ProfT, PropT, BuilderT>
    {
        /**
         * Defaults used when the matching attr* call is skipped: heading NONE, simulation key
         * falls back to the display key, not geometric, and no error check.
         */
        protected Group group = Group.NONE;
        protected Object simKey = null;
        protected boolean geometric = false;
        protected IGetErrors<ProfT> getErrors;

        /**
         * Only narrows the return type of the inherited init so chaining keeps the concrete
         * builder type.
         */
        protected BuilderT init(final String key, final Class<ProfT> type, final ProfT defVal, final String name, final String desc) {
            return (BuilderT)super.init(key, type, defVal, name, desc);
        }

        public BuilderT attrGroup(final Group group) {
            this.group = group;
            return (BuilderT)this;
        }

        public BuilderT attrSimKey(final Object key) {
            this.simKey = key;
            return (BuilderT)this;
        }

        /**
         * There is no way to clear the flag, so a builder that has called this always produces a
         * geometric property.
         */
        public BuilderT attrMarkGeometric() {
            this.geometric = true;
            return (BuilderT)this;
        }

        public BuilderT attrGetErrors(final IGetErrors<ProfT> getErrors) {
            this.getErrors = getErrors;
            return (BuilderT)this;
        }
    }

    /**
     * A property whose stored value is used as-is on the occupant side, because both type
     * parameters are T.
     */
    public static class UnaryProp<T>
        extends Prop<T, T>
        implements IProfilePropUnary<T>
    {
        private static final long serialVersionUID = 1L;
        <PropT extends UnaryProp<T>, MedT extends Mediator, ObjT extends IDomainObject<MedT>>
        UnaryProp(final Group group, final String key, final Object simKey, final Class<T> type, final T defVal, final boolean geometric,
                  final String displayName, final String description,
                  final IFormatValue<Object, ? super T> formatValue,
                  final ValEditorSupplier<T> getValEditor,
                  final IGetErrors<T> getErrors,
                  final Set<Object> markers,
                  final IPropComparisonEditorSupplier<MerlinData, IProfileObj, ? super T> comparisonEditorSupplier)
        {
            super(group, key, simKey, type, defVal, geometric, displayName, description, formatValue, getValEditor, getErrors, markers, comparisonEditorSupplier);
        }
    }

    public static class UnaryPropTBuilder<
            T,
            PropT extends UnaryProp<T>,
            BuilderT extends UnaryPropTBuilder<T, PropT, BuilderT>
        > extends PropTBuilder<T, T, PropT, BuilderT>
    {
        @Override
        public PropT attrToProp() {
            // Copies every collected builder field into a new UnaryProp. The key is cast to
            // String, so the builder's key must be a String.
            return (PropT)new UnaryProp<>(this.group, (String)this.key, this.simKey, this.type, this.defVal, this.geometric,
                                          this.name, this.desc, this.getFormatValue(), this.valEditorSupplier,
                                          this.getErrors, this.markers,
                                          this.comparisonEditorSupplier);
        }
    }

    public static class UnaryPropBuilder<T> extends UnaryPropTBuilder<T, UnaryProp<T>, UnaryPropBuilder<T>> { }

    /**
     * Turns a stored distribution value into one concrete sampled value. The profile and both
     * seeds are passed through unchanged from DistProp.toOccValue.
     */
    public static interface ISampleVal<SampledT, DistT> {
        SampledT sampleValue(OccProfile profile, DistT distVal, long profileSeed, long orientSeed);
    }

    public static class DistProp<SampledT, DistT>
        extends Prop<SampledT, DistT>
        implements IProfilePropDist<SampledT, DistT>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Fixed per property at build time through the builder's init and returned by getSeed.
         */
        public final long seed;
        public final Class<SampledT> sampledType;
        public final ValEditorSupplier<SampledT> getSampledValEditor;
        /**
         * Maps a single sampled value back to a stored value, and is used by toProfileValue.
         */
        public final Function<? super SampledT, ? extends DistT> newConstValue;
        public final ISampleVal<SampledT, DistT> sampleValue;

        public DistProp(final Group group, final String key, final Object simKey, final long seed, final Class<DistT> distType, final Class<SampledT> sampledType, final DistT defVal, final boolean geometric,                               final String displayName,
                        final String description,
                        final IFormatValue<Object, ? super DistT> formatValue,
                        final ValEditorSupplier<DistT> getValEditor,
                        final ValEditorSupplier<SampledT> getDistValEditor,
                        final IGetErrors<DistT> getErrors,
                        final Function<? super SampledT, ? extends DistT> newConstValue,
                        final Function<? super DistProp<SampledT, DistT>, ? extends ISampleVal<SampledT, DistT>> getSampleValue,
                        final Set<Object> markers,
                        final IPropComparisonEditorSupplier<MerlinData, IProfileObj, ? super DistT> comparisonEditorSupplier)
        {
            super(group, key, simKey, distType, defVal, geometric, displayName, description, formatValue, getValEditor, getErrors, markers, comparisonEditorSupplier);
            this.sampledType = sampledType;
            this.getSampledValEditor = getDistValEditor;
            this.newConstValue = newConstValue;
            // The sampler factory receives this half-built property. Seed is assigned on the next
            // line, so a factory that reads seed during apply sees 0 and should keep the property
            // and read it later. A null factory throws NullPointerException here.
            this.sampleValue = getSampleValue.apply(this);
            this.seed = seed;
        }

        @Override
        public long getSeed() { return this.seed; }
        @Override
        public Class<DistT> getDistType() { return this.type; }
        @Override
        public Class<SampledT> getSampledType() { return this.sampledType; }
        @Override
        public ValEditorSupplier<SampledT> getSampledValEditor() { return this.getSampledValEditor; }
        @Override
        public DistT toProfileValue(final SampledT val) { return this.newConstValue.apply(val); }
        @Override
        public SampledT toOccValue(final OccProfile profile, final DistT distVal, final long profileSeed, final long orientSeed) {
            // Sampling is fully delegated to the ISampleVal that the factory produced in the
            // constructor.
            return this.sampleValue.sampleValue(profile, distVal, profileSeed, orientSeed);
        }
    }

    public static class DistPropTBuilder<
            SampledT, DistT,
            PropT extends DistProp<SampledT, DistT>,
            BuilderT extends DistPropTBuilder<SampledT, DistT, PropT, BuilderT>
        > extends PropTBuilder<SampledT, DistT, PropT, BuilderT>
    {
        /**
         * Stays null and 0 unless the builder's init sets them, so buildDistProp or init must run
         * before attrToProp.
         */
        protected Class<SampledT> sampledType = null;
        protected long seed = 0;
        protected IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor;

        protected Function<? super SampledT, ? extends DistT> valFromSample;
        protected Function<? super PropT, ? extends ISampleVal<SampledT, DistT>> getSampleValue;

        /**
         * distType becomes the DisplayProp value type, while sampledType and seed are kept for
         * DistProp only.
         */
        protected BuilderT init(final String key, final Class<DistT> distType, final Class<SampledT> sampledType, final DistT defVal, final String name, final String desc, final long seed) {
            super.init(key, distType, defVal, name, desc);
            this.sampledType = sampledType;
            this.seed = seed;
            return (BuilderT)this;
        }

        /**
         * Supplies the editor for a single sampled value, kept apart from the editor for the whole
         * distribution value.
         */
        public BuilderT attrSampledValEditor(final IDisplayProp.ValEditorSupplier<SampledT> editor) {
            getSampledValEditor = editor;
            return (BuilderT)this;
        }

        /**
         * Stored as a factory rather than a sampler, because the sampler can only be made once the
         * DistProp it belongs to exists.
         */
        public BuilderT attrSampleVal(final Function<? super PropT, ? extends ISampleVal<SampledT, DistT>> getSampleValue) {
            this.getSampleValue = getSampleValue;
            return (BuilderT)this;
        }

        /**
         * Required: attrToProp asserts it is set and passes it on as DistProp's newConstValue.
         */
        public BuilderT attrValFromSample(final Function<? super SampledT, ? extends DistT> valFromSample) {
            this.valFromSample = valFromSample;
            return (BuilderT)this;
        }

        @Override
        public PropT attrToProp() {
            // The asserts only run when assertions are enabled. Without them, a missing sampler
            // factory fails with NullPointerException inside the DistProp constructor, and a
            // missing conversion only fails on the first toProfileValue call.
            assert valFromSample != null : String.format("%s(%s) must supply attrNewConstValue", this.key.toString(), this.name);
            assert getSampleValue != null : String.format("%s(%s) must supply attrSampleVal", this.key.toString(), this.name);
            // Built with the raw DistProp type, so the result is cast unchecked to PropT.
            return (PropT)new DistProp(this.group, (String)this.key, this.simKey, this.seed, this.type, this.sampledType, this.defVal, this.geometric,
                                         this.name, this.desc, this.getFormatValue(), this.valEditorSupplier,
                                         this.getSampledValEditor, this.getErrors, this.valFromSample, this.getSampleValue,
                                         this.markers, this.comparisonEditorSupplier);
        }
    }

    public static class DistPropBuilder<SampledT, DistT>
        extends DistPropTBuilder<SampledT, DistT, DistProp<SampledT, DistT>, DistPropBuilder<SampledT, DistT>>
    { }

    /**
     * A property whose value is an IProfileFunction, taking its key, names and markers from the
     * wrapped Function1dProp. Its default value is always FromLevelFundamental.INSTANCE, and no
     * errors are ever reported.
     */
    public static class ProfileFunctionProp
        extends TypedProp<OccProfile.IProfileFunction>
        implements IProfilePropUnary<OccProfile.IProfileFunction>
    {
        private static final long serialVersionUID = 1L;

        public final Group group;
        public final Function1dProp fprop;

        public ProfileFunctionProp(final Group group, final Function1dProp fprop) {
            // Passes an empty marker set to TypedProp, but testMarker and streamMarkers answer
            // from fprop instead.
            super(fprop.key, OccProfile.IProfileFunction.class, OccProfile.FromLevelFundamental.INSTANCE, Set.of());
            this.group = group;
            this.fprop = fprop;
        }
        @Override
        public String getGroupDisplayName() { return this.group.displayStr; }
        @Override
        public String getDisplayName() { return this.fprop.getDisplayName(); }
        /**
         * The simulation key is always the wrapped property's key, so it equals this property's
         * key.
         */
        @Override
        public Object getSimKey() { return this.fprop.key; }
        @Override
        public String getDisplayDesc() { return this.fprop.getDisplayDesc(); }

        @Override
        public ValEditorSupplier<OccProfile.IProfileFunction> getValEditorSupplier() {
            // Each editor call opens the sloped-fundamental editor with a starting function. That
            // is the default's inner function when the default is a ConstProfileFunction, and
            // otherwise a constant zero in the y unit type of fprop.
            return (core, getInliner) -> OccProfile.newSlopedFundEditor(this,
                    () -> this.defVal instanceof OccProfile.ConstProfileFunction
                          ? ((OccProfile.ConstProfileFunction)this.defVal).function
                          : new ConstFunction1d(SIUS.newud(0.0, this.fprop.y.unitType)));
        }
        @Override
        public String formatValue(final Object src, final OccProfile.IProfileFunction value) {
            // Applying the value to null yields a constant function, or null when there is none. A
            // constant that equals one of fprop's predefined functions is shown by that entry's
            // short description, and any other value uses its own format().
            final IFunction1d constFunc = value.apply(null);
            if (constFunc != null) {
                // Predefined entries with a null func are skipped, and the first match in array
                // order wins.
                final Optional<Function1dProp.PredefFunction> pre = Stream.of(this.fprop.predef).filter(p -> p.func != null && p.func.equals(constFunc)).findFirst();
                if (pre.isPresent())
                    return pre.get().shortDesc;
            }
            return value.format();
        }
        @Override
        public void getValueErrors(final MerlinData md, final IMerlinObj owner, final OccProfile.IProfileFunction value, final Consumer<? super SimError> errors) { }
        @Override
        public ProfileFunctionProp asProp() { return this; }
        @Override
        public boolean testMarker(Object marker) { return this.fprop.testMarker(marker); }
        @Override
        public Stream<?> streamMarkers() { return this.fprop.streamMarkers(); }
        /**
         * Returns null, so no comparison editor is offered for this property.
         */
        public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, OccProfile.IProfileFunction> getComparisonEditorSupplier() {
            return null;
        }
        /** we store keys only, not full objects */
        protected Object writeReplace() throws ObjectStreamException {
            return new OccProfile.SerializedProp(getKey());
        }
    }

    /**
     * Exposes a Function1dProp directly as a profile property holding an IFunction1d, taking its
     * key, default value and markers from the wrapped property.
     */
    public static class ProfileFunction1dProp
        extends TypedProp<IFunction1d>
        implements IProfilePropUnary<IFunction1d>
    {
        private static final long serialVersionUID = 1L;
        public final Group group;
        public final Function1dProp fprop;

        public ProfileFunction1dProp(final Group group, final Function1dProp fprop) {
            super(fprop.key, IFunction1d.class, fprop.defVal, fprop.markers);
            this.group = group;
            this.fprop = fprop;
        }
        @Override
        public String getGroupDisplayName() { return this.group.displayStr; }
        @Override
        public String getDisplayName() { return this.fprop.getDisplayName(); }
        @Override
        public Object getSimKey() { return this.fprop.key; }
        @Override
        public String getDisplayDesc() { return this.fprop.getDisplayDesc(); }

        @Override
        public ValEditorSupplier<IFunction1d> getValEditorSupplier() {
            // Reuses the wrapped property's editor unchanged, unlike ProfileFunctionProp, which
            // builds its own.
            return this.fprop.getValEditorSupplier();
        }
        @Override
        public String formatValue(final Object src, final IFunction1d value) {
            // Formats in the current display units from MerlinUtil rather than in stored SI units.
            return value.format(MerlinUtil.getDisplayUnitSupplier());
        }
        @Override
        public void getValueErrors(final MerlinData md, final IMerlinObj owner, final IFunction1d value, final Consumer<? super SimError> errors) { }
        @Override
        public ProfileFunction1dProp asProp() { return this; }
        /**
         * Gives a profile-function view of the same wrapped property, so both objects share the
         * same key, group and names.
         */
        public ProfileFunctionProp toProfileFunctionProp() { return new ProfileFunctionProp(this.group, this.fprop); }
        /**
         * Returns null, so no comparison editor is offered for this property.
         */
        public <MedT extends Mediator, ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, IFunction1d> getComparisonEditorSupplier() {
            return null;
        }
        /** we store keys only, not full objects */
        protected Object writeReplace() throws ObjectStreamException {
            return new OccProfile.SerializedProp(getKey());
        }
    }

    /**
     * Error check called by Prop.getValueErrors with the model, the owning object and the value.
     * It reports problems by passing SimError objects to the consumer rather than by returning
     * them.
     */
    static interface IGetErrors<T> {
        public void get(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors);
    }

    /**
     * Starts a unary builder with the key, type, default value, names and heading. The caller
     * chains any further attr* calls and finishes with attrToProp.
     */
    public static <T> UnaryPropBuilder<T> buildUnaryProp(final Group group, final String key, final Class<T> type, final T defVal, final String displayName, final String description) {
        return (UnaryPropBuilder)new UnaryPropBuilder<T>()
                         .init(key, type, defVal, displayName, description)
                         .attrGroup(group);
    }

    /**
     * Starts a distribution builder in the same way and also fixes its seed and sampled type. The
     * caller must still supply attrValFromSample and attrSampleVal before attrToProp.
     */
    public static <SampledT, DistT>
    DistPropBuilder<SampledT, DistT> buildDistProp(final Group group, final String key, final long seed, final Class<DistT> distType, final Class<SampledT> sampledType, final DistT defVal, final String displayName, final String description) {
        return (DistPropBuilder)new DistPropBuilder<SampledT, DistT>()
                         .init(key, distType, sampledType, defVal, displayName, description, seed)
                         .attrGroup(group);
    }
}
