package merlin.data.egress.scripting.queues;

import merlin.data.IMerlinObj;

/**
 * A member of a queue: a path or a service.
 */
public interface IQueueElement extends IMerlinObj {
}
