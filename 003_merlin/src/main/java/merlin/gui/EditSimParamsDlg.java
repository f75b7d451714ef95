/*
 * Builds a tabbed dialog that edits one SimParams object, with separate tabs for time limits,
 * output intervals, path-mesh limits, movement behavior, Smokeview/FDS data linkage and
 * miscellaneous options. Each tab is an EditorPanel: its load copies its share of SimParams into
 * widgets, and its store copies widget values back. The dialog's own load and store visit every
 * tab in the order the tabs were registered. load should run before store, because store reads
 * every widget, and a widget never loaded still holds its constructor default. The FDS tab also
 * parses a chosen Smokeview file on a background thread and posts the results to the Swing event
 * queue.
 */
package merlin.gui;

import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

public class EditSimParamsDlg extends guiDialog {

	/**
	 * Shared contract for every tab: load fills the widgets from a SimParams, and store writes the
	 * widget values into the same SimParams fields. The dialog relies only on these two methods,
	 * so a new tab needs nothing more than an implementation of both plus an entry in the
	 * constructor.
	 */
	private abstract static class EditorPanel extends guiPanel {
		public abstract void load(SimParams sp);
		public abstract void store(SimParams sp);
	}

	/**
	 * Maps tab title to panel. LinkedHashMap keeps insertion order, so the order of the puts in
	 * the constructor fixes both the visible tab order and the order in which load and store visit
	 * the panels. Keys are localized strings, so two titles that translate to the same text would
	 * collapse into one entry.
	 */
	private Map<String, EditorPanel> d_tabs = new LinkedHashMap<>();

	/**
	 * Creates every tab panel once. The panels keep their widgets for the dialog's lifetime, so
	 * the same instance can be loaded and stored again.
	 */
	public EditSimParamsDlg(JFrame owner) {
		super(owner, Intl.intl("Simulation Parameters"), 9);

		d_tabs.put(Intl.intl("Time"), new TimeEditor());
		d_tabs.put(Intl.intl("Output"), new OutputEditor());
		d_tabs.put(Intl.intl("Paths"), new PathingEditor());
		d_tabs.put(Intl.intl("Behavior"), new BehaviorEditor());
		d_tabs.put(Intl.intl("FDS Data"), new FdsOutputLinkageEditor());
		d_tabs.put(Intl.intl("Misc"), new MiscEditor());

		JTabbedPane jtp = new JTabbedPane();
		for (Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			jtp.addTab(entry.getKey(), entry.getValue());
		}

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(jtp, BorderLayout.CENTER);
	}

	/**
	 * Pushes sp into every tab, then clears the modified flag so the widget changes made while
	 * loading do not count as user edits. The FDS tab may start a background parse here, and that
	 * parse marks its own panel modified when it finishes, which can happen after this reset.
	 */
	public void load(SimParams sp) {
		for (Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().load(sp);
		}

		setModified(false);
	}

	/**
	 * Each tab overwrites only the fields it handles. The behavior tab writes a different subset
	 * depending on the selected mode, so fields outside that subset keep whatever sp already held.
	 */
	public void store(SimParams sp) {
		for (Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().store(sp);
		}
	}

	////////////////////////////

	private static class TimeEditor extends EditorPanel {
		private guiCheckBox d_ckMaxTime;
		private guiUnitDoubleField d_fldMaxTime;

		private guiLabel d_labDT;
		private guiUnitDoubleField d_fldDT;

		/**
		 * Two rows: the time-limit checkbox beside its field, then the step-size label beside its
		 * field. The checkbox only records whether runTimeMax applies; the limit field keeps its
		 * value either way.
		 */
		public TimeEditor() {
			super();

			d_ckMaxTime = new guiCheckBox(Intl.intl("Time Limit:"));
			d_fldMaxTime = new MerlinUDF(SI.SECOND, DoubleVR.above(0.0, false));
			LinkStatus.link(d_ckMaxTime, d_fldMaxTime);

			d_labDT = new guiLabel(Intl.intl("Time Step Size:"));
			d_fldDT = new MerlinUDF(0.025, DoubleVR.above(0.0, false), SI.SECOND);

			//////////

			setLayout(new GridBagLayout());
			// r is the current grid row; it advances after each label/field pair so the next pair
			// lands one row lower.
			int r = 0;
			// The insets here (12 on all sides) differ from the second row's 0 top inset, so the
			// spacing between the rows comes from the first row's bottom inset only.
			GridBagUtil.add(this, d_ckMaxTime, 0,r, 1,1, 12,12,12,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldMaxTime, 1,r, 1,1, 12,0,12,5, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			r++;
			GridBagUtil.add(this, d_labDT, 0,r, 1,1, 0,12,12,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldDT, 1,r, 1,1, 0,0,12,5, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			r++;
			GridBagUtil.addGlue(this);
		}

		@Override
		public void load(SimParams sp) {
			// The limit is loaded even when the flag is off, so ticking the box later shows the
			// stored limit rather than a default.
			d_fldMaxTime.setValue(sp.runTimeMax);
			d_ckMaxTime.setSelected(sp.runTimeMaxFlag);
			d_fldDT.setValue(sp.dtSim);
		}

		@Override
		public void store(SimParams sp) {
			// The casts assume each field still holds a UnitDouble, which is the type load put
			// into it from the matching SimParams field.
			sp.runTimeMax = (UnitDouble) d_fldMaxTime.getValue();
			sp.runTimeMaxFlag = d_ckMaxTime.isSelected();
			sp.dtSim = (UnitDouble) d_fldDT.getValue();
		}
	}	

	////////////////////////////

	private static class OutputEditor extends EditorPanel {

		/**
		 * Three interval fields for 3D output, CSV output and runtime status output, each
		 * defaulting to 1 s.
		 */
		private guiLabel d_labVisDT = new guiLabel(Intl.intl("3D Output Freq.:"));
		private guiUnitDoubleField d_fldVisDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

		private guiLabel d_labCSVDT = new guiLabel(Intl.intl("CSV Output Freq.:"));
		private guiUnitDoubleField d_fldCSVDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

		private guiLabel d_labStatusDT = new guiLabel(Intl.intl("Runtime Output Freq.:"));
		private guiUnitDoubleField d_fldStatusDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

		private guiUnitDoubleField d_fldSlowSpeed;

		/**
		 * The combo's items are Boolean values (store casts the selection to Boolean): true is
		 * labelled as merging per-occupant CSV data into one file, false as one file per occupant.
		 */
		private final guiComboBox<Boolean> d_occCSVOptions;
		private final guiCheckBox d_densityRegionSeekSpeed;
		private final guiCheckBox d_outputOccParamsFile;
		private final guiCheckBox d_socialDistanceEnable;
		private final guiUnitDoubleField d_socialDistanceFld;

		public OutputEditor() {
			super();

			guiLabel occCSVLbl = new guiLabel(Intl.intl("Occupant CSV Data:"));
			occCSVLbl.setToolTipText("<html>"+Intl.intl("If \"Print CSV Data\" is turned on per-occupant, this<br>determines how to generate the resulting CSV files."));
			d_occCSVOptions = guiUtil.newCombo(true, Intl.intl("Merge into one file"), false, Intl.intl("Create one file per occupant"));

			d_densityRegionSeekSpeed = new guiCheckBox(Intl.intl("Include Seek Speed in Measurement Region Files"));
			d_densityRegionSeekSpeed.setToolTipText(Intl.intl("In measurement region CSV files, includes a column that indicates the occupant speed relative to seek direction."));

			//////////

			guiLabel slowTitle = new guiLabel(Intl.intl("Jam Time Reporting:"));
			guiLabel labSlowSpeed = new guiLabel(Intl.intl("Jam Velocity:"));
			labSlowSpeed.setToolTipText(Intl.intl("Occupants moving this speed or slower are considered jammed."));
			d_fldSlowSpeed = new MerlinUDF(1.0, DoubleVR.above(0.0, false), 5);

			//////////

			d_outputOccParamsFile = new guiCheckBox(Intl.intl("Write Occupant Parameter File"));
			d_outputOccParamsFile.setToolTipText(Intl.intl("Writes a CSV file containing resolved occupant profile parameters for each occupant."));

			//////////

			d_socialDistanceEnable = new guiCheckBox(Intl.intl("Enable Interpersonal Distance Reporting"));

			guiLabel labSocialDistance = new guiLabel(Intl.intl("Reference Distance:"));
			labSocialDistance.setToolTipText(Intl.intl("Used to measure accumulated contact over time."));

			// The reference distance defaults to 2 m and is limited to the range 0 to 100 m.
			d_socialDistanceFld = new guiUnitDoubleField(new UnitDouble(2, SI.METER), UnitDoubleVR.between(0, 100, SI.METER, false, true));

			//////////

			LinkStatus.link(d_socialDistanceEnable, labSocialDistance, d_socialDistanceFld);

			//////////

			GridBagHelper gb = new GridBagHelper(this, true);

			// Row order here is the on-screen order: the three intervals first, then jam
			// reporting, CSV options, the parameter-file switch and interpersonal distance last.
			gb.addRow(d_labVisDT, d_fldVisDT);
			gb.addRow(d_labCSVDT, d_fldCSVDT);
			gb.addRow(d_labStatusDT, d_fldStatusDT);

			gb.addRow(slowTitle, 0, 1.0);
			gb.addIdentRow(labSlowSpeed, d_fldSlowSpeed);
			gb.addRow(occCSVLbl, d_occCSVOptions);
			gb.addRow(d_densityRegionSeekSpeed, 0);

			gb.addRow(d_outputOccParamsFile, 0);

			gb.addRow(d_socialDistanceEnable, 0);
			gb.addIdentRow(labSocialDistance, d_socialDistanceFld);

			gb.finalizeRows();
		}

		@Override
		public void load(SimParams sp) {
			d_fldVisDT.setValue(sp.dtVis);
			d_fldCSVDT.setValue(sp.dtCSV);
			d_fldStatusDT.setValue(sp.dtStatus);
			d_fldSlowSpeed.setValue(sp.lowSpeedThreshold);
			// Selecting by the Boolean value picks whichever labelled item was built with that
			// value.
			d_occCSVOptions.setSelectedItem(sp.occCSVFileAsOne);
			d_densityRegionSeekSpeed.setSelected(sp.measurementRegionSeekSpeed);
			d_outputOccParamsFile.setSelected(sp.writeOccParamsFile);
			d_socialDistanceEnable.setSelected(sp.socialDistanceEnable);
			// The distance is loaded even when reporting is disabled, so re-enabling shows the
			// stored value.
			d_socialDistanceFld.setValue(sp.socialDistance);
		}
		@Override
		public void store(SimParams sp) {
			sp.dtVis = (UnitDouble) d_fldVisDT.getValue();
			sp.dtCSV = (UnitDouble) d_fldCSVDT.getValue();
			sp.dtStatus = (UnitDouble) d_fldStatusDT.getValue();
			sp.lowSpeedThreshold = (UnitDouble) d_fldSlowSpeed.getValue();
			// The cast reads back the Boolean item that was paired with the selected label.
			sp.occCSVFileAsOne = (Boolean) d_occCSVOptions.getSelectedItem();
			sp.measurementRegionSeekSpeed = d_densityRegionSeekSpeed.isSelected();
			sp.writeOccParamsFile = d_outputOccParamsFile.isSelected();
			sp.socialDistanceEnable = d_socialDistanceEnable.isSelected();
			sp.socialDistance = (UnitDouble) d_socialDistanceFld.getValue();
		}
	}

	////////////////////////////

	private static class BehaviorEditor extends EditorPanel {

		/**
		 * Controls shown on the steering card; store reads them only when steering mode is
		 * selected.
		 */
		private final guiCheckBox d_ckCollideSteering;
		private final guiCheckBox d_ckForcedSeparation;
		private final guiCheckBox d_ckLimitFlowrateSteering;
		private final MerlinUDF d_fldSteerUpdate;
		private final MerlinUDF d_fldDoorBndLayerSteering;
		private final MerlinUDF d_fldSpFlowSteering;
		private final ValueField<Double> d_fldMinFlowrateFactorSteering;
		
		/**
		 * Controls shown on the SFPE card; store reads them only when SFPE mode is selected.
		 */
		private final MerlinUDF d_fldDMax;
		private final MerlinUDF d_fldDoorBndLayerSFPE;
		private final ValueField<Double> d_fldMinVelSFPE;
		private final guiRadioButton d_rbUseProfileFundamental;
		private final guiRadioButton d_rbUseSFPEFundamental;
		private final guiRadioButton d_rbUseMaxFlow;
		private final guiRadioButton d_rbFlowFromDensity;

		/**
		 * The OPTS strings serve both as the combo items and as the CardLayout card names, so the
		 * selected item can be passed straight to cardLayout.show. REACTIVE_OPT and SFPE_OPT index
		 * into this array.
		 */
		private final String[] OPTS = {Intl.intl("Steering"), Intl.intl("SFPE")};
		private final int REACTIVE_OPT = 0;
		private final int SFPE_OPT = 1;
		private guiComboBox<?> d_behaviorBox = new guiComboBox<>(OPTS);

		public BehaviorEditor() {
			super();

			Unit siInvOccDensityu = SIUS.unit(3);
			Unit siShortLen = SIUS.unit(6);

			////////////

			guiPanel reactivePanel = new guiPanel(new GridBagLayout());
			{
				// Reactive steering initialization
				d_ckCollideSteering = new guiCheckBox(Intl.intl("Collision Handling"));

				d_ckForcedSeparation = new guiCheckBox(Intl.intl("Enable Forced Separation"));
				d_ckForcedSeparation.setToolTipText(Intl.intl("Agents will always attempt to maintain personal distance (from profile) spacing."));

				// The steering update interval defaults to 0.1 s.
				d_fldSteerUpdate = new MerlinUDF(0.1, DoubleVR.above(0.0, true), SI.SECOND);

				d_ckLimitFlowrateSteering = new guiCheckBox(Intl.intl("Limit Door Flow Rate"));
				guiLabel doorBndLayerSteeringLbl = new guiLabel(Intl.intl("Boundary Layer:"));
				d_fldDoorBndLayerSteering = new MerlinUDF(0.0, DoubleVR.above(0.0, true), siShortLen);

				d_fldSpFlowSteering = new MerlinUDF(12, DoubleVR.above(0.0, false));
				guiLabel defMaxFlowrateLbl = new guiLabel(Intl.intl("Specific Flow:"));

				LinkStatus.link(d_ckLimitFlowrateSteering,
								doorBndLayerSteeringLbl, d_fldDoorBndLayerSteering,
								defMaxFlowrateLbl, d_fldSpFlowSteering);

				// The minimum flowrate factor is a plain fraction from 0 to 1, with no unit,
				// defaulting to 0.1.
				d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1, DoubleVR.between(0.0, 1.0, true, true));
				guiLabel minFlowLbl = new guiLabel(Intl.intl("Minimum flowrate factor:"));
				minFlowLbl.setToolTipText("<html>"+Intl.intl("Controls the minimum flowrate occupants will observe at doors.<br>"+
															 "Lower values will allow occupants to recognize low-flow doors<br>" +
															 "but may cause excessive queue-switching."));

				//////////

				GridBagHelper gb = new GridBagHelper(reactivePanel);

				gb.addRow(Intl.intl("Steering update interval:"), d_fldSteerUpdate, 0);

				gb.addRow(minFlowLbl, d_fldMinFlowrateFactorSteering, 0);

				gb.addRow(d_ckCollideSteering, 0);
				gb.addRow(d_ckForcedSeparation, 0);

				gb.addRow(d_ckLimitFlowrateSteering);
				gb.indent();
				{
					gb.addRow(doorBndLayerSteeringLbl, d_fldDoorBndLayerSteering, 0);
					gb.addRow(defMaxFlowrateLbl, d_fldSpFlowSteering);
				}
				gb.finalizeRows();
			}

			////////////////////////////

			guiPanel sfpePanel = new guiPanel(new GridBagLayout());
			{
				d_fldDMax = new MerlinUDF(1.0, DoubleVR.above(0.0, false), siInvOccDensityu);
				d_fldDoorBndLayerSFPE = new MerlinUDF(0.0, DoubleVR.above(0.0, true), siShortLen);

				d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
				d_rbUseMaxFlow.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));

				d_rbFlowFromDensity = new guiRadioButton(Intl.intl("Use a Calculated Specific Flow"));
				d_rbFlowFromDensity.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));

				guiLabel dmaxLbl = new guiLabel(Intl.intl("Max Room Density:"));
				dmaxLbl.setToolTipText(Intl.intl("Controls the maximum number of occupants that may occupy a room at a time, ignoring initial loads."));
				// Groups the two flow radio buttons. load always selects exactly one of them, and
				// store reads only d_rbFlowFromDensity, treating the max-flow button as its
				// complement.
				new guiButtonGroup(d_rbFlowFromDensity, d_rbUseMaxFlow);

				guiLabel minVelSFPELbl = new guiLabel(Intl.intl("Minimum Speed Fraction:"));
				minVelSFPELbl.setToolTipText("<html>"+Intl.intl("Sets the minimum speed of occupants as a fraction of their maximum<br>speed for a given egress component."));

				// The minimum speed fraction is a plain value from 0 to 1 and defaults to 0.15,
				// the same value load restores when steering mode is active.
				d_fldMinVelSFPE = ValueFields.doubleFld(0.15, DoubleVR.between(0, 1, true, true));

				//////////

				d_rbUseSFPEFundamental = new guiRadioButton(Intl.intl("Use SFPE"));
				d_rbUseSFPEFundamental.setToolTipText("<html>"+Intl.intl("Uses the SFPE speed-density relationship."));

				d_rbUseProfileFundamental = new guiRadioButton(Intl.intl("Use Value Specified in Occupant Profile"));
				d_rbUseProfileFundamental.setToolTipText("<html>"+Intl.intl("Uses the speed-density relationship set in the occupants' profiles."));

				LinkStatus.link(d_rbUseSFPEFundamental, minVelSFPELbl, d_fldMinVelSFPE);
				// Same pairing for the speed-density choice; store reads only
				// d_rbUseProfileFundamental.
				guiUtil.group(d_rbUseSFPEFundamental, d_rbUseProfileFundamental);
				TitleSeparator fundamentalLbl = new TitleSeparator(Intl.intl("Speed-Density Profile"));
				fundamentalLbl.setToolTipText(Intl.intl("Controls density/speed relationship"));

				//////////

				GridBagHelper gb = new GridBagHelper(sfpePanel);

				gb.addRow(dmaxLbl, d_fldDMax, 0);

				gb.addRow(minVelSFPELbl, d_fldMinVelSFPE, 0);

				gb.addFilledRow(new TitleSeparator(Intl.intl("Door Flow Rate")));
				gb.indent();
				{
					gb.addRow(Intl.intl("Boundary Layer:"), d_fldDoorBndLayerSFPE, 0);

					gb.addRow(Intl.intl("Flow Rates at High Density:"), 0);
					gb.indent();
					{
						gb.addRow(d_rbFlowFromDensity, 0);
						gb.addRow(d_rbUseMaxFlow, 0);
					}
					gb.unindent();
				}
				gb.unindent();

				gb.finalizeRows();
			}

			////////////////////////////

			CardLayout cardLayout = new CardLayout();
			guiPanel cardPanel = new guiPanel(cardLayout);
			cardPanel.add(reactivePanel, OPTS[REACTIVE_OPT]);
			cardPanel.add(sfpePanel, OPTS[SFPE_OPT]);

			////////////////////////////

			setLayout(new GridBagLayout());
			{
				GridBagHelper gb = new GridBagHelper(this);

				gb.addBorder();
				gb.addRow(Intl.intl("Behavior Mode:"), d_behaviorBox, 0);
				gb.addFilledRow(new guiSeparator());
				gb.addFilledRow(cardPanel);
				gb.finalizeRows();
			}

			//////////////////////////////

			d_behaviorBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					String selItem = (String) d_behaviorBox.getSelectedItem();
					cardLayout.show(cardPanel, selItem);
				}
			});

			// Starts in steering mode; load then switches to whichever mode sp specifies.
			d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
		}

		@Override
		public void load(SimParams sp) {
			// Only the active mode's controls get values from sp; the other mode's controls are
			// reset to fixed defaults so that switching the combo afterwards shows usable starting
			// values. For example, with reactiveSteering true, the SFPE card shows calculated
			// flow, the SFPE speed-density choice and 0.15, whatever sp's SFPE fields hold.
			if (sp.reactiveSteering) {
				d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);

				d_ckCollideSteering.setSelected(sp.handleCollisions);
				d_ckForcedSeparation.setSelected(sp.forceSeparation);

				d_ckLimitFlowrateSteering.setSelected(sp.useDoorQueues);

				d_rbFlowFromDensity.setSelected(true);
				d_rbUseSFPEFundamental.setSelected(true);
				d_fldMinVelSFPE.setValue(0.15);
			}
			else {
				// SFPE mode resets the steering card instead: collisions on, forced separation
				// off, flow limiting off.
				d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);

				d_ckCollideSteering.setSelected(true);
				d_ckForcedSeparation.setSelected(false);

				d_ckLimitFlowrateSteering.setSelected(false);

				d_rbFlowFromDensity.setSelected(sp.doorFlowDensityFlag);
				d_rbUseMaxFlow.setSelected(!sp.doorFlowDensityFlag);
				
				d_rbUseSFPEFundamental.setSelected(!sp.useProfileFundamental);
				d_rbUseProfileFundamental.setSelected(sp.useProfileFundamental);
				d_fldMinVelSFPE.setValue(sp.minSFPEVelFrac );
			}

			// These fields are filled from sp in both modes. The door boundary layer feeds one
			// field on each card, and store reads back only the field of the active mode.
			d_fldSpFlowSteering.setValue(sp.specificFlowSteering);
			d_fldMinFlowrateFactorSteering.setValue(sp.minFlowrateFactor);
			d_fldDoorBndLayerSteering.setValue(sp.doorBoundaryLayer);

			d_fldDoorBndLayerSFPE.setValue(sp.doorBoundaryLayer);
			d_fldSteerUpdate.setValue(sp.dtSteerUpdate);

			d_fldDMax.setValue(sp.densityMax);
		}

		@Override
		public void store(SimParams sp) {
			// The selection is compared by reference with the OPTS entries. That works because the
			// combo was built from this array and returns the same String instances. Steering mode
			// forces doorFlowDensityFlag to false and leaves densityMax, useProfileFundamental and
			// minSFPEVelFrac untouched.
			if (d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT]) {
				sp.reactiveSteering = true;
				sp.doorFlowDensityFlag = false;

				sp.dtSteerUpdate = (UnitDouble) d_fldSteerUpdate.getValue();

				sp.handleCollisions = d_ckCollideSteering.isSelected();
				sp.forceSeparation = d_ckForcedSeparation.isSelected();

				sp.useDoorQueues = d_ckLimitFlowrateSteering.isSelected();

				sp.doorBoundaryLayer = (UnitDouble) d_fldDoorBndLayerSteering.getValue();
				sp.specificFlowSteering = (UnitDouble) d_fldSpFlowSteering.getValue();
				sp.minFlowrateFactor = (Double) d_fldMinFlowrateFactorSteering.getValue();
			}
			else if (d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT]) {
				sp.reactiveSteering = false;

				sp.useDoorQueues = true;
				sp.handleCollisions = false;

				sp.densityMax = (UnitDouble) d_fldDMax.getValue();
				sp.doorBoundaryLayer = (UnitDouble) d_fldDoorBndLayerSFPE.getValue();

				sp.doorFlowDensityFlag = d_rbFlowFromDensity.isSelected();

				sp.useProfileFundamental = d_rbUseProfileFundamental.isSelected();
				sp.minSFPEVelFrac = (Double) d_fldMinVelSFPE.getValue();
			}
		}
	}

	////////////////////////////

	private static class PathingEditor extends EditorPanel {
		private guiCheckBox d_ckMaxEdge;
		private guiUnitDoubleField d_dfMaxEdge;
		private guiLabel d_labLMax;
		private guiLabel d_labMinAngle;
		private guiDoubleField d_fldMinAngle;
		private guiLabel d_uMinAngle;
		private guiUnitDoubleField d_dfMaxTrimError;

		public PathingEditor() {
			super();

			d_ckMaxEdge = new guiCheckBox(Intl.intl("Constrain Edge Length"));

			// The maximum edge length defaults to 2.5 m, and its field starts disabled.
			d_dfMaxEdge = new MerlinUDF(2.5, DoubleVR.above(0.0, false), SI.METER);
			d_dfMaxEdge.setEnabled(false);

			d_labLMax = new guiLabel(Intl.intl("Max Edge Length:"));
			d_labMinAngle = new guiLabel(Intl.intl("Min Angle:"));
			// The minimum angle is a plain Double in degrees from 0 to 45. Its degree sign is a
			// separate label placed in a third grid column.
			DoubleVR vrMinAngle = DoubleVR.between(0.0, 45.0, true, true);
			d_fldMinAngle = new guiDoubleField(vrMinAngle);
			d_uMinAngle = new guiLabel("<html>&deg;");

			guiLabel trimErrorLbl = new guiLabel(Intl.intl("Max Agent Radius Trim Error:"));
			// The trim error defaults to 1 inch.
			d_dfMaxTrimError = new MerlinUDF(1.0, DoubleVR.above(0.0, true), NonSI.INCH);

			//////////

			LinkStatus.link(d_ckMaxEdge, d_dfMaxEdge, d_labLMax, d_labMinAngle, d_fldMinAngle, d_uMinAngle);

			//////////

			setLayout(new GridBagLayout());		
			int r = 0;

			GridBagUtil.add(this, trimErrorLbl, 0,r, 1,1, 12,12,6,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dfMaxTrimError, 1,r, 1,1, 12,0,6,6, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			r++;
			// The checkbox spans three columns (width 3) so it covers the label, field and
			// degree-sign columns. The two rows below it use a left inset of 30 instead of 12,
			// which visually indents them under the checkbox.
			GridBagUtil.add(this, d_ckMaxEdge, 0,r, 3,1, 0,12,6,13, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			r++;
			GridBagUtil.add(this, d_labLMax, 0,r, 1,1, 0,30,6,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dfMaxEdge, 1,r, 1,1, 0,0,6,6, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			r++;
			GridBagUtil.add(this, d_labMinAngle, 0,r, 1,1, 0,30,12,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldMinAngle, 1,r, 1,1, 0,0,12,6, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_uMinAngle, 2,r, 1,1, 0,0,12,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
		}

		@Override
		public void load(SimParams sp) {
			d_ckMaxEdge.setSelected(sp.maxEdgeLengthFlag);
			d_dfMaxEdge.setValue(sp.maxEdgeLength);
			// minAngle carries no unit, unlike the other pathing values, which is why a plain
			// double field is used.
			d_fldMinAngle.setValue(sp.minAngle);

			d_dfMaxTrimError.setValue(sp.maxTrimError);
		}

		@Override
		public void store(SimParams sp) {
			sp.maxEdgeLengthFlag = d_ckMaxEdge.isSelected();
			sp.maxEdgeLength = (UnitDouble) d_dfMaxEdge.getValue();
			sp.minAngle = (Double) d_fldMinAngle.getValue();
			sp.maxTrimError = (UnitDouble) d_dfMaxTrimError.getValue();
		}
	}

	////////////////////////////

	private static class MiscEditor extends EditorPanel {
		private final guiCheckBox d_ckShowVis = new guiCheckBox(Intl.intl("Show Runtime Visualization"));
		/**
		 * Restart files are ticked by default with a 120 s interval; load replaces both values
		 * from sp.
		 */
		private final guiCheckBox d_autoSnapshots = new guiCheckBox(Intl.intl("Save Restart Files"), true);
		private final guiUnitDoubleField d_ssInterval = new MerlinUDF(120.0, DoubleVR.above(0.0, false), SI.SECOND);
		/**
		 * The curve and face tolerances are unitless doubles with no default value, so load must
		 * run before store reads them.
		 */
		private final ValueField<Double> d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
		private final ValueField<Double> d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
		private final guiCheckBox d_enableVehicleLateralMovement = new guiCheckBox(Intl.intl("Enable visualized sideways movement of vehicles"));
		
		public MiscEditor() {
			super();

			d_enableVehicleLateralMovement.setToolTipText("<html>"+Intl.intl("Enables the visualization of vehicles moving sideways without changing the simulation.<br>NOTE: Sideways movement must still be enabled per vehicle shape."));

			guiLabel curveLbl = new guiLabel(Intl.intl("Curve error:"));
			curveLbl.setToolTipText(Intl.intl("Sets the amount of error when converting curved CAD lines to straight lines when generating model elements."));

			guiLabel faceLbl = new guiLabel(Intl.intl("Face error:"));
			faceLbl.setToolTipText(Intl.intl("Sets the amount of error when converting curved CAD faces to polygons when generating model elements."));

			guiLabel ssIntervalLbl = new guiLabel(Intl.intl("Snapshot Interval:"));

			LinkStatus.link(d_autoSnapshots, ssIntervalLbl, d_ssInterval);

			//////////

			GridBagHelper gb = new GridBagHelper(this, true);

			// The runtime visualization checkbox is only laid out in dev builds, but load and
			// store still handle it. In other builds showVis therefore passes through unchanged.
			if (MerlinApp.isDev()) {
				gb.addRow(d_ckShowVis, 0);
			}

			gb.addRow(d_autoSnapshots, 0);
			gb.addIdentRow(ssIntervalLbl, d_ssInterval, 0);

			gb.addTitle(Intl.intl("Generating Model Elements"));

			gb.indent();
			{
				gb.addRow(curveLbl, d_extractEdgeError, 0);
				gb.addRow(faceLbl, d_extractFaceError, 0);
			}
			gb.unindent();

			gb.addTitle(Intl.intl("Experimental"));

			gb.indent();
			{
				gb.addRow(d_enableVehicleLateralMovement, 0);
			}
			gb.unindent();

			gb.finalizeRows();

			GridBagUtil.addGlue(this);
		}

		@Override
		public void load(SimParams sp) {
			d_ckShowVis.setSelected(sp.showVis);

			// A positive dtSnapshot means snapshots are on. Zero or a negative value means off,
			// and the field then shows 60 s so that re-ticking offers a usable interval. Example:
			// dtSnapshot 0 s loads as box cleared with 60 s shown; if the box stays cleared, store
			// writes 0 s back.
			UnitDouble ssint = sp.dtSnapshot;
			if (ssint.getValueNoUnit() > 0) {
				d_autoSnapshots.setSelected(true);
				d_ssInterval.setValue(ssint);
			}
			else {
				d_autoSnapshots.setSelected(false);
				d_ssInterval.setValue(new UnitDouble(60, SI.SECOND));
			}

			d_extractEdgeError.setValue(sp.edgeError);
			d_extractFaceError.setValue(sp.faceError);
			
			d_enableVehicleLateralMovement.setSelected(sp.enableVehicleLateralMovementVis);
		}

		@Override
		public void store(SimParams sp) {
			sp.showVis = d_ckShowVis.isSelected();
			// 0 s is how "off" is encoded, matching the test in load.
			sp.dtSnapshot = d_autoSnapshots.isSelected() ? (UnitDouble) d_ssInterval.getValue() : new UnitDouble(0, SI.SECOND);

			sp.edgeError = (Double) d_extractEdgeError.getValue();
			sp.faceError = (Double) d_extractFaceError.getValue();
			
			sp.enableVehicleLateralMovementVis = d_enableVehicleLateralMovement.isSelected();
		}
	}
		
	////////////////////////////

	private static class FdsOutputLinkageEditor extends EditorPanel {
		private guiCheckBox d_enableSmvData;
		private guiCheckBox d_enableSmokeSlowing;

		private JButton d_smvFileEdit;
		private guiTextField d_smvFileField;

		/**
		 * Status labels, one per detected item. Their text and style are set only through
		 * updateStatusMsg.
		 */
		private guiLabel d_dataSourceMsg;
		private guiLabel d_dataFreqMsg;
		private guiLabel d_dataTempMsg;
		private guiLabel d_dataCoMsg;
		private guiLabel d_dataCo2Msg;
		private guiLabel d_dataO2Msg;
		private guiLabel d_dataSootVisMsg;
		private guiLabel d_dataFedMsg;

		private final ValueField<UnitDouble> d_o2HypoxiaThreshold;

		/////////
		
		private class UpdateResultLoaded implements Runnable {
			private DataFinderSmvPlot3d d_parser;

			public UpdateResultLoaded(DataFinderSmvPlot3d parser) {
				d_parser = parser;
			}

			@Override
			public void run() {
				// Mesh (XYZ) data decides the data-source line. With mesh data, the label shows
				// the PLOT3D format name in the positive style.
				if (d_parser.hasMeshData()) {
					updateStatusMsg(STATUS_HAPPY, PATHFINDER_FORMAT, d_dataSourceMsg);
				}
				else {
					String p3dMsg = Intl.intl("PLOT3D: XYZ Data Not Found");
					updateStatusMsg(STATUS_SAD, p3dMsg, d_dataSourceMsg);
				}

				Float [] times = d_parser.getTimes();
				// The interval is shown only with at least two time samples, which also keeps
				// getAverageInterval from dividing by zero.
				if (times.length > 1) {
					String sdt = String.format("%.2f", getAverageInterval(times));
					String msg = String.format(Intl.intl("%s s"), sdt);
					updateStatusMsg(STATUS_HAPPY, msg, d_dataFreqMsg);
				}
				else {
					updateStatusMsg(STATUS_SAD, Intl.intl("Insufficient Data"), d_dataFreqMsg);
				}

				// Each quantity is matched by exact string equality against the parser's fdsName.
				DataFinder.Quantity [] quantities = d_parser.getQuantities();
				updateFoundMsg(containsQuantities(quantities, "TEMPERATURE"), d_dataTempMsg);
				updateFoundMsg(containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION"), d_dataCo2Msg);
				updateFoundMsg(containsQuantities(quantities, "CARBON MONOXIDE VOLUME FRACTION"), d_dataCoMsg);
				updateFoundMsg(containsQuantities(quantities, "OXYGEN VOLUME FRACTION"), d_dataO2Msg);
				updateFoundMsg(containsQuantities(quantities, "SOOT VISIBILITY"), d_dataSootVisMsg);

				String[] fedQuantities = new String[] {
					"CARBON DIOXIDE VOLUME FRACTION",
					"OXYGEN VOLUME FRACTION",
					"CARBON MONOXIDE VOLUME FRACTION",
				};

				// FED output is reported as enabled only when all three gas quantities are
				// present; any one missing marks it disabled.
				if (containsQuantities(quantities, fedQuantities)) {
					updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), d_dataFedMsg);
				}
				else {
					updateStatusMsg(STATUS_SAD, Intl.intl("Disabled. Requires CO, CO2, and O2."), d_dataFedMsg);
				}
			}

			private void updateFoundMsg(boolean flag, guiLabel comp) {
				if (flag) {
					updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), comp);
				}
				else {
					updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), comp);
				}
			}

			/**
			 * Copies the requested names, removes each name the parser found, and returns true
			 * when nothing requested is left. Example: requested CO2, O2 and CO; found
			 * TEMPERATURE, CO2 and O2. CO2 and O2 are removed, TEMPERATURE removes nothing, CO
			 * remains, so the result is false. With no requested names the result is true.
			 */
			private boolean containsQuantities(DataFinder.Quantity [] qs, String ... fdsName) {
				List<String> fdsNames = new ArrayList<String>(Arrays.asList(fdsName));

				for (int i=0; i<qs.length; i++) {
					fdsNames.remove(qs[i].fdsName);
				}

				return fdsNames.isEmpty();
			}

			/**
			 * The sum of successive differences telescopes to the last time minus the first.
			 * Example: times 0, 2, 4, 7 give 7 / 3 ≈ 2.33, which is shown as "2.33 s".
			 */
			private double getAverageInterval(Float [] fs) {
				double allIntervals = 0.0;

				for (int i=1; i<fs.length; i++) {
					allIntervals += fs[i]-fs[i-1];
				}

				return allIntervals / (fs.length-1);
			}
		}

		/**
		 * Queued after a failed parse. It shows a message box only when the loader was started
		 * with prompting on, and then marks every status label as failed.
		 */
		private class UpdateResultError implements Runnable {
			public boolean d_promptOnFail;

			public UpdateResultError(boolean flag) {
				d_promptOnFail = flag;
			}

			@Override
			public void run() {
				if (d_promptOnFail) {
					JOptionPane.showMessageDialog(FdsOutputLinkageEditor.this, Intl.intl("Error loading SMV file."));
				}

				updateStatusMsg(STATUS_SAD, Intl.intl("Error"), d_dataSourceMsg);

				updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"),
							    d_dataFreqMsg, d_dataTempMsg,
							    d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
							    d_dataSootVisMsg, d_dataFedMsg);
			}
		}

		/**
		 * Runs on a new plain Thread so parsing does not block the Swing event thread. Results
		 * reach the labels only through runnables queued with EventQueue.invokeLater.
		 */
		private class UpdateLoader implements Runnable {
			public boolean d_promptOnFail;

			private String d_smvFile;

			public UpdateLoader(boolean flag, String smvFile) {
				// The prompt flag is true for user-triggered loads and false when loading stored
				// settings, so opening the dialog does not pop up error boxes.
				d_promptOnFail = flag;
				d_smvFile = smvFile;
			}

			@Override
			public void run() {
				File smvFile = new File(d_smvFile);
				d_smvFileField.setText(smvFile.getPath());

				DataFinderSmvPlot3d parser = new DataFinderSmvPlot3d(smvFile);
				try{
					// Any exception from update takes the error path, not only I/O failures.
					parser.update();
					EventQueue.invokeLater(new UpdateResultLoaded(parser));
				}
				catch (Exception e) {
					e.printStackTrace();
					EventQueue.invokeLater(new UpdateResultError(d_promptOnFail));
					return;
				}
				finally {
					FdsOutputLinkageEditor.this.setModified(true);
				}
			}
		}

		/////////

		private static final int STATUS_HAPPY = 0;
		private static final int STATUS_SAD = 1;

		/**
		 * Text shown as the data source when the file contains mesh data.
		 */
		private static final String PATHFINDER_FORMAT = "PLOT3D";

		private static final Color PATHFINDERGREEN = new Color(0, 96, 0);
		private static final Color DISABLEDGRAY = new Color(109, 109, 109);

		/////////

		public FdsOutputLinkageEditor() {
			super();

			GridBagHelper gb = new GridBagHelper(this, true);

			d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0.0, 100.0, true, true), NonSI.PERCENT, 10);
			guiLabel hypoxiaLbl = new guiLabel(Intl.intl("Hypoxia FED Threshold:"));
			hypoxiaLbl.setToolTipText(Intl.intl("The oxygen concentration at hypoxia contributes to FED."));

			d_enableSmvData = new guiCheckBox(Intl.intl("Enable FDS Integration"));
			gb.addRow(d_enableSmvData, 3);

			d_enableSmokeSlowing = new guiCheckBox(Intl.intl("Occupants Slow Down in Smoke"));
			d_enableSmokeSlowing.setToolTipText(Intl.intl("Requires SOOT Visibility"));
			gb.addRow(d_enableSmokeSlowing, 3);

			//////////

			guiLabel smvFileLabel = new guiLabel(Intl.intl("Smokeview File:"));

			d_smvFileField = new guiTextField();
			// Width fixed at 200 px with the natural height kept. The field is read-only, so the
			// path changes only through the chooser or load.
			d_smvFileField.setPreferredSize(new Dimension(200, d_smvFileField.getPreferredSize().height));
			d_smvFileField.setEditable(false);

			d_smvFileEdit = new JButton(Intl.intl("Edit..."));
			Dimension d = d_smvFileEdit.getPreferredSize();
			// The button is made 2 px taller than the text field so the two line up in the row.
			d_smvFileEdit.setPreferredSize(new Dimension(d.width, d_smvFileField.getPreferredSize().height+2));

			//////////

			guiLabel warningLbl = new guiLabel(Intl.intl("NOTE: Occupants outside FDS meshes will pause their FED calculation."));
			warningLbl.setFont(warningLbl.getFont().deriveFont(Font.BOLD));

			//////////

			gb.addRow(smvFileLabel, d_smvFileField, d_smvFileEdit);
			gb.addFilledRow(new guiSeparator());

			guiLabel dataSource = new guiLabel(Intl.intl("Data Source:"));
			d_dataSourceMsg = new guiLabel();
			gb.addRow(dataSource, d_dataSourceMsg, 2);

			guiLabel dataFreq = new guiLabel(Intl.intl("Data Interval:"));
			d_dataFreqMsg = new guiLabel();
			gb.addRow(dataFreq, d_dataFreqMsg, 2);

			guiLabel dataT = new guiLabel(Intl.intl("Temperature:"));
			d_dataTempMsg = new guiLabel();
			gb.addRow(dataT, d_dataTempMsg, 2);

			guiLabel dataCO = new guiLabel(Intl.intl("CO Volume Fraction:"));
			d_dataCoMsg = new guiLabel();
			gb.addRow(dataCO, d_dataCoMsg, 2);

			guiLabel dataCO2 = new guiLabel(Intl.intl("CO2 Volume Fraction:"));
			d_dataCo2Msg = new guiLabel();
			gb.addRow(dataCO2, d_dataCo2Msg, 2);

			guiLabel dataO2 = new guiLabel(Intl.intl("O2 Volume Fraction:"));
			d_dataO2Msg = new guiLabel();
			gb.addRow(dataO2, d_dataO2Msg, 2);

			guiLabel dataSootVis = new guiLabel(Intl.intl("SOOT Visibility:"));
			d_dataSootVisMsg = new guiLabel();
			gb.addRow(dataSootVis, d_dataSootVisMsg, 2);

			guiLabel dataFed = new guiLabel(Intl.intl("FED Output:"));
			d_dataFedMsg = new guiLabel();
			gb.addRow(dataFed, d_dataFedMsg, 2);

			gb.addRow(warningLbl, 0);			
			gb.addFilledRow(new guiSeparator());

			gb.addRow(hypoxiaLbl, d_o2HypoxiaThreshold, 0);

			//////////

			gb.finalizeRows();
			GridBagUtil.addGlue(this);

			LinkStatus.link(d_enableSmvData,
							d_enableSmokeSlowing,
							smvFileLabel, d_smvFileField, d_smvFileEdit,
							hypoxiaLbl, d_o2HypoxiaThreshold,
							dataSource, d_dataSourceMsg,
							dataFreq, d_dataFreqMsg,
							dataT, d_dataTempMsg,
							dataCO, d_dataCoMsg,
							dataCO2, d_dataCo2Msg,
							dataO2, d_dataO2Msg,
							dataSootVis, d_dataSootVisMsg,
							dataFed, d_dataFedMsg,
							warningLbl);

			// Before any file is parsed, every status label reads "Not Found" in the gray style.
			updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"),
							 d_dataSourceMsg,
							 d_dataFreqMsg, d_dataTempMsg,
							 d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

			//////////

			d_smvFileEdit.addActionListener((evt) -> {doClickEditButton();});

			// Ticking the enable box with a non-empty path re-parses that file, prompting on
			// failure. Unticking the box, or ticking it with an empty path, starts nothing.
			d_enableSmvData.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					String fn = d_smvFileField.getValue();

					if (e.getStateChange() == ItemEvent.SELECTED && fn != null && fn.length() > 0) {
						new Thread(new UpdateLoader(true, fn)).start();
					}
				}
			});
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}

			if (!d_enableSmvData.isSelected()) {
				return true;
			}

			// Adapted from UpdateLoader run()
			DataFinderSmvPlot3d parser = null;
			try{
				File smvFile = new File(d_smvFileField.getValue());
				parser = new DataFinderSmvPlot3d(smvFile);
				parser.update();
			}
			catch (IOException e) {
				e.printStackTrace();
				if (showWarn) {
					String msg = Intl.intl(("FDS integration is enabled, but FDS output data not found:\n"+
											d_smvFileField.getValue()+"\n\n"+
											"Disable FDS integration to continue."));
					guiDialog.showInvalidEntryMessage(this, msg);
				}
				return false;
			}

			if (!parser.hasMeshData()) {
				if (showWarn) {
					String msg = Intl.intl("FDS integration is enabled, but FDS output does not contain XYZ data.\n"+
										   "Please verify FDS parameter WRITE_XYZ=.TRUE.\n\n"+
										   "Disable FDS integration to continue.");
					guiDialog.showInvalidEntryMessage(this, msg);
				}
				return false;
			}

			return true;
		}

		/**
		 * Applies the same text and style to every label passed. Labels are made bold each time,
		 * and enabled only for HAPPY. An unknown style trips the assertion when assertions are on;
		 * otherwise the color is simply left unchanged.
		 */
		private void updateStatusMsg(int style, String msg, guiLabel ... comps) {
			for (guiLabel comp : comps) {
				comp.setText(msg);
				comp.setFont(comp.getFont().deriveFont(Font.BOLD));
				comp.setEnabled(style == STATUS_HAPPY);

				if (style == STATUS_HAPPY) {
					comp.setForeground(PATHFINDERGREEN);
				} else if (style == STATUS_SAD) {
					comp.setForeground(DISABLEDGRAY);
				} else {
					assert false : "Unknown status!";
				}
			}
		}

		private void doClickEditButton() {
			guiFileChooser chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), new String[] {"SMV", "Smokeview File"});

			String prevValue = d_smvFileField.getValue();			
			// Starting the chooser from the previous path lets the user browse near the file
			// already chosen.
			if (prevValue != null) {
				chooser.setCurrentDirectory(new File(prevValue), false);
			}
	
			Window owner = SwingUtilities.getWindowAncestor(FdsOutputLinkageEditor.this);
			int result = chooser.showOpenDialog(owner);
	
			// A result of 0 is taken as the user confirming a file. Any other result, such as
			// cancelling, leaves the field and labels as they were.
			if (result == 0) {
				// Labels show "Detecting..." until the background parse posts its results.
				updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."),
								 d_dataSourceMsg,
								 d_dataFreqMsg, d_dataTempMsg,
								 d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

				new Thread(new UpdateLoader(true, chooser.getSelectedFile().getPath())).start();
			}
		}

		////////////////////////////

		@Override
		public void load(SimParams sp) {
			d_enableSmvData.setSelected(sp.smvDataEnable);
			d_enableSmokeSlowing.setSelected(sp.smvSmokeSlowEnable);

			// The path is shown and parsed only when integration is enabled and a name is stored.
			// Prompting is off, so a stale path shows status text instead of an error box.
			if (sp.smvDataEnable && sp.smvDataFileName != null) {
				d_smvFileField.setValue(sp.smvDataFileName);

				updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."),
								d_dataSourceMsg,
							    d_dataFreqMsg, d_dataTempMsg,
							    d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

				new Thread(new UpdateLoader(false, sp.smvDataFileName)).start();
			}

			d_o2HypoxiaThreshold.setValue(sp.hypoxiaLimit);
		}

		@Override
		public void store(SimParams sp) {
			// The path is stored even when integration is disabled, so the chosen file survives
			// turning integration off and on again.
			sp.smvDataEnable = d_enableSmvData.isSelected();
			sp.smvSmokeSlowEnable = d_enableSmokeSlowing.isSelected();
			sp.smvDataFileName = d_smvFileField.getValue();
			sp.hypoxiaLimit = (UnitDouble)d_o2HypoxiaThreshold.getValue();
		}
	}
}
