/*
 * Holds the display state of a view, namely the clipping manager, the rasterizer and whether holes
 * are cut, and answers the draw-property queries of both implemented interfaces. Native materials
 * come from the shared PyroNativeProps. Merged meshes are produced by the supplier given at
 * construction.
 */
package eltabex.mv;

import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.domain.GridMergeUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.NativeMaterial;
import melvotra.util.Predicates;

/**
 * Store for display state.  Implements several draw props interfaces.
 */
public class PyroDrawProps implements IPyroDisplayProps, INativeDisplayProps, Cloneable {
	private final PyroNativeProps   	   d_nprops;
	private 	  ClippingManager 	   	   d_clipRegion 	= null;
	private 	  boolean         	   	   d_cutHoles   	= true;
	private 	  FDSRasterization		   d_rasterizer 	= null;
	/**
	 * Invoked on every getMergedMeshes call; nothing is cached here.
	 */
	private 	  Supplier<GridMergeUtil.MergeResult> d_getMergedMeshes;
	
	public PyroDrawProps(PyroNativeProps nprops, Supplier<GridMergeUtil.MergeResult> getMergedMeshes) {
		d_nprops = nprops;
		d_getMergedMeshes = getMergedMeshes;
	}
	
	@Override
	public PyroDrawProps clone() {
		// Object.clone is shallow, so a copy shares d_nprops, the supplier, the clipping manager
		// and the rasterizer with the original, while later setter calls on either stay separate.
		try {
			return (PyroDrawProps)super.clone();
		} catch(CloneNotSupportedException exp) {
			return null;	// Can't actually happen.
		}
	}
	
	//// IPyroDisplayProps members
	@Override
	public ClippingManager getClippingManager() {return d_clipRegion;}
	public void setClippingManager(ClippingManager clipRegion) 	{ d_clipRegion = clipRegion; }
	
	@Override
	public FDSRasterization getRasterizer() { return d_rasterizer; }
	public void setRasterizer(FDSRasterization rast) { d_rasterizer = rast; }
	
	public void    setCutHoles(boolean cut) { 
		if(d_cutHoles==cut)	// no change
			return;
		d_cutHoles = cut;
	}
	public boolean cutHoles()   { return d_cutHoles; }
	@Override
	public Predicate<IHole> getHoleFilter() { return Predicates.always(d_cutHoles); }
	
	/**
	 * Fixed tessellation tolerances, independent of any stored state.
	 */
	@Override
	public double    getCurveError() { return 0.01; }
	@Override
	public double    getFaceError() { return 0.1; }
	
	@Override
	public NativeMaterial getNativeMat(IMaterial mat) { return d_nprops.getNativeMat(mat); }
	@Override
	public GridMergeUtil.MergeResult getMergedMeshes() { return d_getMergedMeshes.get(); }

	@Override
	public boolean getVentOrientVisible() { return true; }
}
