package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.Composite;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A model object written as an FDS record of its own (OBST, HOLE, VENT, INIT, ...).
 */
public interface FDSObject extends IModelObj, ICustomFDSPropsContainer, ISignalSink {
	/** The colours: one for the object, or one for each face. */
	public Color[] getColors();

	public void setColors(Color... colors);

	/** The evacuation settings (EVACUATION, MESH_ID). */
	public EvacProps getEvac();

	/**
	 * EvacProps also holds the mesh, which AFDSObject reports as a weak dependency.
	 */
	public void setEvac(EvacProps evac);

	/** Whether a control or device may switch the object (CTRL_ID / DEVC_ID). */
	public boolean isControllable();

	/** The properties the rasterization into FDS blocks reads. */
	public IFDSObjProps getFragGenerator();

	/** The input of the control that switches the object. */
	@Override
	public OneLogicInPin getInputPin();

	/** The evacuation settings, as an editable property of a selection. */
	public static final Composite.IObjectProp<FDSObject, EvacProps> evacProp =
		new Composite.AObjectProp<FDSObject, EvacProps>(FDSObject.class) {
			@Override
			public void set(FDSObject obj, EvacProps val) {
				// Editing a selection calls setEvac on each object, so each object's own change
				// handling applies.
				obj.setEvac(val);
			}

			@Override
			public Object get(FDSObject obj) {
				return obj.getEvac();
			}
		};
}
