/*
 * Collects the non-null BIM types of the given objects and their descendants. It then selects
 * every model object in the model whose BIM type is one of them.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IModelObj;

import melvotra.cad.bim.BIMType;
import melvotra.util.ATask;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Selects every model object of the BIM types of the given objects; undo puts back the given
 * selection.
 */
public class SelectByBIMTypeTask extends ATask {
	private final PyroMod d_domain;
	private final List<IPyroObject> d_objs;

	public SelectByBIMTypeTask(PyroMod domain, Collection<? extends IPyroObject> objs) {
		super(true);
		d_domain = domain;
		d_objs = new ArrayList<>(objs);
	}

	@Override
	public void run() {
		// This is an identity set, so BIM types match by reference and not by equals.
		Set<BIMType> types = new LinkedIdentityHashSet<>();
		for (IModelObj obj : Hierarchy.flatten(d_objs, IModelObj.class))
			if (obj.getBIMType() != null) types.add(obj.getBIMType());
		Set<IPyroObject> toSelect = new LinkedIdentityHashSet<>();
		for (IModelObj obj : Hierarchy.flatten(d_domain.getMembers(), IModelObj.class))
			if (obj.getBIMType() != null && types.contains(obj.getBIMType())) toSelect.add(obj);
		d_domain.getSelectionModel().setSelection(toSelect);
	}

	@Override
	public void undo() {
		// Undo selects the given objects themselves, not whatever selection existed before run.
		d_domain.getSelectionModel().setSelection(d_objs);
	}
}
