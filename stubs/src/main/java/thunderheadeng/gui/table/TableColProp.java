// Replacement for the outside framework's thunderheadeng.gui.table.TableColProp, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.util.IPropertySet;

/**
 * A column of a table whose rows are property sets: its title and tooltip, the class of its
 * values, how a cell is read from and written to a row, and (optionally) its cell editor and
 * renderer.
 */
public class TableColProp {
	public final String name;
	public final String desc;
	public final Class<?> type;
	public final Function<IPropertySet, Object> getter;
	public final BiConsumer<IPropertySet, Object> setter;
	public final TableCellEditor editor;
	public final TableCellRenderer renderer;

	/** A column whose cells are drawn by its editor when that is also a renderer, else by the table's default for the type. */
	public TableColProp(String name, String desc, Class<?> type, Function<IPropertySet, Object> getter,
			BiConsumer<IPropertySet, Object> setter, TableCellEditor editor) {
		this(name, desc, type, getter, setter, editor, editor instanceof TableCellRenderer r ? r : null);
	}

	public TableColProp(String name, String desc, Class<?> type, Function<IPropertySet, Object> getter,
			BiConsumer<IPropertySet, Object> setter, TableCellEditor editor, TableCellRenderer renderer) {
		this.name = name;
		this.desc = desc;
		this.type = type;
		this.getter = getter;
		this.setter = setter;
		this.editor = editor;
		this.renderer = renderer;
	}
}
