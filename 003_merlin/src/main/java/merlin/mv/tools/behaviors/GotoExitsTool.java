/*
 * Lets the user click doors that report themselves as exits, and appends each clicked door to the
 * goto builder's exit destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.mv.ModelView;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.util.Sets;

public class GotoExitsTool extends AGotoSetTool<EgressDoor>
{
    public GotoExitsTool(ModelView mv)
    {
        super(mv, new DefaultFilter(EgressDoor.class)
        {
            @Override
            public boolean acceptPickObject(Object obj)
            {
                // Because && short-circuits, the cast to EgressDoor runs only on objects the
                // superclass check already accepted.
                return super.acceptPickObject(obj) && ((EgressDoor) obj).isExit();
            }
        });
    }

    @Override
    protected void add(EgressDoor obj)
    {
        Set<EgressDoor> newExits = Sets.appendLHS(props().getExits(), obj);
        props().setExitsDest(newExits);
    }
}
