package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import thunderheadeng.util.theUtil;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

public class EgressConnectorState implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Shared instances for the two states that carry no direction.
     */
    public static final EgressConnectorState CONNECTOR_OPEN = new EgressConnectorState(true, false, null);
    public static final EgressConnectorState CONNECTOR_CLOSED = new EgressConnectorState(false, true, null);

    public final boolean open;
    public final boolean closed;
    public final Vector2d openDir;

    public EgressConnectorState(boolean open, boolean closed, Vector2d openDir)
    {
        this.open = open;
        this.closed = closed;
        this.openDir = openDir;
        // Invariant: with no direction, exactly one of open and closed is true; with a direction,
        // both are false. For example, (false, false, v) is one-way travel along v.
        assert ((openDir != null) ? (!open && !closed) : (open ^ closed));
    }

    /**
     * Open maps to ALL and closed to NONE; a one-way vector is snapped to the nearest axis
     * direction by EgressDoorDir.toDir.
     */
    public EgressDoorDir toDoorDir()
    {
        if (open)
            return EgressDoorDir.ALL;
        else if (closed)
            return EgressDoorDir.NONE;
        else
        {
            assert openDir != null;
            return EgressDoorDir.toDir(openDir);
        }
    }

    /**
     * Handles only ConstVariant and DiscreteVariant; each entry keeps its time t and only the
     * value is converted. Any other variant kind trips the assert and returns null.
     */
    public static IVariant<EgressDoorDir> getDoorDirStateVariant(IVariant<EgressConnectorState> state)
    {
        if (state instanceof ConstVariant)
            return new ConstVariant<>(((ConstVariant<EgressConnectorState>)state).value.toDoorDir());
        if (state instanceof DiscreteVariant<?>)
        {
            DiscreteVariant<EgressConnectorState> discreteVarState = (DiscreteVariant<EgressConnectorState>)state;
            EgressDoorDir initVal = discreteVarState.initVal.toDoorDir();
            @SuppressWarnings("unchecked")
            DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for (int i = 0; i < discreteVarState.entries.length; ++i)
            {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,
                                                         discreteVarState.entries[i].val.toDoorDir());
            }

            return VariantUtil.newVariant(initVal, entries);
        }
        assert false;
        return null;
    }

    /**
     * Reverse mapping: ALL and NONE become the shared constants, and each axis direction is turned
     * into a concrete vector by adjustForDoor, for example one perpendicular to a door segment.
     */
    public static IVariant<EgressConnectorState> getConnectorStateVariant(IVariant<EgressDoorDir> state,
                                                                          Function<EgressDoorDir, Vector2d> adjustForDoor)
    {
        Function<EgressDoorDir, EgressConnectorState> processDoorDir = doorDir ->
        {
            return switch (doorDir)
            {
                case ALL -> EgressConnectorState.CONNECTOR_OPEN;
                case NONE -> EgressConnectorState.CONNECTOR_CLOSED;
                default -> new EgressConnectorState(false, false, adjustForDoor.apply(doorDir));
            };
        };
        if (state instanceof ConstVariant)
            return new ConstVariant<>(processDoorDir.apply(((ConstVariant<EgressDoorDir>)state).value));
        if (state instanceof DiscreteVariant<?>)
        {
            DiscreteVariant<EgressDoorDir> discreteVarState = (DiscreteVariant<EgressDoorDir>)state;
            EgressConnectorState initVal = processDoorDir.apply(discreteVarState.initVal);
            @SuppressWarnings("unchecked")
            DiscreteVariant.Entry<EgressConnectorState>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            for (int i = 0; i < discreteVarState.entries.length; ++i)
            {
                entries[i] = new DiscreteVariant.Entry<>(discreteVarState.entries[i].t,
                                                         processDoorDir.apply(discreteVarState.entries[i].val));
            }
            // Entries are rebuilt in their original order with their times unchanged, so the
            // result switches state at the same instants as the input.
            return VariantUtil.newVariant(initVal, entries);
        }
        assert false;
        return null;
    }

    @Override
    public int hashCode()
    {
        // Combines closed, open and openDir so that states that are equal under equals hash alike.
        int hash = 7;
        hash = 31 * hash + theUtil.hashCode(this.closed);
        hash = 31 * hash + theUtil.hashCode(this.open);
        hash = 31 * hash + theUtil.hashCode(this.openDir);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof EgressConnectorState))
            return false;
        EgressConnectorState state = (EgressConnectorState)obj;
        return (state.closed == this.closed &&
                state.open == this.open &&
                Objects.equals(state.openDir, this.openDir));
    }
}
