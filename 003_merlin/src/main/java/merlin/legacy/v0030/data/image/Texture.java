/*
 * Reads an old texture stream with a hand-written field order and replaces it with a Material
 * built from the image and its width and height.
 */
package merlin.legacy.v0030.data.image;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.material.Material;

import melvotra.image.Image;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.units.UnitDouble;

public class Texture implements Serializable {
	
	private static final long serialVersionUID = 1L;

	protected Image d_image;
	protected UnitDouble d_width, d_height;

	private void readObject(ObjectInputStream ois) 
			throws IOException, ClassNotFoundException {
		// Discards the leading int that precedes the objects; the three reads after it must stay
		// in this order to match the stream.
		ois.readInt();
		d_image = (Image) ois.readObject();
		d_width = (UnitDouble) ois.readObject();
		d_height = (UnitDouble) ois.readObject();
	}

	/**
	 * The material is named by the image filename and uses white with the image repeated on the
	 * "uvset" coordinate set.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new Material(d_image.getFilename(),
				new MatAttrs(Color.WHITE, melvotra.scene3d.geom.Texture.repeated(d_image, "uvset"), 1.0), 
				d_width, d_height);
	}
}
