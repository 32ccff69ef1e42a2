/*
 * Exports every imported geometry object in the model to a Wavefront OBJ text file. run seeds a
 * file name from the model's filename, asks for a save path through a JavaFX file chooser, and
 * adds an ".obj" extension when the chosen name lacks one. exportWavefront then walks every
 * ImportedGeom deep member, triangulates each face and writes that face's vertices, normals,
 * texture coordinates and triangles as one block. Write failures come back as IOException and are
 * shown in an error dialog rather than rethrown.
 */
package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import static merlin.Intl.intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

/** Export menu -&gt; Export Imported Geometry... */
public class ExportObj extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new ExportObj(), intl("Export Imported Geometry..."));

    /** Prompts for a file and writes all imported geometry to it as Wavefront .obj. */
    @Override
    public void run(MerlinApp app, MerlinData md) {
        String filename = md.filename;
        // When the model has no filename, the chooser is seeded with "untitled".
        if (filename == null) {
            filename = "untitled";
        }

        String result = promptForSaveFile(app, md, filename);
        // A null result means the chooser was closed without picking a file.
        if (result == null) {
            // user canceled
            return;
        } else {
            filename = result;
        }

        // A name without an "obj" extension, in any case, gets one.
        String ext = FilenameManager.getExtension(filename);

        try {
            // The extension test ignores case, so a chosen "plan.OBJ" is kept as is, while
            // "plan.txt" becomes "plan.txt.obj".
            exportWavefront(md, ext.equalsIgnoreCase("obj") ? filename : filename + ".obj");
        } catch (IOException e) {
            guiUtil.showError(app, "Export Error", "Could not export imported geometry", e);
        }
    }

    private static String promptForSaveFile(MerlinApp app, MerlinData merlinData, String fn) {
        if (fn == null) {
            fn = intl("untitled.obj");
        }

        // The chooser opens in the directory stored under OPEN_DIR_PREF and offers only the
        // Wavefront filter.
        guiJFXFileChooser chooser = new guiJFXFileChooser(fn, (String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null, false, false, false, new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_WAVEFRONT});
        File saveFile = chooser.showSaveDialog();
        if (saveFile == null) {
            return null;
        }
        // The chosen file's parent directory is saved back to the same preference, so the next
        // chooser opens there.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, saveFile.getParent());
        return saveFile.getAbsolutePath();
    }

    /**
     * Each face's mesh is written as its own block, and voffset turns the mesh's zero-based local
     * indices into the file's one-based global indices.
     */
    private static void exportWavefront(MerlinData md, String filename) throws IOException {
        // Every face is written triangulated, with a placeholder normal and texture coordinate per vertex.
        File f = new File(filename);
        PrintStream out = null;
        try {
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
            // The material library is named after the export file's base name, so "plan.obj"
            // refers to "plan.mtl".
            out.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(f.getName())[0]);
            out.printf("o %s%n", f.getName());
            // OBJ indices start at 1, so the first vertex written is index 1.
            int voffset = 1;
            for (ImportedGeom gobj : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
                IGeom geom = gobj.getGeom().flatten().getLocalGeom();
                for (IFace face : GeomUtil.explode(geom, IFace.class)) {
                    // The triangulation tolerance is read from the DISPLAY_FACE_ERROR preference
                    // for each face.
                    Mesh mesh = face.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));

                    // write vertices
                    for (Point3d p : mesh.vertices) {
                        // Axes are reordered to x, z, -y, so the point (1, 2, 3) is written as "v
                        // 1.0 3.0 -2.0".
                        out.print("v ");
                        out.print(p.x);
                        out.print(' ');
                        out.print(p.z);
                        out.print(' ');
                        out.println(-p.y);
                    }

                    // normals - always 0,1,0
                    for (int m = 0; m < mesh.vertices.length; m++) {
                        // One normal per vertex keeps the vn count equal to the v count, which
                        // lets faces reuse the vertex index.
                        out.println("vn 0.0 1.0 0.0");
                    }

                    // texcoords
                    for (int m = 0; m < mesh.vertices.length; m++) {
                        out.println("vt 0.0 0.0");
                    }

                    // announce group
                    out.println("g Generic");
                    out.println("usemtl Default");

                    // faces, triangulated, all use material Default
                    for (int m = 0; m < mesh.indices.length; ) {
                        // Indices are read three at a time, so mesh.indices must hold whole
                        // triangles; with voffset 5, indices {0, 1, 2} become "f 5/5/5 6/6/6
                        // 7/7/7".
                        int i1 = voffset + mesh.indices[m++];
                        int i2 = voffset + mesh.indices[m++];
                        int i3 = voffset + mesh.indices[m++];
                        int[] i = new int[] {i1, i2, i3};

                        // face format is v/vt/vn
                        out.print("f ");

                        // vertex, texcoord and normal share the same index
                        for (int iv : i) {
                            out.print(iv);
                            out.print('/');
                            out.print(iv);
                            out.print('/');
                            out.print(iv);
                            out.print(' ');
                        }

                        out.println();
                    }

                    // Advancing by the vertex count keeps v, vt and vn in step; a first mesh of 4
                    // vertices makes the next mesh start at 5.
                    voffset += mesh.vertices.length;
                }
            }
            // checkError flushes the stream and reports any write error it has swallowed.
            if (out.checkError()) {
                throw new IOException(String.format(intl("Could not write %s."), filename));
            }
        } finally {
            // out is still null when opening the file stream threw, so only an opened stream is
            // closed.
            if (out != null) {
                out.close();
            }
        }
    }
}
