// Replacement for the outside framework's thunderheadeng.util.FileFilters, holding only the members the program calls.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

import thunderheadeng.Intl;

/** File-chooser filters (a description and its extension patterns) for the 3D model and animation files the program opens and writes. */
public class FileFilters {
	private FileFilters() {
	}

	public static final ExtensionFilter EXT_FILTER_DAE = new ExtensionFilter(Intl.intl("COLLADA (*.dae)"), "*.dae");
	public static final ExtensionFilter EXT_FILTER_FBX = new ExtensionFilter(Intl.intl("FBX (*.fbx)"), "*.fbx");
	public static final ExtensionFilter EXT_FILTER_GLB = new ExtensionFilter(Intl.intl("glTF Binary (*.glb)"), "*.glb");
	public static final ExtensionFilter EXT_FILTER_GLTF = new ExtensionFilter(Intl.intl("glTF (*.gltf)"), "*.gltf");
	public static final ExtensionFilter EXT_FILTER_MD5ANIM = new ExtensionFilter(Intl.intl("MD5 Animation (*.md5anim)"), "*.md5anim");
	public static final ExtensionFilter EXT_FILTER_MD5MESH = new ExtensionFilter(Intl.intl("MD5 Mesh (*.md5mesh)"), "*.md5mesh");
	public static final ExtensionFilter EXT_FILTER_OBJ = new ExtensionFilter(Intl.intl("Wavefront OBJ (*.obj)"), "*.obj");
	public static final ExtensionFilter EXT_FILTER_WAVEFRONT = EXT_FILTER_OBJ;
}
