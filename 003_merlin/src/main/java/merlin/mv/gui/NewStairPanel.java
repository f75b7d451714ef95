/*
 * Sets up the corridor-creation panel for stairs. It adds a section for tread rise and run, and
 * offers a step-count option alongside the corridor's run, rise and length options. Rise and run
 * start at 7 and 11 inches and are written to the builder as a pair. The step-count option
 * combines the entered count with the builder's current tread rise into a termination criterion.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/** The merlin.gui element for handling the creation of new stairs. */
public class NewStairPanel extends NewCorridorPanel<StairBuilder> {

	public NewStairPanel(CorridorBuilder.Mode mode) {
		// The step-count option is listed first, ahead of the three corridor options shared with
		// other corridor panels.
		super(mode, Arrays.asList(new RiseRunPanel()), Arrays.asList(new StepTerm(), new NewCorridorPanel.RunTerm(), new NewCorridorPanel.RiseTerm(), new NewCorridorPanel.LengthTerm()));
	}

	private static class RiseRunPanel extends APropEditPanel<StairBuilder> {
		private final guiUnitDoubleField	d_rise	= initValueField(new MerlinUDF(7.0, NonSI.INCH));
		private final guiUnitDoubleField	d_run	= initValueField(new MerlinUDF(11.0, NonSI.INCH));

		public RiseRunPanel() {
			super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Tread Rise:"), d_rise });
			gb.addRow(new Object[] { Intl.intl("Tread Run:"), d_run });
		}

		@Override
		protected void updateToProps(StairBuilder props) {
			// Both setters sit between pause and resume on the builder, and any further tread
			// setting written here belongs inside the same bracket.
			props.pause();
			props.setTreadRise((UnitDouble) d_rise.getValue());
			props.setTreadRun((UnitDouble) d_run.getValue());
			props.resume();
		}

		@Override
		protected void updateFromProps(StairBuilder props) {
			d_rise.setValue(props.getTreadRise());
			d_run.setValue(props.getTreadRun());
		}
	}

	private static class StepTerm extends NewCorridorPanel.ATermInfo<StairUtil.StepCountTermCrit, guiDoubleField> {

		public StepTerm() {
			// The count defaults to 17 steps, and the range DoubleVR.above(0.0, false) constrains
			// the field to values above zero.
			super(StairUtil.StepCountTermCrit.class, new guiDoubleField(17.0, DoubleVR.above(0.0, false)), Intl.intl("Step Count:"));
			getComponent().setColumns(6);
		}

		public void load(StairUtil.StepCountTermCrit criteria) {
			getComponent().setValue(criteria.d_numSteps);
		}

		public StairUtil.StepCountTermCrit save(NewCorridorPanel<?> corrPnl) {
			// The cast means this option only works when the corridor panel's builder is a
			// StairBuilder. With 17 steps and a 7 inch rise, the criterion receives 17 and 7
			// inches expressed in the geometry length unit.
			return new StairUtil.StepCountTermCrit((Double) getComponent().getValue(), ((StairBuilder) corrPnl.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT));
		}

	}

}
