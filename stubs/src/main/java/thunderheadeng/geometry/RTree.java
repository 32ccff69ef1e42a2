// Replacement for the outside framework's thunderheadeng.geometry.RTree, holding only the members the program calls.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * An R-tree of objects by their bounding boxes (Guttman's insertion with a linear split). Objects
 * are removed by identity. While condensing is paused, removals only shrink the node boxes; the
 * tree is rebuilt when the last pause ends.
 */
public class RTree<T> {
	private final int d_minEntries;
	private final int d_maxEntries;
	private Node d_root;
	private final Map<T, List<Entry>> d_entries = new IdentityHashMap<>();
	private int d_pauses;
	private boolean d_needsCondense;

	public RTree(int minEntries, int maxEntries) {
		d_maxEntries = Math.max(maxEntries, 2);
		d_minEntries = Math.max(1, Math.min(minEntries, d_maxEntries / 2));
		d_root = new Node(true);
	}

	public void insert(AABox box, T obj) {
		Entry e = new Entry(new AABox(box), obj);
		d_entries.computeIfAbsent(obj, k -> new ArrayList<>(1)).add(e);
		insert(e);
	}

	/** Removes one occurrence of obj; false when the tree does not hold it. */
	public boolean remove(T obj) {
		List<Entry> list = d_entries.get(obj);
		if (list == null)
			return false;
		Entry e = list.remove(list.size() - 1);
		if (list.isEmpty())
			d_entries.remove(obj);
		Node leaf = e.parent;
		leaf.children.remove(e);
		if (d_pauses > 0) {
			d_needsCondense = true;
			for (Node n = leaf; n != null; n = n.parent)
				n.recomputeBox();
		} else
			condense(leaf);
		return true;
	}

	/** Reports every object whose box the test does not find OUTSIDE. */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		find(d_root, test, result);
	}

	/** The box around all objects (empty when there are none). */
	public AABox getBoundingBox() {
		return new AABox(d_root.box);
	}

	public void clear() {
		d_root = new Node(true);
		d_entries.clear();
		d_needsCondense = false;
	}

	public void pauseCondensing() {
		d_pauses++;
	}

	public void resumeCondensing() {
		if (d_pauses > 0 && --d_pauses == 0 && d_needsCondense) {
			d_needsCondense = false;
			List<Entry> all = new ArrayList<>();
			collect(d_root, all);
			d_root = new Node(true);
			for (Entry e : all)
				insert(e);
		}
	}

	private void find(Node node, ITest<AABox> test, IResult<? super T> result) {
		if (test.test(node.box) == Containment.OUTSIDE)
			return;
		for (Object child : node.children) {
			if (node.leaf) {
				Entry e = (Entry) child;
				Containment c = test.test(e.box);
				if (c != Containment.OUTSIDE)
					result.mark(e.obj, c);
			} else
				find((Node) child, test, result);
		}
	}

	private void insert(Entry e) {
		Node node = d_root;
		while (!node.leaf) {
			Node best = null;
			double bestGrowth = Double.POSITIVE_INFINITY, bestSize = Double.POSITIVE_INFINITY;
			for (Object child : node.children) {
				Node n = (Node) child;
				double size = measure(n.box);
				double growth = measure(new AABox(n.box).add(e.box)) - size;
				if (growth < bestGrowth || (growth == bestGrowth && size < bestSize)) {
					best = n;
					bestGrowth = growth;
					bestSize = size;
				}
			}
			node = best;
		}
		node.add(e);
		for (Node n = node; n != null; n = n.parent)
			n.box.add(e.box);
		while (node != null && node.children.size() > d_maxEntries) {
			Node parent = node.parent;
			Node sibling = split(node);
			if (parent == null) {
				d_root = new Node(false);
				d_root.add(node);
				d_root.add(sibling);
				d_root.recomputeBox();
				break;
			}
			parent.add(sibling);
			node = parent;
		}
	}

	/** Moves about half of the children of node into a new sibling (linear split). */
	private Node split(Node node) {
		List<Object> items = new ArrayList<>(node.children);
		// Seeds: the pair of children farthest apart along the axis where they spread most.
		int seed1 = 0, seed2 = items.size() - 1;
		double bestSep = Double.NEGATIVE_INFINITY;
		for (int axis = 0; axis < 3; axis++) {
			int hiLow = 0, loHigh = 0;
			double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < items.size(); i++) {
				AABox b = boxOf(items.get(i));
				if (!b.isValid())
					continue;
				double min = min(b, axis), max = max(b, axis);
				lo = Math.min(lo, min);
				hi = Math.max(hi, max);
				if (min > min(boxOf(items.get(hiLow)), axis) || !boxOf(items.get(hiLow)).isValid())
					hiLow = i;
				if (max < max(boxOf(items.get(loHigh)), axis) || !boxOf(items.get(loHigh)).isValid())
					loHigh = i;
			}
			double width = hi - lo;
			if (hiLow != loHigh && width > 0 && !Double.isInfinite(width)) {
				double sep = (min(boxOf(items.get(hiLow)), axis) - max(boxOf(items.get(loHigh)), axis)) / width;
				if (sep > bestSep) {
					bestSep = sep;
					seed1 = loHigh;
					seed2 = hiLow;
				}
			}
		}
		if (seed1 == seed2)
			seed2 = seed1 == 0 ? 1 : 0;
		Node sibling = new Node(node.leaf);
		node.children.clear();
		node.box = new AABox();
		Object s1 = items.get(seed1), s2 = items.get(seed2);
		node.add(s1);
		node.box.add(boxOf(s1));
		sibling.add(s2);
		sibling.box.add(boxOf(s2));
		int left = items.size() - 2;
		for (int i = 0; i < items.size(); i++) {
			if (i == seed1 || i == seed2)
				continue;
			Object item = items.get(i);
			Node target;
			if (node.children.size() + left == d_minEntries)
				target = node;
			else if (sibling.children.size() + left == d_minEntries)
				target = sibling;
			else {
				double g1 = measure(new AABox(node.box).add(boxOf(item))) - measure(node.box);
				double g2 = measure(new AABox(sibling.box).add(boxOf(item))) - measure(sibling.box);
				target = g1 < g2 || (g1 == g2 && node.children.size() <= sibling.children.size()) ? node : sibling;
			}
			target.add(item);
			target.box.add(boxOf(item));
			left--;
		}
		return sibling;
	}

	/** Removes under-full nodes on the way from leaf to the root and reinserts their entries. */
	private void condense(Node leaf) {
		List<Entry> orphans = new ArrayList<>();
		Node node = leaf;
		while (node.parent != null) {
			Node parent = node.parent;
			if (node.children.size() < d_minEntries) {
				parent.children.remove(node);
				collect(node, orphans);
			} else
				node.recomputeBox();
			node = parent;
		}
		d_root.recomputeBox();
		while (!d_root.leaf && d_root.children.size() == 1) {
			d_root = (Node) d_root.children.get(0);
			d_root.parent = null;
		}
		if (!d_root.leaf && d_root.children.isEmpty())
			d_root = new Node(true);
		for (Entry e : orphans)
			insert(e);
	}

	private void collect(Node node, List<Entry> out) {
		for (Object child : node.children) {
			if (node.leaf)
				out.add((Entry) child);
			else
				collect((Node) child, out);
		}
	}

	private static AABox boxOf(Object item) {
		return item instanceof RTree<?>.Node n ? n.box : ((RTree<?>.Entry) item).box;
	}

	/** Size of a box for choosing where to insert: volume plus half the surface plus the edge sum. */
	private static double measure(AABox b) {
		if (!b.isValid())
			return 0;
		double dx = b.getMaxX() - b.getMinX(), dy = b.getMaxY() - b.getMinY(), dz = b.getMaxZ() - b.getMinZ();
		return dx * dy * dz + dx * dy + dy * dz + dz * dx + dx + dy + dz;
	}

	private static double min(AABox b, int axis) {
		return axis == 0 ? b.getMinX() : axis == 1 ? b.getMinY() : b.getMinZ();
	}

	private static double max(AABox b, int axis) {
		return axis == 0 ? b.getMaxX() : axis == 1 ? b.getMaxY() : b.getMaxZ();
	}

	private class Entry {
		final AABox box;
		final T obj;
		Node parent;

		Entry(AABox box, T obj) {
			this.box = box;
			this.obj = obj;
		}
	}

	private class Node {
		final boolean leaf;
		final List<Object> children = new ArrayList<>();
		AABox box = new AABox();
		Node parent;

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		@SuppressWarnings("unchecked")
		void add(Object child) {
			children.add(child);
			if (leaf)
				((Entry) child).parent = this;
			else
				((Node) child).parent = this;
		}

		@SuppressWarnings("unchecked")
		void recomputeBox() {
			box = new AABox();
			for (Object child : children)
				box.add(boxOf(child));
		}
	}
}
