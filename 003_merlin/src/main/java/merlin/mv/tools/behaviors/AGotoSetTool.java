/*
 * Base for tools that gather a set of goto destinations by clicking scene objects. Each
 * constructor installs filtered one-pass snapping, either on faces of the given type or through
 * the caller's filter. On a left-button release, the object of the first snapped intersection goes
 * to the subclass's add. A right-button release commits the builder returned by props(). Press,
 * move and drag do nothing here.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

public abstract class AGotoSetTool<T extends IEgressComp> extends BehaviorActionTool<GotoActionBuilder>
{
    /**
     * Called once per left click with the picked object; subclasses fold it into the builder's
     * destination set.
     */
    protected abstract void add(T obj);

    public AGotoSetTool(ModelView mv, Class<T> pickType)
    {
        super(mv, new Func<T>());
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(pickType, GeomType.FACE));
    }

    public AGotoSetTool(ModelView mv, IIsectFilter filter)
    {
        super(mv, new Func<T>());
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
    }

    private static class Func<T extends IEgressComp> extends AToolFunction<AGotoSetTool<T>>
    {
        @Override
        public void mouseDragged(AGotoSetTool<T> tool, MouseEvent e) {}
        @Override
        public void mouseMoved(AGotoSetTool<T> tool, MouseEvent e) {}
        @Override
        public void mousePressed(AGotoSetTool<T> tool, MouseEvent e) {}
        @Override
        public void mouseReleased(AGotoSetTool<T> tool, MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON1)
            {
                Collection<IsectInfo> isects = tool.getP1().snaps;
                if (!isects.isEmpty())
                    tool.add((T)isects.iterator().next().obj);
            }
            else
            if (e.getButton() == MouseEvent.BUTTON3)
                tool.props().commit(e.getComponent());
        }

        @Override
        public Cursor getCursor(AGotoSetTool<T> tool)
        {
            return null;
        }
    }
}
