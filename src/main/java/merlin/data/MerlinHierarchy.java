package merlin.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.util.Hierarchy;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** Maintains a separate (from composite parents) object hierarchy
 *  Children are guaranteed to have a single parent, but parents may
 *  have many children.
 */
public class MerlinHierarchy implements Serializable
{
	public static final long serialVersionUID = 1L;

	/**
	 * Both maps compare keys by identity, so two distinct objects that are equal are still
	 * separate nodes.
	 */
	private final Map<Object, Object> d_childParentMap = new IdentityHashMap<>();
	/**
	 * Each set here holds exactly the children that d_childParentMap maps to that parent. A
	 * parent's entry is removed once its set becomes empty.
	 */
	private final Map<Object, Set<Object>> d_parentChildMap = new IdentityHashMap<>();

	public MerlinHierarchy() { }
	
	/**
	 * 
	 * @param parent The parent to be added to the hierarchy
	 * @param child The new child to add to the hierarchy
	 * @return True if the object was added false otherwise
	 */
	public boolean addToHierarchy(Object parent, Object child)
	{
		Object replaced = d_childParentMap.get(child);
		
		// Adding a child again under its current parent changes nothing. A child that moves is
		// taken from its old parent before the new parent is stored.
		if(replaced == parent)
			return true;
		else if(replaced != null)
			removeFromHierarchy(child);
		d_childParentMap.put(child, parent);
		
		Set<Object> children = d_parentChildMap.get(parent);
		if(children == null)
		{
			children = new LinkedIdentityHashSet<>();
			d_parentChildMap.put(parent, children);
		}
		children.add(child);
		return true;
	}
	
	/**
	 * 
	 * @param parent The parent to be added to the hierarchy
	 * @param children The new children to add to the hierarchy
	 * @return True if they were all added false otherwise
	 */
	public boolean addAllToHierarchy(Object parent, Collection<?> children)
	{
		boolean success = true;
		// Keeps going after a failure so every child is still attempted.
		for(Object o : children)
			if(addToHierarchy(parent, o) == false)
				success = false;
		
		return success;
	}
	
	/**
	 * 
	 * @param child Remove the provided object from the hierarchy
	 * @return True if the object was removed false otherwise
	 */
	public boolean removeFromHierarchy(Object child)
	{
		Object parent = d_childParentMap.remove(child);
		// An object that was never added is reported as not removed, and nothing is changed.
		if(parent == null)
			return false;

		Set<Object> children = d_parentChildMap.get(parent);
		assert children != null;

		boolean removed = children.remove(child);
		assert removed;

		if(children.isEmpty()) //cleanup unnecessary entry
			d_parentChildMap.remove(parent);
		return true;
	}
	
	
	/**
	 * 
	 * @param objs Remove the provided objects from the hierarchy
	 * @return Return true if they were all removed
	 */
	public boolean removeAllFromHierarchy(Collection<?> objs)
	{
		boolean success = true;
		for(Object s : objs)
			if(removeFromHierarchy(s) == false)
				success = false;
		
		return success;
	}

	
	/**
	 * 
	 * @param parentType The type of parents to iterate over
	 * @param child The object whose parents are iterated
	 * @return An iterator over the child's parents of the given type
	 */
	public <T> Iterator<T> iterateParents(Class<T> parentType, final Object child)
	{
		return Hierarchy.iterateParents(parentType, child, this::getParent);
	}


	/**
	 * Get the nearest ancestor of the provided type that exists in the hierarchy.
	 * @param descendant the descendant to search through
	 * @param ancestorType the type to match
	 * @return the nearest ancestor that is an instance of ancestorType
	 */
	public <T> T getAncestor(Object descendant, Class<T> ancestorType)
	{
		return getAncestor(descendant, ancestorType, Predicates.alwaysTrue());
	}


	/**
	 * Get the nearest ancestor of the provided type matching ancestorFilter that exists in the hierarchy.
	 * @param descendant the descendant to search through
	 * @param ancestorType the type to match
	 * @param ancestorFilter the filter to match
	 * @return the nearest ancestor that is an instance of ancestorType and matches ancestorFilter
	 */
	public <T> T getAncestor(Object descendant, Class<T> ancestorType,
							 Predicate<? super T> ancestorFilter)
	{
		// Walks upward nearest-first until reaching an object with no parent. A cycle in the
		// parent links would make this loop forever.
		for (Object ancestor = getParent(descendant); ancestor != null; ancestor = getParent(ancestor))
			if (ancestorType.isInstance(ancestor) && ancestorFilter.test(ancestorType.cast(ancestor)))
				return ancestorType.cast(ancestor);
		return null;
	}
	
	
	/**
	 * 
	 * @param object Get the parent of the provided object or none
	 * @return The parent object or null (never an Optional)
	 */
	public Object getParent(Object object)
	{
		return d_childParentMap.get(object);
	}
	
	
	/**
	 * 
	 * @param parent Get the provided parent's children objects
	 * @return Returns the parent's children
	 */
	public Set<Object> getChildren(Object parent)
	{
		// Returns the stored set itself, not a copy. An unknown parent gets an empty set.
		Set<Object> children = d_parentChildMap.get(parent);
		if(children == null)
			children = Collections.emptySet();
		return children;
	}
	
	/**
	 * 
	 * @param parent Count the provided parent's descendants
	 * @return Returns the total number of descendants of the parent
	 */
	public int getNumChildren(Object parent)
	{
		// Counts all descendants, not just direct children. For example, two children that each
		// have one child give 4.
		int numChildren = 0;
		Set<Object> children = this.getChildren(parent);
		for(Object child : children)
			numChildren = numChildren + 1 + this.getNumChildren(child);
		return numChildren;
	}
	
	
	/**
	 * 
	 * @param objs Converts the provided objects to their parents
	 * @return Returns a set of parent objects
	 */
	public Set<Object> getParents(Collection<?> objs)
	{
		return Hierarchy.getParents(objs, this::getParent);
	}
	
	public boolean isDescendent(Object parent, Object child)
	{
		return Hierarchy.isDescendent(parent, child, this::getParent);
	}
	
	public Object getCommonParent(Collection<?> objs)
	{
		return Hierarchy.getCommonParent(objs, this::getParent);
	}
	
	public Object[] getPath(Object child)
	{
		return Hierarchy.getPath(child, this::getParent);
	}
	
	public Object[] getPath(Object child, Object stopParent, boolean includeStopParent)
	{
		return Hierarchy.getPath(child, stopParent, includeStopParent, this::getParent);
	}
	
	
	@SuppressWarnings("unused")
	private void getPath(List<Object> path, Object child,
		Object stopParent, boolean includeStopParent)
	{
		Hierarchy.getPath(path, child, stopParent, includeStopParent, this::getParent);
	}
	

	/**
	 * A closed equivlency comparator - i.e., two objects are
	 * required to be directly comparable. That is, any common
	 * parents must have a user-defined ordering.
	 */
	public static class FlattenedComparator<T extends IMerlinObj>
		implements Comparator<T>
	{
		private final MerlinHierarchy d_hierarchy;
		private final Function<T, String> d_formatter;
		public FlattenedComparator(MerlinHierarchy hierarchy, Function<T, String> formatter)
		{
			d_hierarchy = hierarchy;
			d_formatter = formatter;
		}
		@SuppressWarnings("unchecked")
		@Override
		public int compare(T o1, T o2)
		{
			// Equivilancy comparison has 3 specific status codes:
			// 1. 0: connotes that the two objects are "equivalent"
			// 2. <0: inconclusive; o1 is toward the front of this unique ordering
			// 3. >0: inconclusive; o2 is toward the front of this unique ordering
			
			if(Objects.equals(o1, o2))
				return 0;
			else if(o1 == null)
				return -1;
			else if(o2 == null)
				return 1;
			
			Object[] o1Parents = d_hierarchy.getPath(o1);
			Object[] o2Parents = d_hierarchy.getPath(o2);
			
			// The indexing treats element i-1 as the parent of element i. i ends at the first
			// depth where the two paths differ by identity.
			int minPathLength = Math.min(o1Parents.length, o2Parents.length);
			
			// Start at the bottom of the tree and check for direct descendence
			// (parents being equal doesn't suffice to returning 0 "invalid" comparison
			// since, equivilent siblings (i.e., in the case of groups) are OK so long
			// as a unique direct-ancestor/decesdent relationship is maintained through out
			int i = 0;
			for(; i < minPathLength; i++)
				if(o1Parents[i] != o2Parents[i]) //do not use equivilence here since, identity is required
					break;
				
			// See if they've diverged yet, if they have, look at the last divergence's parent's common parent-lines
			// if they haven't, then one is a direct descendent of the other and then we need only look at which
			// one is a direct descendent of the other.
			if(i != minPathLength)
			{
				// The elements at index i are siblings under o1Parents[i-1], so those siblings are
				// compared, using the parent's order when it is a Composite. With no shared first
				// element, or a parent that is not a Composite, o1 and o2 are compared directly
				// without a parent order.
				if(i != 0 && o1Parents[i - 1] instanceof Composite)
					return commonParentCompare((T)o1Parents[i], (T)o2Parents[i], (Composite<? super T>)o1Parents[i - 1]);
				else
					return commonParentCompare(o1, o2, null);
			}
			else
			{
				// The paths agree up to the shorter length, so one object lies on the other's line
				// of ancestry.
				return directAncestorCompare(o1, o2);
			}
		}
		
		private int directAncestorCompare(T o1, T o2)
		{
			// Ancestors sort before their descendants.
			if(d_hierarchy.isDescendent(o1, o2))
				return -1;
			else if(d_hierarchy.isDescendent(o2, o1))
				return 1;
			else
			{
				assert false;
				// Best effort...
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			}
		}

		private int commonParentCompare(T o1, T o2, Composite<? super T> commonParent)
		{
			// Note if commonParent is null, then one object is a direct descendent of the other or both members belong to
			// disparate trees.
			
			// Try to move groups before non-groups
			if(!(o1 instanceof Composite) && o2 instanceof Composite)
				return 1;
			else if(o1 instanceof Composite && !(o2 instanceof Composite))
				return -1;
			else
			{
				// Try comparing their names
				int nameComp = d_formatter.apply(o1).compareToIgnoreCase(d_formatter.apply(o2));
				if(nameComp != 0)
					return nameComp;
				
				// Fallback to comparing sequence in parent (if there is one)
				if(commonParent == null)
					// compare by identity (as an arbitrary decision)
					return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
				else
					return Integer.compare(commonParent.indexOf(o1), commonParent.indexOf(o2));
			}
		}
	}
	


	
	/**
	 * A destination object paired with the index of the source-path name to match among its
	 * children.
	 */
	private static class FindNode
	{
		public final Object parent;
		public final int pathIx;
		public FindNode(Object parent, int pathIx)
		{
			this.parent = parent;
			this.pathIx = pathIx;
		}
	}

	/**
	 * Look for the object starting with the destination object
	 * being a direct (or indirect) child such that following
	 * this path would lead to a common existing parent already
	 * existing in the destination object. Given the hierarchies:
	 * 
	 *        src         dst
	 *       /   \        ---
	 * o1   g1   xxx       g2
	 *       \             .
	 * o2     g2           .
	 *         \
	 * o3       g3
	 * 
	 * It would identify g2 in dst as an existing equivalent.
	 */
	public <T> Optional<T> findExistingGroup(MerlinData md,
		Class<T> searchType, Object dstRoot,
		Object srcObject, Object srcRoot)
	{
		// Path from srcObject up to, but not including, srcRoot. It must be non-empty, because
		// index 0 is read on the first pass.
		Object[] igPath = getPath(srcObject, srcRoot, false);
		
		Deque<FindNode> open = new ArrayDeque<>();
		open.addLast(new FindNode(dstRoot, 0));
		
		while(!open.isEmpty())
		{
			// Nodes are added and removed at the same end, so the search runs depth-first. Every
			// same-named child is explored, and the first full match wins.
			FindNode node = open.removeLast();
			String name = MerlinUtil.getName(igPath[node.pathIx]);
			
			for(T group : theUtil.filter(getChildren(node.parent), searchType))
			{
				if(MerlinUtil.getName(group).equals(name))
				{
					// The last path name has matched, so this group is the equivalent.
					if(node.pathIx == igPath.length - 1)
						return Optional.of(group);
					else
						open.addLast(new FindNode(group, node.pathIx + 1));
				}
			}
		}
		
		return Optional.empty();
	}
}
