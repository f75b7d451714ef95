/*
 * Places a single agent: mouse moves and left-button presses or drags move the AgentDropper to the
 * first snapped face point where it can create one. A later left release then creates the agent
 * and finishes the tool, while a right release cancels. d_agentLocSet links the press/drag steps
 * to the release step.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewAgentTool extends MerlinTool<AgentDropper> {
	/**
	 * Set only when a press or drag reaches a location where canCreate is true, and cleared once
	 * the agent is created.
	 */
	private boolean d_agentLocSet = false;

	public NewAgentTool(ModelView mv) {
		super(mv, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Tries each snap hit in order and stops at the first location the dropper accepts; if none is
	 * accepted, the last hit tried stays set. The updates are bracketed by pause and resume.
	 */
	private void updateLocation() {
		props().pause();
		for (IsectInfo ii : super.getP1().snaps) {
			props().setLocation(MerlinUtil.getUPoint3D(ii.isectPoint));
			if (props().canCreate()) {
				break;
			}
		}
		props().resume();
	}

	protected static class Func extends AToolFunction<NewAgentTool> {
		@Override
		public Cursor getCursor(NewAgentTool tool) {
			return null;
		}

		@Override
		public void mousePressed(NewAgentTool tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			tool.updateLocation();
			if (tool.props().canCreate()) {
				tool.d_agentLocSet = true;
			}
		}

		@Override
		public void mouseDragged(NewAgentTool tool, MouseEvent e) {
			if (!tool.isDragging(MouseEvent.BUTTON1)) {
				return;
			}
			tool.updateLocation();
			if (tool.props().canCreate()) {
				tool.d_agentLocSet = true;
			}
		}

		@Override
		public void mouseReleased(NewAgentTool tool, MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				tool.cancel();
				return;
			}
			// A release with no valid location from a press or drag does nothing, so hovering
			// alone never creates an agent.
			if (tool.d_agentLocSet && e.getButton() == MouseEvent.BUTTON1) {
				tool.props().createAndAddAgent(e.getComponent());
				tool.d_agentLocSet = false;
				tool.finish();
				return;
			}
		}

		@Override
		public void mouseMoved(NewAgentTool tool, MouseEvent e) {
			tool.updateLocation();
		}
	}
}
