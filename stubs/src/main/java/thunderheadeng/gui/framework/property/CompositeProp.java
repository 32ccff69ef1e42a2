// Replacement for the outside framework's thunderheadeng.gui.framework.property.CompositeProp, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Several display properties edited and overridden together; its value is the list of theirs. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CompositeProp extends DisplayProp<List> {
	private static final long serialVersionUID = 1L;
	public final List<IDisplayProp<?>> props;

	public CompositeProp(List<IDisplayProp<?>> props, Set<Object> markers) {
		super("composite:" + props.stream().map(p -> String.valueOf(p.asProp().key)).collect(Collectors.joining("+")), "",
				props.stream().map(IDisplayProp::getDisplayName).collect(Collectors.joining(" / ")),
				props.stream().map(IDisplayProp::getDisplayName).collect(Collectors.joining(", ")), List.class, null, null, null,
				(src, vals) -> {
					StringBuilder sb = new StringBuilder();
					int i = 0;
					for (IDisplayProp p : props) {
						if (sb.length() > 0)
							sb.append("; ");
						sb.append(p.formatValue(src, vals == null ? null : vals.get(i++)));
					}
					return sb.toString();
				}, markers);
		this.props = props;
	}
}
