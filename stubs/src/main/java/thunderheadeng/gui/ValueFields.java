// Replacement for the outside framework's thunderheadeng.gui.ValueFields, holding only the members the program calls.
package thunderheadeng.gui;

import java.text.ParseException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.Intl;
import thunderheadeng.gui.format.AFormat;

/** Makes value fields of plain types. */
public final class ValueFields {
	private ValueFields() {
	}

	/** A field of whole or decimal numbers (Integer, Long, Short, Byte, Double, Float) or of text (String). */
	public static <T> ValueField<T> fld(Class<T> type) {
		return new ValueField<>(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new PlainFormat<>(type))), null);
	}

	/** A field of integers that the filter accepts. */
	public static ValueField<Integer> intFld(Predicate<? super Integer> filter) {
		ValueField<Integer> fld = fld(Integer.class);
		fld.setFilter(filter);
		fld.setColumns(6);
		return fld;
	}

	/** Reads and shows values of a plain type. */
	static final class PlainFormat<T> extends AFormat<T> {
		private static final long serialVersionUID = 1L;
		private final Class<T> d_type;
		private final Function<String, Object> d_parse;

		PlainFormat(Class<T> type) {
			d_type = type;
			if (type == String.class)
				d_parse = s -> s;
			else if (type == Integer.class)
				d_parse = s -> Integer.valueOf(s.trim());
			else if (type == Long.class)
				d_parse = s -> Long.valueOf(s.trim());
			else if (type == Short.class)
				d_parse = s -> Short.valueOf(s.trim());
			else if (type == Byte.class)
				d_parse = s -> Byte.valueOf(s.trim());
			else if (type == Double.class)
				d_parse = s -> parseDouble(s);
			else if (type == Float.class)
				d_parse = s -> (float) parseDouble(s);
			else
				throw new IllegalArgumentException("no plain field for " + type);
		}

		private static double parseDouble(String s) {
			try {
				return parseNumber(s);
			}
			catch (ParseException e) {
				throw new NumberFormatException(e.getMessage());
			}
		}

		@Override
		protected T parse(String text) throws ParseException {
			try {
				return d_type.cast(d_parse.apply(text));
			}
			catch (NumberFormatException e) {
				throw new ParseException(String.format(Intl.intl("\"%s\" is not a valid number."), text.trim()), 0);
			}
		}

		@Override
		protected String toString(T val) {
			if (val instanceof Double d)
				return formatNumber(d);
			if (val instanceof Float f)
				return formatNumber(f);
			return String.valueOf(val);
		}
	}
}
