package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.variant.Variant;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiSeparator;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

@SuppressWarnings({"serial"})
public class SurfacePanel extends guiPanel implements IEditor<Surface> {

	/** The panel which contains the layers. */
	private final LayersPanel d_layersPanel;

	/** Panel containing the geometry box (panel swaps based on choices in the combo box) */
	private final GeomPanelLayered d_GeomPanelLayered;

	private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();


	/**
	 * Panel where the user sets the reaction governing the burn rate.
	 */
	private class ReactionPanel extends guiPanel {
		private static final long serialVersionUID = -4713295931358534790L;

		private guiRadioButton d_matRB;
		private guiRadioButton d_manualRB;
		private guiRadioButton d_burnImRB;
		private guiRadioButton d_igniteAtRB;
		private ValueField<UnitDouble> d_igniteAt;
		private ValueField<UnitDouble> d_hov;
		private guiCheckBox d_hovCB;
		private HRPanel d_hrReactionPanel;
		private guiCheckBox d_burnAwayCB;

		public ReactionPanel() {

			// Labels
			setLayout(new GridBagLayout());
			d_matRB        = new guiRadioButton(Intl.intl("Governed by Material"));
			d_manualRB     = new guiRadioButton(Intl.intl("Governed Manually"));
			TitleSeparator ignitionLab    = new TitleSeparator(Intl.intl("Ignition"));
			d_burnImRB     = new guiRadioButton(Intl.intl("Burn Immediately"));
			d_igniteAtRB   = new guiRadioButton(Intl.intl("Ignite at") + ":");
			d_igniteAt     = ValueFields.udFld(UnitSystem.getSource(1));
			d_hovCB        = new guiCheckBox(Intl.intl("Heat of Vaporization") + ":");
			d_hov          = ValueFields.udFld(UnitSystem.getSource(46));
			d_hrReactionPanel    = new HRPanel(Intl.intl("Heat Release"));
			d_burnAwayCB       = new guiCheckBox(Intl.intl("Allow obstruction to burn away"));
			guiPanel extraPanel = new guiPanel();
			extraPanel.setLayout(new GridBagLayout());

			int row;

			row = 0;
			// RADIO BUTTONS FOR MATERIAL OR CUSTOM REACTION
			GridBagUtil.add(this, d_matRB, 0, row++, 1, 1,
					12, 12, 6, 12,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(this, d_manualRB, 0, row++, 1, 1,
					0, 12, 0, 12,
					GridBagConstraints.NONE,
					0,  0,
					GridBagConstraints.WEST);
			// HEAT RELEASE PANEL (hidden if material reaction)
			GridBagUtil.add(this, d_hrReactionPanel, 0, row++, 0, 1,
					0, 30, 0, 12,
					GridBagConstraints.BOTH,
					1.0, 0.0);
			int row2 = 0;

			// stuff on the left side of the ignition panel
			GridBagUtil.add(extraPanel, ignitionLab, 0, row2++, 0, 1,
					6, 12, 6, 12,
					GridBagConstraints.HORIZONTAL,
					1.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(extraPanel, d_burnImRB, 0, row2++, 1, 1,
					0, 30, 6, 12,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(extraPanel, d_igniteAtRB, 0, row2, 1, 1,
					0, 30, 6, 12,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(extraPanel, d_igniteAt, 1, row2++, 1, 1,
					0, 0, 6, 12,
					GridBagConstraints.HORIZONTAL,
					0, 0,
					GridBagConstraints.WEST);

			// heat of volatilizing
			GridBagUtil.add(extraPanel, d_hovCB, 0, row2, 1, 1,
					0, 12, 6, 52,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(extraPanel, d_hov, 1, row2++, 1, 1,
					0, 0, 6, 12,
					GridBagConstraints.HORIZONTAL,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.addGlue(extraPanel);
			GridBagUtil.add(this, extraPanel, 0, row++, 0, 1,
					-6, 30, 6, 12,
					GridBagConstraints.BOTH,
					1, 0);
			// burn away checkbox
			GridBagUtil.add(this, d_burnAwayCB, 0, row++, 4, 1,
					0, 12, 12, 12,
					GridBagConstraints.NONE,
					0, 0);

			GridBagUtil.addGlue(this);

			// Group them together
			ButtonGroup group = new ButtonGroup();
			group.add(d_matRB);
			group.add(d_manualRB);
			// Material and Burn Immediately are the defaults until loadData selects otherwise.
			d_matRB.setSelected(true);
			ButtonGroup group2 = new ButtonGroup();
			group2.add(d_burnImRB);
			group2.add(d_igniteAtRB);
			d_burnImRB.setSelected(true);

			// Both the heat release panel and the ignition/vaporization panel follow the Governed
			// Manually button, so they only apply to a manual reaction.
			LinkStatus.link(d_manualRB, new Component[]{d_hrReactionPanel});
			LinkStatus.link(d_manualRB, new Component[]{extraPanel});
			LinkStatus.link(d_igniteAtRB, new Component[]{d_igniteAt});
			LinkStatus.link(d_hovCB, new Component[]{d_hov});
		}

		public void loadData(Fuel.IReaction reac, boolean burnAway) {
			d_hrReactionPanel.loadData(null);
			d_matRB.setSelected(true);
			d_burnImRB.setSelected(true);
			// The fields are reset from freshly built reaction objects, so values from a
			// previously edited surface never carry over when the new reaction lacks them.
			d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
			d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);
			d_burnAwayCB.setSelected(burnAway);
			if (reac == null) {return;}
			if (reac instanceof Fuel.MaterialReac) {
				d_matRB.setSelected(true);
				// A material-governed reaction has no heat release of its own. The hidden manual
				// panel is filled with the ManualReac default, so switching to Governed Manually
				// starts from that default.
				d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease); // use defaut val
				// MaterialReac carries no ignition data, so Burn Immediately is selected.
				d_burnImRB.setSelected(true); // no ignition info
			} else {
				Fuel.ManualReac mr = (Fuel.ManualReac) reac;
				d_manualRB.setSelected(true);
				d_hrReactionPanel.loadData(mr.d_heatRelease);
				if (mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
					d_burnImRB.setSelected(true);
				} else {

					d_igniteAtRB.setSelected(true);

					// Any ignition other than ImmediateIgnite is cast to TemperatureIgnite, so
					// only these two ignition kinds can be loaded here.
					d_igniteAt.setValue(((Fuel.ManualReac.TemperatureIgnite) mr.d_ignition).d_temperature);
				}
				// A null heat of vaporization means the option is off. saveData writes null back
				// when the box is unchecked, so the value survives a load and save unchanged.
				if (mr.d_heatOfVap != null) {
					d_hovCB.setSelected(true);
					d_hov.setValue(mr.d_heatOfVap);
				} else {
					d_hovCB.setSelected(false);
				}
			}
		}


		public Fuel.IReaction saveData() {
			// When Governed by Material is selected, every manual setting is dropped and a bare
			// MaterialReac is returned.
			if (d_matRB.isSelected()) {
				return new Fuel.MaterialReac();
			}
			// Null here means the heat of vaporization is not set. The field value is ignored
			// whenever the box is unchecked.
			UnitDouble hov = (d_hovCB.isSelected() ? d_hov.getValue() : null);
			if (d_burnImRB.isSelected()) {
				return new Fuel.ManualReac(d_hrReactionPanel.saveData(),
						hov,
						new Fuel.ManualReac.ImmediateIgnite());
			} else {
				return new Fuel.ManualReac(d_hrReactionPanel.saveData(),
						hov,
						new Fuel.ManualReac.TemperatureIgnite(d_igniteAt.getValue()));
			}
		}


		/**
		 * @return true if the user wants the thickness of this obstruction to change
		 * as it burns.
		 */
		public boolean burnAway() {
			return d_burnAwayCB.isSelected();
		}

		public void allowBurnAway(boolean allow) {
			// Only visibility changes here. burnAway() still returns the box's last selected state
			// while it is hidden.
			d_burnAwayCB.setVisible(allow);
		}

		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			// FDS treats ignition temperatures >= 5000 K like the Burn Immediately option
			if (d_igniteAtRB.isSelected() && d_igniteAt.getValue().ge(new UnitDouble(5000, SI.KELVIN), 0)) {
				if (showWarn) {
					JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(),
							Intl.intl("FDS treats an ignition temperature >= 5000 K (4726.85 \u2103) equivalent to the Burn Immediately option.\nOn the Reaction tab, decrease the ignition temperature under 5000 K, or select the Burn Immediately option."),
							Intl.intl("The ignition temperature is too high"),
							JOptionPane.OK_OPTION);
				}
				// Validation fails even when showWarn is false, so callers cannot save an ignition
				// temperature at or above 5000 K.
				return false;
			}
			return true;
		}

	}

	// The d_geometryPanel that allows the user to choose between geometries
	// "None", "Cartesian", "Cylindrical", and "Spherical"
	private class GeomPanelLayered extends guiPanel {
		private static final long serialVersionUID = -6304593908868597087L;

		protected final guiComboBox d_geomCombo;
		protected final CardLayout d_cards;
		protected final guiPanel d_cardPanel;
		protected final guiPanel d_defaultCard;
		protected final guiPanel d_cartesianCard;
		protected final guiPanel d_sphereCard;
		protected final guiPanel d_cylinderCard;

		private String d_selected;

		protected guiLabel d_thickLbl;

		public GeomPanelLayered() {
			setLayout(new GridBagLayout());
			d_geomCombo = new guiComboBox<>(
					IGeometry.DEFAULT.getName(),
					IGeometry.CARTESIAN.getName(),
					IGeometry.SPHERICAL.getName(),
					IGeometry.CYLINDRICAL.getName());

			d_thickLbl = new guiLabel();
			// The label uses an italic form of the panel font, marking it as derived information
			// rather than an input.
			d_thickLbl.setFont(getFont().deriveFont(Font.ITALIC));
			//populate the d_geometryPanel with a "None"/Default card,
			//along with vector options
			d_defaultCard = new guiPanel();
			d_cartesianCard = new CartesianOptionPanel();
			d_sphereCard = new SphereOptionPanel();
			d_cylinderCard = new CylinderOptionPanel();

			d_cards = new CardLayout();
			d_cardPanel = new guiPanel(d_cards);

			d_geomCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// The card names match the combo items, so the selected item string picks the
					// card directly.
					d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
					updateCardData();
					updateThicknessLbl();
				}
			});
			//	The above item listener has to happen before loading
			//	the defaut geom into the combo box, otherwise the first time
			//	the user selects a non-default geometry, params will be incorrect
			d_selected = IGeometry.DEFAULT.getName();
			// d_selected is primed with the default name before this call. That way any
			// updateCardData fired here takes none of the copy branches, and d_selected still
			// matches the combo afterwards.
			d_geomCombo.setSelectedItem(d_selected);

			//	Add them to the card panel
			d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
			// The card names must stay identical to the combo entries and to the names compared in
			// saveData and updateCardData.
			d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
			d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
			d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

			// Add the d_cardPanel and other components to the main panel
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new guiLabel(Intl.intl("Geometry:")), d_geomCombo);
			gbh.addFilledRow(new guiSeparator());

			GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 3,
					12, 30, 6, 12,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.add(this, d_thickLbl, 0, 4, 2, 1,
					0, 30, 6, 12,
					GridBagConstraints.NONE,
					0, 0,
					GridBagConstraints.WEST);

			GridBagUtil.addGlue(this);
		}

		/**
		 * Called when the user switches between cards.
		 * Carries the length and inner radius of the previously selected card
		 * over to the other cards.
		 */
		public void updateCardData() {
			if (d_selected.equals(IGeometry.CARTESIAN.getName())) {
				// when selected card is cartesian then get info from the cartesian card
				IGeometry cart = ((CartesianOptionPanel) d_cartesianCard).getGeometry();
				UnitDouble length = ((IGeometry.Cartesian) cart).length;
				// then use this length for the cylindrical card
				((CylinderOptionPanel) d_cylinderCard).setLength(length);
			} else if (d_selected.equals(IGeometry.SPHERICAL.getName())) {
				// whwn selected card is spherical then get info from the spherical card
				IGeometry sphere = ((SphereOptionPanel) d_sphereCard).getGeometry();
				UnitDouble innerRad = ((IGeometry.Spherical) sphere).innerRadius;
				// then use this inner radius for the cylindrical card
				((CylinderOptionPanel) d_cylinderCard).setInnerRadius(innerRad);
			} else if (d_selected.equals(IGeometry.CYLINDRICAL.getName())) {
				// when selected card is cylindrical then get info from the cylinder card
				IGeometry cylinder = ((CylinderOptionPanel) d_cylinderCard).getGeometry();
				UnitDouble innerRad = ((IGeometry.Cylindrical) cylinder).innerRadius;
				Variant lengthVar = ((IGeometry.Cylindrical) cylinder).lengthVar;
				// use the length variant for the catesian card, only if it is a constant
				if (lengthVar.isConstant()) {
					((CartesianOptionPanel) d_cartesianCard).setLength((UnitDouble) lengthVar.val);
				}
				// then use this inner radius for the spherical card
				((SphereOptionPanel) d_sphereCard).setInnerRadius(innerRad);
			}
			// This runs last so that d_selected always names the card shown before the switch. The
			// branches above rely on that to know which card to copy values from.
			d_selected = (String) d_geomCombo.getSelectedItem();
		}

		public void updateThicknessLbl() {
			// The sum starts at zero in the current length unit, so the label reads in the user's
			// unit system.
			UnitDouble totalThickness = new UnitDouble(0, d_currentUS.getLengthUnit());
			// This pattern gives grouped thousands and exactly three decimals. For example, 1234.5
			// displays as "1,234.500" and 0.03 as "0.030".
			NumberFormat nf = new DecimalFormat("#,###,###,##0.000"); // 3 decimal places
			// Then add on by each layer information
			if (d_geomCombo.getSelectedItem().equals(IGeometry.DEFAULT.getName())){
				// The default geometry has no thickness to report, so the label is cleared.
				d_thickLbl.setText("");
			} else if (d_layersPanel.validateData(false, false)){ // Grab layer data from the layers panel, see if its good
				// put layer data in the temp array
				Pair<List<SurfComposition.SurfLayer>, Double> layerInfo = d_layersPanel.saveData();
				// For each layer, add their thickness values together
				for (SurfComposition.SurfLayer layer : layerInfo.v1) {
					// For example, layers of 0.01 m and 0.02 m give a total of 0.030 m.
					totalThickness = totalThickness.add(layer.d_thickness);
				}
				// If statements to determine the layer message
				if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
					// For Cartesian geometry the summed layers are shown as a half-thickness. For
					// example, layers of 0.01 m and 0.02 m display as "Total Half-Thickness:
					// 0.030".
					d_thickLbl.setText(String.format(Intl.intl("Total Half-Thickness: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
					IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard).getGeometry();
					if (geom.innerRadius != null) {
						// For a sphere, the inner radius is added to the layer sum. For example,
						// an inner radius of 0.05 m plus layers of 0.03 m shows "Total Radius:
						// 0.080".
						totalThickness = totalThickness.add(geom.innerRadius);
					}
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
					IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard).getGeometry();
					if (geom.innerRadius != null) {
						// The cylinder adds its inner radius the same way as the sphere. A null
						// inner radius counts as zero.
						totalThickness = totalThickness.add(geom.innerRadius);
					}
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), totalThickness.format(nf)));
				}
			} else { // If a layer value is bad, we can't access the data, just grab direct from panels
				if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
					// When layer data is invalid, totalThickness is still zero here, so the
					// Cartesian label shows "0.000".
					d_thickLbl.setText(String.format(Intl.intl("Total Thickness: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
					IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard).getGeometry();
					// Without valid layers, the radius shown is the inner radius alone.
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), geom.innerRadius.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
					IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard).getGeometry();
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), geom.innerRadius.format(nf)));
				}
			}
			this.repaint();
		}

		/**
		 * Resets the cards to the default geometry, then loads the given
		 * geometry if it is not null.
		 * @param geom - passed in geometry
		 */
		public void loadData(IGeometry geom) {
			IGeometry defGeom = IGeometry.DEFAULT;
			// Resetting to the default card first means a null or default geometry leaves the
			// combo on "None". Each load starts from the same state no matter what was shown
			// before.
			forceLoad(defGeom);
			if (geom == null) {
				return;
			}
			forceLoad(geom);
		}

		private void forceLoad(IGeometry geom) {
			if (geom instanceof IGeometry.Cartesian) {
				// d_selected is set before the combo changes, so the listener's updateCardData
				// copies the target card's old values to the other cards before loadGeometry
				// overwrites the target card. Keep this order, or the previously shown card's
				// values would leak into the other cards after the load.
				d_selected = IGeometry.CARTESIAN.getName();
				d_geomCombo.setSelectedItem(d_selected);
				((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) geom);

			} else if (geom instanceof IGeometry.Cylindrical) {
				d_selected = IGeometry.CYLINDRICAL.getName();
				d_geomCombo.setSelectedItem(d_selected);
				((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) geom);

			} else if (geom instanceof IGeometry.Spherical) {
				d_selected = IGeometry.SPHERICAL.getName();
				d_geomCombo.setSelectedItem(d_selected);
				((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) geom);

			} else {
				//geometry is either default or null
				d_selected = IGeometry.DEFAULT.getName();
				d_geomCombo.setSelectedItem(d_selected);
			}
		}

		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify);
		}

		public IGeometry saveData() {
			// if equal to cartesian get the geometry from cartesion card
			if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
				return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
			} else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
				return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
			} else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
				return ((SphereOptionPanel) d_sphereCard).getGeometry();
			} else {
				// if here then the data must be default
				return IGeometry.DEFAULT;
			}
		}

		// Inner Class: CatesianOptionPanel()
		private class CartesianOptionPanel extends guiPanel {
			private static final long serialVersionUID = 579132339706118256L;

			private ValueField<UnitDouble> d_length;
			private ValueField<UnitDouble> d_width;

			public CartesianOptionPanel() {
				super(new GridBagLayout());
				d_length = ValueFields.udFld(UnitSystem.getSource(0));
				d_width = ValueFields.udFld(UnitSystem.getSource(0));
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Length:")), d_length);
				gbh.addRow(new guiLabel(Intl.intl("Width:")), d_width);
				gbh.finalizeRows();
			}

			public IGeometry getGeometry() {
				return new IGeometry.Cartesian(d_length.getValue(), d_width.getValue());
			}

			public void loadGeometry(IGeometry.Cartesian geom) {
				d_length.setValue(geom.length);
				d_width.setValue(geom.width);
			}

			public void setLength(UnitDouble length) {
				d_length.setValue(length);
			}
		}

		// Inner Class: SphereOptionPanel()
		private class SphereOptionPanel extends guiPanel {
			private static final long serialVersionUID = -6509577654014076105L;

			private ValueField<UnitDouble> d_innerRadius;

			public SphereOptionPanel() {
				super(new GridBagLayout());
				d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
				// Leaving the inner radius field refreshes the total radius label. Without this,
				// the label would only update on a geometry switch.
				d_innerRadius.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent e) {
					}

					public void focusLost(FocusEvent e) {
						// update the label with proper info
						d_GeomPanelLayered.updateThicknessLbl();
					}
				});
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius);
				gbh.finalizeRows();
			}

			public IGeometry getGeometry() {
				// The sphere panel edits only the inner radius. The second geometry argument is
				// always null.
				return new IGeometry.Spherical(d_innerRadius.getValue(), null);
			}

			public void loadGeometry(IGeometry.Spherical geom) {
				d_innerRadius.setValue(geom.innerRadius);
			}

			public void setInnerRadius(UnitDouble rad) {
				d_innerRadius.setValue(rad);
			}

		}

		// Inner Class: CylinderOptionPanel()
		private class CylinderOptionPanel extends guiPanel {
			private static final long serialVersionUID = 6780542549225340270L;

			private ValueField<UnitDouble> d_innerRadius;
			private ValueField<UnitDouble> d_length;
			private guiCheckBox d_lengthCB;

			public CylinderOptionPanel() {
				super(new GridBagLayout());
				d_innerRadius = ValueFields.udFld(UnitSystem.getSource(0));
				// Like the sphere card, leaving the inner radius field updates the total radius
				// label.
				d_innerRadius.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent e) {
					}

					public void focusLost(FocusEvent e) {
						//update the label with proper info
						d_GeomPanelLayered.updateThicknessLbl();
					}
				});
				d_length = ValueFields.udFld(UnitSystem.getSource(0));
				d_lengthCB = new guiCheckBox(Intl.intl("Length"));

				// The length field is linked to its checkbox, so the field is only active when a
				// length is given.
				LinkStatus.link(d_lengthCB, new Component[]{d_length});
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius);
				gbh.addRow(d_lengthCB, d_length);
				gbh.finalizeRows();
			}

			public IGeometry getGeometry() {
				// The cylinder is built with a null second argument. Its length comes from the
				// checkbox and field through getLength.
				return new IGeometry.Cylindrical(d_innerRadius.getValue(), null, getLength());
			}

			private Variant getLength() {
				// Leaving the box unchecked stores Variant.DEFAULT, not the field value.
				// loadGeometry treats isDefault() as unchecked, so the checkbox state is restored
				// on reload.
				return d_lengthCB.isSelected() ? Variant.constant(d_length.getValue()) : Variant.DEFAULT;
			}

			public void loadGeometry(IGeometry.Cylindrical geom) {
				//set the inner radius to the value given
				d_innerRadius.setValue(geom.innerRadius);
				//check for default value of length
				if (geom.lengthVar.isDefault()) {
					//if so, un-check the length box
					d_lengthCB.setSelected(false);
				} else {
					//else, check the "length" check box
					d_lengthCB.setSelected(true);
					//set the length to the value given in geom
					d_length.setValue((UnitDouble) geom.lengthVar.val);
				}
			}

			public void setInnerRadius(UnitDouble rad) {
				d_innerRadius.setValue(rad);
			}

			public void setLength(UnitDouble length) {
				d_length.setValue(length);
			}

		}
	}
	}
