/*
 * Holds one JSON text string under a fixed, non-editable name, and exposes it through the
 * PROP_JSON property, whose getter and setter route to getJson and setJson, so property edits and
 * direct calls share one change-event path.
 */
package merlin.data;

import java.util.Objects;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.DisplayProp;

public class JsonObj extends AMerlinObj implements IGetJson {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<JsonObj> PROP_TYPES = PropertyDefs.defsRoot(JsonObj.class, PropertyDefs.legacy(null));

	public static final DisplayProp<String> PROP_JSON = DisplayProps.build("JsonObj.JSON", "", Intl.intl("JSON Text"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(JsonObj::getJson, Stream.empty())
			.attrSetter(JsonObj::setJson, null)
			.attrComparisonEditor(PropComparisons.factory().string())
			.attrFinish();

	private String d_json = "";

	public void setJson(String json) {
		// Objects.equals tolerates null on either side, and returning early on equal text means a
		// no-op set fires no change event.
		if (!Objects.equals(json, d_json)) {
			this.d_json = json;
			changedEvt(PROP_JSON);
		}
	}

	@Override
	public String getJson() {
		return d_json;
	}

	@Override
	public String getName() {
		// The constant name works with the ignored setName and the false isSetNameSupported below
		// to keep the name fixed.
		return "Json";
	}

	@Override
	public void setName(String name) {
		//do nothing to avoid editing the name
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

}
