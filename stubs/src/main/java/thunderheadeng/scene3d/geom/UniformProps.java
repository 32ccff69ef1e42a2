// Stand-in for the outside framework's thunderheadeng.scene3d.geom.UniformProps (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

/** The same properties for every primitive. */
public record UniformProps(IPrimProps props) implements IPropsSrc {
	@Override
	public IPrimProps getProps(int primIx) {
		return props;
	}
}
