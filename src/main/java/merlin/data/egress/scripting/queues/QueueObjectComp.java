/*
 * Groups queue objects, and nested groups of the same kind, under a localized default name. The
 * type filter admits only those two kinds of members, and each new subgroup is another instance of
 * this class named "Queue Group". Equality checks the type first, then the inherited state, and
 * then compares the members as an unordered set.
 */
package merlin.data.egress.scripting.queues;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class QueueObjectComp extends Composite<QueueObject> implements IGotoQueueDestination,ICyclicSurrogate {
  static final long serialVersionUID = 1L;

  public QueueObjectComp() {
    this(Intl.intl("Queues"));
  }

  public QueueObjectComp(final String name) {
    super(name);
  }

  @Override
  public boolean cyclicEquals(final Object obj,final HashSet<UnorderedPair<Object,Object>> comparedSet) {
    if(obj==this) return true;
    if((obj==null) || !obj.getClass().equals(getClass())) return false;
    final QueueObjectComp qo=(QueueObjectComp)obj;
    // Members are compared as sets, so two groups holding the same queues in a different order are
    // equal. The compared-pair set is passed down so nested comparisons share the pairs already
    // visited.
    return super.cyclicEquals(obj,comparedSet) && theUtil.surrogateSetsEqual(getMembers(),qo.getMembers(),comparedSet);
  }

  private final static Predicate<IMerlinObj> s_filter=new TypeFilter(QueueObject.class,QueueObjectComp.class);

  @Override
  public Predicate<IMerlinObj> getFilter() {
    return s_filter;
  }

  @Override
  public Composite<?> newGroup(final String name) {
    return new QueueObjectComp(name);
  }

  @Override
  public String getNewGroupName() {
    return Intl.intl("Queue Group");
  }

  static final TypedProp<Set<IMerlinObj>> CHILDREN=Composite.CHILDREN;
}
