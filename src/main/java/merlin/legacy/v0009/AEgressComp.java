package merlin.legacy.v0009;

import java.awt.Color;
import java.io.Serializable;

import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.legacy.ILegacyMerlinObjStub;

/**
 * Base of the legacy rooms, doors and stairs of older files; once the model is read,
 * {@link #fromLegacy()} gives the current component in its place.
 */
public abstract class AEgressComp extends NamedMerlinObj implements Serializable, ILegacyMerlinObjStub {
	static final long serialVersionUID = 1L;

	private boolean d_visible = true;
	private Color d_color;

	/** The current component made from this one. */
	public abstract IMerlinObj fromLegacy();

	/** Gives the current component the settings all components stored. */
	protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T comp) {
		comp.setVisible(d_visible);
		comp.setColor(d_color);
		comp.setResultsId(getResultsId());
		return comp;
	}
}
