/*
 * Ties a behaviour-action builder to the tool's lifecycle. Cancelling the tool cancels the builder
 * first. When the builder reports a change flagged as cancelled, the tool cancels; when flagged as
 * committed, the tool finishes.
 */
package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;

public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T>
{
    public BehaviorActionTool(ModelView mv)
    {
        super(mv);
    }

    public BehaviorActionTool(ModelView mv, IToolFunction<? extends CursorTool> func)
    {
        super(mv, func);
    }

    @Override
    public void cancel()
    {
        props().cancel();
        super.cancel();
    }

    @Override
    protected void propsChanged(T props, Object arg)
    {
        if (props.aPropChanged(GotoActionBuilder.CANCELLED))
            super.cancel();
        else
            if (props.aPropChanged(GotoActionBuilder.COMMITTED))
                finish();
    }
}
