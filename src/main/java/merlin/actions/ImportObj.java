package merlin.actions;

import static merlin.Intl.intl;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.FileFilters;

/**
 * File menu -&gt; Import Geometry...: reads a Wavefront OBJ file into imported geometry. Each object
 * or group name becomes one ImportedGeom holding its faces; OBJ's y axis points up, so a vertex
 * (x, y, z) is the model point (x, -z, y), as ExportObj writes them.
 */
public class ImportObj extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ImportObj(), intl("&Import Geometry...,-,Import geometry from a Wavefront OBJ file"));

	/** The colour imported faces are drawn in. */
	private static final Color COLOR = new Color(160, 160, 160, 90);

	@Override
	public void run(MerlinApp app, MerlinData md) {
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), intl("Import Geometry"), false,
				false, false, FileFilters.EXT_FILTER_OBJ);
		File file = chooser.showOpenDialog();
		if (file == null)
			return;
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, file.getParent());
		List<ImportedGeom> objs;
		try {
			objs = read(file);
		}
		catch (IOException e) {
			guiUtil.showError(app, intl("Import Error"), String.format(intl("Could not import %s"), file.getName()), e);
			return;
		}
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(intl("Import Geometry"));
			Undo.insertUndoEntry_restoreSelection(md);
			AddObject.add(md, md.sceneGeom, md.sceneGeom.size(), objs.toArray(new IMerlinObj[0]));
			md.selection.set(objs.toArray());
			Undo.end(md);
		}
	}

	/**
	 * The objects of the file, in the order their names first come: faces before any "o" or "g"
	 * line belong to an object named after the file, and faces under a name used before join that
	 * name's object. Each object's import type is guessed from its BIM type, which its name tells.
	 * A face index that names no vertex, a face of fewer than three vertices, a number that cannot
	 * be read, or a file without faces is refused with the line it is on.
	 */
	public static List<ImportedGeom> read(File file) throws IOException {
		List<Point3d> verts = new ArrayList<>();
		Map<String, List<IGeom>> faces = new LinkedHashMap<>();
		String name = FilenameManager.splitFilename(file.getName())[0];
		int lineNo = 0;
		try (BufferedReader in = Files.newBufferedReader(file.toPath())) {
			for (String line; (line = in.readLine()) != null;) {
				lineNo++;
				String[] tok = line.trim().split("\\s+");
				switch (tok[0]) {
					case "v" -> verts.add(new Point3d(Double.parseDouble(tok[1]), -Double.parseDouble(tok[3]), Double.parseDouble(tok[2])));
					case "o", "g" -> {
						if (tok.length > 1)
							name = line.trim().substring(1).trim();
					}
					case "f" -> {
						if (tok.length < 4)
							throw new IOException(String.format(intl("Line %d: a face needs three vertices"), lineNo));
						Point3d[] pts = new Point3d[tok.length - 1];
						for (int i = 1; i < tok.length; i++) {
							int ix = Integer.parseInt(tok[i].split("/")[0]);
							ix = ix < 0 ? verts.size() + ix : ix - 1;
							if (ix < 0 || ix >= verts.size())
								throw new IOException(String.format(intl("Line %d: no vertex %s"), lineNo, tok[i]));
							pts[i - 1] = new Point3d(verts.get(ix));
						}
						faces.computeIfAbsent(name, k -> new ArrayList<>()).add(pts.length == 3 ? new Triangle(pts[0], pts[1], pts[2]) : new NGon(pts));
					}
					default -> {
					}
				}
			}
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new IOException(String.format(intl("Line %d: %s"), lineNo, e.getMessage()), e);
		}
		if (faces.isEmpty())
			throw new IOException(intl("The file holds no faces."));
		List<ImportedGeom> objs = new ArrayList<>();
		for (Map.Entry<String, List<IGeom>> e : faces.entrySet()) {
			ImportedGeom obj = new ImportedGeom(e.getKey(), GeomNodeUtil.newNode(GeomUtil.group(e.getValue())),
					new UniformProps(new IPrimProps.Face(COLOR, null, 0)));
			obj.setBIMType(guessBIMType(e.getKey()));
			obj.setImportedType(obj.getImportedTypeFromBIMType());
			objs.add(obj);
		}
		return objs;
	}

	/** The BIM type whose name the object's name holds, ignoring case ("IfcSlab 2"); the longest such, or UNKNOWN. */
	static BIMType guessBIMType(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		BIMType best = BIMType.UNKNOWN;
		for (BIMType type : BIMType.values())
			if (type != BIMType.UNKNOWN && lower.contains(type.name().toLowerCase(Locale.ROOT))
					&& (best == BIMType.UNKNOWN || type.name().length() > best.name().length()))
				best = type;
		return best;
	}
}
