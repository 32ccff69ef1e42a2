// Stand-in for the outside framework's thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog (the renderer is not rebuilt).
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jscience.physics.units.SI;

import thunderheadeng.Intl;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The material dialog: the materials of the database (and no material, when allowed) in a list,
 * the buttons that make, import and remove materials, and an editor of the chosen material's size,
 * color and texture. Apply (or choosing another material) commits the edits. There is no material
 * preview (the renderer is not rebuilt).
 *
 * @param <T> the material type
 * @param <DB> the material database type
 */
public abstract class AMaterialDialog<T extends IMaterial, DB extends IMaterialDB<T>> extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final Object NONE = new Object();
	protected final DB d_texDB;
	protected T d_choice;
	private final Events d_events;
	private final boolean d_includeNull;
	private final DefaultListModel<Object> d_listModel = new DefaultListModel<>();
	private final JList<Object> d_list = new JList<>(d_listModel);
	private final JLabel d_name = new JLabel();
	private final JTextField d_width = new JTextField(8), d_height = new JTextField(8);
	private final JButton d_colorBtn = new JButton(" ");
	private final JLabel d_texture = new JLabel();
	private final JButton d_applyBtn = new JButton(Intl.intl("Apply"));
	private Color d_color;
	private boolean d_modified, d_loading;
	private final IEventObserver d_observer = events -> reload();

	/** events is the model's event channel; includeNull allows choosing no material. */
	protected AMaterialDialog(JFrame parent, String title, Events events, Class<T> type, DB texDB, T init, boolean includeNull) {
		super(parent, title, true);
		d_texDB = texDB;
		d_events = events;
		d_includeNull = includeNull;
		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(list, value == NONE ? Intl.intl("<no material>") : value, index, sel, focus);
			}
		});
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && !d_loading)
				choose(d_list.getSelectedValue());
		});
		JScrollPane sp = new JScrollPane(d_list);
		sp.setPreferredSize(new Dimension(200, 260));
		JPanel actions = new JPanel(new GridLayout(0, 1, 0, 4));
		actions.add(button(Intl.intl("New..."), this::actionNew));
		actions.add(button(Intl.intl("Import..."), this::actionImport));
		actions.add(button(Intl.intl("Remove"), this::actionRemove));
		actions.add(button(Intl.intl("Remove Unused"), this::actionRemoveUnused));
		JPanel left = new JPanel(new BorderLayout(0, 6));
		left.add(sp, BorderLayout.CENTER);
		left.add(actions, BorderLayout.SOUTH);

		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.add(new JLabel(Intl.intl("Name:")));
		fields.add(d_name);
		fields.add(new JLabel(Intl.intl("Width (m):")));
		fields.add(d_width);
		fields.add(new JLabel(Intl.intl("Height (m):")));
		fields.add(d_height);
		fields.add(new JLabel(Intl.intl("Color:")));
		fields.add(d_colorBtn);
		fields.add(new JLabel(Intl.intl("Texture:")));
		fields.add(d_texture);
		DocumentListener edited = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				edited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				edited();
			}
		};
		d_width.getDocument().addDocumentListener(edited);
		d_height.getDocument().addDocumentListener(edited);
		d_colorBtn.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, Intl.intl("Color"), d_color);
			if (c != null) {
				d_color = c;
				d_colorBtn.setBackground(c);
				edited();
			}
		});
		d_applyBtn.addActionListener(e -> preSave());
		JPanel editor = new JPanel(new BorderLayout(0, 6));
		editor.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		editor.add(fields, BorderLayout.NORTH);
		JPanel apply = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		apply.add(d_applyBtn);
		editor.add(apply, BorderLayout.SOUTH);

		JButton close = new JButton(Intl.intl("Close"));
		close.addActionListener(e -> {
			if (preSave())
				dispose();
		});
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(close);
		JPanel pane = new JPanel(new BorderLayout(0, 6));
		pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		pane.add(left, BorderLayout.WEST);
		pane.add(editor, BorderLayout.CENTER);
		pane.add(bottom, BorderLayout.SOUTH);
		setContentPane(pane);
		d_choice = init;
		reload();
		if (d_events != null)
			d_events.addObserver(d_observer);
		pack();
		setLocationRelativeTo(parent);
	}

	private JButton button(String label, Consumer<ActionEvent> action) {
		JButton b = new JButton(label);
		b.addActionListener(action::accept);
		return b;
	}

	@Override
	public void dispose() {
		if (d_events != null)
			d_events.removeObserver(d_observer);
		super.dispose();
	}

	/** Lists the database's materials again, keeping the choice (or taking it when it was made meanwhile). */
	private void reload() {
		d_loading = true;
		try {
			d_listModel.clear();
			if (d_includeNull)
				d_listModel.addElement(NONE);
			d_listModel.addAll(d_texDB.getMaterials());
			if (d_choice != null && !d_listModel.contains(d_choice))
				d_choice = null;
			d_list.setSelectedValue(d_choice == null ? (d_includeNull ? NONE : null) : d_choice, true);
		}
		finally {
			d_loading = false;
		}
		if (!d_modified)
			load();
	}

	private void edited() {
		if (!d_loading)
			d_modified = true;
	}

	/** Commits the edits of the chosen material, then chooses the entry. */
	@SuppressWarnings("unchecked")
	private void choose(Object entry) {
		if (!preSave()) {
			d_loading = true;
			d_list.setSelectedValue(d_choice == null ? NONE : d_choice, true);
			d_loading = false;
			return;
		}
		setChoice(entry == NONE ? null : (T) entry);
	}

	/** Shows the chosen material's values in the editor. */
	private void load() {
		d_loading = true;
		try {
			boolean has = d_choice != null;
			for (Component c : new Component[] { d_width, d_height, d_colorBtn, d_applyBtn })
				c.setEnabled(has);
			d_name.setText(has ? d_choice.toString() : "");
			d_width.setText(has ? String.valueOf(d_choice.getWidth().getValue(SI.METER)) : "");
			d_height.setText(has ? String.valueOf(d_choice.getHeight().getValue(SI.METER)) : "");
			IMatAttrs attrs = has ? d_choice.getAttributes() : null;
			d_color = attrs == null ? null : (Color) attrs.get(MatAttrs.DIFFUSE_COLOR);
			d_colorBtn.setBackground(d_color);
			Texture tex = attrs == null ? null : (Texture) attrs.get(MatAttrs.DIFFUSE_TEXTURE);
			d_texture.setText(tex == null ? Intl.intl("none")
					: tex.image() instanceof IImage img ? String.format(Intl.intl("image %d x %d"), img.getWidth(), img.getHeight()) : Intl.intl("image"));
			d_modified = false;
		}
		finally {
			d_loading = false;
		}
	}

	/** Commits the edits of the current material; false when they are not valid. */
	protected boolean preSave() {
		if (!d_modified || d_choice == null)
			return true;
		double w, h;
		try {
			w = Double.parseDouble(d_width.getText().trim());
			h = Double.parseDouble(d_height.getText().trim());
		}
		catch (NumberFormatException e) {
			w = h = -1;
		}
		if (!(w > 0 && h > 0)) {
			JOptionPane.showMessageDialog(this, Intl.intl("The width and height must be numbers above 0."), Intl.intl("Invalid Entry"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		Map<String, Object> preview = new LinkedHashMap<>();
		preview.put(MatAttrs.DIFFUSE_TEXTURE, d_choice.getAttributes().get(MatAttrs.DIFFUSE_TEXTURE));
		preview.put(MatAttrs.DIFFUSE_COLOR, d_color);
		d_modified = false;
		commitMaterial(d_choice, new UnitDouble(w, SI.METER), new UnitDouble(h, SI.METER), new MatAttrs(preview), this);
		return true;
	}

	/** New material attributes with the given diffuse texture (none when null). */
	protected MatAttrs newAttrs(Texture diffuse) {
		return new MatAttrs(diffuse == null ? Map.of() : Map.of(MatAttrs.DIFFUSE_TEXTURE, diffuse));
	}

	/** Makes the material the chosen one (null for none). */
	protected void setChoice(T choice) {
		d_choice = choice;
		d_loading = true;
		d_list.setSelectedValue(choice == null ? NONE : choice, true);
		d_loading = false;
		load();
	}

	protected void showException(Exception e, String message) {
		JOptionPane.showMessageDialog(this, message + "\n" + e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/** New: makes a material. */
	public abstract void actionNew(ActionEvent e);

	/** Import: makes textured materials from image files. */
	public abstract void actionImport(ActionEvent e);

	/** Remove: removes the chosen material. */
	public abstract void actionRemove(ActionEvent e);

	/** Remove Unused: removes the materials nothing uses. */
	public abstract void actionRemoveUnused(ActionEvent e);

	/** Stores the edited size and attributes into the material. */
	protected abstract void commitMaterial(T entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs, Component source);

	/** The listener of the image buttons, which keeps the folder images are chosen from. */
	protected abstract ImageBtnListener getImageBtnListener();

	/** Keeps the file that image choosers start from. */
	public static class ImageBtnListener {
		public static final ImageBtnListener INSTANCE = new ImageBtnListener();
		private File d_defaultFile;

		public void setDefaultFile(File file) {
			d_defaultFile = file;
		}

		public File getDefaultFile() {
			return d_defaultFile;
		}
	}
}
