package merlin.data;

import java.io.Serializable;

/** The model: everything the user builds, saved whole to a model file. */
public class MerlinData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The file the model was opened from or last saved to, or null for a new model. */
	public transient String filename;
}
