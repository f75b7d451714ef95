package eltabex.domain.devices.detectors;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The smoke detector models.
 */
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel> implements Serializable {
	static final long serialVersionUID = 1L;

	public SmokeLinkModelMgr() {
		this(Intl.intl("Smoke Detector Models"));
	}

	public SmokeLinkModelMgr(String name) {
		super(name, SmokeLinkModel.class);
	}

	/** The model of new smoke detectors: the first one, made (Heskestad, 3.24 %/m) when there is none. */
	public SmokeLinkModel getDefaultModel() {
		// Returns the first member flatten() yields; the loop body runs at most once.
		for (SmokeLinkModel m : flatten())
			return m;
		SmokeLinkModel model = new SmokeLinkModel(Intl.intl("Default Smoke Detector"));
		// Creates and adds a model only when the group has none, so later calls return this one.
		add(model);
		return model;
	}
}
