/*
 * A Swing dialog for managing the materials of a MaterialDB: creating, importing from image files,
 * deleting selected or unused ones, and saving edits. Each handler wraps its work in an AMerlinOp
 * and passes it to UIHook.run. Changes to the model happen inside md.lockWrite(), after an undo
 * entry has been inserted. The create and import handlers first call preSave and stop if it
 * returns false. They collect any exception in a local list and, after UIHook.run returns, show
 * only the first one.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {
    private static final long serialVersionUID = 1L;
    //
    // CTOR
    //

    public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
	super(parent, intl("Materials"), MerlinApp.getApp().getData().getEvents(), Material.class, texDB, init, includeNull);
    }

    //
    // EVENT HANDLERS
    //

    public void actionNew(ActionEvent e) {
	// If preSave returns false, no name is asked for and nothing changes.
	if (!preSave()) { return; }

	// The op's run method cannot throw checked exceptions, so failures are stored here and
	// reported after UIHook.run.
	final List<Exception> exceptions = new ArrayList<>();
	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		String name = JOptionPane.showInputDialog(MaterialDlg.this, intl("Enter material name:"));
		// A null name means the input dialog was cancelled; returning before the lock is taken
		// means no undo entry is recorded.
		if (name == null) { return; }

		try (WriteLock lock = md.lockWrite()) {
		    // The undo entry is inserted before any change so the whole creation is undone as one
		    // step.
		    Undo.insertEntry_breakChain(md);

		    // Only an exactly empty name is replaced; a name of spaces is kept as typed.
		    if (name.equals("")) { name = intl("untitled"); }
		    // No texture is passed, unlike import, which passes a repeated image texture.
		    MatAttrs matAttrs = newAttrs(null);

		    Material newMat = new Material(name, matAttrs);
		    d_texDB.add(newMat);
		    d_texDB.importToDB(newMat);

		    // The new material becomes the dialog's current selection.
		    setChoice(newMat);
		} catch (Exception ioe) {
		    exceptions.add(ioe);
		}
	    }
	};

	UIHook.run(UIHook.getComponent(e), intl("Create New Materials"), op, 0);

	if (!exceptions.isEmpty()) {
	    showException(exceptions.get(0), intl("Error creating material."));
	}
    }

    public void actionImport(ActionEvent e) {
	if (!preSave()) { return; }

	//Prompt user for filename
	guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
		null, true, true, false, d_texDB.getFileFilters());
	// A null or empty list means nothing was chosen, and the handler returns before building any
	// op.
	List<File> texfiles = chooser.showOpenMultipleDialog();
	if (texfiles==null || texfiles.isEmpty()) { return; }

	final List<Material> newMaterials = new ArrayList<Material>(texfiles.size());
	final List<Exception> exceptions = new ArrayList<>();
	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		File newDefaultDir = null;
		try (WriteLock lock = md.lockWrite()) {
		    Undo.insertEntry_breakChain(md);

		    // Only the first file that gets through is selected and used as the image button's
		    // default file.
		    boolean selected = false;
		    for (File texFile : texfiles) {
			//Make image
			IImage img = ImageManager.getImage(
				texFile.getAbsolutePath(), 3, 0);

			//Make the material
			String name = FilenameManager.splitFilename(texFile.getName())[0];
			// The image is applied as a repeating texture on the "uvset" coordinates.
			Texture diffTex = Texture.repeated(img, "uvset");
			IMatAttrs matAttrs = newAttrs(diffTex);

			Material newMat = new Material(name, matAttrs);

			//Add the new material to the db
			d_texDB.add(newMat);
			d_texDB.importToDB(newMat);
			newMaterials.add(newMat);

			// For example, with files a.png and b.png, a's material is selected and a becomes the
			// default file, while b is only added.
			if (!selected) {
			    setChoice(newMat);
			    selected = true;

			    newDefaultDir = texFile;
			}
		    }
		} catch (Exception ioe) {
		    exceptions.add(ioe);
		}

		// The default file is set after the try block, so it is updated even if a later file
		// failed.
		if (newDefaultDir != null) {
		    File dir = newDefaultDir;
		    getImageBtnListener().setDefaultFile(dir);
		}
	    }
	};
	UIHook.run(UIHook.getComponent(e), intl("Import Materials"), op, 0);

	if (!exceptions.isEmpty()) {
	    showException(exceptions.get(0), intl("Error importing material."));
	}
    }

    public void actionRemoveUnused(ActionEvent e) {
	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		List<Material> unused = new ArrayList<Material>();
		// Usage is checked across all scenarios, so a material used only in an inactive scenario
		// is kept.
		Set<Material> inuse = md.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS);
	
		// Candidates are materials that are not in use and are local to this model's material
		// store.
		Predicate<Material> filter = Filters.reject(inuse).and(m -> md.materials.isLocal(m));
		unused = new java.util.ArrayList<>(md.materials.flatten(Material.class, filter));

		// When the filter leaves nothing, a warning is shown and no delete runs.
		if (unused.isEmpty()) {
		    JOptionPane.showMessageDialog(MaterialDlg.this, 
			    intl("All unused materials are stored in the global database and will not be deleted."), 
			    intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
		    return;
		}

		Delete.uiDelete(app, md, unused, true);
	    }
	};
	UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
    }

    public void actionRemove(ActionEvent e) {
	if (d_choice == null) { return; }

	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		// d_choice is read when the op runs, not when the button was pressed.
		Material toRemove = d_choice;

		Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
	    }
	};
	UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
    }

    //
    // Commit Event Handler
    //

    @Override protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height, final IMatAttrs previewAttrs, final Component source) {
	// Steps under one write lock: set the size, merge the attributes, notify every object that
	// references the material, then write the material to its file.
	AMerlinOp op = new AMerlinOp() {
	    @Override
	    public void run(MerlinApp app, MerlinData md) {
		try (WriteLock lock = md.lockWrite()) {
		    Undo.insertEntry_breakChain(md);

		    entry.setSize(width, height);
		
		    MatAttrs attrs = (MatAttrs) entry.getAttributes();
		    // Only the settable properties are taken from the preview; all other attributes keep
		    // their current values.
		    attrs = attrs.mergeWith(previewAttrs, MatAttrs.getSettableProps());
		    entry.setAttributes(attrs);

		    //Notify anything that is using this material that it changed
		    Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		    // References are matched by identity with the entry, and only in the active scenario.
		    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, o -> o == entry,
			    (r, l, e) -> referencing.add((IMerlinObj) r));

		    for (IMerlinObj ref : referencing) {
			ref.changedEvt();
		    }

		    // The file is written last; if it fails, the in-memory changes and notifications have
		    // already happened.
		    md.materials.updateFile(entry);
		} catch (final Exception exp) {
		    // The error is shown later on the event dispatch thread, with the editing component as
		    // its parent.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    guiUtil.showError(source, intl("Error"), intl("Error saving material to file."), exp);
			}
		    });
		}
	    }
	};
	UIHook.run(this, intl("Edit Material"), op, 0);
    }

    @Override
    protected ImageBtnListener getImageBtnListener() {
	// All dialogs share one listener instance, so a default file set on import carries over.
	return ImageBtnListener.INSTANCE;
    }

    /**
     * Each unit getter asks UnitSystem for a fixed type index, passing false.
     */
    protected IUnitSrc getLengthUnit() {
	return UnitSystem.getType(0, false);
    }

    protected IUnitSrc getPercentageUnit() {
	return UnitSystem.getType(10, false);
    }

    protected IUnitSrc getUnitlessUnit() {
	return UnitSystem.getType(11, false);
    }

}
