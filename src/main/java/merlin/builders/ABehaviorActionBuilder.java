package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Holds the values of one kind of behavior action while the user chooses them, and adds the action
 * they make to a behavior. Values are kept by property; a change of one tells listeners its
 * property, and {@link #VALIDITY} when it may change {@link #isValid()}.
 */
public abstract class ABehaviorActionBuilder extends MerlinProps {
    /** Fired when {@link #isValid()} may have changed. */
    public static final Object VALIDITY = "ABehaviorActionBuilder.VALIDITY";
    /** Fired when the behavior that actions are added to changes. */
    public static final Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED";
    /** Fired when the values were reset after an action was made or given up. */
    public static final Object RESET = "ABehaviorActionBuilder.RESET";

    private final MerlinData d_md;
    private final Predicate<? super IPropertySet.Prop<?>> d_validityProps;
    private final PropertySet d_props = new PropertySet();
    private Behavior d_behavior;
    private BiConsumer<MerlinData, ABehaviorActionBuilder> d_delayedCommit = (md, props) -> {};
    private int d_pauseCount;
    private final Set<Object> d_pausedEvents = new LinkedHashSet<>();

    /**
     * A change of any property may change the validity.
     */
    protected ABehaviorActionBuilder(MerlinData md) {
        this(md, Filters.acceptAll());
    }

    /**
     * @param md the model the actions are made for
     * @param validityProps the properties whose change may change {@link #isValid()}
     */
    protected ABehaviorActionBuilder(MerlinData md, Predicate<? super IPropertySet.Prop<?>> validityProps) {
        d_md = md;
        d_validityProps = validityProps;
        d_behavior = findSelectedBehavior(md);
    }

    /** The selected behavior, or the behavior of a selected action; null when there is none. */
    private static Behavior findSelectedBehavior(MerlinData md) {
        Set<Behavior> behaviors = md.selection.<Behavior> getSelected(Behavior.class);
        if (!behaviors.isEmpty())
            return behaviors.iterator().next();
        for (IBehaviorAction action : md.selection.<IBehaviorAction> getSelected(IBehaviorAction.class))
            if (md.hierarchy.getParent(action) instanceof Behavior b)
                return b;
        return null;
    }

    public MerlinData getData() {
        return d_md;
    }

    // ------------------------------------------------------------------ values

    public <T> T get(DisplayProp<T> prop) {
        return d_props.get(prop);
    }

    /**
     * The value of the property (its default when not set), as the type the caller needs: the
     * caller knows the property's value type, or takes the value whatever it is (a property chosen
     * at run time).
     */
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<?> prop) {
        return (T) d_props.get(prop);
    }

    /**
     * Sets the value and tells listeners. A value set while listeners are being told of another
     * change is dropped.
     */
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        if (!lock())
            return;

        d_props.set(prop, val);

        pause();
        firePropChanged(prop);
        if (d_validityProps.test(prop))
            firePropChanged(VALIDITY);
        resume();

        release();
    }

    /**
     * The behavior the actions are added to, or null when none is chosen.
     */
    public Behavior getBehavior() {
        return d_behavior;
    }

    public void setBehavior(Behavior behavior) {
        if (behavior == d_behavior)
            return;

        if (!lock())
            return;

        d_behavior = behavior;

        firePropChanged(BEHAVIOR_CHANGED);

        release();
    }

    /**
     * Work to do when the action is made, before it is made, under the model's write lock (such as
     * committing an editor's value, which may add objects to the model). props is this builder.
     */
    public void setDelayedCommit(BiConsumer<MerlinData, ABehaviorActionBuilder> commit) {
        d_delayedCommit = commit;
    }

    // ------------------------------------------------------------------ events

    /**
     * Holds back the changes' events until as many {@link #resume()} calls; each event is then
     * told once, in the order first fired.
     */
    public void pause() {
        d_pauseCount++;
    }

    public void resume() {
        if (d_pauseCount == 0 || --d_pauseCount > 0)
            return;

        List<Object> events = new ArrayList<>(d_pausedEvents);
        d_pausedEvents.clear();
        for (Object key : events)
            super.firePropChanged(key);
    }

    @Override
    protected void firePropChanged(Object key) {
        if (d_pauseCount > 0)
            d_pausedEvents.add(key);
        else
            super.firePropChanged(key);
    }

    // ------------------------------------------------------------------ the action

    /**
     * True when the values make an action.
     */
    public abstract boolean isValid();

    /**
     * Checks the values with the user just before the action is made; false gives it up.
     */
    protected boolean validate(Component c) {
        return true;
    }

    /**
     * A new action made from the values; called only when {@link #isValid()}.
     */
    protected abstract IBehaviorAction create(MerlinData md);

    /**
     * Clears the values that the action just made or given up was for.
     */
    protected abstract void reset();

    /**
     * The name of the action the values make; called only when {@link #isValid()}.
     */
    protected abstract String getName(MerlinData md);

    /**
     * True when the action the values make must be the last of its behavior; called only when
     * {@link #isValid()}.
     */
    protected abstract boolean mustBeLast(MerlinData md);

    /**
     * The name of the action the values make, or empty when they make none.
     */
    public Optional<String> getActionName() {
        return isValid() ? Optional.of(getName(d_md)) : Optional.empty();
    }

    /**
     * Resets the values (see {@link #reset()}) and tells listeners.
     */
    public void resetValues() {
        reset();
        pause();
        firePropChanged(RESET);
        firePropChanged(VALIDITY);
        resume();
    }

    /**
     * Adds the action the values make to the end of the chosen behavior, as one undoable step, and
     * selects it; then resets the values. When the behavior ends with an action that must be last,
     * the new action goes before it, unless it must be last too. Without a behavior, with values
     * that make no action, or with two actions that must be last, nothing is added and the user is
     * told why.
     *
     * @param c the component the request came from, the parent of any message
     * @return true when the action was added
     */
    public boolean createAction(Component c) {
        Behavior behavior = d_behavior;
        if (behavior == null || behavior.getDomain() != d_md) {
            JOptionPane.showMessageDialog(guiUtil.getWindow(c), Intl.intl("Choose the behavior to add the action to."),
                    Intl.intl("New Behavior Action"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!isValid()) {
            JOptionPane.showMessageDialog(guiUtil.getWindow(c), Intl.intl("The new action is not complete: choose what it needs first."),
                    Intl.intl("New Behavior Action"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Optional<IBehaviorAction> last = behavior.getLastAction();
        boolean beforeLast = last.isPresent() && last.get().mustBeLast();
        if (beforeLast && mustBeLast(d_md)) {
            JOptionPane.showMessageDialog(guiUtil.getWindow(c),
                    String.format(Intl.intl("\"%1$s\" must be the last action of its behavior,\nand \"%2$s\" already ends with \"%3$s.\""),
                            getName(d_md), behavior.getName(), last.get().getName()),
                    Intl.intl("New Behavior Action"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (!validate(c))
            return false;

        String opName = Intl.intl("New Behavior Action");
        boolean[] added = { false };
        UIHook.run(c, opName, new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(opName);
                    d_delayedCommit.accept(md, ABehaviorActionBuilder.this);
                    IBehaviorAction action = create(md);
                    int ix = beforeLast ? behavior.size() - 1 : behavior.size();
                    AddObject.add(md, behavior, ix, action);
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(action);
                    Undo.end(md);
                    added[0] = true;
                }
            }
        }, 0);

        if (added[0])
            resetValues();
        return added[0];
    }
}
