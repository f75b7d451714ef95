/*
 * Combo box offering the particle kinds as localized String constants, which callers compare by
 * reference against the selected item.
 */
package eltabex.gui.particle;

import eltabex.Intl;
import eltabex.domain.particle.Particle;

import melvotra.gui.guiComboBox;

public class PartDescCombo extends guiComboBox<String> {
	
	private static final long serialVersionUID = -9093859126249534127L;
	
	public static final String LIQUID         = Intl.intl("Liquid ");
	public static final String SOLID          = Intl.intl("Solid");
	public static final String MASSLESS_TRACER = Intl.intl("Massless Tracer");
	
	public PartDescCombo()  {
		initAll();
		this.setMinimumSize(getPreferredSize());
	}
	
	public void initAll() {
		removeAllItems();
		addItem(LIQUID);
		addItem(SOLID);
		addItem(MASSLESS_TRACER);
	}
	
	/**
	 * Narrows the choices to match an existing type. A tracer shows only the tracer entry and
	 * disables the combo. Any other type offers liquid and solid, with the matching one selected.
	 */
	public void initDesc(Particle.Type type) {
		removeAllItems();
		if (type == Particle.Type.TRACER) {
			addItem(MASSLESS_TRACER);
			setSelectedIndex(0);
			setEnabled(false);
		} else {
			addItem(LIQUID);
			addItem(SOLID);
			if(type == Particle.Type.LIQUID)
				setSelectedItem(LIQUID);
			else if(type == Particle.Type.SOLID)
				setSelectedItem(SOLID);
			setEnabled(true);
		}
	}
}
