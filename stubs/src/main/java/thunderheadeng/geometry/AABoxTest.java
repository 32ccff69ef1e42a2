// Replacement for the outside framework's thunderheadeng.geometry.AABoxTest, holding only the members the program calls.
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Tests boxes against a box grown by a tolerance. */
public class AABoxTest implements ITest<AABox> {
	private final AABox d_box;

	public AABoxTest(AABox box, double tol) {
		d_box = box.expand(tol);
	}

	@Override
	public Containment test(AABox box) {
		return d_box.test(box);
	}
}
