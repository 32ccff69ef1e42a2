/*
 * Swing panel that edits a Scenario. The name is shown read-only, the description and color can be
 * edited, and a read-only table lists the properties customized in the scenario. init fills the
 * fields and calls loadTable, and keeps the scenario in d_loadedObject. The "non-default only"
 * checkbox later uses d_loadedObject to rebuild the table. commit writes the description and color
 * back as one undoable step inside a write lock.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.MutableInt;

/**
 * Allow a user to edit a scenario, properties, name, description, etc. 
 */
public class ScenarioEditorPanel extends guiPanel implements IEditor<Scenario> {
	
	private static final long serialVersionUID = -3921857112384823448L;
	
	/** logger object for this class or its subclasses */
	private static final Logger LOGGER = Logger.getLogger(ScenarioEditorPanel.class.getSimpleName());
	
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ColorButton d_colorBtn;
	
	// table to show all customized property values
	private static final int COLUMN_TYPE = 0;
	private static final int COLUMN_OBJECT = 1;
	private static final int COLUMN_PROPERTY = 2;
	private static final int COLUMN_DEFAULT_VALUE = 3;
	private static final int COLUMN_VALUE = 4;
	private final guiTableEditor d_tableEditor;
	private final guiTable d_table;
	private final JCheckBox d_showOnlyNonDefaultsCb;
	
	// the scenario specified in init
	private Scenario d_loadedObject;
	

	/**
	 * Create a ScenarioEditorPanel; the scenario is loaded in {@link #init(Scenario)}
	 */
	public ScenarioEditorPanel() {
		
		setLayout(new GridBagLayout());
		
		d_name = new guiTextField();
		d_name.setEditable(false); // name can't be changed
		d_desc = new guiTextField();
		// Description edits and color button changes are both routed to d_comm, the panel's change
		// listener.
		d_desc.getDocument().addDocumentListener(d_comm);
		d_colorBtn = new ColorButton(1);
		d_colorBtn.addObserver(d_comm);
		
		{
			// properties table is sorted by type > object > property
			final String[] headers = {
					Intl.intl("Object Type"),
					Intl.intl("Object"),
					Intl.intl("Property"), 
					Intl.intl("Default Value"),
					Intl.intl("Scenario Value")
			};

			final Class<?>[] colClasses = {String.class, String.class, String.class, String.class, String.class };
					
			d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses, 23), 
					0);
			d_table = d_tableEditor.getTable();
			
			// do not allow editing; single selection only
			d_table.setColumnEditable(COLUMN_TYPE, false);
			d_table.setColumnEditable(COLUMN_OBJECT, false);
			d_table.setColumnEditable(COLUMN_PROPERTY, false);
			d_table.setColumnEditable(COLUMN_DEFAULT_VALUE, false);
			d_table.setColumnEditable(COLUMN_VALUE, false);
			// Both row and column selection are limited to a single item; every column is also
			// non-editable, so the table is for viewing only.
			d_table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// set renderers/editors
			d_table.getColumnModel().getColumn(COLUMN_TYPE).setCellEditor(new DefaultCellEditor(new JTextField()));
			d_table.getColumnModel().getColumn(COLUMN_OBJECT).setCellEditor(new DefaultCellEditor(new JTextField()));
			d_table.getColumnModel().getColumn(COLUMN_PROPERTY).setCellEditor(new DefaultCellEditor(new JTextField()));
			d_table.getColumnModel().getColumn(COLUMN_DEFAULT_VALUE).setCellEditor(new DefaultCellEditor(new JTextField()));
			d_table.getColumnModel().getColumn(COLUMN_VALUE).setCellEditor(new DefaultCellEditor(new JTextField()));
			d_table.getColumnModel().getColumn(COLUMN_TYPE).setCellRenderer(new DefaultTableCellRenderer());
			d_table.getColumnModel().getColumn(COLUMN_OBJECT).setCellRenderer(new DefaultTableCellRenderer());
			d_table.getColumnModel().getColumn(COLUMN_PROPERTY).setCellRenderer(new DefaultTableCellRenderer());
			d_table.getColumnModel().getColumn(COLUMN_DEFAULT_VALUE).setCellRenderer(new DefaultTableCellRenderer());
			d_table.getColumnModel().getColumn(COLUMN_VALUE).setCellRenderer(new DefaultTableCellRenderer());
			
			
			// The first autosize caps each column at 300px; updateColumnSizes repeats this after
			// each reload.
			d_table.autoSizeColumns(300);
			
			d_table.addMouseListener(new MouseListener() {

				@Override
				public void mouseReleased(MouseEvent e) {
				}
				
				@Override
				public void mousePressed(MouseEvent e) {
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
				}
				
				@Override
				public void mouseEntered(MouseEvent e) {
				}
				
				@Override
				public void mouseClicked(MouseEvent e) {
				}
			});
			
		
			
			// checkbox to show only non-default values
			d_showOnlyNonDefaultsCb = new JCheckBox(Intl.intl("Show non-default values only"));
			// Toggling the filter only rebuilds the table and is not a user edit, so the modified
			// flag is restored if it was clear before. Before init, d_loadedObject is null and
			// loadTable just clears the rows.
			d_showOnlyNonDefaultsCb.addItemListener(e -> {
				// save old mod state
				boolean modified = isModified();
				
				loadTable(MerlinApp.getAppData(), d_loadedObject);
				
				// reset mod state
				if( !modified) setModified(false);
			});
			// Selecting the box changes its state, so the item listener above runs once here.
			// Filtering is on by default.
			d_showOnlyNonDefaultsCb.setSelected(true);
		}
		
			
		// Two-column layout: labels go in the first column and fields span and grow in the second.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[][grow]"));
		add( new guiLabel( Intl.intl("Name:") ) );
		add( d_name, "span, pushx, grow" );
		add( new guiLabel( Intl.intl("Description:") ) );
		add( d_desc, "span, pushx, grow" );
		add( new guiLabel( Scenario.PROP_COLOR.getDisplayName() + ":") );
		add( d_colorBtn, "grow 0" );
		add( new TitleSeparator( Intl.intl("Customized Properties") ), "span, grow" );
		add( d_tableEditor, "span, grow, push, width 500:500:" );
		add( d_showOnlyNonDefaultsCb, "span, grow" );
	}

	@Override
	public void init(Scenario dataObj) {
		
		// nothing to do
		if (dataObj == null) {
			// A null scenario only disables the panel; the old field text and d_loadedObject are
			// left as they were.
			setEnabled(false);
			return;
		}
		setEnabled(true);
		MerlinData md = MerlinApp.getApp().getData();
		
		// set fields and load table
		d_name.setText(dataObj.get(NamedMerlinObj.NAME));
		d_desc.setText(dataObj.get(Scenario.DESCRIPTION));
		d_colorBtn.setColor(dataObj.get(Scenario.PROP_COLOR));
		// The color of the default scenario cannot be changed here.
		if (dataObj.isDefault()) d_colorBtn.setEnabled(false);
		// The table is loaded before d_loadedObject is stored. setModified(false) runs last
		// because setting the text above can report changes.
		loadTable(md, dataObj);
		
		// store and clear modified
		d_loadedObject = dataObj;
		setModified(false);
	}
	
	/**
	 * Columns are sized to content, then the three label columns are pinned, so extra width goes
	 * to the default and scenario value columns.
	 */
	private void updateColumnSizes() {
		
		// set headers to max size to fit text if possible
		final int[] nonValCols = {COLUMN_TYPE, COLUMN_OBJECT, COLUMN_PROPERTY };
		// Max widths are lifted first, so an earlier pinned width does not clamp the new autosize.
		IntStream.of(nonValCols).forEach(i -> 
			d_table.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE));
		
		// size to max 300px
		d_table.autoSizeColumns(300);
		
		// set the max of the data columns to the preferred width (data is fixed)
		IntStream.of(nonValCols).forEach(i -> {
			TableColumn column = d_table.getColumnModel().getColumn(i);
			column.setMaxWidth(column.getPreferredWidth());
		});
	}
	
	/**
	 * Load the data from the specified object into the table editor
	 */
	private void loadTable(MerlinData md, Scenario dataObj) {
		d_table.clearRows();
		// The default scenario is shown with an empty table.
		if (dataObj == null || dataObj.isDefault()) return;

		// get all objects with customized values (don't bother sorting here, will sort rows during insert)
		Set<IMerlinObj> customObjs = dataObj.getCustomizedObjects();
		// A mutable holder is used because the row index must advance inside a lambda, which
		// cannot assign a local variable.
		MutableInt mrow = new MutableInt(0);
		customObjs.stream()
			.flatMap(obj -> {
				// Category and object name are computed once per object and shared by all of its
				// property rows.
				String objType = EntryPointFactory.get(obj).getCategoryName(md, obj);
				String objName = MerlinUtil.getName(obj);
				
				// stream all used IDisplayProps
				return dataObj.streamCustomVals(obj)
						.filter(kvPair -> {
							// With filtering on, a row is kept only if its value differs from the
							// default scenario's value, compared with deepEquals so arrays compare
							// by content. A missing default counts as null, so any non-null value
							// is kept.
							if (!d_showOnlyNonDefaultsCb.isSelected()) return true;
							IDisplayProp prop = kvPair.prop();
							Object scenarioValue = (Object) kvPair.val();
							Object defaultValue = md.scenarios.getDefaultScenarioValue(obj, prop).orElse(null);
							return !Objects.deepEquals(defaultValue, scenarioValue);
						})
						.map(entry -> {
							Object defVal = md.scenarios.getDefaultScenarioValue(obj, entry.prop()).orElse(null);
							String defStr;
							// A failure while formatting the default value trips the assert when
							// assertions are on. Otherwise it is logged and the cell shows
							// "<undefined>".
							try {
								defStr = ((IDisplayProp) entry.prop()).formatValue(obj, defVal);
							} catch (Throwable t) {
								assert false;
								TeciLogging.log(LOGGER, t);
								defStr = Intl.intl("<undefined>");
							}
							
							return new String[] { objType, objName, entry.prop().getDisplayName(),
									/* default */defStr,
									/* actual value */((IDisplayProp) entry.prop()).formatValue(obj, entry.val()) 
							};
						});
			})
			.sorted((v1, v2) -> {
				// Rows are ordered by type, then object, then property, using case-sensitive
				// String.compareTo. For example, ("Room","A","Area") sorts before
				// ("Room","B","Area").
				int typeCompare = v1[COLUMN_TYPE].compareTo(v2[COLUMN_TYPE]);
				if (typeCompare != 0) return typeCompare;

				int objectCompare = v1[COLUMN_OBJECT].compareTo(v2[COLUMN_OBJECT]);
				if (objectCompare != 0) return objectCompare;

				int propertyCompare = v1[COLUMN_PROPERTY].compareTo(v2[COLUMN_PROPERTY]);
				return propertyCompare;
			})
			.forEachOrdered(v -> {
				// forEachOrdered keeps the sorted order: the first row goes to index 0, and the
				// counter then advances by one per row.
				final int row = mrow.val;
				d_table.getModel().setValueAt(v[COLUMN_TYPE], row, COLUMN_TYPE);
				d_table.getModel().setValueAt(v[COLUMN_OBJECT], row, COLUMN_OBJECT);
				d_table.getModel().setValueAt(v[COLUMN_PROPERTY], row, COLUMN_PROPERTY);
				d_table.getModel().setValueAt(v[COLUMN_DEFAULT_VALUE], row, COLUMN_DEFAULT_VALUE);
				d_table.getModel().setValueAt(v[COLUMN_VALUE], row, COLUMN_VALUE);
				++mrow.val;
			});

		// size columns for new data
		updateColumnSizes();
	}
	
	@Override
	public Scenario commit(Scenario dataObj) {

		// A null scenario skips the write but still clears the modified flag and returns null.
		if( dataObj != null ) {
			AMerlinOp op = new AMerlinOp(){

				@Override
				public void run(MerlinApp app, MerlinData md) {
					// The write lock covers both property changes. Try-with-resources releases it
					// even if a set throws.
					try( MerlinData.WriteLock lock = md.lockWrite() ){

						// Begin and end group the description and color changes into a single
						// "Edit Scenario" undo step.
						Undo.begin(Intl.intl("Edit Scenario"));

						// save desc
						Undo.insertUndoEntry_propRestore(md, Collections.singleton(dataObj), Scenario.DESCRIPTION);
						dataObj.set(Scenario.DESCRIPTION, d_desc.getText());

						// save color
						Undo.insertUndoEntry_propRestore(md, Collections.singleton(dataObj), Scenario.PROP_COLOR);
						dataObj.set(Scenario.PROP_COLOR, d_colorBtn.getColor());

						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			
			// The write is wrapped in an op and handed to UIHook.run, not run directly in commit.
			UIHook.run(this, "ScenarioEditorPanel.commit", op, 0);
		}
		
		// clear modified and return
		setModified(false);
		return dataObj;
	}

	
	@Override
	public guiPanel getEditorPanel() {
		// The panel is its own editor component.
		return this;
	}
}
