// Replacement for the outside framework's thunderheadeng.gui.guiJFXFileChooser, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.stage.FileChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import thunderheadeng.Intl;

/**
 * A file chooser (a Swing JFileChooser; no JavaFX toolkit is started) set up by JavaFX extension
 * filters, which serve only as records of a description and patterns such as "*.fbx".
 */
public class guiJFXFileChooser {
	private final String d_initialFileName;
	private final String d_initialDir;
	private final String d_title;
	private final boolean d_confirmOverwrite;
	private final List<PatternFilter> d_filters = new ArrayList<>();
	private final boolean d_allFiles;

	/**
	 * @param initialFileName the file name first proposed, or null
	 * @param initialDir the folder first shown, or null for the user's default
	 * @param title the chooser's title, or null for the default one
	 * @param allSupported with more than one filter, a first filter that accepts the files of all of them
	 * @param allFiles a filter that accepts every file
	 * @param confirmOverwrite a save dialog asks before it answers a file that exists
	 */
	public guiJFXFileChooser(String initialFileName, String initialDir, String title, boolean allSupported, boolean allFiles,
			boolean confirmOverwrite, FileChooser.ExtensionFilter... filters) {
		d_initialFileName = initialFileName;
		d_initialDir = initialDir;
		d_title = title;
		d_allFiles = allFiles;
		d_confirmOverwrite = confirmOverwrite;
		List<FileChooser.ExtensionFilter> list = filters == null ? List.of() : Arrays.asList(filters);
		if (allSupported && list.size() > 1) {
			List<String> all = new ArrayList<>();
			for (FileChooser.ExtensionFilter f : list)
				all.addAll(f.getExtensions());
			d_filters.add(new PatternFilter(Intl.intl("All Supported Files"), all));
		}
		for (FileChooser.ExtensionFilter f : list)
			d_filters.add(new PatternFilter(f.getDescription(), f.getExtensions()));
	}

	/** The chosen file, or null when cancelled. */
	public File showOpenDialog() {
		JFileChooser fc = newChooser(false);
		return fc.showOpenDialog(parent()) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** The chosen files, or null when cancelled. */
	public List<File> showOpenMultipleDialog() {
		JFileChooser fc = newChooser(true);
		if (fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION)
			return null;
		File[] files = fc.getSelectedFiles();
		if (files.length == 0 && fc.getSelectedFile() != null)
			files = new File[] { fc.getSelectedFile() };
		return List.of(files);
	}

	/**
	 * The file to save to, or null when cancelled. A name typed without an extension gets the
	 * extension of the chosen filter when that filter has exactly one.
	 */
	public File showSaveDialog() {
		JFileChooser fc = newChooser(false);
		while (fc.showSaveDialog(parent()) == JFileChooser.APPROVE_OPTION) {
			File f = fc.getSelectedFile();
			if (f == null)
				return null;
			if (fc.getFileFilter() instanceof PatternFilter pf && !pf.accept(f) && f.getName().indexOf('.') < 0) {
				String ext = pf.singleExtension();
				if (ext != null)
					f = new File(f.getParentFile(), f.getName() + ext);
			}
			if (d_confirmOverwrite && f.exists()) {
				int choice = JOptionPane.showConfirmDialog(parent(), String.format(Intl.intl("%s already exists.\nDo you want to replace it?"), f.getName()),
						Intl.intl("Confirm Save"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (choice != JOptionPane.YES_OPTION)
					continue;
			}
			return f;
		}
		return null;
	}

	private JFileChooser newChooser(boolean multi) {
		File dir = d_initialDir == null ? null : new File(d_initialDir);
		JFileChooser fc = new JFileChooser(dir != null && dir.isDirectory() ? dir : null);
		if (d_title != null)
			fc.setDialogTitle(d_title);
		fc.setMultiSelectionEnabled(multi);
		fc.setAcceptAllFileFilterUsed(false);
		for (PatternFilter f : d_filters)
			fc.addChoosableFileFilter(f);
		if (d_allFiles || d_filters.isEmpty())
			fc.addChoosableFileFilter(fc.getAcceptAllFileFilter());
		fc.setFileFilter(fc.getChoosableFileFilters()[0]);
		if (d_initialFileName != null)
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), d_initialFileName));
		return fc;
	}

	private static Window parent() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/** Accepts folders and the files whose names match one of the patterns ("*.ext", "*.*" or "*"). */
	private static final class PatternFilter extends FileFilter {
		private final String d_desc;
		private final List<String> d_patterns;

		PatternFilter(String desc, List<String> patterns) {
			d_desc = desc;
			d_patterns = patterns;
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			String name = f.getName().toLowerCase(Locale.ROOT);
			for (String p : d_patterns) {
				String pat = p.toLowerCase(Locale.ROOT);
				if (pat.equals("*") || pat.equals("*.*"))
					return true;
				if (pat.startsWith("*") ? name.endsWith(pat.substring(1)) : name.equals(pat))
					return true;
			}
			return false;
		}

		/** The extension (with its dot) when the filter has exactly one "*.ext" pattern, else null. */
		String singleExtension() {
			if (d_patterns.size() != 1)
				return null;
			String p = d_patterns.get(0);
			return p.startsWith("*.") && !p.equals("*.*") ? p.substring(1) : null;
		}

		@Override
		public String getDescription() {
			return d_desc + " (" + String.join(", ", d_patterns) + ")";
		}
	}
}
