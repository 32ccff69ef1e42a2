package merlin.data.egress.geom;

import java.io.Serializable;

/**
 * A custom limit on the flow of occupants through a connector. Its value editor and the forms
 * it takes come with the connector's property editors.
 */
public interface IEgressFlowrate extends Serializable {
}
