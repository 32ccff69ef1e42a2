// Replacement for the outside framework's thunderheadeng.gui.format.AFormat, holding only the members the program calls.
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * A two-way conversion between values of type T and the text a field shows. Subclasses give
 * {@link #parse(String)} and {@link #toString(Object)}; fields reach them through
 * {@link #parseValue(String)} and {@link #formatValue(Object)}.
 */
public abstract class AFormat<T> extends Format {
	private static final long serialVersionUID = 1L;

	/** The value the text stands for; a ParseException says why the text is not one. */
	protected abstract T parse(String text) throws ParseException;

	/** The text shown for a (non-null) value. */
	protected abstract String toString(T val);

	public T parseValue(String text) throws ParseException {
		return parse(text);
	}

	@SuppressWarnings("unchecked")
	public String formatValue(Object val) {
		return toString((T) val);
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(formatValue(obj));
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		try {
			T val = parse(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return val;
		}
		catch (ParseException e) {
			pos.setErrorIndex(pos.getIndex() + Math.max(0, e.getErrorOffset()));
			return null;
		}
	}

	/** A number as fields show it: in the user's locale, without grouping, up to six decimals. */
	protected static String formatNumber(double v) {
		return numberFormat().format(v);
	}

	/**
	 * The number the whole text stands for, written in the user's locale or as Java writes doubles
	 * (such as 1e-3).
	 */
	protected static double parseNumber(String text) throws ParseException {
		String t = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = numberFormat().parse(t, pos);
		if (n != null && pos.getIndex() == t.length())
			return n.doubleValue();
		try {
			return Double.parseDouble(t);
		}
		catch (NumberFormatException e) {
			throw new ParseException(String.format(thunderheadeng.Intl.intl("\"%s\" is not a number."), t), Math.max(0, pos.getErrorIndex()));
		}
	}

	private static NumberFormat numberFormat() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(6);
		return nf;
	}
}
