// Replacement for the outside framework's thunderheadeng.gui.guiFormattedFld, holding only the members the program calls.
package thunderheadeng.gui;

import java.text.ParseException;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;

import thunderheadeng.Intl;
import thunderheadeng.gui.format.AFormat;

/**
 * A formatted field: its text is read and shown through {@link Formatter}s. A new value marks the
 * enclosing panel or dialog changed; text that is not a valid value is reverted when the field
 * loses the focus, and stops the enclosing panel's or dialog's validation with its message.
 */
public class guiFormattedFld extends JFormattedTextField {
	private static final long serialVersionUID = 1L;

	/** Places the caret after the formatter has put its text in a field. */
	@FunctionalInterface
	public interface ICursorPosition {
		/** oldLength and oldPosition: the text length and caret position before the text was replaced. */
		public void position(JTextComponent field, Integer oldLength, Integer oldPosition);
	}

	/**
	 * Reads and shows values of type T through an AFormat. Empty text stands for null when null is
	 * allowed; a value the filter refuses is not valid, and the filter's toString (when it has its
	 * own) is the message.
	 */
	public static class Formatter<T> extends JFormattedTextField.AbstractFormatter {
		private static final long serialVersionUID = 1L;
		private final AFormat<T> d_format;
		private boolean d_nullAllowed;
		private Predicate<? super T> d_filter;
		private ICursorPosition d_cursorPosition;

		public Formatter(AFormat<T> format) {
			d_format = format;
		}

		public AFormat<T> getFormat() {
			return d_format;
		}

		public void setNullAllowed(boolean nullAllowed) {
			d_nullAllowed = nullAllowed;
		}

		public void setFilter(Predicate<? super T> filter) {
			d_filter = filter;
		}

		public void setCursorInstallPosition(ICursorPosition cursorPosition) {
			d_cursorPosition = cursorPosition;
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			if (text == null || text.trim().isEmpty()) {
				if (d_nullAllowed)
					return null;
				throw new ParseException(Intl.intl("A value must be entered."), 0);
			}
			T val = d_format.parseValue(text);
			if (d_filter != null && !d_filter.test(val))
				throw new ParseException(message(d_filter), 0);
			return val;
		}

		/** The filter's own toString when it has one (a message), else a plain one. */
		private static String message(Predicate<?> filter) {
			try {
				if (filter.getClass().getMethod("toString").getDeclaringClass() != Object.class)
					return filter.toString();
			}
			catch (NoSuchMethodException e) {
				// every class has toString
			}
			return Intl.intl("The value is not in the allowed range.");
		}

		@Override
		public String valueToString(Object value) throws ParseException {
			return value == null ? "" : d_format.formatValue(value);
		}

		@Override
		public void install(JFormattedTextField ftf) {
			int oldLength = ftf == null ? 0 : ftf.getDocument().getLength();
			int oldPosition = ftf == null ? 0 : ftf.getCaretPosition();
			super.install(ftf);
			if (ftf != null && d_cursorPosition != null)
				d_cursorPosition.position(ftf, oldLength, oldPosition);
		}
	}

	public guiFormattedFld(AbstractFormatterFactory factory, Object value) {
		super(factory, value);
		setFocusLostBehavior(COMMIT_OR_REVERT);
		addPropertyChangeListener("value", e -> guiPanel.touchParent(this));
	}

	/**
	 * Commits the text; when it is not a valid value, shows why (when showWarn is set) and answers
	 * false. Text that shows the value as it is (maybe in a shorter display form, such as a file's
	 * name for its path) is not read back: the value is checked as the edit formatter reads it. A
	 * disabled, read-only or hidden field passes.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!isEnabled() || !isEditable() || !isVisible())
			return true;
		try {
			AbstractFormatter shown = getFormatter();
			if (shown != null && getText().equals(shown.valueToString(getValue()))) {
				AbstractFormatter edit = getFormatterFactory() instanceof DefaultFormatterFactory f
						? (f.getEditFormatter() != null ? f.getEditFormatter() : f.getDefaultFormatter()) : null;
				edit = edit != null ? edit : shown;
				edit.stringToValue(edit.valueToString(getValue()));
			}
			else
				commitEdit();
			return true;
		}
		catch (ParseException e) {
			if (showWarn) {
				requestFocusInWindow();
				guiDialog.showInvalidEntryMessage(this, e.getMessage());
			}
			return false;
		}
	}
}
