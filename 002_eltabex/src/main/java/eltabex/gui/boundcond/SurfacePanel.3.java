package eltabex.gui.boundcond;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.Pair;
import melvotra.util.Task;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;

	private final ColorButton d_color;
	private final MaterialBtn d_appearance;

	private final guiComboBox<String> d_profileListBox;

	private final JTabbedPane d_tabs;
	
	private final BurnerPanel		d_burnerPanel;
	private final SpecInjPanel		d_specInjPanel;
	private final PartInjPanel		d_partInjPanel;
	private final ThermalPanel		d_thermalPanel;
	private final GeomPanel			d_geomPanel;
	private final GeomPanelLayered	d_GeomPanelLayered;
	private final AirFlowPanel  	d_airFlowPanel;
	private final ReactionPanel		d_reactionPanel;
	private final LayersPanel		d_layersPanel;
	private final LayersPropPanel	d_layerPropPanel;
	private final LeakPanel			d_leakPanel;
	private final CustomFDSPanel 	d_advancedPanel;

	private final guiPanel  	   	d_inertDescPanel;
	private final guiPanel  	   	d_mirroredDescPanel;
	private final guiPanel  	   	d_hvacDescPanel;
	private final guiPanel  	   	d_openDescPanel;
	private final guiPanel  	   	d_adiabaticDescPanel;
	private final guiPanel  	   	d_periodicDescPanel;

	private Surface					d_currentSurf;

	public static final String INERT = Intl.intl("Inert");
	public static final String BASIC = Intl.intl("Basic");
	public static final String ADIABATIC = Intl.intl("Adiabatic");
	public static final String MIRROR = Intl.intl("Mirror");
	public static final String OPEN = Intl.intl("Open");
	public static final String HVAC = Intl.intl("HVAC");
	public static final String PERIODIC = Intl.intl("Periodic");

	public static final String BURNER = Intl.intl("Burner");
	public static final String CONSTANT_TEMP = Intl.intl("Heater / Cooler");
	public static final String GENERAL = Intl.intl("General Surface");
	public static final String LAYERED = Intl.intl("Layered");
	public static final String SUPPLY = Intl.intl("Supply");
	public static final String EXHAUST = Intl.intl("Exhaust");
	public static final String AIR_FLOW = Intl.intl("Air Flow");
	public static final String LEAK = Intl.intl("Air Leak");
	public static final String SPECIES_INJECTION = Intl.intl("Species Injection");
	public static final String PARTICLE_INJECTION = Intl.intl("Particle Injection");
	public static final String HEAT_RELEASE = Intl.intl("Heat Release");
	public static final String GEOMETRY = Intl.intl("Geometry");
	public static final String THERMAL = Intl.intl("Thermal");
	public static final String LAYERS = Intl.intl("Material Layers");

	/**
	 * A null surface disables the panel and its tabs and loads nothing. Predefined surfaces are
	 * shown but disabled. The modified flag is cleared last so that loading itself does not count
	 * as an edit.
	 */
	public void init(final Surface surf) {
		setEnabled(surf != null);
		d_tabs.setEnabled(surf != null);

		if(surf != null) {
			loadSurface(surf);

			d_surfID.setText(surf.getName());
			d_fyi.setText(surf.getFYI());
			d_color.setColor(surf.getColor());
			d_appearance.setMaterial(surf.getAppearance());

			// Disabling here comes after loading, so the fields still show the predefined values.
			boolean readOnly = surf.isPredefined();
			if(readOnly) {
				setEnabled(false);
			}
		}

		setModified(false);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Writes the edits into the given surface without a domain and outside the task manager,
	 * returning null when validation fails so the caller shows nothing.
	 */
	public Surface preview(Surface surf) {
		if(!validateData(false, false))
			return null;

		saveSurface(null, surf);

		return surf;
	}

	/**
	 * Edits go through the task manager as one named task, so they are applied as a single
	 * recorded edit; predefined surfaces must never reach here.
	 */
	public Surface commit(final Surface surf) {
		assert !surf.isPredefined();

		final PyroMod domain = EltaBex.getApp().getMediator();
		Task t = new AOneTimeTask() {
			@Override public void run() {
				saveSurface(domain, surf);
			}
		};
		domain.getTaskManager().exec(t, Intl.intl("Edit Surface"));

		setModified(false);

		return surf;
	}

	/**
	 * The domain may be null on the preview path; it is passed on only to panels whose saveData
	 * takes it. A choice matching no branch leaves the surface's description as it was, but the
	 * advanced settings are still saved.
	 */
	public void saveSurface(PyroMod domain, Surface surf) {
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance(d_appearance.getMaterial());

		String choice = d_profileListBox.getSelectedItem();
		// Branches compare with == rather than equals: the combo items are these same interned
		// constant references, so identity holds only while setItems is fed these fields; a
		// translated copy of the text would match no branch and leave the description unchanged.
		if(choice == INERT)
			surf.setSurfDesc(new SurfDescStatic.Inert());
		else if(choice == BASIC)
			surf.setSurfDesc(Surface.newBasicDesc());
		else if(choice == EXHAUST)
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(domain), d_thermalPanel.saveData()));
		else if(choice == LAYERED) {
			Pair<List<SurfComposition.SurfLayer>, Double> layerData = d_layersPanel.saveData();
			SurfComposition sc = new SurfComposition(d_layerPropPanel.tempRampInternal(),
													 d_layerPropPanel.backing(),
													 layerData.v2,
													 layerData.v1);
			surf.setSurfDesc(new LayeredSurfDesc(d_GeomPanelLayered.saveData(),
												 d_reactionPanel.saveData(),
												 sc,
												 d_specInjPanel.saveData(domain),
												 d_partInjPanel.saveData(),
												 d_reactionPanel.burnAway(),
												 d_layerPropPanel.leakPath(),
												 d_thermalPanel.saveData()));
		} else if(choice == LEAK)
			surf.setSurfDesc(d_leakPanel.save());
		else if(choice == SUPPLY) {
			surf.setSurfDesc(new BlowerSurfDesc(d_thermalPanel.saveData(),
												d_airFlowPanel.saveData(domain),
												d_partInjPanel.saveData(),
												d_geomPanel.saveData()));
		} else if(choice == CONSTANT_TEMP) {
			surf.setSurfDesc(new ConstantTempSurfDesc(
				   d_thermalPanel.saveData(), 
				   d_partInjPanel.saveData(), 
				   d_geomPanel.saveData()));
		} else if(choice == GENERAL) {
			surf.setSurfDesc(new GeneralSurfDesc(d_thermalPanel.saveData(), 
												 d_partInjPanel.saveData(), 
												 d_specInjPanel.saveData(domain),
												 d_burnerPanel.getHeatRelease(),
												 d_airFlowPanel.saveData(domain),
												 d_geomPanel.saveData()));
		} else if (choice == BURNER) {
			surf.setSurfDesc(new BurnerSurfDesc(
					d_burnerPanel.getHeatRelease(),
					d_partInjPanel.saveData(),
					d_thermalPanel.saveData(),
					d_geomPanel.saveData()));
		}

		d_advancedPanel.save(Collections.singleton(surf));
	}

	private void loadSurface(Surface surf) {
		// Remember the tab the user was on before the tabs are rebuilt, so switching between
		// surfaces of the same kind keeps that tab in view.
		guiPanel selectedPanel = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		d_currentSurf = surf;
		// Reset the shared sub-panels before loading, so a kind that does not load one of them
		// cannot show values left over from the previous surface.
		clearPanels();

		ISurfDesc surfDesc = surf.getSurfDesc();
		
		// Default list for the non-static kinds; the static branches below replace it with a list
		// of static choices only, so a surface cannot be switched between the two families from
		// here.
		d_profileListBox.setItems(new String[]{BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK});
		
		if(surfDesc instanceof SurfDescStatic) {
			JPanel panel = getEmptyPanel();

			if(surfDesc instanceof SurfDescStatic.Adiabatic) {
				panel = d_adiabaticDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);
				d_profileListBox.setItems(new String[]{ADIABATIC, MIRROR, HVAC, OPEN, INERT, PERIODIC});
				d_profileListBox.setSelectedItem(ADIABATIC);
			} else if(surfDesc instanceof SurfDescStatic.Hvac) {
				panel = d_hvacDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);
				d_profileListBox.setItems(new String[]{MIRROR, HVAC, OPEN, INERT, PERIODIC});
				d_profileListBox.setSelectedItem(HVAC);
			} else if(surfDesc instanceof SurfDescStatic.Mirror) {
				panel = d_mirroredDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);
				d_profileListBox.setItems(new String[]{HVAC, MIRROR, OPEN, INERT, PERIODIC});
				d_profileListBox.setSelectedItem(MIRROR);
			} else if(surfDesc instanceof SurfDescStatic.Open) {
				panel = d_openDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);
				d_profileListBox.setItems(new String[]{HVAC, MIRROR, OPEN, INERT, PERIODIC});
				d_profileListBox.setSelectedItem(OPEN);
			} else if(surfDesc instanceof SurfDescStatic.Periodic) {
				panel = d_periodicDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);
				d_profileListBox.setItems(new String[]{HVAC, MIRROR, OPEN, INERT, PERIODIC});
				d_profileListBox.setSelectedItem(PERIODIC);
			} else {
				panel = d_inertDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);

				// This is the case of INERT or basic
				if(surf.getName().equals("INERT")) {
					d_profileListBox.setItems(new String[]{HVAC, MIRROR, OPEN, INERT, PERIODIC});
					d_profileListBox.setSelectedItem(INERT);
				}
				// Runs even after INERT was chosen above; when BASIC is not in the list just set,
				// this selection presumably has no effect, leaving INERT selected.
				d_profileListBox.setSelectedItem(BASIC);
			}
		} else if(surfDesc instanceof LayeredSurfDesc) {
			LayeredSurfDesc desc = (LayeredSurfDesc)surfDesc;

			// The layered kind shows d_geomPanel as its tab but loads and saves
			// d_GeomPanelLayered.
			d_tabs.addTab(LAYERS, d_layersPanel);
			d_layersPanel.loadData(desc.d_surfComp);
			d_layerPropPanel.loadData(desc);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
			d_reactionPanel.loadData(desc.d_iReac, desc.d_burnAway);
			d_reactionPanel.allowBurnAway(true);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_GeomPanelLayered.loadData(desc.d_geometry);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_specInjPanel.loadData(desc.d_specInj);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_partInjPanel.loadData(desc.d_partInj);

			// Selecting the profile is done before the thermal data is loaded, as in the other
			// branches; selection may fire listeners that touch the panels, and loading last keeps
			// the surface's own values.
			d_profileListBox.setSelectedItem(LAYERED);

			d_thermalPanel.loadData(desc.d_temperature);
		} else if(surfDesc instanceof LeakSurfDesc) {
			d_tabs.addTab(LEAK, d_leakPanel);
			d_leakPanel.loadData((LeakSurfDesc)surfDesc);
			d_profileListBox.setSelectedItem(LEAK);
		} else if(surfDesc instanceof InFlowSurfDesc) {
			d_tabs.add(AIR_FLOW, d_airFlowPanel);
			// The flag passed to the air flow panel is true for exhaust and supply and false for
			// the general kind.
			d_airFlowPanel.loadData(((InFlowSurfDesc)(surf.getSurfDesc())).d_airFlow, true);
			d_tabs.add(THERMAL, d_thermalPanel);
			d_profileListBox.setSelectedItem(EXHAUST);
			d_thermalPanel.loadData(((InFlowSurfDesc)(surf.getSurfDesc())).d_temperature);
		} else if(surfDesc instanceof BlowerSurfDesc) {
			d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
			BlowerSurfDesc desc = (BlowerSurfDesc)surfDesc;
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			
			d_partInjPanel.loadData(desc.d_partInj);
			d_airFlowPanel.loadData(desc.d_airFlow, true);
			d_profileListBox.setSelectedItem(SUPPLY);
			d_thermalPanel.loadData(desc.d_tempReg);
			d_geomPanel.loadData(desc.d_geometry);
		} else if(surfDesc instanceof BurnerSurfDesc) {
			d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
			BurnerSurfDesc burnerSurf = (BurnerSurfDesc) surf.getSurfDesc();
			d_burnerPanel.loadData(burnerSurf.d_heatRelease);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);

			d_partInjPanel.loadData(burnerSurf.d_partInj);
			d_profileListBox.setSelectedItem(BURNER);
			d_thermalPanel.loadData(burnerSurf.d_temperature);
			d_geomPanel.loadData(burnerSurf.d_geometry);
		} else if(surfDesc instanceof GeneralSurfDesc) {
			d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
			d_airFlowPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_airflow, false);
			d_geomPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_geometry);
			d_specInjPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_specInj);
			d_partInjPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_partInj);
			d_burnerPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_heatRelease);
			d_profileListBox.setSelectedItem(GENERAL);
			d_thermalPanel.loadData(((GeneralSurfDesc) surf.getSurfDesc()).d_tempReg);
		} else if (surfDesc instanceof ConstantTempSurfDesc) {
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			d_partInjPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_partInj);
			d_geomPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_geometry);
			d_profileListBox.setSelectedItem(CONSTANT_TEMP);
			d_thermalPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_tempReg);
		} else {
			d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
			d_profileListBox.setSelectedIndex(0);
		}
		
		// The Advanced tab is always added last, after whatever tabs the surface kind needs.
		d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
		d_advancedPanel.clear();
		d_advancedPanel.load(Collections.singleton(surf), 
				new CustomFDSPanel.AdvPropWrapper(surf.isForceWrite(), 1));

		// The remembered panel may not be among the new tabs when the surface kind differs;
		// JTabbedPane then throws IllegalArgumentException, and the selection is simply left at
		// its default.
		try {
			d_tabs.setSelectedComponent(selectedPanel);
		} catch(IllegalArgumentException e) {
			// do nothing
		}

		d_profileListBox.revalidate();
	}

	private void clearPanels() {
		d_airFlowPanel.loadData(null, true);
		d_specInjPanel.loadData(null);
		d_partInjPanel.loadData(null);
		d_reactionPanel.loadData(null, false);
		d_layerPropPanel.loadData(null);
		d_layersPanel.loadData(null);
		d_burnerPanel.loadData(null);
		d_leakPanel.loadData(null);
		d_geomPanel.loadData(null);
	}

	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Holds the combo box and roughness field for the tangential boundary condition; roughness is
	 * shown only for the default slip choice.
	 */
	private static class SlipData {
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");		
		private final String ROUGH_SLIP = Intl.intl("Default Slip");
		

		private final guiComboBox<String> d_slipCB = new guiComboBox<String>(ROUGH_SLIP, FREE_SLIP, NO_SLIP);
		private final guiLabel d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
		private final ValueField<UnitDouble> d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(0));

		public SlipData() {
			d_slipCB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED)
						updateRoughVis();
				}
			});

			// Set visibility once at construction, since the listener fires only on later changes.
			updateRoughVis();
		}

		private void updateRoughVis() {
			boolean vis = (d_slipCB.getSelectedItem() == ROUGH_SLIP);
			d_roughnessLbl.setVisible(vis);
			d_roughnessFld.setVisible(vis);
		}

		public void add(GridBagHelper gb) {
			gb.addRow(Intl.intl("Tangential Boundary Condition:"), d_slipCB, d_roughnessLbl, d_roughnessFld, 1.0);
		}

		public void loadData(ISlip slip) {
			// Roughness is reset to 0 m first so that a non-rough slip, or a null one, does not
			// keep the previous surface's value; a null slip also leaves the combo selection
			// unchanged.
			d_roughnessFld.setValue(new UnitDouble(0.0, SI.METER));

			if(slip instanceof ISlip.FreeSlip) {
				d_slipCB.setSelectedItem(FREE_SLIP);
			} else if(slip instanceof ISlip.NoSlip) {
				d_slipCB.setSelectedItem(NO_SLIP);
			} else if(slip instanceof ISlip.RoughSlip) {
				d_slipCB.setSelectedItem(ROUGH_SLIP);
				ISlip.RoughSlip rs = (ISlip.RoughSlip)slip;
				d_roughnessFld.setValue(rs.roughness);
			}
		}

		public ISlip saveData() {
			String selItem = d_slipCB.getSelectedItem();
			// Identity comparison works because the combo was built from these same string fields.
			if(selItem == FREE_SLIP) {
				return ISlip.FREE_SLIP;
			} else if(selItem == NO_SLIP) {
				return ISlip.NO_SLIP;
			} else if(selItem == ROUGH_SLIP) {
				return new ISlip.RoughSlip(d_roughnessFld.getValue());
			} else {
				assert(false);
				return null;
			}
		}
	}

	/**
	 * Wraps a single heat release panel, anchored top-left with glue filling the rest of the
	 * space.
	 */
	private class BurnerPanel extends guiPanel {
		private static final long serialVersionUID = 1193142382148046525L;
		private final HRPanel d_hrPanel;
		
		public BurnerPanel() {
			setLayout(new GridBagLayout());
			d_hrPanel = new HRPanel(HEAT_RELEASE);
			GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.addGlue(this);
		}
		
		public HeatRelease getHeatRelease() {
			return d_hrPanel.saveData();
		}
		
		public void loadData(HeatRelease hr) {
			d_hrPanel.loadData(hr);
		}
	}
}
