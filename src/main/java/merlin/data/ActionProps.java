/*
 * A composite model object holding a keyed, ordered map of RestorableProperties. Each value is
 * also a child, so it joins the domain and takes part in events. setActionProps and
 * removeActionProps keep the map and the child list in step. The op-prefixed methods record an
 * undo entry first and then apply the change. restoreFrom and loadFrom reconcile the map against a
 * snapshot key by key.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import merlin.actions.Undo;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ActionProps extends AMerlinObj {
    private static final long serialVersionUID = 1L;
    private static final PropertyDefs<ActionProps> PROPS = PropertyDefs.defsRoot(ActionProps.class, PropertyDefs.legacy(null));

    // state data
    private Map<String, RestorableProperties> d_actionProps = new LinkedHashMap<>();

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        return d_actionProps.values();
    }

    @Override
    public String getName() {
        // Names are not expected to be used on this object. With assertions off, this returns the
        // class's simple name.
        assert false;
        return ActionProps.class.getSimpleName();
    }

    @Override
    public void setName(String name) {
        assert false;
    }

    @Override
    public boolean isSetNameSupported() {
        assert false;
        return false;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return PROPS;
    }

    @Override
    public ActionProps clone() {
        // The copy starts with an empty map, so it shares no children with the original. It still
        // gets a fresh results id from the base clone.
        ActionProps clone = (ActionProps) super.clone();
        clone.d_actionProps = new LinkedHashMap<>();
        return clone;
    }

    @Override
    public ActionProps getRestoreObj() {
        ActionProps clone = (ActionProps) super.clone();
        // The snapshot copies the map but keeps the same RestorableProperties instances.
        clone.d_actionProps = new LinkedHashMap<>(d_actionProps);
        return clone;
    }

    @Override
    public void restoreFrom(Object obj) {
        // Anything that is not an ActionProps, including null, is ignored.
        if (!(obj instanceof ActionProps)) {
            return;
        }

        ActionProps actionProps = (ActionProps) obj;
        try (IDomainObject.EventPause pause = openPause()) {
            super.restoreFrom(obj);

            List<Pair<String, RestorableProperties>> toRemove = new ArrayList<>();
            List<Pair<String, RestorableProperties>> toAdd = new ArrayList<>();

            // The difference is taken by key only. Keys present on both sides keep their current
            // value, even if the snapshot holds another instance. For example, current {a, b} and
            // snapshot {b, c} remove a, add c and leave b untouched.
            for (Map.Entry<String, RestorableProperties> entry : d_actionProps.entrySet()) {
                if (!actionProps.d_actionProps.containsKey(entry.getKey())) {
                    toRemove.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }

            for (Map.Entry<String, RestorableProperties> entry : actionProps.d_actionProps.entrySet()) {
                if (!d_actionProps.containsKey(entry.getKey())) {
                    toAdd.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }

            // The map is updated before removeChildren and addChildren fire their events, so
            // listeners already see the final map.
            toRemove.forEach(p -> d_actionProps.remove(p.v1));
            removeChildren(theUtil.map(toRemove, p -> p.v2));

            toAdd.forEach(p -> d_actionProps.put(p.v1, p.v2));
            addChildren(theUtil.map(toAdd, p -> p.v2));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends RestorableProperties> T getActionProps(String key) {
        return (T) d_actionProps.get(key);
    }

    public void setActionProps(String key, RestorableProperties props) {
        RestorableProperties existing = d_actionProps.put(key, props);
        // The comparison is by identity. Putting the same instance again fires nothing. A replaced
        // instance is removed as a child before the new one is added, both within one pause.
        if (existing != props) {
            try (IDomainObject.EventPause pause = openPause()) {
                if (existing != null) {
                    removeChild(existing);
                }
                addChild(props);
            }
        }
    }

    public void opSetActionProps(MerlinData md, String key, RestorableProperties props) {
        RestorableProperties existing = getActionProps(key);
        if (props == existing) {
            return;
        }

        if (existing != null) {
            // Undo puts back the previous instance, or removes the key if there was none. Redo
            // sets the new instance again.
            Undo.insertEntry(md, new Undo.CustomOp(() -> setActionProps(key, existing), () -> setActionProps(key, props)));
        } else {
            Undo.insertEntry(md, new Undo.CustomOp(() -> removeActionProps(key), () -> setActionProps(key, props)));
        }
        setActionProps(key, props);
    }

    public void removeActionProps(String key) {
        RestorableProperties existing = d_actionProps.remove(key);
        if (existing != null) {
            removeChild(existing);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends RestorableProperties> T opGetOrCreateActionProps(MerlinData md, String key, Supplier<? extends T> create) {
        RestorableProperties existing = getActionProps(key);
        // The supplier is only called when the key is missing. The undo entry then removes the
        // newly created entry.
        if (existing == null) {
            T newProps = create.get();
            Undo.insertEntry(md, new Undo.CustomOp(() -> removeActionProps(key), () -> setActionProps(key, newProps)));
            setActionProps(key, newProps);
            return newProps;
        } else {
            return (T) existing;
        }
    }

    public void reset() {
        // The children are copied first because getChildren is a live view of the map's values,
        // which the clear would empty.
        ArrayList<? extends IMerlinObj> children = new ArrayList<>(getChildren());

        d_actionProps.clear();

        removeChildren(children);
    }

    public void loadFrom(ActionProps actionProps) {
        try (IDomainObject.EventPause paused = openPause()) {
            // A normal restore, followed by taking over the source's results id.
            restoreFrom(actionProps);
            setResultsId(actionProps.getResultsId());
        }
    }
}
