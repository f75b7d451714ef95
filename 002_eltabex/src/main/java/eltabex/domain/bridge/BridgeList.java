/*
 * A named group of the model's connection objects. The no-argument constructor labels it with the
 * localized "Leakage", and IBridgeObj is passed to the composite as the element type.
 */
package eltabex.domain.bridge;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The connections between pressure zones (leakage paths).
 */
public class BridgeList extends Composite<IBridgeObj> implements Serializable {
	static final long serialVersionUID = 1L;

	public BridgeList() {
		this(Intl.intl("Leakage"));
	}

	public BridgeList(String name) {
		super(name, IBridgeObj.class);
	}
}
