/*
 * Checks the file names built from an output folder and a model root name, and which ones move to
 * the parent folder when a count above one is given.
 */
package common.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileUtilTest {
	@Test
	void fileNamesJoinTheRootAndSuffix() {
		File dir = new File("out", "var2");
		assertEquals(new File(dir, "model.txt"), FileUtil.getInputFn(dir, "model"));
		assertEquals(new File(dir, "model_occupant_{id}.csv"), FileUtil.getOccFn(dir, "model"));
		assertEquals(new File(dir, "model"), FileUtil.getSnapshotBase(dir, "model"));
		// several variations share one views and geometry file in the parent folder
		assertEquals(new File("out", "model_views.json"), FileUtil.getViewsFn(dir, "model", 3));
		// With a count of one the views file stays in the folder itself.
		assertEquals(new File(dir, "model_views.json"), FileUtil.getViewsFn(dir, "model", 1));
		assertEquals(new File("out", "model.geom"), FileUtil.getVisFn(dir, "model", 2));
		assertEquals(new File(dir, "model.x_y"), FileUtil.getSuffixFn(dir, "model", ".x_y"));
	}
}
