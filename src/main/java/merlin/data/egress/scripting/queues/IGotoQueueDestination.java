package merlin.data.egress.scripting.queues;

import merlin.data.IMerlinObj;

/**
 * Something a Goto Queue action can send an occupant to: a queue, or a group of queues of which
 * the occupant picks one.
 */
public interface IGotoQueueDestination extends IMerlinObj {
}
