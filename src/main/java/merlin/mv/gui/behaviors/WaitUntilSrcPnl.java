package merlin.mv.gui.behaviors;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.CompactDistributedValPnl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Editor of the simulation time until which an occupant waits: a distribution of times from the
 * start of the simulation, none of them negative.
 */
public class WaitUntilSrcPnl extends MappedValEditor<IWaitUntilSrc, IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name the editor shows for the time
	 */
	public WaitUntilSrcPnl(String name) {
		super(IWaitUntilSrc.class,
				new CompactDistributedValPnl(name, 1, UnitDoubleVR.above(0.0, SI.SECOND, true)),
				time -> new IWaitUntilSrc.SimpleWaitUntilSrc(time),
				src -> src instanceof IWaitUntilSrc.SimpleWaitUntilSrc simple ? simple.time : null);
	}
}
