package eltabex.domain.geom;

import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

import melvotra.cad.bim.BIMType;

/**
 * A named object of the model geometry (obstruction, hole, vent, imported geometry, ...).
 */
public interface IModelObj extends IPyroGeomSrc, INamed {
	/** The description (written as the FDS record's comment). */
	public String getDesc();

	/**
	 * Callers that read the description back should expect what was stored here.
	 */
	public void setDesc(String desc);

	/** The BIM classification of imported objects, or null. */
	default BIMType getBIMType() {
		// Objects that don't override this have no BIM classification.
		return null;
	}

	/** The description, as an editable property of a selection. */
	public static final Composite.IObjectProp<IModelObj, String> descProp =
		new Composite.AObjectProp<IModelObj, String>(IModelObj.class) {
			@Override
			public void set(IModelObj obj, String val) {
				obj.setDesc(val);
			}

			@Override
			public Object get(IModelObj obj) {
				return obj.getDesc();
			}
		};
}
