/*
 * Keeps one entry point per model type in a registry filled once, in a fixed order, when the class
 * loads, and finds the entry for an object or a class. The static block builds each entry with its
 * names, root group, property definitions and search flag, and for some types also tree children
 * or a unique-name group. get first matches classes exactly along the superclass chain, then falls
 * back to the first registered type the class is assignable to, and finally to the group entry.
 * Other code may add or replace entries through register.
 */
package merlin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsComp;

import thunderheadeng.util.Events;

/** The entry points of the model's types, found by an object or its class. */
public final class EntryPointFactory {
	/**
	 * Keyed by the registered class. The link order is the registration order, which getAll
	 * returns and which decides get's fallback scan. Putting the same class again replaces its
	 * entry but keeps its first position.
	 */
	private static final Map<Class<?>, EntryPoint<?>> s_points = new LinkedHashMap<>();

	static {
		// The model itself has no root group and no property definitions. Under it the tree shows
		// the model's tree roots instead of the default children of an IMerlinObj.
		register(new EntryPoint<>(MerlinData.class, Intl.intl("Model"), Intl.intl("Model"), null, null, false)
				.withChildren((md, parent) -> md.getTreeRoots()));
		register(new EntryPoint<>(Scenario.class, Intl.intl("Scenario"), Intl.intl("Scenarios"), md -> md.scenarios, md -> Scenario.PROP_TYPES, false));
		// Group types like this one share their members' root but have no property definitions and
		// are not searched; Scenario and ScenarioRoot both resolve to md.scenarios.
		register(new EntryPoint<>(ScenarioRoot.class, Intl.intl("Scenarios"), Intl.intl("Scenarios"), md -> md.scenarios, null, false));
		// A tag's new name is trimmed and compared, ignoring case, with every other Tag found by
		// flattening md.tags. For example, renaming a tag to " fire " is refused when another tag
		// is named FIRE.
		register(new EntryPoint<>(Tag.class, Intl.intl("Tag"), Intl.intl("Tags"), md -> md.tags, md -> Tag.PROP_TYPES, true)
				.withUniqueNames(md -> md.tags.flatten(Tag.class)));
		register(new EntryPoint<>(TagsComp.class, Intl.intl("Tag Group"), Intl.intl("Tags"), md -> md.tags, null, false));
		register(new EntryPoint<>(ScriptObj.class, Intl.intl("Custom Script"), Intl.intl("Custom Scripts"), md -> md.customScripts,
				md -> ScriptObj.PROP_TYPES, true));
		register(new EntryPoint<>(ScriptGroup.class, Intl.intl("Script Group"), Intl.intl("Custom Scripts"), md -> md.customScripts, null, false));
		register(new EntryPoint<>(JsonObj.class, Intl.intl("JSON Object"), Intl.intl("JSON"), md -> md.json, md -> JsonObj.PROP_TYPES, true));
		register(new EntryPoint<>(JsonGroup.class, Intl.intl("JSON Group"), Intl.intl("JSON"), md -> md.json, null, false));
		// With no root group, a Proxy is never movable, since isMovable needs a root unless the
		// type is Composite itself.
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
		// The general action entry is not searched. Each kind registered below through action is
		// searched and has its own exact entry, which get's superclass walk reaches before this
		// one.
		register(new EntryPoint<>(IBehaviorAction.class, Intl.intl("Behavior Action"), Intl.intl("Behavior Actions"), md -> md.behaviors,
				md -> IBehaviorAction.PROP_TYPES, false));
		// each kind of action, as the Add Behavior Action menu names it
		action(GotoRooms.class, Intl.intl("Goto Rooms"), md -> GotoRooms.PROP_TYPES);
		action(GotoExits.class, Intl.intl("Goto Exits"), md -> GotoExits.PROP_TYPES);
		action(GotoElevators.class, Intl.intl("Goto Elevators"), md -> GotoElevators.PROP_TYPES);
		action(GotoQueue.class, Intl.intl("Goto Queue"), md -> GotoQueue.PROP_TYPES);
		action(GotoOccTarget.class, Intl.intl("Goto Occupant Targets"), md -> GotoOccTarget.PROP_TYPES);
		action(GotoCurrentAttractor.class, Intl.intl("Goto Current Trigger"), md -> GotoCurrentAttractor.PROP_TYPES);
		action(GotoOcc.class, Intl.intl("Goto Occupant"), md -> GotoOcc.PROP_TYPES);
		action(GotoWaypoint.class, Intl.intl("Goto Waypoint"), md -> GotoWaypoint.PROP_TYPES);
		action(LookAt.class, Intl.intl("Look At"), md -> LookAt.PROP_TYPES);
		action(ChangeBehavior.class, Intl.intl("Change Behavior"), md -> ChangeBehavior.PROP_TYPES);
		action(ChangeProfile.class, Intl.intl("Change Profile"), md -> ChangeProfile.PROP_TYPES);
		action(ChangeProfileProp.class, Intl.intl("Change Profile Property"), md -> ChangeProfileProp.PROP_TYPES);
		action(CreateAttractor.class, Intl.intl("Create Trigger"), md -> CreateAttractor.PROP_TYPES);
		action(DestroyAttractor.class, Intl.intl("Destroy Trigger"), md -> DestroyAttractor.PROP_TYPES);
		action(Wait.class, Intl.intl("Wait"), md -> Wait.PROP_TYPES);
		action(WaitUntil.class, Intl.intl("Wait Until"), md -> WaitUntil.PROP_TYPES);
		action(WaitUntilEnd.class, Intl.intl("Wait Until End"), md -> WaitUntilEnd.PROP_TYPES);
		action(WaitForAssistance.class, Intl.intl("Wait For Assistance"), md -> WaitForAssistance.PROP_TYPES);
		action(AssistOccupants.class, Intl.intl("Assist Occupants"), md -> AssistOccupants.PROP_TYPES);
		action(DetachAssistants.class, Intl.intl("Detach Assistants"), md -> DetachAssistants.PROP_TYPES);
		action(JoinOccGroup.class, Intl.intl("Join Occupant Group"), md -> JoinOccGroup.PROP_TYPES);
		action(ChangeTags.class, Intl.intl("Change Tags"), md -> ChangeTags.PROP_TYPES);
		action(RevertProfileProp.class, Intl.intl("Revert Profile Property"), md -> RevertProfileProp.PROP_TYPES);
		action(LookAhead.class, Intl.intl("Look Ahead"), md -> LookAhead.PROP_TYPES);
		action(RemoveOcc.class, Intl.intl("Remove Occupant"), md -> RemoveOcc.PROP_TYPES);
		action(ResumePrior.class, Intl.intl("Resume Prior"), md -> ResumePrior.PROP_TYPES);
		action(AbandonOccTargets.class, Intl.intl("Abandon Occupant Targets"), md -> AbandonOccTargets.PROP_TYPES);
		register(new EntryPoint<>(EgressAgent.class, Intl.intl("Occupant"), Intl.intl("Occupants"), md -> md.agents, md -> EgressAgent.PROPS, true));
		register(new EntryPoint<>(OccSourceObj.class, Intl.intl("Occupant Source"), Intl.intl("Occupant Sources"), md -> md.occSources,
				md -> OccSourceObj.PROP_TYPES, true));
		register(new EntryPoint<>(OccTarget.class, Intl.intl("Occupant Target"), Intl.intl("Occupant Targets"), md -> md.occTargets, md -> OccTarget.PROPS,
				true));
		register(new EntryPoint<>(EgressBlockage.class, Intl.intl("Obstacle"), Intl.intl("Obstacles"), md -> md.blockages, md -> EgressBlockage.PROP_TYPES,
				true));
		register(new EntryPoint<>(MeasurementRegionObj.class, Intl.intl("Measurement Region"), Intl.intl("Measurement Regions"), md -> md.measurementRegions,
				md -> MeasurementRegionObj.PROP_TYPES, true));
		register(new EntryPoint<>(ImportedGeom.class, Intl.intl("Imported Geometry"), Intl.intl("Imported Geometry"), md -> md.sceneGeom,
				md -> ImportedGeom.PROP_TYPES, true));
		register(new EntryPoint<>(VehicleShape.class, Intl.intl("Vehicle Shape"), Intl.intl("Vehicle Shapes"), md -> md.vehicleShapes,
				md -> VehicleShape.PROP_TYPES, true));
		register(new EntryPoint<>(QueuePath.class, Intl.intl("Queue Path"), Intl.intl("Queue Paths"), md -> md.queues, md -> QueuePath.PROP_TYPES, true));
		register(new EntryPoint<>(QueueService.class, Intl.intl("Queue Service"), Intl.intl("Queue Services"), md -> md.queues, md -> QueueService.PROP_TYPES,
				true));
		// Attractors live under md.attractorsRoot but, unlike most types with a root, are left out
		// of searches.
		register(new EntryPoint<>(Attractor.class, Intl.intl("Attractor"), Intl.intl("Attractors"), md -> md.attractorsRoot, md -> Attractor.PROP_TYPES,
				false));
		// Registered last, this group entry is get's answer for any class that matches nothing
		// else. Its null root still leaves subgroups movable, because isMovable accepts the
		// Composite class itself.
		register(new EntryPoint<>(Composite.class, Intl.intl("Group"), Intl.intl("Groups"), null, null, false));
	}

	/**
	 * The class has only static members; the registry is filled by the static block and by
	 * register.
	 */
	private EntryPointFactory() {
	}

	/** Registers a kind of behavior action: searched, and copied into behaviors. */
	private static void action(Class<? extends IBehaviorAction> clazz, String name, Function<MerlinData, PropertyDefs<?>> defs) {
		// An action kind uses the same label for its type and category names and lives under
		// md.behaviors; its entry keeps the default children and no unique-name group.
		register(new EntryPoint<>(clazz, name, name, md -> md.behaviors, defs, true));
	}

	/** Registers the entry point of a type. */
	public static void register(EntryPoint<?> ep) {
		s_points.put(ep.clazz, ep);
	}

	/** The entry point of the object's type (or of the class, when given a class). */
	public static EntryPoint<?> get(Object objOrClass) {
		// A Class argument is looked up as itself rather than as java.lang.Class. A null argument
		// throws NullPointerException here.
		Class<?> cls = objOrClass instanceof Class<?> c ? c : objOrClass.getClass();
		// First pass: exact entries from the class up its superclass chain, so the nearest
		// registered ancestor wins. For example, an unregistered subclass of EgressRoom gets the
		// Room entry. Interfaces are not on this chain.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			EntryPoint<?> ep = s_points.get(c);
			if (ep != null)
				return ep;
		}
		// Second pass, for types reached only through an interface: the first entry, in
		// registration order, whose class the type can be assigned to.
		for (EntryPoint<?> ep : s_points.values())
			if (ep.clazz.isAssignableFrom(cls))
				return ep;
		// The static block registers Composite and entries are only ever put, never removed, so
		// get never returns null.
		return s_points.get(Composite.class);
	}

	/**
	 * A fresh list in registration order; changing it leaves the registry untouched.
	 */
	public static List<EntryPoint<?>> getAll() {
		return new ArrayList<>(s_points.values());
	}

	/** True when objects of the type were added, removed or changed in the batch of events. */
	public static boolean isModified(Events events, Class<? extends IMerlinObj> type) {
		// Delegates wholly to the event batch; the registered entry points play no part.
		return events.isAffected(type);
	}
}
