// Replacement for the outside framework's thunderheadeng.geometry.AABox, holding only the members the program calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis aligned box. A new box is empty (not valid) until points or boxes are added to it. As a
 * test it tells how another box lies relative to this one.
 */
public class AABox implements Serializable, ITest<AABox> {
	private static final long serialVersionUID = 1L;
	private double d_minX = Double.POSITIVE_INFINITY, d_minY = Double.POSITIVE_INFINITY, d_minZ = Double.POSITIVE_INFINITY;
	private double d_maxX = Double.NEGATIVE_INFINITY, d_maxY = Double.NEGATIVE_INFINITY, d_maxZ = Double.NEGATIVE_INFINITY;

	/** An empty box. */
	public AABox() {
	}

	public AABox(AABox box) {
		add(box);
	}

	/** The box around the given points. */
	public AABox(Point3d[] points) {
		for (Point3d p : points)
			add(p);
	}

	/** The box spanned by two corners, in any order. */
	public AABox(Point3d min, Point3d max) {
		add(min);
		add(max);
	}

	/** Grows this box to hold p; answers this box. */
	public AABox add(Point3d p) {
		d_minX = Math.min(d_minX, p.x);
		d_minY = Math.min(d_minY, p.y);
		d_minZ = Math.min(d_minZ, p.z);
		d_maxX = Math.max(d_maxX, p.x);
		d_maxY = Math.max(d_maxY, p.y);
		d_maxZ = Math.max(d_maxZ, p.z);
		return this;
	}

	/** Grows this box to hold box; a null or empty box changes nothing. Answers this box. */
	public AABox add(AABox box) {
		if (box == null || !box.isValid())
			return this;
		d_minX = Math.min(d_minX, box.d_minX);
		d_minY = Math.min(d_minY, box.d_minY);
		d_minZ = Math.min(d_minZ, box.d_minZ);
		d_maxX = Math.max(d_maxX, box.d_maxX);
		d_maxY = Math.max(d_maxY, box.d_maxY);
		d_maxZ = Math.max(d_maxZ, box.d_maxZ);
		return this;
	}

	/** True when the box holds at least one point (min <= max on every axis). */
	public boolean isValid() {
		return d_minX <= d_maxX && d_minY <= d_maxY && d_minZ <= d_maxZ;
	}

	/** True for a valid box that reaches infinity on some axis. */
	public boolean isInfinite() {
		return isValid() && (Double.isInfinite(d_minX) || Double.isInfinite(d_minY) || Double.isInfinite(d_minZ)
				|| Double.isInfinite(d_maxX) || Double.isInfinite(d_maxY) || Double.isInfinite(d_maxZ));
	}

	public Point3d getMin() {
		return new Point3d(d_minX, d_minY, d_minZ);
	}

	public Point3d getMax() {
		return new Point3d(d_maxX, d_maxY, d_maxZ);
	}

	public double getMinX() {
		return d_minX;
	}

	public double getMinY() {
		return d_minY;
	}

	public double getMinZ() {
		return d_minZ;
	}

	public double getMaxX() {
		return d_maxX;
	}

	public double getMaxY() {
		return d_maxY;
	}

	public double getMaxZ() {
		return d_maxZ;
	}

	/** A copy of this box grown by tol on every side. */
	public AABox expand(double tol) {
		AABox box = new AABox(this);
		if (box.isValid()) {
			box.d_minX -= tol;
			box.d_minY -= tol;
			box.d_minZ -= tol;
			box.d_maxX += tol;
			box.d_maxY += tol;
			box.d_maxZ += tol;
		}
		return box;
	}

	/** How box lies relative to this box; empty boxes are always OUTSIDE. */
	@Override
	public Containment test(AABox box) {
		if (box == null || !isValid() || !box.isValid())
			return Containment.OUTSIDE;
		if (box.d_maxX < d_minX || box.d_minX > d_maxX || box.d_maxY < d_minY || box.d_minY > d_maxY
				|| box.d_maxZ < d_minZ || box.d_minZ > d_maxZ)
			return Containment.OUTSIDE;
		if (box.d_minX >= d_minX && box.d_maxX <= d_maxX && box.d_minY >= d_minY && box.d_maxY <= d_maxY
				&& box.d_minZ >= d_minZ && box.d_maxZ <= d_maxZ)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AABox b && b.d_minX == d_minX && b.d_minY == d_minY && b.d_minZ == d_minZ
				&& b.d_maxX == d_maxX && b.d_maxY == d_maxY && b.d_maxZ == d_maxZ;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ);
	}

	@Override
	public String toString() {
		return isValid() ? "AABox[" + getMin() + " - " + getMax() + "]" : "AABox[empty]";
	}
}
