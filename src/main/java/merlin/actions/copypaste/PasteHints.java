package merlin.actions.copypaste;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** What a paste handler tells about pasting an object: whether its geometry should be moved, and how. */
public class PasteHints {
	/** The pasted geometry overlaps the model's, so the user is asked how far to move it. */
	public boolean geomTransformShouldPrompt;
	/** The transform applied to the pasted geometry (none at first). */
	public TransformInfo geomTransform = identity();

	private static TransformInfo identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return new TransformInfo(m);
	}
}
