// Replacement for the outside framework's thunderheadeng.gui.value.ObjComboBox, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A combo box of the objects of an ObjSource, named by it. The list is read again when the popup
 * opens and, for a source that follows the domain, when the domain changes while the box is shown.
 */
public class ObjComboBox<T> extends guiComboBox<T> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Decorates the label that shows a cell (already holding the object's name) and answers the cell's component. */
	@FunctionalInterface
	public interface IRenderer<T> {
		public Component render(JLabel c, ObjComboBox<T> combo, JList<?> list, ObjSource.IFormat<T> format, T value, int index,
				boolean isSelected, boolean cellHasFocus);
	}

	private final Mediator d_md;
	private final IRenderer<T> d_renderer;
	private ObjSource<T> d_source;
	private boolean d_observing;

	/** renderer: decorates each cell, or null for the name alone. */
	public ObjComboBox(Mediator md, ObjSource<T> source, IRenderer<T> renderer) {
		d_md = md;
		d_renderer = renderer;
		d_source = source;
		setRenderer(new Renderer());
		addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				reload();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		reload();
	}

	public ObjSource<T> getSource() {
		return d_source;
	}

	/** Takes the objects from another source; the selection stays when the new source has it. */
	public void setSource(ObjSource<T> source) {
		d_source = source;
		reload();
	}

	/** Reads the objects of the source again. */
	public void reload() {
		setItems(d_source.getObjs());
	}

	@Override
	public void update(Events events) {
		reload();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (d_md != null && d_source.followsDomain() && !d_observing) {
			d_md.getEvents().addObserver(this);
			d_observing = true;
			reload();
		}
	}

	@Override
	public void removeNotify() {
		if (d_observing) {
			d_md.getEvents().removeObserver(this);
			d_observing = false;
		}
		super.removeNotify();
	}

	private final class Renderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			T obj = (T) value;
			super.getListCellRendererComponent(list, d_source.format(obj, false), index, isSelected, cellHasFocus);
			Font f = list.getFont();
			if (f != null)
				setFont(f.deriveFont(d_source.getFontStyle(obj)));
			if (d_renderer == null)
				return this;
			Component c = d_renderer.render(this, ObjComboBox.this, list, d_source.getFormat(), obj, index, isSelected, cellHasFocus);
			return c != null ? c : this;
		}
	}
}
