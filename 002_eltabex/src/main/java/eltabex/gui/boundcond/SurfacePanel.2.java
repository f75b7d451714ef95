package eltabex.gui.boundcond;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.appearance.MaterialBtn;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.IObservable;
import melvotra.util.IObserver;

public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	private final guiComboBox<String> d_profileListBox;
	private final JTabbedPane d_tabs;
	private final guiDialog d_parent;
	private final SurfacePanel d_surfPanel;
	private final BurnerPanel d_burnerPanel;
	private final SpecInjPanel d_specInjPanel;
	private final PartInjPanel d_partInjPanel;
	private final ThermalPanel d_thermalPanel;	
	private final GeomPanel d_geomPanel;
	private final GeomPanelLayered d_GeomPanelLayered;
	private final AirFlowPanel d_airFlowPanel;
	private final ReactionPanel d_reactionPanel;
	private final LayersPanel d_layersPanel;
	private final LayersPropPanel d_layerPropPanel;
	private final ItemListener d_surfTypeItemListener;
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;
	private final guiPanel d_inertDescPanel;
	private final guiPanel d_mirroredDescPanel;
	private final guiPanel d_hvacDescPanel;
	private final guiPanel d_openDescPanel;
	private final guiPanel d_adiabaticDescPanel;
	private final guiPanel d_periodicDescPanel;
	private final ChangeListener d_layeredGeomListener;
	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	private Surface d_currentSurf;
	private ExSpecList d_exSpecList;
	public final static String INERT = Intl.intl("Inert");
	public final static String BASIC = Intl.intl("Basic");
	public final static String ADIABATIC = Intl.intl("Adiabatic");
	public final static String MIRROR = Intl.intl("Mirror");
	public final static String OPEN = Intl.intl("Open");
	public final static String HVAC = Intl.intl("HVAC");
	public final static String PERIODIC = Intl.intl("Periodic");
	public final static String BURNER = Intl.intl("Burner");
	public final static String CONSTANT_TEMP = Intl.intl("Heater / Cooler");
	public final static String GENERAL = Intl.intl("General Surface");
	public final static String LAYERED = Intl.intl("Layered");
	public final static String SUPPLY = Intl.intl("Supply");
	public final static String EXHAUST = Intl.intl("Exhaust");
	
	public final static String AIR_FLOW = Intl.intl("Air Flow");
	public final static String LEAK = Intl.intl("Air Leak");
	public final static String SPECIES_INJECTION = Intl.intl("Species Injection");
	public final static String PARTICLE_INJECTION = Intl.intl("Particle Injection");
	public final static String HEAT_RELEASE = Intl.intl("Heat Release");
	public final static String GEOMETRY = Intl.intl("Geometry");
	public final static String THERMAL = Intl.intl("Thermal");
	public final static String LAYERS = Intl.intl("Material Layers");
	
	/**
	 * Wraps the heat release editor for the Burner and General types. Loading and saving pass
	 * straight through to the inner HRPanel.
	 */
	private class BurnerPanel extends guiPanel {
		private static final long serialVersionUID = 1193142382148046525L;
		
		private final HRPanel d_hrPanel;
		
		public BurnerPanel() {
			this.setLayout(new GridBagLayout());
			d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
			GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 
					0, 0, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.addGlue(this);
		} 
		
		/**
		 * Builds a HeatRelease from the current field values each time it is called.
		 */
		public HeatRelease getHeatRelease() {
			return d_hrPanel.saveData();
		}
		
		public void loadData(HeatRelease hr) {
			d_hrPanel.loadData(hr);
		}
	}
	
	public SurfacePanel(guiDialog parent) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		d_surfMgr = pyMod.getSurfaceMgr();
		d_matMgr = pyMod.getMaterialMgr();
		d_exSpecList = pyMod.getExSpecList();
		d_surfPanel = this;
		setLayout(new GridBagLayout());
		d_parent = parent;
		guiLabel labSurfID = new guiLabel(Intl.intl("Surface ID:"));
		labSurfID.setToolTipText("ID");
		d_surfID =  new guiTextField();
		// The ID is shown here but cannot be edited in this panel.
		d_surfID.setEditable(false);
		
		guiLabel labFYI = new guiLabel(Intl.intl("Description:"));
		labFYI.setToolTipText("FYI");
		d_fyi = new guiTextField();
		
		guiLabel labColor = new guiLabel(Intl.intl("Color:"));
		String colortt = "<html>" + 
		Intl.intl("Specifies the color of objects using this surface in the absense<br>" +
				"of an appearance and object color.") + "</html>";
		labColor.setToolTipText(colortt);
		
		d_color = new ColorButton();
		d_color.setMinimumSize(d_color.getPreferredSize());
		d_color.addObserver(d_comm);
		
		guiLabel labAppearance = new guiLabel(Intl.intl("Appearance:"));
		String apptt = "<html>" +
			Intl.intl("Controls how objects using this surface appear in the 3D and 2D<br>" +
				"views when appearances are enabled.") + "</html>";
		labAppearance.setToolTipText(apptt);
		
		d_appearance = new MaterialBtn(true);
		d_appearance.setMinimumSize(d_appearance.getPreferredSize());
		// Appearance changes are forwarded to d_comm with the same argument, so they count as
		// edits of this panel just like colour changes.
		d_appearance.addObserver(new IObserver() {
			@Override
			public void update(IObservable source, Object arg) {
				d_comm.touch(arg);
			}
		}, false);
		d_burnerPanel = new BurnerPanel();
		
		d_specInjPanel = new SpecInjPanel();
		d_partInjPanel = new PartInjPanel();
		d_airFlowPanel = new AirFlowPanel();
		d_reactionPanel = new ReactionPanel();
		d_layersPanel = new LayersPanel();
		d_layerPropPanel = new LayersPropPanel();
		d_leakPanel = new LeakPanel();
		d_thermalPanel = new ThermalPanel();
		d_geomPanel = new GeomPanel();
		d_GeomPanelLayered = new GeomPanelLayered();
		// The custom FDS text panel is created once and shared by every surface type, as the last
		// tab.
		d_advancedPanel = new CustomFDSPanel(7);
		
		// Descriptive panels for surface types without editable properties
		d_inertDescPanel = new guiPanel();
		GridBagHelper gbh = new GridBagHelper(d_inertDescPanel, true);
		MultiLineLabel lbl = new MultiLineLabel(Intl.intl(
				"The default FDS boundary condition representing a smooth wall " +
				"with fixed temperature, TMPA, and emissivity, 0.9. Radiative and " +
				"convective heat transfer is calculated."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		d_openDescPanel = new guiPanel();
		gbh = new GridBagHelper(d_openDescPanel, true);
		lbl = new MultiLineLabel(Intl.intl(
				"An FDS surface representing an opening on the boundary of the computational domain."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		d_mirroredDescPanel = new guiPanel();
		gbh = new GridBagHelper(d_mirroredDescPanel, true);
		lbl = new MultiLineLabel(Intl.intl(
				"An FDS surface used to denote a symmetry plane across which the " +
				"flow is exactly opposite on the other side."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		d_hvacDescPanel = new guiPanel();
		gbh = new GridBagHelper(d_hvacDescPanel, true);
		lbl = new MultiLineLabel(Intl.intl(
				"An FDS surface used to denote vents that connect an HVAC system to the " +
				"computational mesh."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		d_adiabaticDescPanel = new guiPanel();
		gbh = new GridBagHelper(d_adiabaticDescPanel, true);
		lbl = new MultiLineLabel(Intl.intl(
				"A surface where there is no net heat transfer. " +
				"FDS internally calculates the wall temperature to assure the sum of " +
				"the radiative and convective heat flux is zero."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		d_periodicDescPanel = new guiPanel();
		gbh = new GridBagHelper(d_periodicDescPanel, true);
		lbl = new MultiLineLabel(Intl.intl(
				"An FDS surface which can be used with vents on the boundary " +
				"of the domain to define a periodic boundary condition."));
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC));
		lbl.setPreferredWidth(400);
		gbh.addRow(lbl);
		gbh.finalizeRows();
		
		int r = 0;
		
		GridBagUtil.add(this, labSurfID, 0, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_surfID, 1, r++, 3, 1, 
						0, 0, 6, 1, 2, 1.0, 0.0, 17);
		
		GridBagUtil.add(this, labFYI, 0, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_fyi, 1, r++, 3, 1, 
						0, 0, 6, 1, 2, 1.0, 0.0, 17);
		
		GridBagUtil.add(this, labColor, 0, r, 1, 1,
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_color, 1, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0);
		
		GridBagUtil.add(this, labAppearance, 2, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_appearance, 3, r++, 1, 1, 
				0, 0, 6, 12, 0, 1.0, 0.0);
		
		// Keeps the layered geometry tab's thickness label current. Thickness depends on the
		// layers edited on another tab, so the label is refreshed each time the Geometry tab
		// becomes the selected one.
		d_layeredGeomListener = new ChangeListener() {
		      public void stateChanged(ChangeEvent e) {
			        // No tab selected
		    	  if (d_tabs.getSelectedIndex() == -1) {
		    		  return;
		    	  }
			        // The tab is matched by its title, so GEOMETRY must stay the exact title used
			        // when the tab is added.
			        if (d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)) {

			        d_GeomPanelLayered.updateThicknessLbl();
			        }
		  }

		};		

		// Rebuilds the tab set whenever the surface type combo reports an item. Every branch
		// clears all tabs first, so the shared sub-panels are re-added fresh and never sit in two
		// tabs. "Advanced" is always added last.
		d_surfTypeItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				String choice = e.getItem().toString();
				// removeAll leaves no tab selected. The layered geometry listener checks for index
				// -1 for this reason.
				d_tabs.removeAll();
				// The geometry listener is detached every time and only re-attached for LAYERED.
				// This keeps it from being registered twice, and keeps it from firing for a
				// non-layered geometry tab.
				d_tabs.removeChangeListener(d_layeredGeomListener);
				// Switching type counts as an edit by default. Each branch clears the flag again
				// when the chosen type matches the class of the surface's current description, so
				// re-showing the stored type is not a change.
				setModified(true);
				if (LAYERED.equals(choice)) {
					d_tabs.addTab(LAYERS, d_layersPanel);
					d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
					// Attached only after the first tabs are added, so building the tab set does
					// not trigger a thickness update.
					d_tabs.addChangeListener(d_layeredGeomListener);
					d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
					// Burn-away is enabled here, in the layered branch.
					d_reactionPanel.allowBurnAway(true);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					// Species injection options are set here, in the layered branch.
					d_specInjPanel.setInjectionOptions(true, true);
					// d_currentSurf must be non-null before any item event, or this check throws.
					if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
						setModified(false);
					}
				} else if (EXHAUST.equals(choice)) {
					d_tabs.add(AIR_FLOW, d_airFlowPanel);
					// Exhaust hides the extra-species mass flux option. Supply shows it.
					d_airFlowPanel.enableExSpecMassFlux(false);
					// Exhaust restricts the velocity field to values above zero, as Supply and
					// General do.
					d_airFlowPanel.setVelAboveZeroOnly(true);
					d_airFlowPanel.setSurfaceDescription(choice);
					d_tabs.add(THERMAL, d_thermalPanel);
					if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc) {
						setModified(false);
					}					
				} else if (SUPPLY.equals(choice)) {
					d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					// Refreshes the blower state after the air flow tab is added. Supply and
					// General both do this. Exhaust does not.
					d_airFlowPanel.updateBlower();
					d_airFlowPanel.enableExSpecMassFlux(true);
					d_airFlowPanel.setVelAboveZeroOnly(true);
					d_airFlowPanel.setSurfaceDescription(choice);
					if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc) {
						setModified(false);
					}
				} else if (CONSTANT_TEMP.equals(choice)) {
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc) {
						setModified(false);
					}
				} else if (GENERAL.equals(choice)) {
					d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_airFlowPanel.updateBlower();
					d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);

					d_airFlowPanel.setVelAboveZeroOnly(true);
					d_airFlowPanel.setSurfaceDescription(choice);
					if (d_currentSurf.getSurfDesc() instanceof GeneralSurfDesc) {
						setModified(false);
					}
				} else if (BURNER.equals(choice)) {
					d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
						setModified(false);
					}
				} else if (LEAK.equals(choice)) {
					d_tabs.addTab(LEAK, d_leakPanel);
					if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc) {
						setModified(false);
					}
				} else {
					// INERT and BASIC share the same description.
					if (INERT.equals(choice) || BASIC.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_inertDescPanel);
					} else if (OPEN.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_openDescPanel);
					} else if (HVAC.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_hvacDescPanel);
					} else if (MIRROR.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_mirroredDescPanel);
					} else if (ADIABATIC.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_adiabaticDescPanel);
					} else if (PERIODIC.equals(choice)) {
						d_tabs.addTab(Intl.intl("Properties"), d_periodicDescPanel);
					} else {
						d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
					}
				}
				d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
				// The thermal panel is told the type name after the tabs are built, including for
				// types that do not show a thermal tab.
				d_thermalPanel.setSurfDesc(choice);
			}
		};
		// Only these types are offered. The description-only branches above also cover names that
		// are not in this list.
		d_profileListBox = new guiComboBox<String>(BASIC, BURNER, GENERAL, CONSTANT_TEMP, 
				SUPPLY, EXHAUST, LAYERED, LEAK);
		// The listener is attached after the items are added. It uses d_tabs, which is assigned
		// further down, so no item event may fire before d_tabs exists.
		d_profileListBox.addItemListener(d_surfTypeItemListener);
		guiLabel surfTypeLab = new guiLabel(Intl.intl("Surface Type") + ":");
		GridBagUtil.add(this, surfTypeLab, 0, r,
				1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 
						0, 0, 6, 12, 0, 0.0, 0.0, 17);

		// Starts with a single empty "Properties" tab until a type is chosen.
		d_tabs = new JTabbedPane();
		d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
		// Sized to fit the largest of the editable panels. This keeps the pane from resizing as
		// the type changes and tabs are swapped.
		d_tabs.setPreferredSize(
				PyroGuiUtil.determineMinimumTabbedPaneSize(
								d_burnerPanel,
								d_specInjPanel,
								d_partInjPanel,
								d_airFlowPanel,
								d_reactionPanel,
								d_layersPanel,
								d_layerPropPanel,
								d_leakPanel,
								d_thermalPanel							
								)
				);
		
		// The tab pane spans all columns and takes all extra width and height.
		GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0,0,0,0,1, 1.0, 1.0);
		// The editor starts disabled and unmodified. Adding components above must not leave the
		// modified flag set.
		setEnabled(false);
		setModified(false);

	}

}
