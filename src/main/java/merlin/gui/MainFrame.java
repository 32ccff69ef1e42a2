package merlin.gui;

import static merlin.Intl.intl;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AddObject;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.io.MerlinIO;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.VersionUtil;

/** The main window: the menu bar over the model; its title shows the model's file name. */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private final MerlinApp d_app;
	private NavigationTree d_tree;

	public MainFrame(MerlinApp app) {
		d_app = app;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JMenuBar bar = new JMenuBar();
		JMenu file = menu(intl("&File"));
		file.add(hook(intl("&New,N,New model"), (a, md) -> a.newModel()));
		file.add(hook(intl("&Open...,O,Open a model file"), (a, md) -> open()));
		file.add(hook(intl("&Save,S,Save the model"), (a, md) -> save(md.filename)));
		file.add(hook(intl("Save &As...,-,Save the model to a new file"), (a, md) -> save(null)));
		file.addSeparator();
		file.add(hook(intl("E&xit,-,Close the program"), (a, md) -> dispose()));
		bar.add(file);
		MerlinData data = app.getData();
		JMenu edit = menu(intl("&Edit"));
		edit.add(Undo.UI_HOOK_UNDO);
		edit.add(Undo.UI_HOOK_REDO);
		edit.add(Undo.UI_HOOK_UNDO_MAJOR);
		edit.add(Undo.UI_HOOK_REDO_MAJOR);
		edit.add(new Undo.RecentUndosAction(data).getMenu());
		edit.add(new Undo.RecentRedosAction(data).getMenu());
		edit.addSeparator();
		edit.add(Delete.UI_HOOK);
		edit.add(NavigationTree.UI_HOOK_MOVE_UP);
		edit.add(NavigationTree.UI_HOOK_MOVE_DOWN);
		bar.add(edit);
		JMenu model = menu(intl("&Model"));
		model.add(hook(intl("New Custom &Script,-,Add a custom script to the model"),
				(a, md) -> addNew(md, md.customScripts, new ScriptObj(), intl("New Custom Script"))));
		model.add(hook(intl("New &JSON Object,-,Add a JSON object to the model"),
				(a, md) -> addNew(md, md.json, new JsonObj(), intl("New JSON Object"))));
		bar.add(model);
		JMenu help = menu(intl("&Help"));
		help.add(hook(intl("&About...,-,About this program"),
				(a, md) -> new AboutDlg(this, PathfinderLM.getInstance(), () -> null).doModal()));
		help.add(hook(intl("&Licensing and Activation...,-,Licensing and Activation"),
				(a, md) -> new ActivationDlg(this, PathfinderLM.getInstance()).doModal()));
		help.add(hook(intl("&Check for Updates...,-,Check for a newer version"),
				(a, md) -> new CheckForUpdatesDlg(a, false, VersionUtil.getVersionSource()).doModal()));
		bar.add(help);
		setJMenuBar(bar);
		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		tools.add(new Undo.UndoDropdownButton(data));
		tools.add(new Undo.RedoDropdownButton(data));
		getContentPane().add(tools, BorderLayout.NORTH);
		d_tree = new NavigationTree(data);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_tree), new SelectionEditorPanel(data));
		split.setDividerLocation(300);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(1000, 700);
		updateTitle();
	}

	/** Adds a new object to the group as one undo step and selects it. */
	private static void addNew(MerlinData md, Composite<?> group, IMerlinObj obj, String undoName) {
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			obj.setName(undoName.replaceFirst("^" + intl("New") + " ", ""));
			AddObject.add(md, group, group.size(), obj);
			md.selection.set(obj);
			Undo.end(md);
		}
	}

	/** The navigation tree. */
	public NavigationTree getTree() {
		return d_tree;
	}

	private static JMenu menu(String label) {
		int amp = label.indexOf('&');
		JMenu m = new JMenu(label.replace("&", ""));
		if (amp >= 0)
			m.setMnemonic(label.charAt(amp + 1));
		return m;
	}

	private static UIHook hook(String spec, BiConsumer<MerlinApp, MerlinData> run) {
		return new UIHook(new MerlinOpImpl(run), spec);
	}

	/** Shows the model's file name in the title. */
	public void updateTitle() {
		String fn = d_app.getData() == null ? null : d_app.getData().filename;
		setTitle(fn == null ? intl("Untitled") : new File(fn).getName());
	}

	private JFileChooser chooser() {
		JFileChooser fc = new JFileChooser(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
		fc.setFileFilter(new FileNameExtensionFilter(intl("Model Files (*.pth)"), "pth"));
		return fc;
	}

	private void open() {
		JFileChooser fc = chooser();
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			d_app.openModel(fc.getSelectedFile().getPath());
		}
		catch (CancelledException e) {
			// the user chose not to open it
		}
		catch (MerlinIO.BadVersionException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), intl("Open"), JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, String.format(intl("The file could not be opened:\n%s"), e),
					intl("Open"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves to the file, or asks for one when it is null. */
	private void save(String filename) {
		if (filename == null) {
			JFileChooser fc = chooser();
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			filename = fc.getSelectedFile().getPath();
			if (!filename.toLowerCase().endsWith(".pth"))
				filename += ".pth";
		}
		try {
			d_app.saveModel(filename);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, String.format(intl("The file could not be saved:\n%s"), e),
					intl("Save"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
