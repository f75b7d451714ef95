/*
 * Named avatar that can supply an image for previewing it.
 */
package merlin.data.egress.agents;

import java.awt.Image;

import merlin.data.INamed;

public interface IAvatar extends INamed {
	public Image getPreviewImage();
}
