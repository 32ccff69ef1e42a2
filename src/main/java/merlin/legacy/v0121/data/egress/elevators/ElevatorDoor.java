/*
 * Stub whose readResolve swaps an old elevator door for a current ElevatorDoor. The new door is
 * built from the inherited door fields and a StrutUtil boundary, gets its state and flowrate
 * through convertProps, and keeps the enabled flag.
 */
package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;

import javax.vecmath.Point3d;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

public class ElevatorDoor extends EgressDoor
{
   static final long serialVersionUID = 234111234908734L;

   private boolean d_enabled;

   @SuppressWarnings("unused")
   private Object readResolve() throws ObjectStreamException
   {
      Point3d[] boundary = getBoundary();
      merlin.data.egress.elevators.ElevatorDoor newDoor = new merlin.data.egress.elevators.ElevatorDoor(getName(),
         d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2, boundary);
      convertProps(newDoor);
      newDoor.setEnabled(d_enabled);
      return newDoor;
   }
}
