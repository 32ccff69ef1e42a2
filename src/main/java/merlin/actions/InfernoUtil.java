package merlin.actions;

import java.io.File;

/** Helpers of the simulator's input and output files. */
public final class InfernoUtil {
	private InfernoUtil() {
	}

	/** The model file's name without folder and extension: "dir/model.pth" gives "model". */
	public static String rootFn(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
