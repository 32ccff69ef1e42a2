/*
 * Shows a variant's short description on a button and edits the variant in a modal dialog when the
 * button is clicked. The click handler builds a fresh editor panel and loads the current value
 * into it. After an accepted, modified dialog it saves the panel, and a non-null result that
 * differs from the current value replaces it, fires a "value" property change and refreshes the
 * text. setValue replaces the value without firing any event.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Objects;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.value.IVariant;

/**
 * User-facing widget to display description of contained variant and provide a popup editor for the variant.
 */
public class VariantButton<T> extends HTMLBtn {
  private static final long serialVersionUID=1L;


  public static final String VALUE="value";

  private final IVariantEditor<T> d_varEditor;
  private final String d_propDesc;
  /**
   * Null stands for a value that varies and is shown as a varies marker, including right after
   * construction.
   */
  private IVariant<T> d_currVal;

  public VariantButton(String propDesc,final IVariantEditor<T> editor) {
    super("");
    d_varEditor=editor;
    d_propDesc=propDesc;
    sync();
    addActionListener(e->{
      // A new panel is built for each click, so no editor state carries over between dialogs.
      guiPanel editorPnl=d_varEditor.getEditorPanel(UnitSystem.getType(1,true));
      d_varEditor.load(editorPnl,d_currVal);
      Window parent=SwingUtilities.getWindowAncestor(VariantButton.this);
      String title=String.format(Intl.intl("Edit %s"),propDesc);
      guiDialog dlg=new guiDialog(parent,title,9);
      guiPanel c=dlg.getDialogPane();
      c.setLayout(new BorderLayout());
      c.add(editorPnl,BorderLayout.CENTER);

      // Only an accepted dialog that reports changes is saved. A null result from save, meaning
      // invalid input, leaves the value unchanged.
      if (dlg.doModal()==1&&dlg.isModified()) {
        IVariant<T> newVal=d_varEditor.save(editorPnl);
        if (newVal!=null&&!Objects.equals(d_currVal,newVal)) {
          IVariant<T> oldVal=d_currVal;
          d_currVal=newVal;
          firePropertyChange(VALUE,oldVal,newVal);
          sync();
        }
      }
    });
  }

  public String getPropDescription() {
    return d_propDesc;
  }

  public void setValue(IVariant<T> value) {
    d_currVal=value;
    sync();
  }

  public IVariant<T> getValue() {
    return d_currVal;
  }

  private void sync() {
    if (d_currVal!=null)
      setText(d_varEditor.describe(d_currVal));
    else
      setText("&lt;"+Intl.intl("varies")+"&gt;");
  }
}
