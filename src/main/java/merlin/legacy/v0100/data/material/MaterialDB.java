/*
 * Reads a legacy material database from a stream and rebuilds it as a current MaterialDB with the
 * localized "Materials" name, adding each stored material in the collection's iteration order.
 */
package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.material.Material;
import merlin.legacy.ILegacyMerlinObjStub;

public class MaterialDB extends AMerlinObj implements ILegacyMerlinObjStub
{

   private static final long serialVersionUID = -5825269311854794460L;

   public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // The leading int has to be consumed so that the stream is positioned at the materials
      // collection.
      in.readInt(); // legacy value, skipped
      Collection<Material> materials = (Collection<Material>)in.readObject();

      merlin.data.material.MaterialDB newDB = new merlin.data.material.MaterialDB(Intl.intl("Materials"));
      for (Material tex: materials)
      {
         newDB.add(tex);
      }
      return newDB;
   }

}
