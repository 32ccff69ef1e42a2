/*
 * Reads an animation description from JSON, either from a file or from an already-parsed object,
 * and builds an Animation with typed clips. The file path parses the text with json-simple and
 * passes the root object on. Only the first entry of the root's "anims" array becomes the
 * Animation, and its type decides which clip parser runs. Each clip parser first fills the shared
 * base fields through parseBaseClip into a defaults PropertySet, then adds its own fields and the
 * raw JSON as extra props before building the clip. The static name-to-enum maps, built at class
 * load, turn JSON strings into enum constants.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class JsonAnimationParser
{
	public static Animation parseAnimationFile(File file)
		throws IOException
	{
		// The animation name comes from element 0 of FilenameManager.splitFilename applied to the
		// bare file name, not from the JSON content.
		final String name = FilenameManager.splitFilename(file.getName())[0];
		try(FileReader reader = new FileReader(file)) {
			// A JSON syntax error arrives as ParseException and is rethrown below as IOException;
			// a root that is not an object fails this cast with an unchecked ClassCastException
			// that is not caught here.
			JSONObject jobj = (JSONObject) new JSONParser().parse(reader);
			return parseAnimationFile(jobj, name);
		}
		catch(ParseException e) { throw new IOException(e); }
	}
	
	public static Animation parseAnimationFile(JSONObject jobj, String name)
		throws IOException
	{
		// Any runtime failure inside is rethrown to callers as an IOException wrapping the cause.
		// This covers a missing "anims" key (null), an empty array (index out of range), a wrong
		// cast, an unknown type or a malformed uuid.
		try
		{
			
			JSONArray anims = (JSONArray) jobj.get("anims");
			
			// Only element 0 is read; any further entries in "anims" are ignored.
			Animation anim = parseAnimation((JSONObject) anims.get(0), name);
			
			// The whole root object, including its "anims" key, is kept as extra file props. The
			// writer puts "anims" before copying extras, so this stale copy is not written back.
			anim.setExtraFileProps(jobj);
			
			return anim;
		}
		catch(Exception e) { throw new IOException(e); }
	}
	
	private static Animation parseAnimation(JSONObject jobj, String name)
		throws IOException
	{
		Animation anim = new Animation();
		anim.setName(name);
		
		// An absent or empty "uuid" yields a fresh random UUID, so such a file gets a different id
		// each time it is loaded.
		String uuidStr = (String) jobj.getOrDefault("uuid", "");
		anim.setUuid(uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));
		
		// An absent "type" falls back to AnimType.IDLE's toString text. The lookup is by jsonName,
		// and a name missing from NAME_TYPE_MAP gives null, which makes the switch below throw
		// NullPointerException.
		anim.setType(parseAnimType(jobj.getOrDefault("type", AnimType.IDLE.toString()).toString()));
		anim.setTags(parseTags((JSONArray) jobj.getOrDefault("tags", new JSONArray())));
		
		// IDLE reads its single clip from the animation object itself, while MOVE and PIVOT read a
		// "clips" array and a "dir" set. Only MOVE and PIVOT keep the animation object as extra
		// animation props here.
		switch(anim.getType())
		{
		case IDLE:
			anim.setIdleClip(parseIdleClip(jobj));
			break;
		case MOVE:
			anim.setDirections(parseDirections((JSONArray) jobj.getOrDefault("dir", new JSONArray())));
			anim.setMoveClips(parseMoveClips((JSONArray) jobj.getOrDefault("clips", new JSONArray())));
			anim.setExtraAnimProps(jobj);
			break;
		case PIVOT:
			anim.setDirections(parseDirections((JSONArray) jobj.getOrDefault("dir", new JSONArray())));
			anim.setPivotClips(parsePivotClips((JSONArray) jobj.getOrDefault("clips", new JSONArray())));
			anim.setExtraAnimProps(jobj);
			break;
		default:
		}
		
		return anim;
	}
	
	/**
	 * Built once at class load. Collectors.toMap throws IllegalStateException if two constants
	 * share a jsonName, so the jsonName values must stay unique; the same holds for the other name
	 * maps below.
	 */
	static final Map<String, AnimType> NAME_TYPE_MAP = Arrays.stream(AnimType.values()).collect(Collectors.toMap((t) -> t.jsonName, Function.identity()));
	
	private static AnimType parseAnimType(String typeKey)
	{
		// The match is exact and case-sensitive, and an unknown key returns null.
		return NAME_TYPE_MAP.get(typeKey);
	}
	
	private static Set<String> parseTags(JSONArray tags)
	{
		// Duplicate tags collapse into one set entry; a non-string element fails the cast.
		return new HashSet<>(JsonUtil.getList(tags, (obj) -> (String) obj));
	}
	
	static final Map<String, AnimDirection> NAME_DIR_MAP = Arrays.stream(AnimDirection.values()).collect(Collectors.toMap((d) -> d.jsonName, Function.identity()));
	
	private static Set<AnimDirection> parseDirections(JSONArray direction)
	{
		HashSet<AnimDirection> directions = new HashSet<>();
		// A name missing from NAME_DIR_MAP adds null to the set, and repeated names collapse into
		// one entry.
		for(Object dir : direction) { directions.add(NAME_DIR_MAP.get((String)dir)); }
		return directions;
	}
	
	private static IdleAnimationClip parseIdleClip(JSONObject jobj)
	{
		// Fields are set on top of the class defaults, so any key the JSON lacks keeps its default
		// unless the code below supplies its own fallback.
		PropertySet values = IdleAnimationClip.getDefaults();
		parseBaseClip(values, jobj);
		
		// An absent "idlePlayback" falls back to RANDOMIZE.
		values.set(IdleAnimationClip.IDLE_PLAYBACK, parseIdlePlayback(jobj.getOrDefault("idlePlayback", IdlePlayback.RANDOMIZE.jsonName).toString()));
		
		// The animation object itself is stored as the clip's extra props, because idle clip
		// fields sit directly on that object.
		values.set(IdleAnimationClip.EXTRA_PROPS, jobj);
		
		return new IdleAnimationClip(values);
	}
	
	static final Map<String, IdlePlayback> NAME_IDLE_PLAYBACK_MAP = Arrays.stream(IdlePlayback.values()).collect(Collectors.toMap((t) -> t.jsonName, Function.identity()));
	
	private static IdlePlayback parseIdlePlayback(String typeKey)
	{
		return NAME_IDLE_PLAYBACK_MAP.get(typeKey);
	}
	
	private static List<MoveAnimationClip> parseMoveClips(JSONArray clips)
	{
		return JsonUtil.getList(clips, (clip) -> parseMoveClip((JSONObject) clip));
	}
	
	private static MoveAnimationClip parseMoveClip(JSONObject jobj)
	{
		PropertySet values = MoveAnimationClip.getDefaults();
		parseBaseClip(values, jobj);
		
		// A missing "naturalSpeed" gives 1 m/s and a missing "maxSpeed" gives positive infinity.
		// JSON numbers are always taken as metres per second.
		values.set(MoveAnimationClip.NATURAL_SPEED, new UnitDouble(JsonUtil.getNum(jobj, "naturalSpeed", 1d).doubleValue(), SI.METER.divide(SI.SECOND)));
		values.set(MoveAnimationClip.TOP_SPEED, new UnitDouble(JsonUtil.getNum(jobj, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(), SI.METER.divide(SI.SECOND)));
		
		values.set(MoveAnimationClip.EXTRA_PROPS, jobj);
		
		return new MoveAnimationClip(values);
	}
	
	private static List<PivotAnimationClip> parsePivotClips(JSONArray clips)
	{
		return JsonUtil.getList(clips, (clip) -> parsePivotClip((JSONObject) clip));
	}
	
	private static PivotAnimationClip parsePivotClip(JSONObject jobj)
	{
		PropertySet values = PivotAnimationClip.getDefaults();
		parseBaseClip(values, jobj);
		
		// These use the same fallbacks as the move clip, but the numbers are read as radians per
		// second.
		values.set(PivotAnimationClip.NATURAL_SPEED, new UnitDouble(JsonUtil.getNum(jobj, "naturalSpeed", 1d).doubleValue(), SI.RADIAN.divide(SI.SECOND)));
		values.set(PivotAnimationClip.TOP_SPEED, new UnitDouble(JsonUtil.getNum(jobj, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(), SI.RADIAN.divide(SI.SECOND)));
		
		values.set(PivotAnimationClip.EXTRA_PROPS, jobj);
		
		return new PivotAnimationClip(values);
	}
	
	private static void parseBaseClip(PropertySet clip, JSONObject jobj)
	{
		String uuidStr = (String) jobj.getOrDefault("uuid", "");
		// The same uuid rule as for the animation applies: an absent or empty value yields a
		// random UUID.
		clip.set(AAnimationClip.ID, uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));
		clip.set(AAnimationClip.FILE, (String) jobj.getOrDefault("path", ""));
		// frameOffset is dimensionless and defaults to 0.
		clip.set(AAnimationClip.FRAME_OFFSET, new UnitDouble(JsonUtil.getNum(jobj, "frameOffset", 0d).doubleValue(), Unit.ONE));
		// All entries under "transform" are folded into one AnimationTransform; an absent key
		// gives the identity transform.
		clip.set(AAnimationClip.TRANSFORM, parseCombinedTransform((JSONArray) jobj.getOrDefault("transform", new JSONArray())));
		// An absent "retargetTo" falls back to NONE's jsonName, and an unknown name gives null.
		clip.set(AAnimationClip.RETARGET_MODE, parseRetargetMode(jobj.getOrDefault("retargetTo", AnimRetargetMode.NONE.jsonName).toString()));
		clip.set(AAnimationClip.RETARGET_SOURCE, (String) jobj.getOrDefault("retargetSource", ""));
	}
	
	static final Map<String, AnimRetargetMode> NAME_RETARGET_MODE_MAP = Arrays.stream(AnimRetargetMode.values()).collect(Collectors.toMap((t) -> t.jsonName, Function.identity()));
	
	private static AnimRetargetMode parseRetargetMode(String key)
	{
		return NAME_RETARGET_MODE_MAP.get(key);
	}
	
	private static AnimationTransform parseCombinedTransform(JSONArray transforms)
	{
		// The fold starts from identity: scale 1, unit quaternion (x,y,z,w) = (0,0,0,1) and zero
		// translation.
		double combinedScale = 1.0;
		Quat4d combinedRotation = new Quat4d(0.0, 0.0, 0.0, 1.0);
		Vector3d combinedTranslation = new Vector3d();
		
		for(Object obj : transforms)
		{
			// Entries that are not JSON objects are skipped silently.
			if(!(obj instanceof JSONObject jobj)) continue;
			
			if(jobj.containsKey("scale"))
			{
				double scale = JsonUtil.getDouble(jobj, "scale");
				// Scales multiply: [{"scale":2},{"scale":1.5}] gives 3.
				combinedScale *= scale;
			}
			
			if(jobj.containsKey("rotate"))
			{
				//'rotate' holds [axisX, axisY, axisZ, angle], with the angle in degrees
				Vector4d rotation = JsonUtil.getVector4d(jobj, "rotate", false);
				
				// Builds the quaternion (axis·sin(θ/2), cos(θ/2)). The axis is used as given, so
				// the quaternion has unit length only when the axis does.
				double angle = Math.toRadians(rotation.w);
				double c = Math.cos(angle / 2.0);
				double s = Math.sin(angle / 2.0);
				
				Quat4d rotationQuat = new Quat4d(rotation.x * s, rotation.y * s, rotation.z * s, c);
				// Quat4d.mul sets combined = combined × q, so each entry's rotation composes to
				// the right of the earlier ones. For example, two entries of 90° about z are each
				// (0,0,0.7071,0.7071), and their product is (0,0,1,0).
				combinedRotation.mul(rotationQuat);
			} 
			
			if(jobj.containsKey("translate"))
			{
				Vector3d translate = JsonUtil.getVector3d(jobj, "translate", false);
				// Translations add component-wise, independent of any scale or rotation in the
				// same list.
				combinedTranslation.add(translate);
			}
		}
		
		//extract axis-angle from combined rotation
		double norm = Math.sqrt(combinedRotation.x * combinedRotation.x + combinedRotation.y * combinedRotation.y + combinedRotation.z * combinedRotation.z);
		// Because norm ≥ 0, the angle lies in [0, 2π]. For (0,0,1,0), norm is 1 and w is 0, so
		// angle = 2·atan2(1,0) = π, i.e. 180°.
		double angle = 2.0 * Math.atan2(norm, combinedRotation.w);
		Vector3d axis = new Vector3d();
		// Dividing by sin(θ/2) recovers the axis, e.g. (0,0,1)/sin(π/2) = (0,0,1). Near zero angle
		// the axis stays (0,0,0) instead of dividing by a tiny sine.
		if(!theUtil.eq0(angle, 1e-6)) {
			double s = Math.sin(angle / 2.0);
			axis = new Vector3d(
					combinedRotation.x / s,
					combinedRotation.y / s,
					combinedRotation.z / s
			);
		}
		
		// An identity rotation leaves the axis at zero, so it is replaced by +z.
		if(Util3D.isVecZero(axis))
			axis = new Vector3d(0d, 0d, 1d);
		
		return new AnimationTransform(new UnitDouble(combinedScale, Unit.ONE),
				new UnitDouble(angle, SI.RADIAN),
				axis,
				new UnitPoint3D(combinedTranslation, SI.METER));
	}
}
