/*
 * Serialises an Animation into the JSON layout that JsonAnimationParser reads, either as a
 * JSONObject or straight to a file. Known fields are written first, and extra props are copied
 * afterwards only under keys still absent, so stored extras never override current values. Each
 * clip writes its transform as a one-element array holding the combined scale, rotation and
 * translation.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

public class JsonAnimationWriter
{
	@SuppressWarnings("unchecked")
	public static void writeAnimationFile(Animation anim, File file)
		throws IOException
	{
		try(FileWriter writer = new FileWriter(file)) {
			// The whole document is built in memory and written as one compact string; FileWriter
			// uses the platform default charset.
			writer.write(writeAnimationFile(anim).toJSONString());
		}
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject writeAnimationFile(Animation anim)
	{
		JSONObject jobj = new JSONObject();
		// The file holds a single-element "anims" array. It is put before addExtras so that an
		// "anims" key kept in the file extras is skipped.
		jobj.put("anims", JsonUtil.toJson(new JSONObject[] { writeAnimation(anim) }));
		addExtras(jobj, anim.getExtraFileProps());
		
		return jobj;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject writeAnimation(Animation anim)
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("uuid", anim.getUuid().toString());
		jobj.put("type", anim.getType().jsonName);
		
		jobj.put("tags", JsonUtil.toJson(anim.getTags()));
		
		switch(anim.getType())
		{
		case IDLE:
			// Idle clip fields go straight into the animation object rather than a "clips" array,
			// matching how the parser reads them.
			writeIdleClip(jobj, anim.getIdleClip());
			break;
		case MOVE: {
				jobj.put("clips", JsonUtil.toJson(anim.getMoveClips(), JsonAnimationWriter::writeMoveClip));
				jobj.put("dir", writeDirections(anim.getDirections()));
				break;
			}
		case PIVOT: {
				jobj.put("clips", JsonUtil.toJson(anim.getPivotClips(), JsonAnimationWriter::writePivotClip));
				jobj.put("dir", writeDirections(anim.getDirections()));
				break;
			}
		default:
		}
		
		// This runs after the type-specific fields, so extras cannot replace "uuid", "type",
		// "clips" or any other key already written.
		addExtras(jobj, anim.getExtraAnimProps());
		
		return jobj;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONArray writeDirections(Set<AnimDirection> directions)
	{
		JSONArray array = new JSONArray();
		// The array order follows the set's iterator.
		for(AnimDirection dir : directions) { array.add(dir.jsonName); }
		return array;
	}
	
	@SuppressWarnings("unchecked")
	private static void writeIdleClip(JSONObject target, IdleAnimationClip clip)
	{
		writeBaseClip(target, clip);
		target.put("idlePlayback", clip.getIdlePlayback().jsonName);
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject writeMoveClip(MoveAnimationClip clip)
	{
		JSONObject jobj = new JSONObject();
		writeBaseClip(jobj, clip);
		
		jobj.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.METER.divide(SI.SECOND)));
		jobj.put("maxSpeed", clip.getTopSpeed().getValue(SI.METER.divide(SI.SECOND)));
		
		return jobj;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject writePivotClip(PivotAnimationClip clip)
	{
		JSONObject jobj = new JSONObject();
		writeBaseClip(jobj, clip);
		
		jobj.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		jobj.put("maxSpeed", clip.getTopSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		
		return jobj;
	}
	
	@SuppressWarnings("unchecked")
	private static void writeBaseClip(JSONObject target, AAnimationClip clip)
	{
		target.put("uuid", clip.getUuid().toString());
		target.put("path", clip.getPath());
		target.put("frameOffset", clip.getFrameOffset().get(Unit.ONE));
		target.put("transform", JsonUtil.toJson(new JSONObject[] { writeTransform(clip.getTransform()) }));
		target.put("retargetTo", clip.getRetargetMode().jsonName);
		target.put("retargetSource", clip.getRetargetSource());
		
		// This is called last so that clip extras only fill keys the lines above did not write.
		addExtras(target, clip.getExtraProps());
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject writeTransform(AnimationTransform xform)
	{
		JSONObject jobj = new JSONObject();
		
		jobj.put("scale", xform.getScale().get(Unit.ONE));
		
		// The axis is written with the angle converted to degrees, in the [axisX, axisY, axisZ,
		// angle] layout the parser expects.
		jobj.put("rotate", JsonUtil.toJson(new Double[] {
			xform.getRotationAxis().x,
			xform.getRotationAxis().y,
			xform.getRotationAxis().z,
			xform.getRotation().get(NonSI.DEGREE_ANGLE)
		}));
		
		jobj.put("translate", JsonUtil.toJson(xform.getTranslation().getVector3dValue(SI.METER)));
		
		return jobj;
	}
	
	private static void addExtras(JSONObject base, JSONObject extras)
	{
		// Entries with non-string keys, and keys base already holds, are skipped.
		for(Object obj : extras.entrySet()) { if(obj instanceof Map.Entry<?,?> entry) { 
			if(entry.getKey() instanceof String key && !base.containsKey(key)) { base.put(key, entry.getValue()); }
		}}
	}
}
