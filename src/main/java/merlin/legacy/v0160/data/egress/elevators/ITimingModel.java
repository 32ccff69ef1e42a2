package merlin.legacy.v0160.data.egress.elevators;

import common.data.IElevatorTimingModel;

import java.io.Serializable;

/** How long an elevator of an older file takes between levels; {@link #fromLegacy()} gives today's model. */
public interface ITimingModel extends Serializable {
	/** Today's timing model. */
	public IElevatorTimingModel fromLegacy();

	/** Accelerates to a maximum speed and slows down again before the level. */
	public static class AccelModel implements ITimingModel {
		static final long serialVersionUID = 1L;

		public final double accel, maxVel;

		public AccelModel(double accel, double maxVel) {
			this.accel = accel;
			this.maxVel = maxVel;
		}

		@Override
		public IElevatorTimingModel fromLegacy() {
			return new IElevatorTimingModel.AccelModel(accel, maxVel);
		}
	}
}
