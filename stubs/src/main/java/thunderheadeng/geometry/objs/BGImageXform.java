// Replacement for the outside framework's thunderheadeng.geometry.objs.BGImageXform, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * How a background image is placed: an anchor point in image and model coordinates, two image
 * points A and B with their model distance, and the model angle of the line AB from +X.
 */
public class BGImageXform implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage;
	public final Point2d bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage, double distABModel, double abAngle) {
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BGImageXform x && java.util.Objects.equals(anchorImage, x.anchorImage)
				&& java.util.Objects.equals(anchorModel, x.anchorModel) && java.util.Objects.equals(aImage, x.aImage)
				&& java.util.Objects.equals(bImage, x.bImage) && distABModel == x.distABModel && abAngle == x.abAngle;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle);
	}
}
