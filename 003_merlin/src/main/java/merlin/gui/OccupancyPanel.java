/*
 * Edits how occupants are generated for a space: the profile and behavior distributions, the
 * placement (uniform or random) and the occupant count, which is chosen in one of three ways: a
 * fixed number, a predefined room type from md.occAreas, or a custom density. The set overloads
 * push an OccupancySpec, an IOccCount or a spacing code into the widgets, and get, getCount and
 * getSpacing read the widgets back into new objects. The distributions are read and written
 * separately through their own getters and setters. getOccupancyPanel keeps one shared instance,
 * built on the first call with the app and data passed then.
 */
package merlin.gui;

import static merlin.Intl.intl;
import static melvotra.gui.GridBagHelper.REMAINING;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.unitsystem.SIUS;
import merlin.util.OccAreaListCellRenderer;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.ValueRange;
import melvotra.util.stat.IUrn;

/**
 * Panel to edit Occupancy
 */
public class OccupancyPanel extends guiPanel
{
	/** Panel for instance of class */
	private static OccupancyPanel d_panel;

	/**
	 * Sub-panel holding the three count radio buttons and their input widgets; it is built by
	 * createCountPanel and also handed out through getCountPanel.
	 */
	private final guiPanel d_countPnl;

	/**
	 * These three buttons are put in one group in the constructor, so at most one is selected, and
	 * getCount tests them in the order number, room type, density.
	 */
	private final guiRadioButton d_constOccCountRB = new guiRadioButton(intl("By Number:"));
	private final guiRadioButton d_predefOccAreaRB = new guiRadioButton(intl("By Room Type:"));
	private final guiRadioButton d_customOccAreaRB = new guiRadioButton(intl("By Density:"));

	/**
	 * Starts at 50 and is given a value range with a lower bound of 0.
	 */
	private final guiIntField d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
	private final OccTypeCB d_occAreaCB;
	private final guiLabel d_exitsLbl;
	private final MerlinUDF d_densityFld;

	/** Editor for the occupant profile distribution */
	private final DistributionEditor<OccProfile> d_profileDistEd;

	/** Editor for the behavior distribution */
	private final DistributionEditor<Behavior> d_behaviorDistEd;

	/** Wraps spacing uniform rb */
	private final guiRadioButton d_spacingUniform;

	/** Wraps spacing random rb */
	private final guiRadioButton d_spacingRandom;

	/** Construct a new OccupancyPanel */
	public OccupancyPanel(final MerlinApp merApp, final MerlinData md)
	{
		super(new GridBagLayout());

		// init
		d_occAreaCB = new OccTypeCB(md.occAreas);
		d_exitsLbl = new guiLabel(intl("Exits:"));
		d_densityFld = new MerlinUDF(2);
		// Density must be above zero, measured in the unit SIUS.unit(2).
		final ValueRange<UnitDouble> vr = UnitDoubleVR.above(new UnitDouble(0, SIUS.unit(2)), false);
		d_densityFld.setValueRange(vr);
		d_densityFld.setHorizontalAlignment(SwingConstants.RIGHT);
		// v1 is used as the uniform button and v2 as the random one; getSpacing maps them to 0 and
		// 1.
		final Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
		d_spacingUniform = placementBtns.v1;
		d_spacingRandom = placementBtns.v2;
		// The group is only built for its effect on the buttons; no reference to it is kept.
		new guiButtonGroup(new AbstractButton[] { d_constOccCountRB, d_predefOccAreaRB, d_customOccAreaRB });
		d_profileDistEd = new DistributionEditor<OccProfile>(md, intl("Profile"), md.profiles, OccProfile.class, null);
		d_behaviorDistEd = new DistributionEditor<Behavior>(md, intl("Behavior"), md.behaviors, Behavior.class, null);

		// setup
		final TitleSeparator tSepCount = new TitleSeparator(intl("Occupant Count"));
		// createCountPanel reads d_occAreaCB and d_densityFld, so it has to run after they are
		// assigned above.
		d_countPnl = createCountPanel(merApp);

		// layout
		final GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(intl("Profile:"), d_profileDistEd, REMAINING, 1.0);
		gb.addRow(intl("Behavior:"), d_behaviorDistEd, REMAINING, 1.0);
		gb.addRow(intl("Placement:"), d_spacingUniform, d_spacingRandom);

		// Add the count panel that lets the user set occupant & density info
		gb.addFilledRow(tSepCount);
		gb.addIdentRow(d_countPnl, new double[] { 1.0, 1.0 }, REMAINING);
		gb.finalizeRows();

		// defaults
		final OccupancySpec defOcc = md.getDefaultOccupancySpec();
		// Replacing the default count with a constant 50 makes the panel open with By Number
		// selected and 50 in the field; the spacing of the default spec is still applied by set.
		defOcc.setOccCount(new ConstOccCount(50));
		set(defOcc, md);
	}

	/** Return panel */
	public static OccupancyPanel getOccupancyPanel(final MerlinApp app, final MerlinData md)
	{
		// Created on the first call only; on later calls the app and data arguments are ignored
		// and the existing panel is returned.
		if (d_panel == null)
		{
			d_panel = new OccupancyPanel(app, md);
		}
		return d_panel;
	}

	/** Returns a new panel for selecting occupant count */
	private guiPanel createCountPanel(final MerlinApp merApp)
	{
		final guiPanel p = new guiPanel(new GridBagLayout());

		// The room-type combo box shows each area type through a renderer that includes a preview.
		final ListCellRenderer<?> rend = new OccAreaListCellRenderer.RendWithPreview(merApp);
		d_occAreaCB.setRenderer(rend);

		final guiLabel occLbl = new guiLabel(intl("pers"));

		// row is pre-incremented, so the rows are 1 for number, 2 for density and 3 for room type,
		// and the combo box spans three columns.
		int row = 0;
		GridBagUtil.add(p, d_constOccCountRB, 0, ++row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_constOccCountFld, 1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, occLbl, 2, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_customOccAreaRB, 0, ++row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_densityFld, 1, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_predefOccAreaRB, 0, ++row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_occAreaCB, 1, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		// Each radio button is tied to the widgets that belong to its choice, such as the number
		// field and its "pers" label.
		LinkStatus.link(d_constOccCountRB, new Component[] { d_constOccCountFld, occLbl });
		LinkStatus.link(d_predefOccAreaRB, new Component[] { d_occAreaCB });
		LinkStatus.link(d_customOccAreaRB, new Component[] { d_densityFld });

		return p;
	}

	/** Returns the count panel */
	public guiPanel getCountPanel()
	{
		return d_countPnl;
	}

	/** move the values of the supplied occ into this panel */
	public void loadFrom(final Occupancy occ, final MerlinData md)
	{
		final IOccArea type = occ.getOccDensity(md.occAreas);
		// The type from occ is added to the combo box before it is selected, so a type that was
		// not listed yet can still be chosen; the density field receives the same area.
		d_occAreaCB.add(type);
		d_occAreaCB.setSelectedItem(type);
		d_densityFld.setValue(type.getArea());

		// The number field is filled as well, but none of the three count radio buttons is changed
		// here; only the values and the spacing are loaded.
		final int count = occ.getNumOccupants();
		d_constOccCountFld.setValue(count);
		set(occ.getSpacing());
	}

	/** set */
	public void set(final OccupancySpec occ, final MerlinData md)
	{
		set(occ.getSpacing());
		set(occ.getOccCount(), md);
	}

	/** get method */
	public OccupancySpec get()
	{
		// The result holds only the count and the spacing, both freshly read from the widgets.
		final OccupancySpec occ = new OccupancySpec();
		occ.setOccCount(getCount());
		occ.setSpacing(getSpacing());
		return occ;
	}

	/** get profile dist */
	public IUrn<OccProfile> getProfileDist()
	{
		return d_profileDistEd.getValue();
	}

	/** set profile dist */
	public void setProfileDist(IUrn<OccProfile> prof)
	{
		d_profileDistEd.setValue(prof);
	}

	/** get behavior dist */
	public IUrn<Behavior> getBehaviorDist()
	{
		return d_behaviorDistEd.getValue();
	}

	/** set behavior dist */
	public void setBehaviorDist(IUrn<Behavior> dist)
	{
		d_behaviorDistEd.setValue(dist);
	}

	/** post appropriate error message */
	private void showErrorMessage(String title, String message)
	{
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Input checker */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// No checks beyond those of the parent panel.
		if (!super.validateData(showWarn, allowModify))
			return false;

		return true;
	}

	/** Sets the state of the panel */
	public void set(final IOccCount type, final int spacing, final MerlinData md)
	{
		set(spacing);
		set(type, md);
	}

	/** Sets the placement for new Occupants */
	public void set(final Integer spacing)
	{
		// null or -1 clears both placement buttons, 0 selects uniform, and any other value selects
		// random; for example, a spacing of 3 selects random.
		if (spacing == null || spacing == -1)
		{
			d_spacingRandom.setSelected(false);
			d_spacingUniform.setSelected(false);
		}
		else if (spacing == 0)
		{
			d_spacingUniform.setSelected(true);
		}
		else
		{
			d_spacingRandom.setSelected(true);
		}
	}

	/** Set the occupant count parameters */
	public void set(final IOccCount count, final MerlinData md)
	{
		// null clears all three count buttons; a count that is neither a ConstOccCount nor an
		// IOccArea leaves the widgets unchanged.
		if (count == null)
		{
			d_constOccCountRB.setSelected(false);
			d_customOccAreaRB.setSelected(false);
			d_predefOccAreaRB.setSelected(false);
		}
		else if (count instanceof ConstOccCount)
		{
			d_constOccCountRB.setSelected(true);
			d_constOccCountFld.setValue(((ConstOccCount) count).count);
		}
		else if (count instanceof IOccArea)
		{
			final IOccArea type = (IOccArea) count;
			// A custom area is shown through the density field, and a predefined one through the
			// combo box selection.
			if (md.occAreas.isCustom(type))
			{
				d_customOccAreaRB.setSelected(true);
				d_densityFld.setValue(type.getArea());
			}
			else
			{
				d_predefOccAreaRB.setSelected(true);
				d_occAreaCB.setSelectedItem(type);
			}
		}
	}

	/** Return the count spec */
	public IOccCount getCount()
	{
		// Returns null when no count button is selected. The room-type branch returns the selected
		// combo item itself, while the number and density branches build new objects from the
		// field values.
		if (d_constOccCountRB.isSelected())
		{
			return new ConstOccCount(d_constOccCountFld.getValue());
		}
		if (d_predefOccAreaRB.isSelected())
		{
			return (IOccCount) d_occAreaCB.getSelectedItem();
		}
		if (d_customOccAreaRB.isSelected())
		{
			return new OccArea(d_densityFld.getValue());
		}
		// default
		return null;
	}

	/** Determine if random spacing is being used */
	public Integer getSpacing()
	{
		// Random is checked first, and the result mirrors set(Integer): 1 gives random and 0 gives
		// uniform, so a value read here and passed back to set restores the same selection.
		if (d_spacingRandom.isSelected())
		{
			return 1;
		}
		if (d_spacingUniform.isSelected())
		{
			return 0;
		}
		return null;
	}
	
}
