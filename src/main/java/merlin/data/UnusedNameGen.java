package merlin.data;

/** Proposes the first name of the form "prefixNN" that no object of the type in the group has. */
public class UnusedNameGen implements INameGenerator {
	private final Composite<?> d_root;
	private final Class<? extends IMerlinObj> d_type;
	private final String d_prefix;

	public UnusedNameGen(Composite<?> root, Class<? extends IMerlinObj> type, String prefix) {
		d_root = root;
		d_type = type;
		d_prefix = prefix;
	}

	@Override
	public String getCurrentName() {
		for (int i = 0;; i++) {
			String name = String.format("%s%02d", d_prefix, i);
			if (d_root.flatten(d_type).stream().noneMatch(o -> name.equals(o.getName())))
				return name;
		}
	}

	/** The next name is found from the group's names, so there is nothing to move on. */
	@Override
	public void nextName() {
	}

	@Override
	public void reset() {
	}
}
