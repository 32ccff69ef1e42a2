package merlin.data.egress.scripting.attractors;

import inferno.data2.ai.IEventTime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.stat.VerboseDistributedValEditor;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.MappedValEditor;
import thunderheadeng.gui.value.MultiValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The time when an occupant's attractors are evaluated.
 * <p>
 * Possible types:
 * <p>
 * <ul>
 * <li><b>Auto:</b> Automatically chosen based on occupant's movement state</li>
 * <li><b>Delay:</b> After a delay</li>
 * <li><b>Time:</b> A specific sim time</li>
 * </ul>
 */
public interface IAttractorTime extends Serializable {
	/**
	 * Converts attractor time to simulation time.
	 *
	 * @return the simulation time
	 */
	public IEventTime toSim();

	/**
	 * Creates a new editor for editing attractor times.
	 *
	 * @param md       the merlin data
	 * @param compact  {@code true} for the compact layout
	 * @return the new editor
	 */
	public static IValEditor<IAttractorTime> newEditor(MerlinData md, boolean compact) {
		// One entry per Type constant, in declaration order, so adding a constant adds a choice to
		// the editor.
		List<MultiValEditor.Entry<IAttractorTime, ? extends IAttractorTime>> entries = new ArrayList<>();
		for (Type type : Type.values()) {
			// A null value is rejected. The last function keeps a value already of this entry's
			// class and otherwise switches to the type's default for md, so a value never reaches
			// an editor of the wrong type.
			entries.add(new MultiValEditor.Entry(type.name, type.desc, type.newEditor.apply(md, compact), v -> v != null,
							() -> true, v -> type.type.isInstance(v) ? v : type.getDefaultValue.apply(md)));
		}
		// The last argument is true only for the verbose layout.
		return new MultiValEditor(IAttractorTime.class, entries, !compact);
	}

	/**
	 * Attractor time types.
	 */
	public enum Type {
		/**
		 * The auto choice.
		 */
		AUTO(Auto.class, Intl.intl("Automatic"),
				"<html>"+Intl.intl("The <b>Decision Time</b> is chosen based on the occupant's current movement state:<br><b>Idling:</b> The occupant considers the trigger at a random time in the future<br>before their current idle period is over. <br><b>Seeking:</b> The occupant considers the trigger immediately."),
				(md, compact) -> new AutoEditor(),
				md -> Auto.INSTANCE),
		/**
		 * The delay choice.
		 */
		DELAY(Delay.class, Intl.intl("Delay"), Intl.intl("The occupant considers the trigger after a delay."),
				(md, compact) -> new DelayEditor(compact),
				md -> new Delay(new ConstantCurve<UnitDouble>(new UnitDouble(0.0, SI.SECOND)))),
		/**
		 * The specific time choice.
		 */
		TIME(Time.class, Intl.intl("Specific Time"), Intl.intl("The occupant considers the trigger at a specific time."),
				(md, compact) -> new TimeEditor(),
				md -> new Time(new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve<UnitDouble>(new UnitDouble(0.0, SI.SECOND)))));

		/**
		 * The class type
		 */
		public final Class<? extends IAttractorTime> type;
		/**
		 * The name
		 */
		public final String name;
		/**
		 * The description
		 */
		public final String desc;
		/**
		 * Creates a new editor
		 */
		public final BiFunction<MerlinData, Boolean, ? extends IValEditor<? extends IAttractorTime>> newEditor;
		/**
		 * Gets the default value
		 */
		public final Function<MerlinData, ? extends IAttractorTime> getDefaultValue;

		/**
		 * Creates the type.
		 *
		 * @param <T>               the main type
		 * @param type              the class type
		 * @param name              the name
		 * @param desc              the description
		 * @param newEditor         the new editor
		 * @param getDefaultValue   the default value
		 */
		<T extends IAttractorTime> Type(Class<T> type, String name, String desc,
										BiFunction<MerlinData, Boolean, IValEditor<T>> newEditor,
										Function<MerlinData, ? extends IAttractorTime> getDefaultValue) {
			// T ties each class to an editor of the same value type. The fields widen it so all
			// constants share one field type. DELAY and TIME both default to a constant of zero
			// seconds.
			this.type = type;
			this.name = name;
			this.desc = desc;
			this.newEditor = newEditor;
			this.getDefaultValue = getDefaultValue;
		}
	}

	/**
	 * The automatic attractor time.
	 */
	public class Auto implements IAttractorTime {
		static final private long serialVersionUID = 1;
		/**
		 * The singleton instance
		 */
		final static public Auto INSTANCE = new Auto();

		/**
		 * Deserialization returns the shared INSTANCE, so Auto stays a single object after reading
		 * a file.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}

		@Override
		public String toString() {
			return Intl.intl("Automatic");
		}

		@Override
		public IEventTime toSim() {
			// Maps to the simulation's own Auto singleton, which carries no data.
			return IEventTime.Auto.INSTANCE;
		}
	}

	/**
	 * The automatic attractor time editor.
	 */
	public class AutoEditor extends AValEditor<Auto> {
		private static final long serialVersionUID = 1;

		/**
		 * Creates a new attractor time editor.
		 */
		public AutoEditor() {
			super(Auto.class);
		}

		@Override
		public boolean isLive() {
			// Always live and always saves INSTANCE, since Auto has nothing to edit.
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return "";
		}

		@Override
		protected void loadValue(Auto value) {
			// no value to load
		}

		@Override
		protected Auto saveValue(Mediator mediator) {
			// no value to save
			return Auto.INSTANCE;
		}

		/**
		 * No widgets are added: there is no value to show.
		 */
		@Override
		public void add(GridBagHelper gb) {
		}

	}

	/**
	 * Delayed attractor time.
	 */
	public class Delay implements IAttractorTime {
		static final private long serialVersionUID = 1;

		/**
		 * The delay value
		 */
		public final IDistributedVal<UnitDouble> value;

		/**
		 * Creates a delayed attractor time.
		 *
		 * @param value the delay value
		 */
		public Delay(IDistributedVal<UnitDouble> value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			// Exact class check, not instanceof, so a subclass never equals a Delay.
			if (obj == null || !obj.getClass().equals(getClass()))
				return false;

			Delay v = (Delay) obj;
			// value is assumed non-null. A null value makes equals and hashCode throw
			// NullPointerException.
			return v.value.equals(value);
		}

		@Override
		public int hashCode() {
			// Delay and Time XOR different constants, so their hashes differ even when the wrapped
			// values hash alike.
			return 0x7f89234 ^ value.hashCode();
		}

		@Override
		public String toString() {
			return String.format(Intl.intl("Delay: %s"), value.toString());
		}

		@Override
		public IEventTime toSim() {
			return new IEventTime.Delay(value);
		}
	}

	/**
	 * Delayed attractor time editor.
	 */
	public class DelayEditor extends MappedValEditor<Delay, IDistributedVal<UnitDouble>> {
		/**
		 * Creates a delay editor.
		 * 
		 * @param compact compact view or not
		 */
		public DelayEditor(boolean compact) {
			// The compact panel uses a range based at 0 seconds. The mapping functions wrap the
			// edited distribution in a new Delay and unwrap it again for loading.
			super(Delay.class,
					compact
					? new CompactDistributedValPnl(Intl.intl("Delay"), 1, UnitDoubleVR.above(0.0, SI.SECOND, true))
					: new VerboseDistributedValEditor(1, false),
					val -> new Delay(val), val -> val.value);
		}

	}

	/**
	 * A specific time.
	 */
	public class Time implements IAttractorTime {
		static final private long serialVersionUID = 1;

		/**
		 * The time value
		 */
		public final IWaitUntilSrc value;

		/**
		 * Creates a specific time attractor.
		 *
		 * @param value the time value
		 */
		public Time(IWaitUntilSrc value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			// Exact class check, not instanceof, so a subclass never equals a Time.
			if (obj == null || !obj.getClass().equals(getClass()))
				return false;

			Time v = (Time) obj;
			return v.value.equals(value);
		}

		@Override
		public int hashCode() {
			return 0xaf7893 ^ value.hashCode();
		}

		@Override
		public String toString() {
			return String.format(Intl.intl("Time: %s"), value.toString());
		}

		@Override
		public IEventTime toSim() {
			// The wait-until source does its own conversion to simulation time.
			return value.toSim();
		}
	}

	/**
	 * Attractor time editor.
	 */
	public class TimeEditor extends MappedValEditor<Time, IWaitUntilSrc> {
		/**
		 * Creates the Wait until editor.
		 */
		public TimeEditor() {
			// The mapping functions wrap the edited source in a new Time and unwrap it again for
			// loading.
			super(Time.class,
					new WaitUntilSrcPnl(Intl.intl("Time")),
					val -> new Time(val), val -> val.value);
		}

	}
}
