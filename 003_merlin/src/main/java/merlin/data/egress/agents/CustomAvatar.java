/*
 * Avatar defined by a name and a geometry node. The name cannot change, since setName ignores its
 * argument, and all instances share one blank 1-by-200 ARGB image as their preview.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import melvotra.geometry.objs.node.IGeomNode;

public class CustomAvatar implements IAvatar, Serializable {
	static final long serialVersionUID = 1L;
	public final String name;
	public final IGeomNode geom;

	public CustomAvatar(String name, IGeomNode geom) {
		this.name = name;
		this.geom = geom;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// the name is final; renaming is not supported
	}
	
	private static Image EMPTY_IMAGE = new BufferedImage(1, 200, BufferedImage.TYPE_INT_ARGB);
	
	
	@Override
	public Image getPreviewImage() {
		return EMPTY_IMAGE;			
	}
}
