/*
 * Adapts the shared distribution editor to the model, with candidates drawn from the model by
 * class and predicate plus an optional set of extra objects computed from the model. The default
 * initial choice is the first candidate outside that extra set. If every candidate is extra, it
 * falls back to the first candidate overall.
 */
package merlin.gui;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Filters;

public class DistributionEditor<T extends IMerlinObj> extends thunderheadeng.gui.value.DistributionEditor<T>
{
   private static final long serialVersionUID = 1L;

   public DistributionEditor(MerlinData md, String desc,
                                  Composite<? extends IMerlinObj> root, Class<T> clazz,
                                  Predicate<T> availFilter)
   {
      // Without a supplier of extra objects an empty set is used, so every candidate counts as
      // ordinary.
      this(md, desc, root, clazz, availFilter, data -> Set.<T>of());
   }

   public DistributionEditor(MerlinData md, String desc,
                                  Composite<? extends IMerlinObj> root, Class<T> clazz,
                                  Predicate<T> availFilter,
                                  Function<MerlinData, ? extends Set<? extends T>> getExtraObjs)
   {
      super(md, desc, toSource(md, root, clazz, availFilter, getExtraObjs),
            (source, availObjs) -> availObjs.stream()
                           .filter(Filters.reject(getExtraObjs.apply(md)))
                           .findFirst()
                           .orElseGet(() -> availObjs.iterator().next()));
   }

   private static <T extends IMerlinObj>
      ObjSource<T> toSource(MerlinData md,
                            Composite<? extends IMerlinObj> root, Class<T> clazz, 
                            Predicate<T> availFilter,
                            Function<MerlinData, ? extends Set<? extends T>> getExtraObjs)
   {
      // A null filter accepts every object of the class.
      Predicate<T> filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
      return ObjSources.fromModelRobust(md, clazz, null,
                                    filter,
                                    obj -> getExtraObjs.apply(md).contains(obj) ? 2 : 0,
                                    MerlinUtil.sortByName(),
                                    getExtraObjs);

   }
}
