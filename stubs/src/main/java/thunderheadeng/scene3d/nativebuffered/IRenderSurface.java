// Stand-in for the outside framework's OpenGL render surface (thunderheadeng.scene3d.nativebuffered.IRenderSurface).
// The renderer is not rebuilt: this holds only the type the program names.
package thunderheadeng.scene3d.nativebuffered;

/** A surface the 3D renderer draws on. */
public interface IRenderSurface {
	/** What the OpenGL driver reports of itself. */
	public static record OpenGLInfo(String vendor, String renderer, String version) {
	}
}
