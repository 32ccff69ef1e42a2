/*
 * An undoable reorder of a composite group's members. perform applies the new order and returns an
 * op with the two orders swapped, so undo restores the old order and redo applies the new one
 * again.
 */
package merlin.actions;

import java.util.Collection;

import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.gui.framework.UndoFramework;

public class ReorderGroupOp implements UndoFramework.UndoOp {
  private final Composite<IMerlinObj>             d_group;
  private final Collection<? extends IMerlinObj>  d_oldOrder;
  private final Collection<? extends IMerlinObj>  d_newOrder;

  public ReorderGroupOp(Composite group, Collection<? extends IMerlinObj> oldOrder, Collection<? extends IMerlinObj> newOrder) {
    d_group = group;
    d_oldOrder = oldOrder;
    d_newOrder = newOrder;
  }

  @Override
  public UndoFramework.UndoOp perform() {    
    UndoFramework.UndoOp undo = new ReorderGroupOp(d_group, d_newOrder, d_oldOrder);
    d_group.reorder(d_newOrder);
    return undo;
  }

  public boolean isMajor() {
    return true;
  }
}
