/*
 * Holds one simulation warning or error as a severity level, a cause text, a suggested-fix text
 * and the objects involved. The cause and fix also go to the Warning superclass. format builds a
 * one-line "label: cause" message, and getWarningInfo adds one column listing the involved
 * objects' names.
 */
package merlin.data.egress;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.gui.guiUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

public class SimError extends Warning {
    /**
     * Column index that getWarningInfo answers itself; every other index goes to the superclass.
     */
    public static final int WARNINGINFO_OBJS = 2;

    public static enum Level implements Comparable<Level> {
        /**
         * The severity numbers rank CRITICAL (10) above MODERATE (5).
         */
        MODERATE(Intl.intl("Warning"), 5),
        CRITICAL(Intl.intl("Error"), 10);

        public final String label;
        public final int severity;

        private Level(String label, int severity) {
            this.label = label;
            this.severity = severity;
        }
    }
    public final Level level;
    public final String cause, fix;
    public final Set<? extends IMerlinObj> causeObjs;

    public SimError(Level level, String causeStr, String fixStr, IMerlinObj... objs) {
        // Set.of rejects duplicate or null objects with an exception, so varargs callers must pass
        // distinct, non-null objects.
        this(level, causeStr, fixStr, Set.of(objs));
    }
    @SuppressWarnings("unchecked")
    public SimError(Level level, String causeStr, String fixStr, Collection<? extends IMerlinObj> objs) {
        super(causeStr, fixStr);
        this.level = level;
        cause = causeStr;
        fix = fixStr;
        // A Set argument is kept as the same instance. Any other collection is wrapped in a new
        // LinkedIdentityHashSet built from it.
        causeObjs = (objs instanceof Set) ? (Set<? extends IMerlinObj>)objs : new LinkedIdentityHashSet<>(objs);
    }

    public String format() {
        return String.format(Intl.intl("%1$s: %2$s"), level.label, cause);
    }

    @Override
    public Comparable<?> getWarningInfo(int i) {
        switch(i) {
            case WARNINGINFO_OBJS:
                // Null entries become empty names, so objects a and null give "a; " before HTML
                // escaping.
                List<String> list = causeObjs.stream().map(o -> o != null ? o.getName() : "").collect(Collectors.toList());
                return guiUtil.escapeHTML(String.join("; ", list));
            default:
                return super.getWarningInfo(i);
        }
    }
}
