/*
 * Base for named devices that keeps a visibility flag and a map of custom property records keyed
 * by record type. Changes to either fire change events through changedEvt. Deserialization
 * restores the map if the stream left it empty, and equality adds the property map to the
 * superclass comparison.
 */
package eltabex.domain.devices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.geom.TexOrigin;

import melvotra.util.ListMap;
import melvotra.util.theUtil;

/**
 * Abstract base class for geometric / infrastructure items herein referred to
 * as devices
 *
 */
public abstract class ADevice extends NamedPyroObject implements IDevice {
	static final long serialVersionUID = 1;

	private boolean d_visible = true;
		
	/**
	 * Keyed by record type; a missing key reads back as CustomFDSProps.EMPTY rather than null.
	 */
	private final Map<String, CustomFDSProps> d_customProps = new ListMap<>();

	public ADevice(final String name) {
		super(name);
	}
	private void readObject(final ObjectInputStream in) throws IOException,
	ClassNotFoundException {
		in.defaultReadObject();
		// defaultReadObject leaves a final field null when the stream holds no value for it, so an
		// empty map is set reflectively; any failure is rethrown as IOException to fit the
		// readObject contract.
		if(d_customProps == null) {
			try {
				theUtil.assignFinalField(this, ADevice.class, "d_customProps", new ListMap<>());
			}catch(final Throwable t) {
				throw new IOException(t);
			}
		}
	}
	@Override
	public boolean equals(final Object obj) {
		return obj == this
			|| super.equals(obj) && (obj instanceof ADevice) && ((ADevice)obj).d_customProps.equals(d_customProps);
	}

	@Override
	public CustomFDSProps getCustomFDSProps(final String recType) {
		return d_customProps.getOrDefault(recType, CustomFDSProps.EMPTY);
	}
	@Override
	public void setCustomFDSProps(final String recType, final CustomFDSProps props) {
		boolean modified = false;
		// EMPTY is matched by identity and means remove; storing the same instance again gets it
		// back from put, so no event fires.
		if(props == CustomFDSProps.EMPTY) {
			modified |= d_customProps.remove(recType) != null;
		}else {
			modified |= d_customProps.put(recType, props) != props;
		}
		if(modified) changedEvt();
	}
	
	@Override
	public Icon[] getIcons() {
		return new Icon[] { null, null };
	}
	/**
	 * Return the texture mapping origin for a given device.
	 */
	public TexOrigin getTextureOrigin() {
		return TexOrigin.DEF_WORLD;
	}
	@Override
	public boolean isVisible() {
		return d_visible;
	}
	@Override
	public void setVisible(final boolean visible) {
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}
}
