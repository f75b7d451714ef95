/*
 * Base node of a tree of queueing units, holding a parent, an optional next unit, children and the
 * balancing type that subclasses read when distributing occupants.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.util.ArrayList;

public class QSuperUnit {
	public enum QBalancingType { SELF_BALANCING, PROBABILITY, PROFILE };
	QBalancingType d_balancingType = QBalancingType.SELF_BALANCING;

	QSuperUnit d_parent = null;
	QSuperUnit d_next = null;

	/**
	 * Initialised empty here; subclasses or callers may replace it.
	 */
	ArrayList<QSuperUnit> d_children = new ArrayList<QSuperUnit>();
	QSuperUnit d_exit;
	ArrayList<QSuperUnit> d_entries;

	public QSuperUnit(QSuperUnit parent, QBalancingType bType) {
		d_parent = parent;
		d_balancingType = bType;
	}

	public void AddChild(QSuperUnit newChild) {
		d_children.add(newChild);
	}

	public void ChangeNext(QSuperUnit next)
	{
		d_next = next;
	}

	/**
	 * Does nothing here; QSubUnit overrides it to record the occupant for processing.
	 */
	void AddUnprocessedOccupant(OccAgent occ) {

	}
}
