// Replacement for the outside framework's thunderheadeng.geometry.objs.IDOF, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.Set;

import thunderheadeng.Intl;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** The degrees of freedom of a geometry: which transforms it accepts. */
public interface IDOF {
	/** Accepts every transform that can be undone (non-zero determinant). */
	public static final IDOF INVERTIBLE = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			return Math.abs(ti.getMatrix().determinant()) > 1e-12;
		}

		@Override
		public void describeRules(Set<String> rules) {
			rules.add(Intl.intl("The transform must be invertible."));
		}
	};

	public boolean accept(TransformInfo ti);

	/** Adds a sentence for each rule to rules, for telling the user why a transform was refused. */
	public void describeRules(Set<String> rules);
}
