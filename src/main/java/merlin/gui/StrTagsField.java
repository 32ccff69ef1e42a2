package merlin.gui;

import java.text.ParseException;
import java.util.Set;

import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiFormattedFld;

/** A field of a set of text tags, written separated by commas (see {@link StringTagsUtil}). */
public class StrTagsField extends ValueField<Set<String>> {
	private static final long serialVersionUID = 1L;
	private final TagsFormat d_format;
	private final guiFormattedFld.Formatter<Set<String>> d_formatter;

	public StrTagsField() {
		this(new TagsFormat());
	}

	private StrTagsField(TagsFormat format) {
		this(format, new guiFormattedFld.Formatter<>(format) {
			private static final long serialVersionUID = 1L;

			/** No text is no tags, unless no value is allowed. */
			@Override
			public Object stringToValue(String text) throws ParseException {
				return (text == null || text.trim().isEmpty()) && !format.nullAllowed ? format.parse("") : super.stringToValue(text);
			}
		});
	}

	private StrTagsField(TagsFormat format, guiFormattedFld.Formatter<Set<String>> formatter) {
		super(new DefaultFormatterFactory(formatter), null);
		d_format = format;
		d_formatter = formatter;
		setColumns(20);
	}

	/** Whether no tags at all is a valid entry. */
	public void setEmptyAllowed(boolean allowed) {
		d_format.emptyAllowed = allowed;
	}

	/** Whether an empty field (no value) is a valid entry. */
	public void setNullAllowed(boolean allowed) {
		d_format.nullAllowed = allowed;
		d_formatter.setNullAllowed(allowed);
	}

	private static final class TagsFormat extends AFormat<Set<String>> {
		private static final long serialVersionUID = 1L;
		boolean emptyAllowed = true;
		boolean nullAllowed;

		@Override
		protected Set<String> parse(String text) throws ParseException {
			Set<String> tags = StringTagsUtil.parse(text);
			if (tags.isEmpty() && !emptyAllowed)
				throw new ParseException(Intl.intl("At least one tag must be entered."), 0);
			return tags;
		}

		@Override
		protected String toString(Set<String> val) {
			return StringTagsUtil.format(val);
		}
	}
}
