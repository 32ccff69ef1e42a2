// Replacement for the outside framework's thunderheadeng.io.JsonUtil, holding only the members the program calls.
package thunderheadeng.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Reads values from, and makes values for, json-simple objects. */
public class JsonUtil {
	private JsonUtil() {
	}

	/** Each member of array, converted. */
	public static <T> List<T> getList(List<?> array, Function<Object, ? extends T> convert) {
		List<T> list = new ArrayList<>(array.size());
		for (Object o : array)
			list.add(convert.apply(o));
		return list;
	}

	/** The number under key; defVal when the key is missing or null. */
	public static Number getNum(JSONObject jobj, String key, Number defVal) {
		Object val = jobj.get(key);
		return val == null ? defVal : (Number) val;
	}

	/** The number under key. Throws IllegalArgumentException when there is none. */
	public static double getDouble(JSONObject jobj, String key) {
		Object val = jobj.get(key);
		if (!(val instanceof Number n))
			throw new IllegalArgumentException("No number under \"" + key + "\": " + val);
		return n.doubleValue();
	}

	/** The array of 3 numbers under key; null when optional and missing. Throws IllegalArgumentException otherwise. */
	public static Vector3d getVector3d(JSONObject jobj, String key, boolean optional) {
		double[] v = getNums(jobj, key, 3, optional);
		return v == null ? null : new Vector3d(v);
	}

	/** The array of 4 numbers under key; null when optional and missing. Throws IllegalArgumentException otherwise. */
	public static Vector4d getVector4d(JSONObject jobj, String key, boolean optional) {
		double[] v = getNums(jobj, key, 4, optional);
		return v == null ? null : new Vector4d(v);
	}

	private static double[] getNums(JSONObject jobj, String key, int count, boolean optional) {
		Object val = jobj.get(key);
		if (val == null && optional)
			return null;
		if (!(val instanceof List<?> list) || list.size() != count)
			throw new IllegalArgumentException("No array of " + count + " numbers under \"" + key + "\": " + val);
		double[] nums = new double[count];
		for (int i = 0; i < count; i++) {
			if (!(list.get(i) instanceof Number n))
				throw new IllegalArgumentException("No array of " + count + " numbers under \"" + key + "\": " + val);
			nums[i] = n.doubleValue();
		}
		return nums;
	}

	/** A json array of the values. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(Object[] vals) {
		JSONArray array = new JSONArray();
		for (Object v : vals)
			array.add(v);
		return array;
	}

	/** A json array of the values, in iteration order. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(Collection<?> vals) {
		JSONArray array = new JSONArray();
		array.addAll(vals);
		return array;
	}

	/** A json array of the values, each converted. */
	@SuppressWarnings("unchecked")
	public static <T> JSONArray toJson(Collection<? extends T> vals, Function<? super T, ?> convert) {
		JSONArray array = new JSONArray();
		for (T v : vals)
			array.add(convert.apply(v));
		return array;
	}

	/** A json array [x, y, z]. */
	@SuppressWarnings("unchecked")
	public static JSONArray toJson(Tuple3d t) {
		JSONArray array = new JSONArray();
		array.add(t.x);
		array.add(t.y);
		array.add(t.z);
		return array;
	}
}
