// Replacement for the outside framework's thunderheadeng.units.UnitPoint3D, holding only the members the program calls.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/** A point whose three coordinates share one unit. */
public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double d_x;
	private final double d_y;
	private final double d_z;
	private final Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Tuple3d p, Unit unit) {
		this(p.x, p.y, p.z, unit);
	}

	/** The coordinates are kept in the unit of x. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		this(x.getValue(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}

	/** The coordinates in the given unit. */
	public Point3d getPoint3dValue(Unit unit) {
		return new Point3d(d_unit.convert(d_x, unit), d_unit.convert(d_y, unit), d_unit.convert(d_z, unit));
	}

	/** The coordinates in the given unit. */
	public Vector3d getVector3dValue(Unit unit) {
		return new Vector3d(getPoint3dValue(unit));
	}

	/** The same point expressed in the given unit. */
	public UnitPoint3D convert(Unit unit) {
		return new UnitPoint3D(getPoint3dValue(unit), unit);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UnitPoint3D p && Double.compare(d_x, p.d_x) == 0 && Double.compare(d_y, p.d_y) == 0
				&& Double.compare(d_z, p.d_z) == 0 && Objects.equals(d_unit, p.d_unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_x, d_y, d_z, d_unit);
	}

	@Override
	public String toString() {
		String unit = d_unit.toString();
		return "(" + UnitDouble.formatNumber(d_x) + ", " + UnitDouble.formatNumber(d_y) + ", " + UnitDouble.formatNumber(d_z) + ")"
				+ (unit.isEmpty() ? "" : " " + unit);
	}
}
