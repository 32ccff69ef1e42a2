package merlin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.JsonGroup;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;

import thunderheadeng.util.Events;

/** The entry points of the model's types, found by an object or its class. */
public final class EntryPointFactory {
	private static final Map<Class<?>, EntryPoint<?>> s_points = new LinkedHashMap<>();

	static {
		register(new EntryPoint<>(MerlinData.class, Intl.intl("Model"), Intl.intl("Model"), null, null, false)
				.withChildren((md, parent) -> md.getTreeRoots()));
		register(new EntryPoint<>(Scenario.class, Intl.intl("Scenario"), Intl.intl("Scenarios"), md -> md.scenarios, md -> Scenario.PROP_TYPES, false));
		register(new EntryPoint<>(ScenarioRoot.class, Intl.intl("Scenarios"), Intl.intl("Scenarios"), md -> md.scenarios, null, false));
		register(new EntryPoint<>(Tag.class, Intl.intl("Tag"), Intl.intl("Tags"), md -> md.tags, md -> Tag.PROP_TYPES, true)
				.withUniqueNames(md -> md.tags.flatten(Tag.class)));
		register(new EntryPoint<>(TagsComp.class, Intl.intl("Tag Group"), Intl.intl("Tags"), md -> md.tags, null, false));
		register(new EntryPoint<>(ScriptObj.class, Intl.intl("Custom Script"), Intl.intl("Custom Scripts"), md -> md.customScripts,
				md -> ScriptObj.PROP_TYPES, true));
		register(new EntryPoint<>(ScriptGroup.class, Intl.intl("Script Group"), Intl.intl("Custom Scripts"), md -> md.customScripts, null, false));
		register(new EntryPoint<>(JsonObj.class, Intl.intl("JSON Object"), Intl.intl("JSON"), md -> md.json, md -> JsonObj.PROP_TYPES, true));
		register(new EntryPoint<>(JsonGroup.class, Intl.intl("JSON Group"), Intl.intl("JSON"), md -> md.json, null, false));
		register(new EntryPoint<>(Proxy.class, Intl.intl("Proxy"), Intl.intl("Proxies"), null, md -> Proxy.PROPS, false));
		register(new EntryPoint<>(EgressRoom.class, Intl.intl("Room"), Intl.intl("Rooms"), md -> md.floors, md -> EgressRoom.PROP_TYPES, true));
		register(new EntryPoint<>(EgressDoor.class, Intl.intl("Door"), Intl.intl("Doors"), md -> md.floors, md -> EgressDoor.PROP_TYPES, true));
		register(new EntryPoint<>(EgressCorridor.class, Intl.intl("Stair/Ramp"), Intl.intl("Stairs/Ramps"), md -> md.floors, md -> EgressCorridor.PROP_TYPES,
				true));
		// floors, and elevator levels and their doors (made by New Elevator), are not moved or copied
		register(new EntryPoint<>(Floor.class, Intl.intl("Floor"), Intl.intl("Floors"), null, md -> Floor.PROP_TYPES, false));
		register(new EntryPoint<>(ElevatorRoom.class, Intl.intl("Elevator Level"), Intl.intl("Elevators"), null, md -> ElevatorRoom.PROP_TYPES, false));
		register(new EntryPoint<>(ElevatorDoor.class, Intl.intl("Elevator Door"), Intl.intl("Elevators"), null, md -> ElevatorDoor.PROP_TYPES, false));
		register(new EntryPoint<>(Behavior.class, Intl.intl("Behavior"), Intl.intl("Behaviors"), md -> md.behaviors, md -> Behavior.PROP_TYPES, true));
		register(new EntryPoint<>(IBehaviorAction.class, Intl.intl("Behavior Action"), Intl.intl("Behavior Actions"), md -> md.behaviors,
				md -> IBehaviorAction.PROP_TYPES, false));
		register(new EntryPoint<>(Attractor.class, Intl.intl("Attractor"), Intl.intl("Attractors"), md -> md.attractorsRoot, md -> Attractor.PROP_TYPES,
				false));
		register(new EntryPoint<>(Composite.class, Intl.intl("Group"), Intl.intl("Groups"), null, null, false));
	}

	private EntryPointFactory() {
	}

	/** Registers the entry point of a type. */
	public static void register(EntryPoint<?> ep) {
		s_points.put(ep.clazz, ep);
	}

	/** The entry point of the object's type (or of the class, when given a class). */
	public static EntryPoint<?> get(Object objOrClass) {
		Class<?> cls = objOrClass instanceof Class<?> c ? c : objOrClass.getClass();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			EntryPoint<?> ep = s_points.get(c);
			if (ep != null)
				return ep;
		}
		for (EntryPoint<?> ep : s_points.values())
			if (ep.clazz.isAssignableFrom(cls))
				return ep;
		return s_points.get(Composite.class);
	}

	public static List<EntryPoint<?>> getAll() {
		return new ArrayList<>(s_points.values());
	}

	/** True when objects of the type were added, removed or changed in the batch of events. */
	public static boolean isModified(Events events, Class<? extends IMerlinObj> type) {
		return events.isAffected(type);
	}
}
