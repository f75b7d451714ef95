package eltabex.domain.scenario;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;

/** Scenario objects maintain data related to a particular configuration of the model as PyroObjects are selectively enabled/disabled.
 *
 *  The parent ScenarioList tracks which scenario is active; this stores the disabled objects and applies them on activation.
 */
public class Scenario extends NamedPyroObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds only the disabled objects; any object not in this set is enabled whenever this
	 * scenario is active.
	 */
	private Set<IPyroObject> d_disabled = new HashSet<>();
	private String d_description = "";

	/** Creates a named scenario */
	public Scenario(String name) {
		super(name);
	}

	/** Creates a named scenario based upon a pre-existing scenario */
	public Scenario(Scenario basedOn) {
		this(basedOn.getName());
		// Copies the set so that changes to the new scenario do not affect its base.
		this.d_disabled = new HashSet<>(basedOn.d_disabled);
		this.d_description = basedOn.d_description;
	}

	/** Sets the description associated with this scenario */
	public void setDescription(String description) {
		// changedEvt fires only when the description really changes.
		if (!Objects.equals(d_description, description)) {
			d_description = description;
			changedEvt();
		}
	}

	/** Returns the description that may be associated with this scenario; may be the empty string */
	public String getDescription() {
		return d_description;
	}

	/** Returns a set of all IPyroObject instances that are NOT enabled in this scenario */
	public Set<IPyroObject> getDisabledObjs() {
		// Gives a read-only view; use recordStatus or removeDeletedObjs to change the set.
		return Collections.unmodifiableSet(d_disabled);
	}

	/** Capture the status of the object (enabled or disabled) and maintain that information in this scenario */
	public void recordStatus(IPyroObject obj) {
		if (obj.isEnabled()) {
			d_disabled.remove(obj);
		} else {
			d_disabled.add(obj);
		}
	}

	/** Remove deleted objects from this scenario's set of disabled objects */
	public void removeDeletedObjs(Collection<IPyroObject> deletedObjs) {
		d_disabled.removeAll(deletedObjs);
	}

	/** Change the state of any PyroObjects who are different in the 2 scenarios */
	public static Scenario activate(Scenario from, Scenario to) {
		if (from != null) {
			Set<IPyroObject> toEnable = new HashSet<>(from.d_disabled);
			toEnable.removeAll(to.d_disabled);
			toEnable.forEach(obj -> obj.setEnabled(true));
		}

		to.d_disabled.forEach(obj -> obj.setEnabled(false));
		return to;
	}

	@Override
	public String toString() {
		return String.format("%s@%s [getName()=%s, d_disabled=%s]", this.getClass().getSimpleName(), Integer.toHexString(hashCode()), getName(), d_disabled.toString());
	}

	/** Ensures the description is never null after deserialization. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Serialized data may not contain the field, so a null description is replaced with "" to
		// keep getDescription from returning null.
		if (d_description == null) {
			d_description = "";
		}
	}
}
