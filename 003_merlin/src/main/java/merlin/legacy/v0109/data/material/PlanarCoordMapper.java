package merlin.legacy.v0109.data.material;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.material.TexMappers;

import melvotra.geometry.objs.elem.IElemSource;
import melvotra.legacy.v13.scene3d.geom.IUVPrim;

/**
 * <strong>De</strong> serialization class for a Planar coordinate mapping. Converts to the current mapper.
 * 
 * <ul><li> <i><b>SERIALIZATION</b></i>
 * <ul>
 * <li>Does contain static {@link #serialVersionUID}
 * </ul>
 * </ul>
 *
 */
public class PlanarCoordMapper implements IUVPrim, Serializable
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	static final long serialVersionUID = 1L;
	//</editor-fold>
	private Point3d d_texOrigin;
	
	/**
	 * Replaces this legacy mapper with the current planar mapper. Only the stored texture origin
	 * is carried over.
	 */
	@Override
	public IElemSource<Point2d> convert()
		{
		// The raw cast lets the factory result be returned as IElemSource<Point2d>.
		return (IElemSource)TexMappers.newPlanarCoordMapper(d_texOrigin);
		}
	}
