package merlin.data.egress.agents;

import java.awt.Image;
import java.io.Serializable;

import merlin.Intl;

/** A 3D model that shows an occupant or a vehicle; null stands for no model (hidden). */
public interface IAvatar extends Serializable {
	/** The name shown for the null avatar: the object is not shown. */
	public static final String HIDDEN_NAME = Intl.intl("<hidden>");

	public String getName();

	/** A picture of the model for choosers. */
	public Image getPreviewImage();
}
