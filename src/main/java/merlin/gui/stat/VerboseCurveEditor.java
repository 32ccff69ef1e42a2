package merlin.gui.stat;

import thunderheadeng.units.UnitDoubleVR;

/** Edits a curve (a distribution of values with a unit) whose values must lie in a range. */
public class VerboseCurveEditor extends VerboseDistributedValEditor {
	private static final long serialVersionUID = 1L;

	/** includeSpecial: also offer the automatic and disabled values. */
	public VerboseCurveEditor(int unitType, boolean includeSpecial, UnitDoubleVR range) {
		super(unitType, range, includeSpecial ? t -> true : guiCurveUtil.STANDARD_CURVES);
	}
}
