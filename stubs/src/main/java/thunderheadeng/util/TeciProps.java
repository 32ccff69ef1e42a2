// Replacement for the outside framework's thunderheadeng.util.TeciProps, holding only the members the program calls.
package thunderheadeng.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Preferences kept as a properties file. Values are stored as text and read back in the type of
 * the prop's default (String, Boolean, Integer, Long, Double or an enum).
 */
public class TeciProps implements IPropertySet {
	private final File d_file;
	private final Properties d_props = new Properties();

	/** Reads the file when it exists; a missing or unreadable file gives empty preferences. */
	public TeciProps(File file) {
		d_file = file;
		if (file.isFile()) {
			try (Reader in = Files.newBufferedReader(file.toPath())) {
				d_props.load(in);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public File getFile() {
		return d_file;
	}

	/** Writes the preferences to their file, creating its folder. */
	public void save() throws IOException {
		File dir = d_file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (Writer out = Files.newBufferedWriter(d_file.toPath())) {
			d_props.store(out, null);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T get(Prop<T> prop) {
		String text = d_props.getProperty(String.valueOf(prop.key));
		if (text == null || prop.defVal == null)
			return text == null ? prop.defVal : (T) text;
		try {
			Object def = prop.defVal;
			if (def instanceof Boolean)
				return (T) Boolean.valueOf(text);
			if (def instanceof Integer)
				return (T) Integer.valueOf(text);
			if (def instanceof Long)
				return (T) Long.valueOf(text);
			if (def instanceof Double)
				return (T) Double.valueOf(text);
			if (def instanceof Enum<?> e)
				return (T) Enum.valueOf((Class) e.getDeclaringClass(), text);
			return (T) text;
		}
		catch (IllegalArgumentException e) {
			return prop.defVal;
		}
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		if (val == null)
			remove(prop);
		else
			d_props.setProperty(String.valueOf(prop.key), val instanceof Enum<?> e ? e.name() : String.valueOf(val));
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(String.valueOf(prop.key));
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.containsKey(String.valueOf(prop.key));
	}
}
