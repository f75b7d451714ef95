/*
 * A rectangle builder that also holds the choices for creating an occupant source: which panel
 * option is active, and the egress component the source targets. setComp stores only doors or
 * occupiable components, then fires a COMP_SET property change. Any other type trips the assertion
 * and leaves component unchanged.
 */
package merlin.util;

import merlin.builders.PlanarGeomBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.gui.NewOccSourcePanel;

public class OccSourceProps extends RectBuilder {
	/**
	 * Property key passed to firePropChanged whenever setComp stores a new target.
	 */
	public static final Object COMP_SET = "OccSourceProps.COMP_SET";
	public NewOccSourcePanel.NewOccSourcePanelOptions state = NewOccSourcePanel.NewOccSourcePanelOptions.FROM_RECTANGLE;
	public IEgressComp component;	//target object (door or OA)

	public OccSourceProps(MerlinData data, WorkingPlane workingPlane, PlanarGeomBuilder.IGeomBuilder builder) {
		super(data, workingPlane, builder);
	}

	public void setState(NewOccSourcePanel.NewOccSourcePanelOptions state){
		this.state = state;
	}

	public void setComp(IEgressComp obj){
		if (obj instanceof EgressDoor){
			this.component = (EgressDoor) obj;
			firePropChanged(COMP_SET);
		}
		else if (obj instanceof IEgressOccupiable){
			this.component = (IEgressOccupiable) obj;
			firePropChanged(COMP_SET);
		}
		else{
			assert(false);
		}
	}
}
