/*
 * Combo box of the model's floors sorted by ascending working Z, fed by an ObjSource that also
 * receives the optional nullName. setFilter rebuilds the source with a new predicate but the same
 * nullName, which is why the name is kept in a field.
 */
package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Predicates;

public class BasicFloorComboBox extends MerlinComboBox<Floor>
{
    private static final long serialVersionUID = 3972878896281373370L;
    private final String d_nullName;

    public BasicFloorComboBox(MerlinData md)
    {
        this(md, null);
    }

    public BasicFloorComboBox(MerlinData md, String nullName)
    {
        super(md, newObjSource(md, nullName, Predicates.alwaysTrue()));
        d_nullName = nullName;
    }

    private static ObjSource<Floor> newObjSource(MerlinData md, String nullName,
    Predicate<? super Floor> filter)
    {
        return ObjSources.fromModelRobust(md, Floor.class, nullName, filter,
                o -> 0, (o1, o2) -> o1.getWorkingZ().compareTo(o2.getWorkingZ()),
                data -> Set.of());
    }

    public void setFilter(MerlinData md, Predicate<? super Floor> filter)
    {
        setSource(newObjSource(md, d_nullName, filter));
    }
}
