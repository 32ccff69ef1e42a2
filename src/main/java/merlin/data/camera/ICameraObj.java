package merlin.data.camera;

import merlin.data.IMerlinObj;

/** Tag object that can serve as a camera location */
public interface ICameraObj extends IMerlinObj {
   // empty
}
