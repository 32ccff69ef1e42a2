/*
 * readResolve replaces this composite with an OccTargetComp of the same name that holds all of its
 * members.
 */
package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;

import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.egress.agents.OccTargetComp;

public class OccLocObjComp extends GeomComposite<IMerlinObj>
{
    private static final long serialVersionUID = 1;

    private OccLocObjComp(String name)
    {
        super(name);
    }

    /**
     * Members move over unchanged, so any member stubs resolve on their own.
     */
    private Object readResolve() throws ObjectStreamException
    {
        OccTargetComp result = new OccTargetComp(getName());
        result.addAll(getMembers());
        return result;
    }
}
