/*
 * Keeps the model's measurement statistics in a Composite typed to IMeasurementStat, so any
 * implementation can be stored; the default constructor names it Statistics through Intl.intl.
 */
package eltabex.domain.output;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The measurement statistics of the model.
 */
public class StatisticMgr extends Composite<IMeasurementStat> implements Serializable {
	static final long serialVersionUID = 1L;

	public StatisticMgr() {
		this(Intl.intl("Statistics"));
	}

	public StatisticMgr(String name) {
		super(name, IMeasurementStat.class);
	}
}
