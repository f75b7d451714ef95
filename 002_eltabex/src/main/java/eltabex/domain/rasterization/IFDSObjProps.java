package eltabex.domain.rasterization;

/**
 * What the rasterization of an object into FDS blocks reads from it.
 */
public interface IFDSObjProps {
	/** The maker of the blocks for the options. */
	public IFragGenerator getFragGenerator(RasterizationOptions rastOptions);

	/** The surface and colour of a face of the object. */
	public FaceProps getFace(int ix);

	/** Whether thin parts become blocks one cell thick (FDS THICKEN). */
	public boolean thickenEnabled();
}
