package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tags written as text: separated by commas, a tag that holds a comma, a quote or spaces at its
 * ends is quoted with double quotes (a quote in it is doubled).
 */
public final class StringTagsUtil {
	private StringTagsUtil() {
	}

	/** The tags as text, such as {@code exit, "a, b"}. */
	public static String format(Collection<String> tags) {
		if (tags == null)
			return "";
		List<String> parts = new ArrayList<>();
		for (String tag : tags)
			parts.add(needsQuotes(tag) ? "\"" + tag.replace("\"", "\"\"") + "\"" : tag);
		return String.join(", ", parts);
	}

	private static boolean needsQuotes(String tag) {
		return tag.contains(",") || tag.contains("\"") || !tag.equals(tag.trim());
	}

	/** The tags of the text, in order, each once; empty parts are left out. */
	public static Set<String> parse(String text) {
		Set<String> tags = new LinkedHashSet<>();
		if (text == null)
			return tags;
		StringBuilder cur = new StringBuilder();
		boolean quoted = false, wasQuoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
						cur.append('"');
						i++;
					}
					else
						quoted = false;
				}
				else
					cur.append(c);
			}
			else if (c == '"' && cur.toString().trim().isEmpty()) {
				cur.setLength(0);
				quoted = true;
				wasQuoted = true;
			}
			else if (c == ',') {
				add(tags, cur, wasQuoted);
				cur.setLength(0);
				wasQuoted = false;
			}
			else if (!(wasQuoted && !quoted))
				cur.append(c);
		}
		add(tags, cur, wasQuoted);
		return tags;
	}

	private static void add(Set<String> tags, StringBuilder cur, boolean quoted) {
		String tag = quoted ? cur.toString() : cur.toString().trim();
		if (!tag.isEmpty())
			tags.add(tag);
	}
}
