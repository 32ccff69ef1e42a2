/*
 * Holds document view settings, currently a sketch grid spacing, in one PropertySet that is
 * serialized through PROP_TYPES; reset puts every defined property back to its default and
 * loadFrom copies another instance, each with updates paused around the change.
 */
package merlin.data;

import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** The 'document's view properties' collection.
 * These properties have default values that can be restored with {@link #reset()},
 *   or they can be copied from another instance with {@link #loadFrom(ViewProps)}. */
public class ViewProps extends AMerlinObj
{
    static final long serialVersionUID = 1L;

    public static final PropertyDefs<ViewProps> PROP_TYPES = PropertyDefs.defsRoot(ViewProps.class, 
                                                                                     PropertyDefs.serializedOnly(obj -> ((ViewProps) obj).d_props, 
                                                                                                                       obj -> ((ViewProps) obj).d_props = new PropertySet()));

    
    /**
     * Defaults to half a metre, the value reset restores.
     */
    public static final TypedProp<UnitDouble> SKETCH_GRID_SPACING  = TypedProps.build("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER))
                                                                               .attrStoreAsPlainOldData(PROP_TYPES)
                                                                               .attrFinish();
    
    
    private PropertySet d_props = new PropertySet();


    /**
     * With assertions enabled these name methods fail; otherwise the name is the simple class name
     * and renaming is reported as unsupported.
     */
    @Override
    public String getName()                      {assert(false); return ViewProps.class.getSimpleName();}
    @Override
    public void setName(String name)             {assert(false);}
    @Override
    public boolean isSetNameSupported()          {assert(false); return false;}


    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
    {
        return PROP_TYPES;
    }


    /**
     * Gives the object new results ids, then walks every property in PROP_TYPES and sets it to its
     * defVal; the pause and resume bracket the loop so updates are held until it has finished.
     */
    public void reset()
    {
        pauseUpdates();
        generateResultsIds();
        for(TypedProp prop : PROP_TYPES.props())
            set(prop, prop.defVal);
        resumeUpdates();
    }

    public void loadFrom(ViewProps obj)
    {
        pauseUpdates();
        restoreFrom(obj);
        setResultsId(obj.getResultsId());
        resumeUpdates();
    }
}
