/*
 * Adds egress components to the model, each under the group chosen for it, records an undo entry
 * for each one, and can then select the added components.
 */
package merlin.builders;

import java.util.Arrays;
import java.util.Collection;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

public class NewCompUtil
{
	public static void addEgressComp(MerlinData md, IEgressComp... comps)
	{
		// This overload always selects the added components.
		addEgressComp(md, true, comps);
	}

	public static void addEgressComp(MerlinData md, boolean doSelect, IEgressComp... comps)
	{
		addEgressComps(md, doSelect, Arrays.asList(comps));
	}

	public static void addEgressComps(MerlinData md, boolean doSelect, Collection<? extends IEgressComp> comps)
	{
		for (IEgressComp comp : comps)
		{
			final Composite<?> node = FloorSortActions.chooseGroup(md, comp);
			assert node != null;
			// The undo entry is recorded before the component is added, so undoing deletes the
			// component again.
			Undo.insertUndoEntry_delete(md, node, comp);
			node.add(comp);
		}
		if (doSelect)
		{
			md.selection.set(comps);
		}
	}



}
