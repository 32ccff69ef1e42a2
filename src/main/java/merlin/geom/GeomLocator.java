/*
 * Spatial index over displayable geometry for box-based searches. Objects with finite bounds go
 * into an R-tree, while those with null or infinite bounds sit in a separate set that every search
 * reports as intersecting. Hits are filtered by visibility and enabled state unless option bits
 * say otherwise. Typed overloads further narrow results to a class and predicate. Removal pauses
 * R-tree condensing around the edits and resumes it afterwards.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropValue;

public class GeomLocator {

    /**
     * Option bits are ORed together; for example INCLUDE_INVISIBLE | INCLUDE_DISABLED (3) turns
     * off both filters.
     */
    public static final int INCLUDE_INVISIBLE = 1;

    public static final int INCLUDE_DISABLED = 2;

    /**
     * Skips the R-tree entirely, so only unbounded geometry is reported.
     */
    public static final int EXCLUDE_FINITE = 4;

    private final MerlinData d_data;

    private final RTree<IDisplayableGeomSrc> d_finite;

    private final Set<IDisplayableGeomSrc> d_infinite;

    public GeomLocator(MerlinData data) {
        d_data = data;
        d_finite = new RTree<>(2, 16);
        d_infinite = new LinkedIdentityHashSet<>();
    }

    public AABox getBounds() {
        return d_finite.getBoundingBox();
    }

    public void pauseCondensing() {
        d_finite.pauseCondensing();
    }

    public void resumeCondensing() {
        d_finite.resumeCondensing();
    }

    public void add(IDisplayableGeomSrc geom) {
        final AABox bounds = geom.getBounds();
        // Null or infinite bounds cannot be placed in the tree, so such geometry is kept aside and
        // matched by every search.
        if (bounds != null && !bounds.isInfinite())
            d_finite.insert(bounds, geom);
        else
            d_infinite.add(geom);
    }

    public void add(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        for (IDisplayableGeomSrc snapper : searchGeom)
            add(snapper);
    }

    public boolean remove(IDisplayableGeomSrc geom) {
        pauseCondensing();
        boolean result = true;
        // Checks the infinite set first and searches the tree only on a miss; the result is true
        // if either held the object.
        if (!d_infinite.remove(geom))
            result = d_finite.remove(geom);
        resumeCondensing();
        return result;
    }

    /**
     * Condensing is paused across the whole batch. The result turns false if any single object was
     * not found.
     */
    public boolean remove(Collection<? extends IDisplayableGeomSrc> searchGeom) {
        pauseCondensing();
        boolean result = true;
        for (IDisplayableGeomSrc snapper : searchGeom)
            result &= remove(snapper);
        resumeCondensing();
        return result;
    }

    /**
     * Removing and re-adding reindexes the object under its current bounds, and moves it between
     * tree and set if its bounds changed between finite and infinite.
     */
    public void update(IDisplayableGeomSrc geom) {
        remove(geom);
        add(geom);
    }

    public void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result, int options) {
        // The infinite set is searched whatever the test box is.
        if ((options & EXCLUDE_FINITE) == 0)
            find(test, result, d_finite, options);
        find(result, d_infinite, options);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test, Class<T> type, int options) {
        return find(test, type, Predicates.alwaysTrue(), options);
    }

    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, int options,
            Consumer<T> result) {
        find(test, type, Predicates.alwaysTrue(), options, result);
    }

    public <T extends IDisplayableGeomSrc> Collection<T> find(ITest<AABox> test, Class<T> type, Predicate<T> filter,
            int options) {
        final List<T> result = new ArrayList<>();
        find(test, type, filter, options, result::add);
        return result;
    }

    public <T extends IDisplayableGeomSrc> void find(ITest<AABox> test, Class<T> type, Predicate<T> filter, int options,
            Consumer<T> result) {
        // Adapts a typed consumer to IResult; hits that are not instances of type, or that the
        // filter rejects, are dropped.
        find(test, (obj, ctmt) -> {
            if (type.isInstance(obj) && filter.test(type.cast(obj)))
                result.accept(type.cast(obj));
        }, options);
    }

    private void find(ITest<AABox> test, IResult<? super IDisplayableGeomSrc> result,
            RTree<IDisplayableGeomSrc> finiteGeom, int options) {
        IResult<? super IDisplayableGeomSrc> res = result;
        // Wraps the result only when at least one filter applies; with both INCLUDE bits set, hits
        // reach the caller's result directly.
        if ((options & INCLUDE_INVISIBLE) == 0 || (options & INCLUDE_DISABLED) == 0) {
            res = new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc obj, Containment ctmt) {
                    if ((options & INCLUDE_INVISIBLE) == 0 && !isVisible(obj))
                        return;
                    if ((options & INCLUDE_DISABLED) == 0 && !isEnabled(obj))
                        return;
                    result.mark(obj, ctmt);
                }
            };
        }
        finiteGeom.find(test, res);
    }

    private void find(IResult<? super IDisplayableGeomSrc> result, Set<IDisplayableGeomSrc> infiniteGeom,
            int options) {
        for (IDisplayableGeomSrc geom : infiniteGeom) {
            if ((options & INCLUDE_INVISIBLE) == 0 && !isVisible(geom))
                continue;
            if ((options & INCLUDE_DISABLED) == 0 && !isEnabled(geom))
                continue;
            // Unbounded geometry is reported as INTERSECTS without any test.
            result.mark(geom, Containment.INTERSECTS);
        }
    }

    private boolean isVisible(IDisplayableGeomSrc geom) {
        return d_data.isVisible(geom);
    }

    protected boolean isEnabled(IDisplayableGeomSrc obj) {
        if (obj instanceof IMerlinObj) {
            final IMerlinObj merlinObj = (IMerlinObj) obj;
            final PropValue<Boolean> enabled = merlinObj.getWithDetails(MerlinData.ENABLED);
            // An object with no ENABLED value counts as enabled, and non-IMerlinObj geometry is
            // always enabled.
            return enabled.asOption().orElse(true);
        } else {
            return true;
        }
    }

    /**
     * Clears only the R-tree; the set of unbounded geometry keeps its members.
     */
    public void reset() {
        d_finite.clear();
    }

}
