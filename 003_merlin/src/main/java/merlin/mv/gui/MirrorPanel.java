/*
 * Edits a mirror transform. After a separator it shows a plane section and a completion panel. The
 * nested plane section copies the MirrorManip's plane into its editor in updateFromProps, and
 * writes the edited plane back in updateToProps.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

import melvotra.geometry.Plane3d;

public class MirrorPanel extends ATransformPanel<MirrorManip> {

	private final PlanePnl d_planePnl = new PlanePnl();
	
	public MirrorPanel(MerlinData data) {
		super(data, 1);
		
		addSeparator();
		addSection(d_planePnl);
		addCompletionPanel();
	}
	
	@Override
	protected String getXformName() {
		return Intl.intl("Mirror"); // i18n 
	}
	
	private static class PlanePnl extends PlanePanel<MirrorManip> {

		public PlanePnl() {
			// The section is built with three MirrorManip events: transform changed, cancelled and
			// objects transformed.
			super(Intl.intl("Mirror Plane"), // i18n
					MirrorManip.TRANSFORM_CHANGED, 
					MirrorManip.CANCELLED, MirrorManip.OBJS_TRANSFORMED);
		}

		@Override
		protected void updateFromProps(MirrorManip props) {
			Plane3d plane = props.getPlane();
			setValue(plane);
		}

		@Override
		protected void updateToProps(MirrorManip props) {
			props.setPlane(getValue());
		}
		
	}
	
}
