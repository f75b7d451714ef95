/*
 * A combo box of spray models drawn from a spray model manager through the generic base, with a
 * helper that selects the first listed model whose particle has a given type.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;

public class SprayModelComboBox extends PyroComboBox<SprayModel> {
	private static final long serialVersionUID = 115616750887785061L;

	public SprayModelComboBox(SprayModelMgr manager) {
		super(manager, SprayModel.class);
	}

	public SprayModelComboBox(SprayModelMgr manager, SprayModel defObj) {
		super(manager, defObj, SprayModel.class);
	}
	
	public void selectFirstOfType(Particle.Type type)
	{
		// Scans in list order. If no model matches, it falls back to index 0, and an empty box
		// keeps its current selection.
		for(int m=0; m < getItemCount(); ++m) {
			SprayModel model = getItemAt(m);
			if(model.getParticle().getType() == type) {
				setSelectedIndex(m);
				return;
			}
		}
		if(getItemCount() > 0) {
			setSelectedIndex(0);
		}
	}
}
