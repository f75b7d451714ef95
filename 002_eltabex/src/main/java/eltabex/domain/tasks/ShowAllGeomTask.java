/*
 * Makes every geometry source in the model's member hierarchy visible as one undoable show-some
 * task.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;

/**
 * Shows every object of the model.
 */
public class ShowAllGeomTask extends ShowSomeGeomTask {
	public ShowAllGeomTask(PyroMod domain) {
		super(domain, Hierarchy.flatten(domain.getMembers(), IPyroGeomSrc.class), true);
	}
}
