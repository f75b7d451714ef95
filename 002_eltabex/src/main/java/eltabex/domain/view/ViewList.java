/*
 * Groups saved View objects under a name; the no-argument form uses the localized name "Views".
 */
package eltabex.domain.view;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * A group of saved views.
 */
public class ViewList extends Composite<View> implements Serializable {
	static final long serialVersionUID = 1L;

	public ViewList() {
		this(Intl.intl("Views"));
	}

	public ViewList(String name) {
		super(name, View.class);
	}
}
