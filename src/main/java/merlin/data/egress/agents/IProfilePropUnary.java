package merlin.data.egress.agents;

/** A profile property whose occupants take the profile's value as it is. */
public interface IProfilePropUnary<T> extends IProfileProp<T, T> {
	@Override
	public default T toProfileValue(T occValue) {
		return occValue;
	}

	@Override
	public default T toOccValue(OccProfile profile, T value, long seed, long sampleIndex) {
		return value;
	}
}
