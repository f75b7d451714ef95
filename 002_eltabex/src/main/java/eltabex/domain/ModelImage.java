package eltabex.domain;

import java.io.Serializable;

import melvotra.geometry.objs.BGImageXform;
import melvotra.image.Image;

/**
 * A background image placed in the model (e.g. the plan of a floor): the image, where it lies and
 * how opaque it is shown.
 */
public class ModelImage implements Serializable {
	static final long serialVersionUID = 1L;

	private final Image d_image;
	private final BGImageXform d_xform;
	private final float d_opacity;

	/**
	 * All three values are fixed here; a new image, placement or opacity needs a new ModelImage.
	 */
	public ModelImage(Image image, BGImageXform xform, float opacity) {
		d_image = image;
		d_xform = xform;
		d_opacity = opacity;
	}

	public Image getImage() {
		return d_image;
	}

	/** The placement of the image in the model (image to model coordinates). */
	public BGImageXform getLWTransform() {
		return d_xform;
	}

	public float getOpacity() {
		return d_opacity;
	}
}
