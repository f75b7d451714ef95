package eltabex.geom;

import java.util.function.Predicate;

import eltabex.domain.GridMergeUtil;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import melvotra.scene3d.geom.IDisplayProps;

/**
 * The display settings the model objects read when they build their display geometry.
 */
public interface IPyroDisplayProps extends IDisplayProps {
	/** The holes that are cut out of the obstructions. */
	public Predicate<IHole> getHoleFilter();
	/** The rasterizer that shows objects as FDS blocks, or null to show the objects as drawn. */
	public FDSRasterization getRasterizer();
	/** The clipping of the view, or null. */
	public ClippingManager getClippingManager();
	/** The meshes, merged where they line up. */
	public GridMergeUtil.MergeResult getMergedMeshes();
	/** Whether vents show their orientation. */
	public boolean getVentOrientVisible();
}
