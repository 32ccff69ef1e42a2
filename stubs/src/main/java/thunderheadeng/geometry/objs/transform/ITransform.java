// Replacement for the outside framework's transform type answered by thunderheadeng.geometry.objs.transform.TransformUtil, holding only the members the program calls.
package thunderheadeng.geometry.objs.transform;

/** A transform built by {@link TransformUtil}. */
public interface ITransform {
	public TransformInfo getInfo();
}
