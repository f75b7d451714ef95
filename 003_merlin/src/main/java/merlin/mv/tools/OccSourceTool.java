/*
 * Creates occupant sources with a rectangle tool whose mouse handling depends on the source
 * properties' state. In rectangle mode, presses, drags, moves and releases go to a plain two-point
 * function that draws the rectangle. In door or room mode, only a release acts: it sets the egress
 * component under the pointer on the properties.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.util.OccSourceProps;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

public class OccSourceTool extends NewRectTool<OccSourceProps> {

	public OccSourceTool(ModelView mv) {
		super(mv, new OccSourceToolFunc());
	}

	/**
	 * Selector whose selection filter accepts only EgressDoor objects.
	 */
	protected static class DoorSelector extends Merlin3DSelector {
		public DoorSelector(GeomPicker snapper) {
			super(snapper);
		}

		@Override
		protected IIsectFilter getSelectionFilter(CursorTool tool) {
			return new DefaultFilter(EgressDoor.class);
		}
	}

	protected static class OccSourceToolFunc extends
			ANewTwoPointTool.Func<OccSourceProps> {

		/**
		 * A plain base-class function used as a delegate, so rectangle mode keeps the default
		 * two-point behaviour while this subclass overrides the same methods.
		 */
		private ANewTwoPointTool.Func<OccSourceProps> funcRect;

		public OccSourceToolFunc() {
			super();
			funcRect = new ANewTwoPointTool.Func<OccSourceProps>();
		}

		@Override
		public Cursor getCursor(ANewTwoPointTool<OccSourceProps> tool) {
			return null;
		}

		@Override
		public void mousePressed(ANewTwoPointTool<OccSourceProps> tool,
				MouseEvent e) {
			// Presses matter only when drawing a rectangle; door and room picks wait for the
			// release.
			switch (tool.props().state) {
			case FROM_RECTANGLE:
				funcRect.mousePressed(tool, e);
			}
		}

		@Override
		public void mouseReleased(ANewTwoPointTool<OccSourceProps> tool,
				MouseEvent e) {
			switch (tool.props().state) {
			case FROM_RECTANGLE:
				funcRect.mouseReleased(tool, e);
				break;
			// Door and room modes pick an existing component the same way.
			case FROM_DOOR:
			case FROM_ROOM:
				select(tool, e);
				break;
			}
		}

		@SuppressWarnings("unchecked")
		public void select(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e) {
			// Only the left button picks. The snaps of P1 are walked in collection order, and the
			// first IEgressComp found wins; if none is found, the properties stay unchanged.
			if(e.getButton() == MouseEvent.BUTTON1) {
				Collection<IsectInfo> isects = tool.getP1().snaps;
				if(!isects.isEmpty()) {
					for(Iterator<IsectInfo> it = isects.iterator(); it.hasNext();) {
						Object obj = it.next().obj;
						if(obj instanceof IEgressComp) {
							tool.props().setComp((IEgressComp)obj);
							return;
						}
					}
				}
			}
		}
		
		@Override
		public void mouseDragged(ANewTwoPointTool<OccSourceProps> tool,
				MouseEvent e) {
			switch (tool.props().state) {
			case FROM_RECTANGLE:
				funcRect.mouseDragged(tool, e);
			}

		}

		@Override
		public void mouseMoved(ANewTwoPointTool<OccSourceProps> tool,
				MouseEvent e) {
			switch (tool.props().state) {
			case FROM_RECTANGLE:
				funcRect.mouseMoved(tool, e);
			}
		}

	}
}
