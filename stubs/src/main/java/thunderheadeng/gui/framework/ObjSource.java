// Replacement for the outside framework's thunderheadeng.gui.framework.ObjSource, holding only the members the program calls.
package thunderheadeng.gui.framework;

import java.awt.Font;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Where a chooser gets its objects from: the objects (read again on each request), how each is
 * named and in which font style it is shown.
 */
public class ObjSource<T> {
	/** The name of an object; brief for a short form. */
	@FunctionalInterface
	public interface IFormat<T> {
		public String apply(T obj, boolean brief);
	}

	private final Class<T> d_type;
	private final IFormat<T> d_format;
	private final ToIntFunction<T> d_fontStyle;
	private final Supplier<? extends Stream<? extends T>> d_objs;
	private final boolean d_followsDomain;

	/**
	 * @param getFontStyle the font style (Font.PLAIN, Font.ITALIC...) of each object
	 * @param followsDomain true when the objects live in the domain, so that choosers read them
	 *        again when the domain changes
	 */
	public ObjSource(Class<T> type, IFormat<T> format, ToIntFunction<T> getFontStyle, Supplier<? extends Stream<? extends T>> getObjs,
			boolean followsDomain) {
		d_type = type;
		d_format = format;
		d_fontStyle = getFontStyle;
		d_objs = getObjs;
		d_followsDomain = followsDomain;
	}

	/**
	 * A source whose objects are null first (named nullName; none when nullName is null), then the
	 * non-null objects sorted.
	 */
	public static <T> ObjSource<T> includeNull(Class<T> type, String nullName, IFormat<T> nonNullFormat, ToIntFunction<T> getFontStyle,
			Comparator<? super T> nonNullSorter, Supplier<? extends Stream<? extends T>> getNonNullObjs, boolean followsDomain) {
		IFormat<T> format = (obj, brief) -> obj == null ? nullName : nonNullFormat.apply(obj, brief);
		ToIntFunction<T> style = obj -> obj == null ? Font.PLAIN : getFontStyle.applyAsInt(obj);
		Supplier<Stream<T>> objs = () -> {
			Stream<T> nonNull = getNonNullObjs.get().map(o -> (T) o).sorted(nonNullSorter);
			return nullName == null ? nonNull : Stream.concat(Stream.of((T) null), nonNull);
		};
		return new ObjSource<>(type, format, style, objs, followsDomain);
	}

	public Class<T> getType() {
		return d_type;
	}

	public IFormat<T> getFormat() {
		return d_format;
	}

	public String format(T obj, boolean brief) {
		return d_format.apply(obj, brief);
	}

	public int getFontStyle(T obj) {
		return d_fontStyle.applyAsInt(obj);
	}

	/** The objects as they are now, in the source's order. */
	public List<T> getObjs() {
		return d_objs.get().collect(Collectors.toList());
	}

	public boolean followsDomain() {
		return d_followsDomain;
	}
}
