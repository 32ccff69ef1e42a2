/*
 * Renames the renameable objects in the current selection, either through a rename dialog (run) or
 * from code through the static rename method. The action registers as a selection observer, and
 * update queries the selection again through the renameable filter, so the action is enabled only
 * while at least one such object is selected. run drops objects whose generated name is null and,
 * under a write lock, passes position-aligned lists to renameImpl. rename first validates one name
 * for all objects and trims the results. Both paths perform a RenameOp inside an undo group and
 * record its reverse, which restores the names captured when the op was built.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.RenameDialog;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class RenameAction extends AMerlinOp implements IEventObserver {
  public static final UIHook       UI_HOOK                  = new UIHook(new RenameAction(), Intl.intl("&Rename...,-,Rename selected objects"));//$NON-NLS-1$
  /**
   * Every default keyword is offered in the dialog except SELECTION_IX.
   */
  private static final EnumSet<RenameDialog.DefaultKeywordOpts> s_allowedKeywords = EnumSet.complementOf(EnumSet.of(RenameDialog.DefaultKeywordOpts.SELECTION_IX));

  /**
   * Subscribes to IMerlinObj selection changes and sets the initial enabled state at once; update
   * ignores its events argument, so null is fine here.
   */
  public RenameAction() {
    SelectionObserver.add(this, IMerlinObj.class);
    update(null);
  }

  @Override
  public void run(MerlinApp app, MerlinData md) {
    // Only objects passing getIsRenameableFilter are collected, and the action is disabled when
    // none are, which is what the assertion relies on.
    Collection<IMerlinObj> objs = getRenameObjs(md);
    assert !objs.isEmpty();
    // The array fixes the order that generateNames results are matched against, position by
    // position.
    IMerlinObj[] namedArr = theUtil.toArray(objs, IMerlinObj.class);
    RenameDialog.ICallback<IMerlinObj> callback = getRenameCallback(md);
    List<RenameDialog.KeywordInfo<IMerlinObj>> keywords = RenameDialog.getDefaultKeywords(callback, objs, s_allowedKeywords);
    RenameDialog<IMerlinObj> dlg = new RenameDialog<>(app.getActiveFrame(), callback, keywords, objs);
    // Cancelling the dialog leaves the model untouched.
    if (dlg.doModal() != guiDialog.IDOK) {
      return;
    }
    List<String> newNames = dlg.generateNames(namedArr);
    if (newNames.isEmpty()) {
      return;
    }
    // The write lock is held across the whole rename, including the undo recording done in
    // renameImpl.
    try (MerlinData.WriteLock lock = md.lockWrite()) {
      assert newNames.size() == namedArr.length;
      // A null generated name means that object is skipped; for three objects with names [A, null,
      // C], only the first and third are renamed, and the two lists built below stay aligned index
      // by index.
      List<Pair<IMerlinObj, String>> entries = IntStream.range(0, namedArr.length).filter(i -> newNames.get(i) != null).mapToObj(i -> new Pair<>(namedArr[i], newNames.get(i))).toList();
      List<IMerlinObj> filteredToRename = entries.stream().map(e -> e.v1).toList();
      List<String> filteredNewNames = entries.stream().map(e -> e.v2).toList();
      renameImpl(md, filteredToRename, filteredNewNames);
    }
  }

  /**
   * Adapts the model hierarchy and each object's entry point to the dialog's callback interface;
   * the same callback drives the dialog in run and the validation in rename.
   */
  private static RenameDialog.ICallback<IMerlinObj> getRenameCallback(MerlinData md) {
    return new RenameDialog.ICallback<IMerlinObj>() {
      @Override
      public Object getRoot(IMerlinObj obj) {
        Object[] path = md.hierarchy.getPath(obj);
        // The root is path[1], one level below the path's first entry; an object with no path or a
        // path of length one has no root and yields null.
        return (path != null) && (path.length >= 2) ? path[1] : null;
      }

      public List<Object> flattenHierarchy(Object obj) {
        return MerlinUtil.flatten(md.hierarchy.getChildren(obj)).stream().toList();
      }

      public Object getParent(Object obj) {
        return md.hierarchy.getParent(obj);
      }

      public List<Object> getChildren(Object obj) {
        return md.hierarchy.getChildren(obj).stream().toList();
      }

      public String getName(Object obj) {
        return MerlinUtil.getName(obj);
      }

      @Override
      public String getTypeString(IMerlinObj obj) {
        return EntryPointFactory.get(obj).getTypeString(md, obj);
      }

      @Override
      public OptionalLong getResultsId(IMerlinObj obj) {
        if (obj == null) {
          return OptionalLong.empty();
        }
        long id = obj.getResultsId();
        // A results id of -1 means the object has none and maps to an empty optional.
        return id == -1L ? OptionalLong.empty() : OptionalLong.of(id);
      }

      @Override
      public Predicate<String> getNameValidator(IMerlinObj obj) {
        return EntryPointFactory.get(obj).getNameValidator(md, obj);
      }

      @Override
      public Object getUniqueNameGroup(IMerlinObj obj) {
        return EntryPointFactory.get(obj).getUniqueNameGroup(md, obj);
      }

      public Collection<?> getGroupObjs(Object token) {
        // Tokens that are not an INameGroup give no objects to check name uniqueness against.
        return token instanceof EntryPoint.INameGroup group ? group.get(md) : Collections.emptyList();
      }
    };
  }

  /** Non-validating rename */
  private static void renameImpl(MerlinData md, List<? extends IMerlinObj> objs, List<String> newNames) {
    // Returning before Undo.begin means an empty list records no undo entry.
    if (objs.isEmpty()) {
      return;
    }
    // The op is performed and its reverse is then inserted between begin and end, so a single undo
    // restores every name in the batch.
    Undo.begin(Intl.intl("Rename")); //$NON-NLS-1$
    RenameOp op = new RenameOp(objs, newNames, true);
    op.perform();
    Undo.insertEntry(md, op.getReverseOp());
    Undo.end(md);
  }

  /**
   * Returns true when objs is empty or every object was renamed; returns false when validation
   * yields no name function, when no object is left, or when only some were renamed.
   */
  public static boolean rename(MerlinData md, Window parent, Collection<? extends IMerlinObj> objs, String newName) {
    if (objs.isEmpty()) {
      return true;
    }
    Optional<Function<? super IMerlinObj, String>> validatedResult = RenameDialog.validateNames(parent, getRenameCallback(md), objs, o -> newName);
    if (validatedResult.isEmpty()) {
      return false;
    }
    Function<? super IMerlinObj, String> namesFunc = validatedResult.get();
    // The validated function may give null for an object, which leaves that object out of the
    // rename.
    IFilteredCollection<? extends IMerlinObj> renObjs = theUtil.filter(objs, o -> namesFunc.apply(o) != null);
    if (renObjs.isEmpty()) {
      return false;
    }
    List<String> newNames = renObjs.stream().map(namesFunc).toList();
    // Names are trimmed here, while the run path passes dialog names through unchanged.
    newNames = newNames.stream().map(e -> e.trim()).toList();
    Undo.begin(Intl.intl("Rename")); //$NON-NLS-1$
    // Copied into an ArrayList because RenameOp reads objects by index with get.
    RenameOp op = new RenameOp(new ArrayList<>(renObjs), newNames, true);
    op.perform();
    Undo.insertEntry(md, op.getReverseOp());
    Undo.end(md);
    // For example, three objects where one gets a null name: two are renamed and false is
    // returned.
    return renObjs.size() == objs.size();
  }

  /**
   * Holds parallel lists of objects, old names and new names; d_ascend chooses between applying
   * the new names (forward) and restoring the old ones (reverse).
   */
  private static class RenameOp implements UndoFramework.UndoOp, Cloneable {
    private final List<? extends IMerlinObj> d_objs;
    private final List<String>               d_oldNames;
    private final List<String>               d_newNames;
    private boolean                          d_ascend;

    public RenameOp(List<? extends IMerlinObj> objs, List<String> newNames, boolean ascend) {
      d_objs = objs;
      // Old names are captured at construction, so the op must be built before any name changes; a
      // Floor records its base name rather than getName.
      d_oldNames = new ArrayList<>(objs.size());
      for (IMerlinObj obj : objs) {
        if (obj instanceof Floor) {
          d_oldNames.add(((Floor) obj).getBaseName());
        } else {
          d_oldNames.add(obj.getName());
        }
      }
      d_newNames = newNames;
      d_ascend = ascend;
    }

    /**
     * The shallow clone shares all three lists and flips only the direction, so reversing twice
     * gives a forward op again.
     */
    private UndoFramework.UndoOp getReverseOp() {
      try {
        RenameOp clone = (RenameOp) clone();
        clone.d_ascend = !clone.d_ascend;
        return clone;
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    @Override
    public UndoFramework.UndoOp perform() {
      // The reverse op is created before any name changes and returned so the undo framework can
      // run it later.
      UndoFramework.UndoOp undo = getReverseOp();
      if (d_ascend) {
        for (int m = 0; m < d_objs.size(); m++) {
          IMerlinObj obj = d_objs.get(m);
          obj.setName(d_newNames.get(m));
        }
      } else {
        // Restoring walks the objects from last to first, the opposite order to the forward pass.
        for (int m = d_objs.size() - 1; m >= 0; m--) {
          IMerlinObj obj = d_objs.get(m);
          String oldName = d_oldNames.get(m);
          obj.setName(oldName);
        }
      }
      return undo;
    }

    public boolean isMajor() {
      return true;
    }
  }

  public static Predicate<IMerlinObj> getIsRenameableFilter(MerlinData md) {
    // Each object's entry point decides whether it can be renamed.
    return named -> EntryPointFactory.get(named).tvEntryPoint.canRename(md, named);
  }

  private static boolean testShouldEnable(MerlinData md, Collection<IMerlinObj> selected) {
    // Enabled exactly when the filtered selection is non-empty.
    return !selected.isEmpty();
  }

  private static Collection<IMerlinObj> getRenameObjs(MerlinData md) {
    return md.selection.get(IMerlinObj.class, getIsRenameableFilter(md));
  }

  @Override
  public void update(Events events) {
    // Reads the app-wide data rather than anything in events.
    MerlinData md = MerlinApp.getAppData();
    setEnabled(testShouldEnable(md, getRenameObjs(md)));
  }
}
