/*
 * Shows the chosen object of one model class as a single-line HTML label and lets the user replace
 * it through a modal list dialog. Candidates are rebuilt from the model's composite children
 * whenever model events affect that class. A chosen object that drops out of the candidates is
 * reset to none. Confirming the dialog marks the panel modified, runs the commit actions and then
 * reports the change through touch.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
   private static final long serialVersionUID = -6497902746136640855L;

   private boolean d_modified = false;
   /**
    * Run in registration order after each confirmed choice, before the change is reported.
    */
   private final java.util.List<Runnable> d_commitActions;

   private final MerlinData d_data;
   private final String d_desc;
   private final JEditorPane d_editor;

   private List<T> d_availObjs;
   /**
    * The value may be mixed (not uniform) when several objects are edited together; it starts as a
    * uniform null, shown as none.
    */
   private PropValue<T> d_obj;
   private Class<T> d_clazz;
   private Predicate<? super T> d_filter;

   public DiscreteChooser(MerlinData md, String desc, Class<T> clazz, Predicate<? super T> availFilter)
   {
      d_data = md;
      d_commitActions = new ArrayList<>();
      d_desc = desc;
      d_clazz = clazz;
      d_obj = PropValue.of(null);
      // A null filter becomes one accepting every object of the class, so later filtering never
      // sees null.
      d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
      d_editor = guiUtil.getHtmlLabel("", e -> edit());
      {
         GridBagHelper gb = new GridBagHelper(this);
         gb.addRow(new Object[] { d_editor, 1.0 });
         gb.finalizeRows();
      }
      // The editor must exist before updateAvailable runs, because updateDesc writes into it and
      // reads the freshly built candidate list.
      d_data.getEvents().addObserver(this);
      updateAvailable();
   }

   protected void edit()
   {
      Window parent = guiUtil.getWindow(this);
      DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(parent, d_desc, d_data);
      // A mixed value preselects nothing in the dialog.
      dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
      // Any result other than 1 counts as cancel and leaves both the value and the modified flag
      // untouched.
      if (dlg.doModal() != 1) return;
      // setObj clears the modified flag, so it must run before the flag is set here; a dialog
      // closed with no selection stores none.
      setObj(PropValue.of(dlg.getObj()));
      d_modified = true;
      d_commitActions.forEach(a -> a.run());
      getComm().touch(this);
   }


   @Override
   public void setModified(boolean modified)
   {
      d_modified = modified;
      super.setModified(modified);
   }

   @Override
   public boolean isModified()
   {
      return d_modified;
   }

   protected List<T> getAllAvailableObjs()
   {
      List<T> items = new ArrayList<>();
      for (IMerlinObj member : d_data.getChildren()) {
         if (member instanceof Composite) {
            // Only direct children that are composites are searched; each is flattened to objects
            // of the class, then filtered.
            items.addAll(theUtil.filter(((Composite<?>)member).flatten(d_clazz), d_filter));
         }
      }
      // Case-insensitive by name, so alpha sorts before Beta.
      Collections.sort(items, (o1, o2) ->
         MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)));
      return items;
   }

   public void setObj(PropValue<T> obj)
   {
      d_obj = obj;
      updateDesc();
      d_modified = false;
   }

   public T getObj()
   {
      return d_obj.get();
   }

   private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog
   {
      private static final long serialVersionUID = -1877884478905442942L;
      private final DefaultListModel<T> model;
      private JList<T> list;

      public DiscreteObjDlg(Window parent, String desc, MerlinData md)
      {
         super(parent, desc, 9);
         model = new DefaultListModel<T>();
         list = new JList<>(model);
         list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         list.setLayoutOrientation(JList.VERTICAL);
         list.setCellRenderer(new DefaultListCellRenderer(){
            private static final long serialVersionUID = 2263241758189661454L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
               int index, boolean isSelected, boolean cellHasFocus) {
               super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               if (value != null) {
                  guiUtil.decorateCellRenderer(md,
                     list::repaint, MerlinUtil::getName, value,
                     this, isSelected, cellHasFocus, true, true);
               }
               return this;
            }

         });
         JScrollPane listScroller = new JScrollPane(list);
         {
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[]{listScroller, new double[] {1.0,1.0}});
         }
         setResizable(true);
      }

      public T getObj()
      {
         T selection = list.getSelectedValue();
         return selection;
      }

      public void setObjs(List<T> availObjs, T selectedObject)
      {
         // An item equal to the preselected object becomes the selection; a null preselection
         // matches nothing, since equals(null) is false.
         for (int m=0; m<availObjs.size(); ++m) {
            T obj = availObjs.get(m);
            boolean selected = obj.equals(selectedObject);
            model.addElement(obj);
            if (selected) list.setSelectedIndex(m);
         }
      }
   }

   public void addCommitAction(Runnable action)
   {
      d_commitActions.add(action);
   }

   protected void updateAvailable()
   {
      d_availObjs = getAllAvailableObjs();
      // A uniform non-null value that is no longer a candidate falls back to none; a mixed value
      // is kept.
      if (d_obj != null &&
          d_obj.isUniform() &&
          d_obj.get() != null &&
          d_availObjs != null &&
          !d_availObjs.contains(d_obj.get()))
         d_obj = PropValue.of(null);
      updateDesc();
   }

   @Override
   public void update(Events events)
   {
      if (events.isAffected(d_clazz)) {
         updateAvailable();
      }
   }

   protected void updateDesc()
   {
      String desc = null;
      if (!d_obj.isUniform()) {
         desc = Intl.intl("[mixed]");
      } else if (d_obj.get() == null) {
         desc = Intl.intl("[none]");
      } else {
         desc = MerlinUtil.getName(d_obj.get());
      }
      FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
      // Long names are cut to a width of 100 in the editor's font, and the full text then goes to
      // the tooltip.
      String displayDesc = thunderheadeng.gui.guiUtil.shorten(desc, 100, fm);
      boolean isShortened = !displayDesc.equals(desc);
      // The link and the HTML-escaped name appear only when candidates exist, so an empty list
      // leaves plain text with nothing to click.
      if (!d_availObjs.isEmpty())
         displayDesc  = "<html><a href=\"blank\">"+guiUtil.escapeHTML(displayDesc)+"</a></html>";
      d_editor.setText(displayDesc);
      if (isShortened) {
         d_editor.setToolTipText(desc);
      } else {
         d_editor.setToolTipText(null);
      }
   }
}
