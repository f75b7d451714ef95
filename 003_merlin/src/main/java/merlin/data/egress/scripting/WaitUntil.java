/*
 * Behavior action that holds an occupant until a time given by a wait-until source, reachable both
 * through direct accessors and through the generic property keys. Its display name is built from
 * the current source by a GUI formatting helper, so it always reflects whichever source is set.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

import melvotra.util.Sets;

public class WaitUntil extends NamedMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = 1L;

	/** Time source property */
	public static final Object TIME_SOURCE = "WaitUntil.TIME_SOURCE";
	/** Supported property set */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] {NAME, TIME_SOURCE});
	
	private IWaitUntilSrc d_waitUntilSrc;
	
	public WaitUntil(IWaitUntilSrc time) {
		d_waitUntilSrc = time;
	}
	
	@Override
	public String getName() {
		return String.format(Intl.intl("Wait Until (%s)"), guiWaitSrcUtil.format(d_waitUntilSrc, false));
	}

	/**
	 * Set the source of the time that this action waits until
	 * 
	 * @param waitTime the new time source
	 */
	public void setSource(IWaitUntilSrc waitTime) {
		// Replaces the source without raising a change event.
		d_waitUntilSrc = waitTime;
	}

	/**
	 * Get the source of the time that this action waits until
	 * 
	 * @return the time source
	 */
	public IWaitUntilSrc getSource() {
		return d_waitUntilSrc;
	}
	
	@Override
	public void restoreFrom(Object obj) {
		// An object of any other type is ignored, leaving this action unchanged.
		if ( !(obj instanceof WaitUntil)) {
			return;
		}
		
		WaitUntil wu = (WaitUntil)obj;
		
		pauseUpdates();
		setSource(wu.d_waitUntilSrc);
		setName(wu.getName());
		resumeUpdates();
	}

	@SneakyThrows
	@Override
	public WaitUntil getRestoreObj() {
		return (WaitUntil)clone();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys are compared with equals on the given key, so a null property throws
		// NullPointerException; unknown keys are ignored.
		if (property.equals(NAME))
			setName((String) value);
		else if (property.equals(TIME_SOURCE))
			setSource((IWaitUntilSrc) value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property.equals(NAME))
			return getName();
		
		if (property.equals(TIME_SOURCE))
			return getSource();
		
		// Reached for any key other than NAME and TIME_SOURCE.
		return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}
}
