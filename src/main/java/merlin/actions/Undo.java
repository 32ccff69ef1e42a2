/*
 * Adapts a generic undo framework to Merlin's data model and gives the whole app one shared
 * instance, reached through global(). The static helpers forward to that instance, so callers can
 * open and close undo actions and push entries without holding a reference. The nested actions,
 * dropdown buttons and menus register as event observers. Whenever an UndoStatus change is
 * reported they rebuild their enabled state, labels and entry lists. MerlinCallback tells the
 * framework how to lock writes, walk the hierarchy, add or remove children, and snapshot or
 * restore objects and properties.
 */
package merlin.actions;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import javafx.scene.input.KeyCode;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.framework.CompositeUndo;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

public class Undo extends UndoFramework<MerlinData, IMerlinObj, Composite<? extends IMerlinObj>>
{
	/**
	 * Holds the shared instance that every static helper and nested action reaches through
	 * global(); Undo::new is the supplier handed to CachedValue.get.
	 */
	private static final CachedValue<Undo> s_global = new CachedValue<>();

	public static Undo global()
	{
		return s_global.get(Undo::new);
	}

	/**
	 * MerlinCallback is what lets the framework's generic operations act on MerlinData, Composite
	 * and IMerlinObj.
	 */
	public Undo()
	{
		super(new MerlinCallback());
	}


	/**
	 * Keeps both stack limits in step with the undo stack size preference: it applies the
	 * preference once when built, then again on every PREFS_CHANGED event from the app's data.
	 */
	public static class StackSizePrefObserver implements IEventObserver
	{
		private final MerlinApp d_app;

		public StackSizePrefObserver(MerlinApp app)
		{
			d_app = app;
			// Applied before registering so the limits already match the preference even if no
			// prefs event ever arrives.
			applyStackSize();

			d_app.getData().getEvents().addObserverInDomain(this, MerlinData.class, false, false,
				MerlinData.PREFS_CHANGED);
		}

		@Override
		public void update(Events events)
		{
			// update is called for many kinds of events, so the limits are reapplied only when
			// this app's data reports PREFS_CHANGED.
			if (events.isChanged(d_app.getData(), MerlinData.PREFS_CHANGED))
			{
				applyStackSize();
			}
		}

		private void applyStackSize()
		{
			final int stackSize = d_app.getPrefs().get(MerlinPrefs.UNDO_STACK_SIZE);
			Undo undo = Undo.global();
			// Both stacks get the same pair of values, the preference and twice it; a preference
			// of 50 gives setLimit(50, 100) on the undo and redo stacks.
			undo.getUndoStack().setLimit(stackSize, stackSize * 2);
			undo.getRedoStack().setLimit(stackSize, stackSize * 2);
			// Announces the change on the app's data so observers of the undo state can refresh
			// after the limits move.
			undo.fireChangeEvt(d_app.getData());
		}
	}

	/**
	 * These static helpers only forward to the shared instance, so they record into whatever undo
	 * action is currently open there.
	 */
	public static void insertEntry_breakChain(MerlinData md)
	{
		global().breakChain(md);
	}

	public static void insertEntry(MerlinData md, UndoOp op)
	{
		global().pushEntry(md, op);
	}

	/**
	 * begin forwards to beginUndo and end forwards to endUndo; the record and keepLast flags pass
	 * straight through to the framework.
	 */
	public static void begin(String actionName)
	{
		global().beginUndo(actionName);
	}

	public static void begin(String actionName, boolean record)
	{
		global().beginUndo(actionName, record);
	}

	public static void end(MerlinData md)
	{
		global().endUndo(md);
	}

	public static void end(MerlinData md, boolean keepLast)
	{
		global().endUndo(md, keepLast);
	}

	public static void insertUndoEntry_delete(MerlinData md,
		Composite<?> parent, Collection<? extends IMerlinObj> objs)
	{
		global().pushEntry_delete(md, parent, objs);
	}

	public static void insertUndoEntry_delete(MerlinData md,
		Composite<?> parent, IMerlinObj... objs)
	{
		global().pushEntry_delete(md, parent, objs);
	}

	public static void insertUndoEntry_add(MerlinData md, IMerlinObj... objs)
	{
		global().pushEntry_add(md, objs);
	}

	public static void insertUndoEntry_add(MerlinData md, Collection<? extends IMerlinObj> objs)
	{
		global().pushEntry_add(md, objs);
	}

	public static void insertUndoEntry_insert(MerlinData md, IMerlinObj obj)
	{
		global().pushEntry_insert(md, obj);
	}

	/**
	 * Unlike the plain delete helpers, this one passes the child's index ix along with the parent.
	 */
	public static void insertUndoEntry_deletePreserveIx(MerlinData md,
		Composite<IMerlinObj> parent, IMerlinObj obj, int ix)
	{
		global().pushEntry_deletePreserveIx(md, parent, obj, ix);
	}

	public static void insertUndoEntry_restore(MerlinData md,
		Collection<? extends IMerlinObj> objs)
	{
		global().pushEntry_restore(md, objs);
	}

	public static void insertUndoEntry_restore(MerlinData md, IMerlinObj obj)
	{
		global().pushEntry_restore(md, obj);
	}

	public static void insertUndoEntry_restore(MerlinData md,
		IMerlinObj obj, Object momento)
	{
		global().pushEntry_restore(md, obj, momento);
	}

	public static void insertUndoEntry_propRestore(MerlinData md,
		Collection<? extends IMerlinObj> objs, TypedProp<?> prop)
	{
		// accepting() is checked once, before the loop, so no per-object entries are pushed while
		// the framework is not accepting; an empty collection pushes nothing either.
		if (!global().accepting()) return;
		for (IMerlinObj obj : objs)
		{
			global().pushEntry_propRestore(md, obj, prop);
		}
	}

	public static void insertUndoEntry_propRestore(MerlinData md,
		IMerlinObj obj, TypedProp<?> prop)
	{
		global().pushEntry_propRestore(md, obj, prop);
	}

	public static void insertUndoEntry_propRestore(MerlinData md,
		IMerlinObj obj, Collection<? extends TypedProp<?>> props)
	{
		global().pushEntry_propRestore(md, obj, props);
	}

	/**
	 * The getRestore*Op helpers return the operation instead of pushing it, so a caller can hand
	 * it to insertEntry or combine it with other work.
	 */
	public static UndoOp getRestoreAllOp(MerlinData md, IMerlinObj obj)
	{
		return global().getRestoreAll(md, obj);
	}

	public static UndoOp getRestoreAllOp(MerlinData md, IMerlinObj obj, Object momento)
	{
		return global().getRestoreAll(md, obj, momento);
	}

	public static UndoOp getRestorePropOp(MerlinData md,
		IMerlinObj obj, TypedProp<?> prop)
	{
		// List.of rejects null, so a null prop fails here with a NullPointerException before
		// reaching the framework.
		return getRestorePropOp(md, obj, List.of(prop));
	}

	public static UndoOp getRestorePropOp(MerlinData md,
		IMerlinObj obj, Collection<? extends TypedProp<?>> props)
	{
		return global().getRestoreProp(md, obj, props);
	}

	public static void insertUndoEntry_restoreSelection(MerlinData md)
	{
		global().pushEntry_restoreSelection(md);
	}

	/**
	 * Java runs static field initializers and static blocks in textual order, so these two hooks
	 * exist before the static block below sets a keystroke on UI_HOOK_UNDO_MAJOR. Building each
	 * hook constructs an action that registers with MerlinApp.getApp().getData(), so initializing
	 * this class needs the app and its data in place.
	 */
	public static final Icon ICON_UNDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Undo16.gif");
	public static final UIHook UI_HOOK_UNDO =
		new UIHook(new Undo.UndoAction(),
			Intl.intl("&Undo,Z,Undo last action,Undo last action"),
			ICON_UNDO, 16);
	public static final UIHook UI_HOOK_UNDO_MAJOR =
		new UIHook(new Undo.UndoThroughMajorAction(),
			Intl.intl("&Undo Edit,-,Undo last edit,Undo last edit"),
			ICON_UNDO, 16);

	public static final Icon ICON_REDO;
	public static final UIHook UI_HOOK_REDO;
	public static final UIHook UI_HOOK_REDO_MAJOR;
	/**
	 * The redo fields are final and assigned here, after the undo hooks. The major undo hook is
	 * bound to Ctrl+Shift+Z and the major redo hook to Ctrl+Shift+Y.
	 */
	static
	{
		UI_HOOK_UNDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(
			KeyCode.Z.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		ICON_REDO = UIHook.loadIcon("thunderheadeng/gui/graphics/Redo16.gif");
		UI_HOOK_REDO =
			new UIHook(new Undo.RedoAction(),
				Intl.intl("&Redo,Y,Redo last action,Redo last action"),
				ICON_REDO, 16);
		UI_HOOK_REDO_MAJOR =
			new UIHook(new Undo.RedoThroughMajorAction(),
				Intl.intl("&Redo Edit,-,Redo last edit,Redo last edit"),
				ICON_REDO, 16);
		UI_HOOK_REDO_MAJOR.setKeyStroke(KeyStroke.getKeyStroke(
			KeyCode.Y.getCode(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
	}


	/**
	 * Undoes the latest entry on the shared instance. Its enabled state is set from canUndo() when
	 * it is built. On each UndoStatus event it updates that state and relabels UI_HOOK_UNDO, using
	 * getUndoName(false) as the name and getUndoName(true) for both descriptions.
	 */
	private static class UndoAction extends AMerlinOp implements IEventObserver
	{
		public UndoAction()
		{
			MerlinApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(global().canUndo());
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().undo(data);
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				setEnabled(global().canUndo());
				Undo.UI_HOOK_UNDO.setName(global().getUndoName(false));
				String desc = global().getUndoName(true);
				Undo.UI_HOOK_UNDO.setShortDesc(desc);
				Undo.UI_HOOK_UNDO.setLongDesc(desc);
			}
		}
	}

	/**
	 * Runs undoThrough with one fixed entry; the dropdown and recent-undos menu build one of these
	 * for each listed entry.
	 */
	private static class UndoThroughOp extends AMerlinOp
	{
		private final UndoOp d_op;

		public UndoThroughOp(UndoOp op)
		{
			d_op = op;
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().undoThrough(data, d_op);
		}
	}

	/**
	 * Runs undoThrough with lastMajorUndo(). It is enabled only while that returns non-null, and
	 * its label then reads "Undo <name>"; otherwise the default "Undo Edit" texts come back.
	 */
	private static class UndoThroughMajorAction extends AMerlinOp implements IEventObserver
	{
		public UndoThroughMajorAction()
		{
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().undoThrough(data, lastMajor());
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				CompositeUndo op = lastMajor();
				setEnabled(op != null);
				if (op != null)
				{
					String newName = String.format(Intl.intl("Undo %s"), op.getName());
					Undo.UI_HOOK_UNDO_MAJOR.setName(newName);
					Undo.UI_HOOK_UNDO_MAJOR.setShortDesc(newName);
					Undo.UI_HOOK_UNDO_MAJOR.setLongDesc(newName);
				}
				else
				{
					Undo.UI_HOOK_UNDO_MAJOR.setName(Intl.intl("Undo Edit"));
					Undo.UI_HOOK_UNDO_MAJOR.setShortDesc(Intl.intl("Undo last edit"));
					Undo.UI_HOOK_UNDO_MAJOR.setLongDesc(Intl.intl("Undo last edit"));
				}
			}
		}

		private static CompositeUndo lastMajor()
		{
			return Undo.global().lastMajorUndo();
		}
	}

	/**
	 * Starts with UI_HOOK_UNDO as its only action and rebuilds the list on every UndoStatus event.
	 */
	public static class UndoDropdownButton extends DropDownButton implements IEventObserver
	{
	  private static final long serialVersionUID = 1L;

		public UndoDropdownButton(MerlinData md)
		{
			super(Collections.singleton(UI_HOOK_UNDO), 3);
			md.getEvents().addObserver(this);
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				List<CompositeUndo> undoList =
					global().getUndoStack().toList();
				List<UIHook> hooks = new ArrayList<>(undoList.size());
				hooks.add(UI_HOOK_UNDO);
				// The loop starts at size-2, so the last list element is skipped and UI_HOOK_UNDO
				// stands first instead. With entries [a, b, c, d] the hooks are UI_HOOK_UNDO, then
				// c, b, a. With zero or one entry only UI_HOOK_UNDO remains.
				for (int i=undoList.size()-2; i>=0; --i)
				{
					CompositeUndo op = undoList.get(i);
					UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(),
						ICON_UNDO, 16);
					String desc = String.format(Intl.intl("Undo %s"), op.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					hooks.add(hook);
				}
				setAvailableActions(hooks);
			}
		}
	}


	/**
	 * Mirror of UndoAction for the redo side, driven by canRedo() and getRedoName.
	 */
	private static class RedoAction extends AMerlinOp implements IEventObserver
	{
		public RedoAction()
		{
			MerlinApp.getApp().getData().getEvents().addObserver(this);
			setEnabled(global().canRedo());
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().redo(data);
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				setEnabled(global().canRedo());
				Undo.UI_HOOK_REDO.setName(global().getRedoName(false));
				String desc = global().getRedoName(true);
				Undo.UI_HOOK_REDO.setShortDesc(desc);
				Undo.UI_HOOK_REDO.setLongDesc(desc);
			}
		}
	}

	/**
	 * Runs redoThrough with one fixed entry; built once per listed entry by the redo dropdown and
	 * the recent-redos menu.
	 */
	private static class RedoThroughOp extends AMerlinOp
	{
		private final UndoOp d_op;

		public RedoThroughOp(UndoOp op)
		{
			d_op = op;
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().redoThrough(data, d_op);
		}
	}

	/**
	 * Mirror of UndoThroughMajorAction, using lastMajorRedo() and "Redo" labels.
	 */
	private static class RedoThroughMajorAction extends AMerlinOp implements IEventObserver
	{
		public RedoThroughMajorAction()
		{
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}

		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			global().redoThrough(data, lastMajor());
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				CompositeUndo op = lastMajor();
				setEnabled(op != null);
				if (op != null)
				{
					String newName = String.format(Intl.intl("Redo %s"), op.getName());
					Undo.UI_HOOK_REDO_MAJOR.setName(newName);
					Undo.UI_HOOK_REDO_MAJOR.setShortDesc(newName);
					Undo.UI_HOOK_REDO_MAJOR.setLongDesc(newName);
				}
				else
				{
					Undo.UI_HOOK_REDO_MAJOR.setName(Intl.intl("Redo Edit"));
					Undo.UI_HOOK_REDO_MAJOR.setShortDesc(Intl.intl("Redo last edit"));
					Undo.UI_HOOK_REDO_MAJOR.setLongDesc(Intl.intl("Redo last edit"));
				}
			}
		}

		private static CompositeUndo lastMajor()
		{
			return Undo.global().lastMajorRedo();
		}

	}

	public static class RedoDropdownButton extends DropDownButton implements IEventObserver
	{
	  private static final long serialVersionUID = 1L;

		public RedoDropdownButton(MerlinData md)
		{
			super(Collections.singleton(UI_HOOK_REDO), 3);
			md.getEvents().addObserver(this);
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				List<CompositeUndo> redoList =
					global().getRedoStack().toList();
				List<UIHook> hooks = new ArrayList<>(redoList.size());
				hooks.add(UI_HOOK_REDO);
				// Same ordering as the undo dropdown: the last element of the redo list is
				// represented by UI_HOOK_REDO, and the rest follow from index size-2 down to 0.
				for (int i=redoList.size()-2; i>=0; --i)
				{
					CompositeUndo op = redoList.get(i);
					UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(),
						ICON_REDO, 16);
					String desc = String.format(Intl.intl("Redo %s"), op.getName());
					hook.setShortDesc(desc);
					hook.setLongDesc(desc);
					hooks.add(hook);
				}
				setAvailableActions(hooks);
			}
		}
	}

	/**
	 * Wraps a pair of Runnables as an always-major undo operation.
	 */
	public static class CustomOp implements UndoOp
	{
		private final Runnable perform;
		private final Runnable undo;

		public CustomOp(Runnable perform, Runnable undo)
		{
			this.perform = perform;
			this.undo = undo;
		}

		@Override
		public UndoOp perform()
		{
			perform.run();
			// Returns a new op with the two roles swapped, so performing the result runs undo and
			// yields an op that runs perform again; this lets the pair alternate between the undo
			// and redo stacks.
			return new CustomOp(undo, perform);
		}

		public boolean isMajor() { return true; }
	}

	/**
	 * Owns an "Undo" menu that is cleared and refilled from the undo stack on every UndoStatus
	 * event.
	 */
	public static class RecentUndosAction implements IEventObserver
	{
		private final JMenu d_topMenu = new JMenu(Intl.intl("Undo"));


		public RecentUndosAction(MerlinData md)
		{
			md.getEvents().addObserver(this);
		}

		public JMenu getMenu()
		{
			return d_topMenu;
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				updateMenu();
			}
		}


		private void updateMenu()
		{
			d_topMenu.removeAll();
			final List<CompositeUndo> undoList =
				global().getUndoStack().toList();
			// An empty stack leaves the menu with no items, and the setEnabled call at the end
			// disables it; otherwise UI_HOOK_UNDO comes first, followed by older entries as in the
			// dropdown.
			if (!undoList.isEmpty()) d_topMenu.add(UI_HOOK_UNDO);
			for (int i=undoList.size()-2; i>=0; --i)
			{
				CompositeUndo op = undoList.get(i);
				final UIHook hook = new UIHook(new UndoThroughOp(op), op.getName(),
					ICON_UNDO, 16);
				String desc = String.format(Intl.intl("Undo %s"), op.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);
				d_topMenu.add(hook);
			}
			d_topMenu.setEnabled(!undoList.isEmpty());
		}
	}

	/**
	 * Redo counterpart of RecentUndosAction, filled from the redo stack with RedoThroughOp items.
	 */
	public static class RecentRedosAction implements IEventObserver
	{
		private final JMenu d_topMenu = new JMenu(Intl.intl("Redo"));


		public RecentRedosAction(MerlinData md)
		{
			md.getEvents().addObserver(this);
		}

		public JMenu getMenu()
		{
			return d_topMenu;
		}

		@Override
		public void update(Events events)
		{
			if (events.isAffected(UndoFramework.UndoStatus.class))
			{
				updateMenu();
			}
		}


		private void updateMenu()
		{
			d_topMenu.removeAll();
			List<CompositeUndo> redoList = global().getRedoStack().toList();
			if (!redoList.isEmpty()) d_topMenu.add(UI_HOOK_REDO);
			for (int i=redoList.size()-2; i>=0; --i)
			{
				CompositeUndo op = redoList.get(i);
				final UIHook hook = new UIHook(new RedoThroughOp(op), op.getName(),
					ICON_REDO, 16);
				String desc = String.format(Intl.intl("Redo %s"), op.getName());
				hook.setShortDesc(desc);
				hook.setLongDesc(desc);
				d_topMenu.add(hook);
			}
			d_topMenu.setEnabled(!redoList.isEmpty());
		}
	}


	/**
	 * Maps each callback the framework needs onto MerlinData, Composite and IMerlinObj calls,
	 * mostly one-to-one delegation.
	 */
	private static class MerlinCallback implements ICallback<MerlinData,
		IMerlinObj, Composite<? extends IMerlinObj>>
	{
		@Override
		public IWriteLock lockWrites(MerlinData mediator)
		{
			// The write lock is taken as soon as lockWrites is called and released only when the
			// returned IWriteLock is closed, so the caller must close it.
			final MerlinData.WriteLock lock = mediator.lockWrite();
			return () -> lock.close();
		}

		@SuppressWarnings("unchecked")
		public Class<Composite<? extends IMerlinObj>> getGroupType()
		{
			// Composite.class has the raw type Class<Composite>, which cannot be cast straight to
			// the parameterized type, so the cast goes through Class<?> and is unchecked.
			return (Class<Composite<? extends IMerlinObj>>) (Class<?>) Composite.class;
		}

		public Class<IMerlinObj> getObjType()
		{
			return IMerlinObj.class;
		}

		@Override
		public Object getParent(MerlinData md, Object child)
		{
			// Parents are looked up in the data's hierarchy rather than on the child itself.
			return md.hierarchy.getParent(child);
		}

		@Override
		public int indexOf(MerlinData md, Composite<? extends IMerlinObj> parent,
			IMerlinObj child)
		{
			return parent.indexOf(child);
		}


		@Override
		public void removeAll(Composite<? extends IMerlinObj> parent, Collection<? extends IMerlinObj> children)
		{
			parent.removeAll(children);
		}

		@Override
		public void addAll(Composite<? extends IMerlinObj> parent, Collection<? extends IMerlinObj> children,
			OptionalInt where)
		{
			// A present index inserts the children at that position; an empty OptionalInt appends
			// them.
			if (where.isPresent()) parent.insert(children, where.getAsInt());
			else parent.addAll(children);
		}

		@Override
		public boolean contains(Composite<? extends IMerlinObj> parent, IMerlinObj child)
		{
			return parent.contains(child);
		}

		@Override
		public boolean canAdd(Composite<? extends IMerlinObj> group, IMerlinObj obj)
		{
			// Whether an object may join a group is decided solely by the group's filter
			// predicate.
			return group.getFilter().test(obj);
		}


		@Override
		public String getName(IMerlinObj obj)
		{
			return MerlinUtil.getName(obj);
		}


		@Override
		public Object getRestoreObj(IMerlinObj obj)
		{
			// The memento returned here is the value later passed back to restoreFrom for the same
			// object.
			return obj.getRestoreObj();
		}

		@Override
		public void restoreFrom(IMerlinObj obj, Object memento)
		{
			obj.restoreFrom(memento);
		}

		@Override
		public Optional<UndoOp> getUndoOpPropRestore(IMerlinObj obj,
			Collection<? extends TypedProp<?>> props)
		{
			return obj.getUndoOpPropRestore(props);
		}


		@Override
		public <T> PropValue<T> getWithDetails(IMerlinObj obj, TypedProp<T> prop)
		{
			return obj.getWithDetails(prop);
		}

		@Override
		public <T> void set(IMerlinObj obj, TypedProp<T> prop, T value)
		{
			obj.set(prop, value);
		}


		@Override
		public IMerlinObj getSelection(MerlinData md)
		{
			// The data's current selection field is handed to the framework as a plain IMerlinObj.
			return md.selection;
		}
	}
}
