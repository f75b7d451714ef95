/*
 * Builds the editor for filling a rectangle with new agents: a read-only rectangle location, a
 * placement and profile/behavior distribution section, and a count section, stacked with
 * separators. Each section copies values to and from the shared AgentRectDropper props. The count
 * section offers either a fixed count or a density given by an area, either typed in or taken from
 * a preset. The distribution section writes back through one observer shared by its two editors.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import merlin.Intl;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.ValueRange;

/** 
 * GUI for creating agents within a rect.
 */
public class NewAgentRectPanel extends APropEditPanel<AgentRectDropper> { 
	private final MerlinData d_data;
	
	private final NewRectPanel.LocationPanel d_locPanel;
	private final APropEditPanel<AgentRectDropper> d_countPanel;
	private final APropEditPanel<AgentRectDropper> d_spacingPanel;

	public NewAgentRectPanel(MerlinData md) {
		super();
		d_data = md;
		
		d_locPanel = new NewRectPanel.LocationPanel();
		// The rectangle's location is shown here but cannot be edited.
		d_locPanel.setEditable(false);
		d_countPanel = new CountPanel(md);
		d_spacingPanel = new SpacingProfilePanel(md);
		
		addSection(d_locPanel);
		addSeparator();
		addSection(d_spacingPanel);
		addSeparator();
		addSection(d_countPanel);
	}

	/**
	 * The empty body means observer notifications reaching the outer panel do nothing here.
	 */
	@Override
	public void update(Observable o, Object arg) {
	}
	
	private class CountPanel extends APropEditPanel<AgentRectDropper> {
		
		/**
		 * This is a sentinel entry for the density combo box. Selections are compared to it by
		 * identity to tell a typed-in area from a preset. It starts at 5.0 in EnglishUS unit 4.
		 */
		private final IOccArea OAREA_CUSTOM = new OccArea(Intl.intl("Custom:"), new UnitDouble(5.0,EnglishUS.unit(4)));
		
		private guiRadioButton d_rbByNumber = new guiRadioButton(Intl.intl("Count:"));
		private guiIntField d_fldByNumber;
		private guiRadioButton d_rbByDensity = new guiRadioButton(Intl.intl("Density:"));
		private guiComboBox<IOccArea> d_cbByDensity;
		private MerlinUDF d_fldByDensity;

		public CountPanel(MerlinData md) {
			super(AgentRectDropper.COUNT_CHANGED);
			
			// The button group allows only one mode at a time. Each LinkStatus.link ties a radio
			// button to the fields it controls.
			new guiButtonGroup(new AbstractButton[] {d_rbByNumber, d_rbByDensity});
			d_fldByNumber = new guiIntField(0, IntVR.above(0,true));
			LinkStatus.link(d_rbByNumber, new Component[] {d_fldByNumber});
			
			d_cbByDensity = new guiComboBox<IOccArea>();
			d_cbByDensity.addItem(OAREA_CUSTOM);		
			// The custom entry is always first, followed by each non-empty spec from OccAreaMgr.
			for (IOccArea oArea : OccAreaMgr.getNonEmptySpecs() )
				d_cbByDensity.addItem(oArea);
			ListCellRenderer<?> rend = new OccAreaListCellRenderer.RendNoPreview();
			d_cbByDensity.setRenderer(rend);
			
			d_fldByDensity = new MerlinUDF(2);
			final UnitDouble dMin = new UnitDouble(0.0, SIUS.unit(2));
			d_fldByDensity.setValueRange((ValueRange) UnitDoubleVR.above(dMin, true));
			LinkStatus.link(d_rbByDensity, new Component[] {d_cbByDensity, d_fldByDensity});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {d_rbByNumber, d_fldByNumber});
			gb.addRow(new Object[] {d_rbByDensity, d_cbByDensity, d_fldByDensity});
					
			addDefaultListener(d_rbByNumber, d_rbByDensity);
			addDefaultTFAction(new JTextField[] {d_fldByNumber, d_fldByDensity});
			// Picking a density entry refreshes the field and then writes to the props at once,
			// without waiting for a text-field action.
			d_cbByDensity.addItemListener(new UpdateListener());
			
			// The custom entry is already selected as the first item added, so selecting it again
			// may fire no item event. That is why updateDensityField is called directly here to
			// fill and unlock the field.
			d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
			updateDensityField();
			
			d_rbByNumber.setSelected(true);
		}
		
		private void updateDensityField() {
			// The field is editable only for the custom entry. Choosing a preset copies that
			// preset's getArea into the field and locks it.
			final IOccArea selItem = (IOccArea)d_cbByDensity.getSelectedItem();
			boolean custom = selItem == OAREA_CUSTOM;
			d_fldByDensity.setEditable(custom);
			d_fldByDensity.setValue(selItem.getArea());
		}
		
		private class UpdateListener implements ItemListener {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateDensityField();
				updateToProps(props());
			}
		}

		@Override
		protected void updateFromProps(AgentRectDropper props) {
			// Only the field matching the count type is filled, and the radio selection is left
			// unchanged. A count of any other type leaves both fields untouched.
			if (props.getOccCount() instanceof ConstOccCount) {
				ConstOccCount cc = (ConstOccCount)props.getOccCount();
				d_fldByNumber.setValue(cc.count);
			}
			else if (props.getOccCount() instanceof IOccArea) {
				//once we support more OccCount types, this will need fixing
				IOccArea oArea = (IOccArea)props.getOccCount();
				UnitDouble udArea = oArea.getArea();
				d_fldByDensity.setValue(udArea);
			}
		}

		@Override
		protected void updateToProps(AgentRectDropper props) {
			// The selected mode decides what is stored. Count wraps the integer in a
			// ConstOccCount. Density stores a preset as it is, or builds a new OccArea from the
			// field when the custom entry is chosen, so the custom sentinel itself is never stored
			// in the props.
			if (d_rbByNumber.isSelected() )
				props.setOccCount(new ConstOccCount( (Integer)d_fldByNumber.getValue() ) );
			else if (d_rbByDensity.isSelected()) {
				final IOccArea selItem = (IOccArea)d_cbByDensity.getSelectedItem();
				boolean custom = selItem == OAREA_CUSTOM;
				// if custom value, set area
				if (custom) {
					props.setOccCount(
							new OccArea((UnitDouble)d_fldByDensity.getValue())
					);
				}
				else
					props.setOccCount(selItem);
			}
		}
	}
	
	private class SpacingProfilePanel extends APropEditPanel<AgentRectDropper> {
		private final DistributionEditor<OccProfile> d_profilesDistEd;
		private final DistributionEditor<Behavior> d_behaviorsDistEd;
		private final guiRadioButton d_uniformRB, d_randomRB;
		
		// guards against re-entrant updates between the editors and the props
		private final Semaphore d_lock = new Semaphore(1);
		
		public SpacingProfilePanel(MerlinData md) {
			super(AgentRectDropper.SPACING_CHANGED, 
					AgentRectDropper.PROFILE_CHANGED,
					AgentRectDropper.BEHAVIOR_CHANGED);
			
			Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
			d_uniformRB = initButton(placementBtns.v1);
			d_randomRB = initButton(placementBtns.v2);
			
			// One observer serves both distribution editors. A change in either one writes the
			// spacing and both distributions back to the props.
			Observer distListener = new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					updateToProps(props());
				}
			};
			
			d_profilesDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
			d_behaviorsDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);

			d_profilesDistEd.addObserver(distListener);
			d_behaviorsDistEd.addObserver(distListener);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 2;
			gb.addRow(new Object[] {Intl.intl("Placement:"), d_uniformRB, d_randomRB});
			gb.addRow(new Object[] {Intl.intl("Profile:"), d_profilesDistEd, 1.0, 2});
			gb.addRow(new Object[] {Intl.intl("Behavior:"), d_behaviorsDistEd, 1.0, 2});
		}
		
		@Override
		protected void updateFromProps(AgentRectDropper props) {
			if (!d_lock.tryAcquire())
				return;
			
			if (props != null) {
				d_profilesDistEd.setValue(props.getProfileDist());
				d_behaviorsDistEd.setValue(props.getBehaviorDist());
				// Spacing is encoded as 0 for uniform and 1 for random. Any other value leaves
				// both buttons unselected.
				d_uniformRB.setSelected(props.getSpacing() == 0);
				d_randomRB.setSelected(props.getSpacing() == 1);
			}
			
			d_lock.release();
		}

		@Override
		protected void updateToProps(AgentRectDropper props) {
			if (!d_lock.tryAcquire())
				return;
			
			// The finally block returns the permit on every path, including the early return for
			// null props and a setter that throws.
			try {
				if (props == null)
					return;
				
				// The null check comes before pause, so a null props never reaches pause or
				// resume.
				props.pause();
				props.setProfileDist(d_profilesDistEd.getValue());
				props.setBehaviorDist(d_behaviorsDistEd.getValue());
				// Any state other than uniform being selected, including neither button selected,
				// is written as 1.
				if (d_uniformRB.isSelected())
					props.setSpacing(0);
				else
					props.setSpacing(1);
				props.resume();
			}
			finally {
				d_lock.release();
			}
		}
	}
}
