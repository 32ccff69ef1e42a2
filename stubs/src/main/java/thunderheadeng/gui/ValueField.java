// Replacement for the outside framework's thunderheadeng.gui.ValueField, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;

import thunderheadeng.gui.format.AFormat;

/** A field holding a value of type T, read and shown through {@link guiFormattedFld.Formatter}s. */
public class ValueField<T> extends guiFormattedFld {
	private static final long serialVersionUID = 1L;
	private static final Color INVALID = new Color(200, 0, 0);
	private DocumentListener d_validator;
	private Color d_validColor;

	public ValueField(AbstractFormatterFactory factory, T defValue) {
		super(factory, defValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getValue() {
		return (T) super.getValue();
	}

	public void setTypedValue(T value) {
		setValue(value);
	}

	/** The format of the field's current formatter, or null when it has none of ours. */
	@SuppressWarnings("unchecked")
	public AFormat<T> getFormat() {
		return getFormatter() instanceof Formatter<?> f ? (AFormat<T>) f.getFormat() : null;
	}

	/** Only values that pass the filter are valid (in each of the field's formatters). */
	@SuppressWarnings("unchecked")
	public void setFilter(Predicate<? super T> filter) {
		for (AbstractFormatter f : formatters())
			if (f instanceof Formatter<?> ff)
				((Formatter<T>) ff).setFilter(filter);
	}

	/** When set, the text is checked as it is typed: text that is not a valid value is shown in red, with the reason as tooltip. */
	public void setAccurateValidate(boolean accurate) {
		if (accurate == (d_validator != null))
			return;
		if (accurate) {
			d_validColor = getForeground();
			d_validator = new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					check();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					check();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					check();
				}
			};
			getDocument().addDocumentListener(d_validator);
			check();
		}
		else {
			getDocument().removeDocumentListener(d_validator);
			d_validator = null;
			setForeground(d_validColor);
			setToolTipText(null);
		}
	}

	private void check() {
		AbstractFormatter f = getFormatter();
		if (f == null)
			return;
		try {
			f.stringToValue(getText());
			setForeground(d_validColor);
			setToolTipText(null);
		}
		catch (ParseException e) {
			setForeground(INVALID);
			setToolTipText(e.getMessage());
		}
	}

	private Set<AbstractFormatter> formatters() {
		Set<AbstractFormatter> set = new LinkedHashSet<>();
		if (getFormatterFactory() instanceof DefaultFormatterFactory dff) {
			for (AbstractFormatter f : new AbstractFormatter[] { dff.getDefaultFormatter(), dff.getDisplayFormatter(), dff.getEditFormatter(), dff.getNullFormatter() })
				if (f != null)
					set.add(f);
		}
		if (getFormatter() != null)
			set.add(getFormatter());
		return set;
	}
}
