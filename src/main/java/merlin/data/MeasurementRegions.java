/*
 * A group of measurement regions. Its filter admits MeasurementRegionObj items and nested
 * MeasurementRegions, and newGroup makes subgroups of the same type under a localized default
 * name.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

public class MeasurementRegions extends Composite<MeasurementRegionObj>
{
	static final long serialVersionUID = 8002723276042209365L;

	public MeasurementRegions(String name)
	{
		super(name);
	}
	
	@SuppressWarnings("rawtypes")
	private final Predicate<IMerlinObj> FILTER = new TypeFilter(
		MeasurementRegionObj.class, MeasurementRegions.class);

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return FILTER;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		return new MeasurementRegions(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Measurement Region Group");
	}
}
