package merlin.io.inferno;

import java.util.List;

import merlin.geom.IMerlinDispProps;

/** A component that writes geometry to the simulator's input. */
public interface IInfernoComp {
	/** Adds the component's geometry, with its type and display properties. */
	public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops);
}
