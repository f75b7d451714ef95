/*
 * Turns the selected occupants to face a chosen point. The action is enabled only while the deep
 * selection holds an EgressAgent. run opens a modeless dialog with X and Y fields and starts point
 * picking in the model view; each pick fills the fields. OK applies the orientation as one
 * undoable step. OK, Cancel and the close button all stop picking and reselect the original
 * agents.
 */
package merlin.actions;

import common.geom.Trig;

import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import org.jscience.physics.units.SI;

import melvotra.gui.AbstractDlgListener;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;

public class OrientOnAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new OrientOnAction(),
            Intl.intl("Orient Occupants on Point..."),
            1);

    /**
     * Registers for EgressAgent selection changes and calls update at once, so the enabled state
     * is correct from construction.
     */
    public OrientOnAction()
    {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        ModelView mv = app.getModelView();
        // The agents are captured when run starts, so the dialog acts on them regardless of later
        // selection changes.
        Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);
        mv.getRenderComp().requestFocus();

        guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Choose Target Point"), 9);
        guiPanel panel = dlg.getDialogPane();
        GridBagHelper gb = new GridBagHelper(panel);

        guiPanel pointPnl = new guiPanel();
        GridBagHelper gb2 = new GridBagHelper(pointPnl);
        MerlinUDF xFld = new MerlinUDF(0);
        MerlinUDF yFld = new MerlinUDF(0);

        gb2.addRow(new Object[] { Intl.intl("X:"), xFld });
        gb2.addRow(new Object[] { Intl.intl("Y:"), yFld });
        gb2.finalizeRows();

        gb.addRow(new Object[] { "<html>" + Intl.intl("Enter a target point or select one <br>by clicking on the navigation mesh.") + "</html>" });
        gb.addIdentRow(new Object[] { pointPnl });
        gb.finalizeRows();

        dlg.addDlgListener(new AbstractDlgListener()
        {
            @Override
            public void okPressed()
            {
                mv.stopChoosingPoints();
                UnitDouble x = (UnitDouble)xFld.getValue();
                UnitDouble y = (UnitDouble)yFld.getValue();

                // The target is built in metres with z at 0, so orientation uses only the XY
                // plane.
                Point3d target = new Point3d(x.getValue(SI.METER), y.getValue(SI.METER), 0.0);
                orientAgentsOn(app, md, agents, target);
                md.selection.selectAll(agents); // reselect same agents
            }

            @Override
            public void cancelPressed()
            {
                mv.stopChoosingPoints();
                md.selection.selectAll(agents); // reselect same agents
            }

            @Override
            public void closePressed() // x-btn
            {
                mv.stopChoosingPoints();
                md.selection.selectAll(agents); // reselect same agents
            }
        });

        IPointPickListener listener = new IPointPickListener()
        {
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
            {
                // Null picks are ignored, and only x and y are copied; the picked height is
                // dropped.
                if (p != null)
                {
                    xFld.setValue(p.xu());
                    yFld.setValue(p.yu());
                }
            }

            @Override
            public void stopPicking()
            {
            }

            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
            {
                // Snapping accepts any target and applies no intersection filter.
                return new Pair<>(SnapMode.ANY, null);
            }
        };

        // The dialog is modeless, so run returns at once; the orientation happens later, in
        // okPressed.
        dlg.doModeless();
        mv.startChoosingPoints(listener);
    }


    /**
     * For each agent, angle is Trig.angle between the +X axis and the flat vector from the agent
     * to the target. For example, an agent at (2,1) with target (2,4) gets towardsTarget (0,3,0).
     */
    private static void orientAgentsOn(MerlinApp app, MerlinData md, Set<EgressAgent> agents, Point3d target)
    {
        final Vector3d ref = new Vector3d(1, 0, 0);
        AMerlinOp op = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                // One write lock covers the whole batch of agents.
                md.beginWrite();
                for (EgressAgent agent : agents)
                {
                    Point3d loc = agent.getLocation();
                    Vector3d towardsTarget = new Vector3d(target.x - loc.x, target.y - loc.y, 0);
                    double angle = Trig.angle(ref, towardsTarget);
                    agent.setOrient(angle);
                }
                md.endWrite();
            }
        };

        // The restore entry records the agents before the op runs, so undo returns them to their
        // previous orientations. begin and end bracket both steps as one undo item.
        Undo.begin(Intl.intl("Orient Occupants on Point"));
        Undo.insertUndoEntry_restore(md, agents);
        UIHook.run(app.getMainFrame(), "OrientOnAction.run", op, 0);
        Undo.end(md);
    }

    /**
     * Ignores the events and reads the current app selection; the action is enabled when at least
     * one EgressAgent is deep-selected.
     */
    @Override
    public void update(Events events)
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;
        setEnabled(!sel.isDeepEmpty(EgressAgent.class));
    }
}
