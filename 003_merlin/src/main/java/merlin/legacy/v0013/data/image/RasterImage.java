/*
 * Reads an old serialized raster image and converts it to the current
 * merlin.data.image.RasterImage. The public fromLegacy builds the new image from the name and
 * image data. The protected generic helper then copies the image and enabled flag and passes the
 * result to AGeom.fromLegacy for the shared geometry fields. readObject restores the enabled flag
 * for old streams.
 */
package merlin.legacy.v0013.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.data.ICompElement;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.legacy.v0013.data.geom.AGeom;

import melvotra.geometry.objs.IGeom;
import melvotra.image.Image;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.HashPool;

public class RasterImage extends AGeom {
	static final long serialVersionUID = 1L;
	/** the enabled setting. false => don't draw this image */
	public boolean d_enabled;
	/** The image data itself */
	public Image d_image;
	
	@Override
	public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
		merlin.data.image.RasterImage ri
		= new merlin.data.image.RasterImage(getName(), d_image);
		return fromLegacy(ri);
	}
	
	/**
	 * Subclasses pass their own newer image type here (BGImage passes a merlin.data.image.BGImage)
	 * and get it back with that type.
	 */
	protected <T extends merlin.data.image.RasterImage> T fromLegacy(T img) {
		img.setImage(d_image);
		img.setEnabled(d_enabled);
		return (T) super.fromLegacy(img);
	}
	
	@Override
	protected IGeom convertGeom() {
		assert(false);
		return null;
	}

    /**
     * The fields are read normally, then streams older than VER_0007 get enabled forced to true
     * rather than left at its default false.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();		
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0007)) {
			d_enabled = true; // enabled wasn't saved in older files
		}
	}
}
