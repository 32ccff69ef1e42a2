// Replacement for the outside framework's thunderheadeng.util.Warning, holding only the members the program calls.
package thunderheadeng.util;

/** A warning: what is wrong and how to fix it. */
public class Warning implements IWarning {
	/** Index for getWarningInfo that yields the cause. */
	public static final int WARNINGINFO_CAUSE = 0;
	/** Index for getWarningInfo that yields the fix. */
	public static final int WARNINGINFO_FIX = 1;

	private final String d_cause, d_fix;

	public Warning(String cause, String fix) {
		d_cause = cause;
		d_fix = fix;
	}

	@Override
	public String getMessage() {
		return d_fix == null || d_fix.isEmpty() ? d_cause : d_cause + " " + d_fix;
	}

	/** One column of the warning as shown in a table. */
	public Comparable<?> getWarningInfo(int i) {
		return switch (i) {
		case WARNINGINFO_CAUSE -> d_cause;
		case WARNINGINFO_FIX -> d_fix;
		default -> "";
		};
	}

	@Override
	public String toString() {
		return getMessage();
	}
}
