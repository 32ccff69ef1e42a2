package merlin.data.material;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/**
 * The materials of the model. Materials can also be kept in the user's material database (a
 * folder in the application data folder, one file per material) so that other models can use
 * them: a material there is not local to the model.
 */
public class MaterialDB extends Composite<Material> implements IMaterialDB<Material> {
	private static final long serialVersionUID = 1L;

	private static final Predicate<IMerlinObj> FILTER = new TypeFilter<>(Material.class);

	/** The kinds of image files a material's texture can be read from. */
	private static final FileChooser.ExtensionFilter[] IMAGE_FILTERS = {
			new FileChooser.ExtensionFilter(Intl.intl("PNG Images (*.png)"), "*.png"),
			new FileChooser.ExtensionFilter(Intl.intl("JPEG Images (*.jpg, *.jpeg)"), "*.jpg", "*.jpeg"),
			new FileChooser.ExtensionFilter(Intl.intl("Bitmap Images (*.bmp)"), "*.bmp"),
			new FileChooser.ExtensionFilter(Intl.intl("GIF Images (*.gif)"), "*.gif") };

	/** What the database file of a material holds. */
	private record Entry(String name, UnitDouble width, UnitDouble height, IMatAttrs attrs) implements Serializable {
	}

	public MaterialDB(String name) {
		super(name);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public List<Material> getMaterials() {
		return new ArrayList<>(flatten(Material.class));
	}

	/** The kinds of image files a material's texture can be read from. */
	public FileChooser.ExtensionFilter[] getFileFilters() {
		return IMAGE_FILTERS.clone();
	}

	/** The folder of the user's material database. */
	public static File getDBDir() {
		return new File(MerlinPrefs.getAppDataDir(), "materials");
	}

	private static File fileOf(Material m) {
		String name = m.getName().replaceAll("[\\\\/:*?\"<>|]", "_");
		File f = new File(getDBDir(), name + ".mat");
		for (int i = 2; f.isFile() && !m.getName().equals(nameIn(f)); i++)
			f = new File(getDBDir(), name + "~" + i + ".mat");
		return f;
	}

	/** The name of the material stored in a database file, or null when it cannot be read. */
	private static String nameIn(File f) {
		try {
			return read(f).getName();
		}
		catch (IOException e) {
			return null;
		}
	}

	/** True when the material is only in the model, not in the user's material database. */
	public boolean isLocal(Material m) {
		return !fileOf(m).isFile();
	}

	/** Puts the material into the user's material database (in place of one of the same name). */
	public void importToDB(Material m) throws IOException {
		File dir = getDBDir();
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException(String.format(Intl.intl("Could not create the folder %s."), dir));
		write(m, fileOf(m));
	}

	/** Writes the material's values to its file in the user's material database, when it has one there. */
	public void updateFile(Material m) throws IOException {
		File f = fileOf(m);
		if (f.isFile())
			write(m, f);
	}

	private static void write(Material m, File f) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(new Entry(m.getName(), m.getWidth(), m.getHeight(), m.getAttributes()));
		}
	}

	/** Reads a material from a file of the user's material database. */
	public static Material read(File f) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			Entry e = (Entry) in.readObject();
			Material m = new Material(e.name(), e.attrs());
			m.setSize(e.width(), e.height());
			return m;
		}
		catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(String.format(Intl.intl("%s is not a material file."), f.getName()), e);
		}
	}
}
