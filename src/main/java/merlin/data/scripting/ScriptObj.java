/*
 * Holds a named JavaScript source as an editable property object. Both fields are exposed through
 * PROP_TYPES, whose getters and setters route through getScript/setScript and getName/setName.
 * Each setter fires a change event only when the value really differs. getJson wraps the
 * Base64-encoded script and its name in a one-element custom-scripts array.
 */
package merlin.data.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;

public class ScriptObj extends AMerlinObj implements Cloneable, IGetJson {

	static final long serialVersionUID = 1L;

	public static final PropertyDefs<ScriptObj> PROP_TYPES = PropertyDefs.defsRoot(ScriptObj.class,
			PropertyDefsFramework.none());

	/**
	 * Tagged as scenario data and stored as plain field data under PROP_TYPES, with getter and
	 * setter bound to the script accessors and a string comparison editor.
	 */
	public static final DisplayProp<String> PROP_SCRIPT = DisplayProps //
			.build("ScriptObj.Script", //
					"", Intl.intl("Javascript"), //
					"") //
			.attrAddMarkers(MerlinData.SCENARIO_MARKER) //
			.attrStoreAsPlainOldData(PROP_TYPES) //
			.attrGetter(ScriptObj::getScript, Stream.empty()) //
			.attrSetter(ScriptObj::setScript, null) //
			.attrComparisonEditor(PropComparisons.factory().string()) //
			.attrFinish();

	public static final DisplayProp<String> PROP_NAME = PROP_TYPES //
			.storeAsPlainOldData(NamedMerlinObj.NAME) //
			.attrGetter(ScriptObj::getName, Stream.empty()) //
			.attrSetter(ScriptObj::setName, null) //
			.attrFinish();

	private String d_name = "";

	private String d_script = "";

	/**
	 * Performs only default field deserialization, with no post-read adjustments.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	public void setScript(String src) {
		// Objects.equals treats two nulls as equal and accepts a null src, so re-setting the same
		// value, null included, emits no PROP_SCRIPT event.
		if (!Objects.equals(d_script, src)) {
			d_script = src;
			changedEvt(PROP_SCRIPT);
		}
	}

	public String getScript() {
		return d_script;
	}

	@Override
	public String getJson() {

		JSONObject obj1 = new JSONObject();
		// String.getBytes() uses the platform default charset, so the encoded bytes of non-ASCII
		// text depend on the JVM default. Base64 keeps quotes and newlines in the script out of
		// the JSON string.
		final String encoded = Base64.getEncoder().encodeToString(d_script.getBytes());
		obj1.put("src_base64", encoded);
		obj1.put("name", this.getName());

		JSONArray list = new JSONArray();
		list.add(obj1);
		JSONObject obj2 = new JSONObject();
		// Result shape: {"custom-scripts":[{"src_base64":"...","name":"..."}]}, with a single
		// entry for this object.
		obj2.put("custom-scripts", list);

		return obj2.toJSONString();
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public void setName(String name) {
		// Same null-tolerant change check as setScript, but the event is raised under the shared
		// NamedMerlinObj.NAME property.
		if (!Objects.equals(d_name, name)) {
			d_name = name;
			changedEvt(NamedMerlinObj.NAME);
		}
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

}
