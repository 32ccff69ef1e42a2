/*
 * Holds camera views in a composite whose add drops any object its type filter rejects; new
 * subgroups are further camera lists.
 */
package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

public class CameraList extends Composite<ICameraObj> {
   static final long serialVersionUID = 1L;
   
   public CameraList(String name) {
      super(name);
   }
   
   
   /**
    * One filter shared by all instances, built from the list, camera and tour classes so lists can
    * nest.
    */
   private static final Predicate<IMerlinObj> s_filter =
      new TypeFilter(CameraList.class, Camera.class, CameraTour.class);
   
   
   @Override
   public Predicate<IMerlinObj> getFilter() {
      return s_filter;
   }


   @Override
   public Composite<?> newGroup(String name) {
      return new CameraList(name);
   }
   
   
   @Override
   public void add(IMerlinObj obj) {
      // Rejected objects are ignored, not reported, so callers see no error.
      if (!getFilter().test(obj)) {
         return;
      }
      super.add(obj);
   }
   
   
   @Override
   public String getNewGroupName() {
      return Intl.intl("View Group");
   }
   
}
