/*
 * Edits one Surface in a Swing panel: fixed fields for ID, description, color and appearance sit
 * above a surface-type combo and a tabbed pane whose tabs depend on the chosen type. init hands a
 * surface to loadSurface, which resets every sub-panel, builds the tabs from the class of the
 * surface's descriptor and fills them; after that, changing the type runs d_surfTypeItemListener,
 * which rebuilds the tabs for the new type. preview and commit both go through saveSurface, which
 * reads the selected type and builds a new descriptor from the saveData methods of the visible
 * sub-panels. The inner panels share the outer fields d_tabs, d_currentSurf, d_currentUS and each
 * other, so the type listener reads d_currentSurf, AirFlowPanel drives SpecInjPanel and the
 * layered geometry panel reads LayersPanel. validateData checks only the sub-panels that are
 * currently tabs.
 */
package eltabex.gui.boundcond;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;
import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.appearance.MaterialBtn;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import java.awt.Font;
import java.awt.event.ItemEvent;
import javax.swing.event.ChangeEvent;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.gui.PyroGuiUtil;
import melvotra.gui.GridBagHelper;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiLabel;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import org.jscience.physics.units.SI;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.Pair;
import melvotra.util.Task;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import org.jscience.physics.units.Unit;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.DefaultTableClipboard;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Global;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.EventObject;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTextField;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.particle.Particle;
import eltabex.gui.comboboxes.ParticleComboBox;
import melvotra.gui.Modifiable;
import melvotra.gui.guiCheckBox;
import melvotra.gui.table.guiDefaultTableModel;
import eltabex.domain.boundcond.surf.TempRegulation;
import melvotra.gui.guiButtonGroup;
import java.awt.Dimension;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import eltabex.domain.SimParams;
import eltabex.domain.SimParams.Environment;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.AirFlow.AtmosphericProf;
import eltabex.domain.boundcond.surf.AirFlow.ExSpecMassFlux;
import eltabex.domain.boundcond.surf.AirFlow.IProfile;
import eltabex.domain.boundcond.surf.AirFlow.NormalVel;
import eltabex.domain.boundcond.surf.AirFlow.ParabolicProf;
import eltabex.domain.boundcond.surf.AirFlow.Rate;
import eltabex.domain.boundcond.surf.AirFlow.TopHatProf;
import eltabex.domain.boundcond.surf.AirFlow.TotalMassFlux;
import eltabex.domain.boundcond.surf.AirFlow.VolumeFlux;
import melvotra.gui.ComponentGroup;
import melvotra.gui.format.UnitDoubleFormat;
import java.awt.CardLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.variant.Variant;
import melvotra.gui.guiSeparator;
import java.awt.Color;
import javax.swing.SwingConstants;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.VariantEditor;
import eltabex.gui.comboboxes.ZoneComboBox;
import melvotra.util.DoubleVR;
import java.awt.Window;
import java.util.Set;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import eltabex.domain.boundcond.mat.Material;
import melvotra.gui.table.ResizableTableModel;
import melvotra.util.CSVLineParser;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * SurfacePanel
 * This is the GUI panel used for specifying surface properties
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	private static final long serialVersionUID = -5319937567981882745L;
	/**
	 * Shows the surface name for reference only; it is not editable here, init fills it and
	 * saveSurface never reads it back.
	 */
	private final guiTextField d_surfID;
	/**
	 * Free description text; init loads it from getFYI and saveSurface writes it with setFYI.
	 */
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	/**
	 * Surface-type selector; its items are the type-name constants below, and both saveSurface and
	 * the air-flow panel compare the selection to those constants by identity, so any item put in
	 * must be one of the constants themselves.
	 */
	private final guiComboBox<String> d_profileListBox;
	/**
	 * Holds the tabs for the current type; both the type listener and loadSurface clear and refill
	 * it, and validateData uses indexOfComponent on it to tell whether a sub-panel is in use.
	 */
	private final JTabbedPane d_tabs;
	private final guiDialog d_parent;
	/**
	 * Reference to this panel, set in the constructor, through which SpecInjPanel.validateData
	 * reaches d_tabs and d_specInjPanel.
	 */
	private final SurfacePanel d_surfPanel;
	private final BurnerPanel d_burnerPanel;
	private final SpecInjPanel d_specInjPanel;
	private final PartInjPanel d_partInjPanel;
	private final ThermalPanel d_thermalPanel;
	private final GeomPanel d_geomPanel;
	/**
	 * Geometry panel used only by the layered type; unlike d_geomPanel it shows a total-thickness
	 * label computed from the layers table.
	 */
	private final GeomPanelLayered d_GeomPanelLayered;
	private final AirFlowPanel d_airFlowPanel;
	private final ReactionPanel d_reactionPanel;
	private final LayersPanel d_layersPanel;
	private final LayersPropPanel d_layerPropPanel;
	/**
	 * Rebuilds the tabs whenever the surface-type combo fires an item event.
	 */
	private final ItemListener d_surfTypeItemListener;
	private final LeakPanel d_leakPanel;
	private final CustomFDSPanel d_advancedPanel;
	/**
	 * Read-only description tabs for the surface types that have no editable properties; each
	 * holds one italic label.
	 */
	private final guiPanel d_inertDescPanel;
	private final guiPanel d_mirroredDescPanel;
	private final guiPanel d_hvacDescPanel;
	private final guiPanel d_openDescPanel;
	private final guiPanel d_adiabaticDescPanel;
	private final guiPanel d_periodicDescPanel;
	/**
	 * Read once when the panel is built, so Application.getApp() must already return a EltaBex
	 * instance here or the cast throws ClassCastException. Later unit system changes are not
	 * picked up by this initializer.
	 */
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp())
			.getUnitSystem();
	/**
	 * Refreshes the layered thickness label when the Geometry tab becomes selected; it is attached
	 * to d_tabs only while the layered tab set is shown.
	 */
	private final ChangeListener d_layeredGeomListener;

	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	/**
	 * Surface most recently passed to loadSurface; the type listener reads its descriptor, so it
	 * must be set before that listener can fire.
	 */
	private Surface d_currentSurf;
	/**
	 * Species list from the mediator at construction; SpecInjPanel.loadData builds one table row
	 * per entry.
	 */
	private ExSpecList d_exSpecList;

	// Surface type names
	public static final String INERT = Intl.intl("Inert");
	public static final String BASIC = Intl.intl("Basic");
	public static final String ADIABATIC = Intl.intl("Adiabatic");
	public static final String MIRROR = Intl.intl("Mirror");
	public static final String OPEN = Intl.intl("Open");
	public static final String HVAC = Intl.intl("HVAC");
	public static final String PERIODIC = Intl.intl("Periodic");
	public static final String BURNER = Intl.intl("Burner");
	public static final String CONSTANT_TEMP = Intl
			.intl("Heater / Cooler");
	public static final String GENERAL = Intl.intl("General Surface");
	public static final String LAYERED = Intl.intl("Layered");

	/**
	 * Type names for the air-flow types: SUPPLY maps to BlowerSurfDesc and EXHAUST to
	 * InFlowSurfDesc in saveSurface.
	 */
	public static final String SUPPLY = Intl.intl("Supply");
	public static final String EXHAUST = Intl.intl("Exhaust");

	/**
	 * Tab titles; the layered geometry listener finds its tab by comparing the selected title with
	 * GEOMETRY.
	 */
	public static final String AIR_FLOW = Intl.intl("Air Flow");
	public static final String AIR_DUCT = Intl.intl("Air Duct");
	public static final String LEAK = Intl.intl("Air Leak");
	public static final String SPECIES_INJECTION = Intl
			.intl("Species Injection");
	public static final String PARTICLE_INJECTION = Intl
			.intl("Particle Injection");
	public static final String HEAT_RELEASE = Intl.intl("Heat Release");
	public static final String GEOMETRY = Intl.intl("Geometry");
	public static final String TEMPERATURE = Intl.intl("Temperature");
	public static final String THERMAL = Intl.intl("Thermal");

	public static final String ADVANCED = Intl.intl("Advanced");
	public static final String LAYERS = Intl.intl("Material Layers");

	/**
	 * Options of the thermal boundary-condition combo in ThermalPanel; CALC_TEMP_OPT is offered
	 * only for the layered type.
	 */
	public static final String CALC_TEMP_OPT = Intl
			.intl("Temperature Calculated");
	public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
	public static final String FIXED_TEMP_OPT = Intl
			.intl("Fixed Temperature");

	/**
	 * Heat-flux options of the same combo; TOTALFLUX_OPT also enables the surface temperature and
	 * convective flux inputs.
	 */
	public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
	public static final String TOTALFLUX_OPT = Intl
			.intl("Total Heat Flux");

	/**
	 * The panel used to specify the heat release of a burner surface
	 */
	private class BurnerPanel extends guiPanel {
		private static final long serialVersionUID = 1193142382148046525L;
		/**
		 * Single heat-release editor; getHeatRelease and loadData both delegate to it.
		 */
		private final HRPanel d_hrPanel;

		public BurnerPanel() {
			// Setup top level
			setLayout(new GridBagLayout());

			// Add main heat release panels
			d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
			// Literal fill and anchor codes passed to GridBagUtil here and below are
			// GridBagConstraints values: 0 is NONE, 1 is BOTH, 2 is HORIZONTAL and 17 is WEST, as
			// the inner panels that use the named constants show.
			GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0,
					0.0, 0.0, GridBagConstraints.WEST);
			// Glue pushes the heat-release block to the top-left of the tab.
			GridBagUtil.addGlue(this);
		}

		/**
		 * Builds a fresh HeatRelease from the current field values on each call.
		 */
		public HeatRelease getHeatRelease() {
			return d_hrPanel.saveData();
		}

		/**
		 * A null argument resets the fields to HeatRelease defaults.
		 */
		public void loadData(HeatRelease hr) {
			d_hrPanel.loadData(hr);
		}
}
	
	/**
	 * Builds every sub-panel once and reuses them across surfaces and type changes. The listeners
	 * defined below read d_tabs when they fire, so they must not fire before d_tabs is assigned
	 * further down.
	 */
	public SurfacePanel(guiDialog parent) {
		// The managers and species list are taken from the mediator once, when the panel is built.
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		d_surfMgr = pyMod.getSurfaceMgr();
		d_matMgr = pyMod.getMaterialMgr();
		d_exSpecList = pyMod.getExSpecList();
		d_surfPanel = this;
		setLayout(new GridBagLayout());
		d_parent = parent;
		// Tooltips on the labels give the name of the matching input keyword.
		guiLabel labSurfID = new guiLabel(Intl.intl("Surface ID:"));
		labSurfID.setToolTipText("ID");
		d_surfID =  new guiTextField();
		// The surface ID is shown but cannot be changed from this panel.
		d_surfID.setEditable(false);
		
		guiLabel labFYI = new guiLabel(Intl.intl("Description:"));
		labFYI.setToolTipText("FYI");
		d_fyi = new guiTextField();
		
		guiLabel labColor = new guiLabel(Intl.intl("Color:"));
		String colortt = "<html>" + 
		Intl.intl("Specifies the color of objects using this surface in the absense<br>" +
				"of an appearance and object color.") + "</html>";
		labColor.setToolTipText(colortt);
		
		// Minimum size is pinned to the preferred size so the button does not shrink in the grid.
		d_color = new ColorButton();
		d_color.setMinimumSize(d_color.getPreferredSize());
		// Color changes are reported to the panel's d_comm observer; appearance changes are
		// forwarded to it by the observer below.
		d_color.addObserver(d_comm);
		
		guiLabel labAppearance = new guiLabel(Intl.intl("Appearance:"));
		String apptt = "<html>" +
			Intl.intl("Controls how objects using this surface appear in the 3D and 2D<br>" +
				"views when appearances are enabled.") + "</html>";
		labAppearance.setToolTipText(apptt);
		
		d_appearance = new MaterialBtn(true);
		d_appearance.setMinimumSize(d_appearance.getPreferredSize());
		// Forwards each appearance change to d_comm.touch with the same argument.
		d_appearance.addObserver(new IObserver() {
			@Override
			public void update(IObservable source, Object arg) {
				d_comm.touch(arg);
			}
		}, false);
		// All sub-panels are built up front; the type listener and loadSurface only add and remove
		// them as tabs.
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
		// Advanced tab; loadSurface fills it and saveSurface writes its values back for any
		// surface type.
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
		
		// Grid row counter for the header rows; each row's last add call advances it with r++.
		int r = 0;
		
		GridBagUtil.add(this, labSurfID, 0, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		// The ID field spans three columns with weightx 1.0 so it takes the extra width.
		GridBagUtil.add(this, d_surfID, 1, r++, 3, 1, 
						0, 0, 6, 1, 2, 1.0, 0.0, 17);
		
		GridBagUtil.add(this, labFYI, 0, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_fyi, 1, r++, 3, 1, 
						0, 0, 6, 1, 2, 1.0, 0.0, 17);
		
		// Color and appearance share one row: label, button, label, button in columns 0 to 3.
		GridBagUtil.add(this, labColor, 0, r, 1, 1,
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_color, 1, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0);
		
		GridBagUtil.add(this, labAppearance, 2, r, 1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_appearance, 3, r++, 1, 1, 
				0, 0, 6, 12, 0, 1.0, 0.0);
		
		// Only runs while the layered tab set is shown, because the type listener adds it only in
		// the LAYERED branch.
		d_layeredGeomListener = new ChangeListener() {
		      public void stateChanged(ChangeEvent e) {
			        // No tab selected
		    	  if (d_tabs.getSelectedIndex() == -1) {
		    		  return;
		    	  }
			        // Title match on GEOMETRY picks the layered geometry tab, the only geometry
			        // tab present while this listener is attached.
			        if (d_tabs.getTitleAt(d_tabs.getSelectedIndex()).equals(GEOMETRY)) {

			        d_GeomPanelLayered.updateThicknessLbl();
			        }
		  }

		};		

		// Rebuilds the tab set for the type carried by the event. It marks the panel modified,
		// then clears the flag when the current surface's stored descriptor is already of the
		// chosen kind, so selecting the saved type again does not count as an edit. It does not
		// check e.getStateChange(), so the event item alone decides the tabs.
		d_surfTypeItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				String choice = e.getItem().toString();
				// Clearing the tabs and detaching the layered listener on every change keeps that
				// listener registered at most once, since only the LAYERED branch adds it back.
				d_tabs.removeAll();
				d_tabs.removeChangeListener(d_layeredGeomListener);
				// Assumed changed until a branch finds the stored descriptor matches the chosen
				// type.
				setModified(true);
				if (LAYERED.equals(choice)) {
					d_tabs.addTab(LAYERS, d_layersPanel);
					d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
					// Attached only after the layered Geometry tab exists, so the title check in
					// the listener can find it.
					d_tabs.addChangeListener(d_layeredGeomListener);
					d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
					d_reactionPanel.allowBurnAway(true);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					// Layered surfaces allow both mass-fraction and mass-flux species injection,
					// so both radio buttons are enabled and shown.
					d_specInjPanel.setInjectionOptions(true, true);
					// Reads d_currentSurf without a null check, so this listener must not fire
					// before loadSurface has set it.
					if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc) {
						setModified(false);
					}
				} else if (EXHAUST.equals(choice)) {
					// Exhaust has no species injection or geometry tab; the individual-species
					// mass flux option is hidden and the flow fields accept only values above
					// zero.
					d_tabs.add(AIR_FLOW, d_airFlowPanel);
					d_airFlowPanel.enableExSpecMassFlux(false);
					d_airFlowPanel.setVelAboveZeroOnly(true);
					// Makes the total mass flux option visible for exhaust.
					d_airFlowPanel.setSurfaceDescription(choice);
					d_tabs.add(THERMAL, d_thermalPanel);
					if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc) {
						setModified(false);
					}					
				} else if (SUPPLY.equals(choice)) {
					// Supply shows the injection tabs; updateBlower then makes the species panel
					// accept only mass flux or only mass fraction, depending on whether the
					// individual-species flow option is selected.
					d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					d_airFlowPanel.updateBlower();
					d_airFlowPanel.enableExSpecMassFlux(true);
					d_airFlowPanel.setVelAboveZeroOnly(true);
					// For SUPPLY the total mass flux option is hidden, and a selected one falls
					// back to velocity.
					d_airFlowPanel.setSurfaceDescription(choice);
					if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc) {
						setModified(false);
					}
				} else if (CONSTANT_TEMP.equals(choice)) {
					// Heater/cooler surfaces have thermal, geometry and particle tabs only.
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc) {
						setModified(false);
					}
				} else if (GENERAL.equals(choice)) {
					// General surfaces combine air flow, thermal, geometry, both injections and
					// heat release, and keep total mass flux available.
					d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
					d_airFlowPanel.updateBlower();
					d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);

					d_airFlowPanel.enableExSpecMassFlux(true);
					d_airFlowPanel.setVelAboveZeroOnly(true);
					d_airFlowPanel.setSurfaceDescription(choice);
					if (d_currentSurf.getSurfDesc() instanceof GeneralSurfDesc) {
						setModified(false);
					}
				} else if (BURNER.equals(choice)) {
					// Burner surfaces show heat release first; they have no air-flow or
					// species-injection tab.
					d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
					d_tabs.addTab(THERMAL, d_thermalPanel);
					d_tabs.addTab(GEOMETRY, d_geomPanel);
					d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
					if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc) {
						setModified(false);
					}
				} else if (LEAK.equals(choice)) {
					// The leak type has a single tab holding the zone path.
					d_tabs.addTab(LEAK, d_leakPanel);
					if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc) {
						setModified(false);
					}
				} else {
					// Types without editable properties get their description panel; any other
					// name gets a blank Properties tab.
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
				// Every type ends with the Advanced tab.
				d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
				// Resets the thermal boundary-condition options for the chosen type; for the
				// editable types this also reloads thermal defaults and discards the current
				// thermal entries.
				d_thermalPanel.setSurfDesc(choice);
			}
		};
		// Only the editable types are offered at first; loadSurface swaps in a list of the
		// non-editable kinds when a surface of such a kind is loaded.
		d_profileListBox = new guiComboBox<String>(BASIC, BURNER, GENERAL, CONSTANT_TEMP, 
				SUPPLY, EXHAUST, LAYERED, LEAK);
		d_profileListBox.addItemListener(d_surfTypeItemListener);
		guiLabel surfTypeLab = new guiLabel(Intl.intl("Surface Type") + ":");
		GridBagUtil.add(this, surfTypeLab, 0, r,
				1, 1, 
				0, 0, 6, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 
						0, 0, 6, 12, 0, 0.0, 0.0, 17);

		// A blank placeholder tab is shown until the first surface is loaded.
		d_tabs = new JTabbedPane();
		d_tabs.add(getEmptyPanel(), Intl.intl("Properties"));
		// Preferred size is computed once from the listed sub-panels by PyroGuiUtil; the geometry
		// and description panels are not in the list and do not contribute.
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
		
		// Gridwidth 100 spans all header columns, and weights of 1.0 give the tabs all remaining
		// space.
		GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0,0,0,0,1, 1.0, 1.0);
		// Stays disabled and unmodified until init is given a surface.
		setEnabled(false);
		setModified(false);

	}

	/**
	 * A null surface disables the editor and its tabs. Otherwise loadSurface fills the tabs before
	 * the header fields are set, and predefined surfaces are then disabled as read-only. The flag
	 * is cleared at the end because loading selects a type, which can run the type listener and
	 * mark the panel modified.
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

			// Predefined surfaces are shown but not editable; commit asserts it is never given
			// one.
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
	 * Validates without warnings or tab switching and returns null on failure; otherwise writes
	 * the edits straight into the given surface. The null domain reaches the saveData(PyroMod)
	 * methods, and the shown ones do not read it.
	 */
	public Surface preview(Surface surf) {
		if(!validateData(false, false))
			return null;

		saveSurface(null, surf);

		return surf;
	}

	/**
	 * Writes the edits into the surface inside a one-time task run by the domain's task manager
	 * under the label Edit Surface, then clears the modified flag. Returns the same instance it
	 * was given.
	 */
	public Surface commit(final Surface surf) {
		assert !surf.isPredefined();

		final PyroMod domain = EltaBex.getApp().getMediator();
		Task t = new AOneTimeTask() {
			@Override public void run() {
				// Runs when the task manager executes the task, with the mediator taken before the
				// task was built.
				saveSurface(domain, surf);
			}
		};
		domain.getTaskManager().exec(t, Intl.intl("Edit Surface"));

		setModified(false);

		return surf;
	}

	/**
	 * Copies the header fields, then replaces the surface's descriptor with one built from the
	 * sub-panels that match the selected type. ADIABATIC has no branch here, so a surface with
	 * that selection keeps its existing descriptor. The advanced properties are saved for every
	 * type.
	 */
	public void saveSurface(PyroMod domain, Surface surf) {
		surf.setFYI(d_fyi.getText());
		surf.setColor(d_color.getColor());
		surf.setAppearance(d_appearance.getMaterial());

		// == works because the combo holds the constant instances themselves, not equal copies.
		String choice = d_profileListBox.getSelectedItem();
		if(choice == INERT)
			surf.setSurfDesc(new SurfDescStatic.Inert());
		else if(choice == BASIC)
			surf.setSurfDesc(Surface.newBasicDesc());
		else if(choice == MIRROR)
			surf.setSurfDesc(new SurfDescStatic.Mirror());
		else if(choice == HVAC)
			surf.setSurfDesc(new SurfDescStatic.Hvac());
		else if(choice == OPEN)
			surf.setSurfDesc(new SurfDescStatic.Open());
		else if(choice == PERIODIC)
			surf.setSurfDesc(new SurfDescStatic.Periodic());
		else if(choice == EXHAUST)
			surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData(domain), d_thermalPanel.saveData()));
		else if(choice == LAYERED) {
			// v1 is the list of layers with thickness and composition, v2 the layer-divide value
			// or null.
			Pair<List<SurfComposition.SurfLayer>, Double> layerData = d_layersPanel.saveData();
			// Argument order is internal temperature variant, backing, layer divide, then layers,
			// the reverse of the pair order.
			SurfComposition sc = new SurfComposition(d_layerPropPanel.tempRampInternal(),
													 d_layerPropPanel.backing(),
													 layerData.v2,
													 layerData.v1);
			// The layered descriptor draws on seven sub-panels: geometry, reaction, composition,
			// species and particle injection, burn-away, leak path and thermal data.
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

		// Written for every type, after the descriptor, so the advanced settings apply regardless
		// of the type selected.
		d_advancedPanel.save(Collections.singleton(surf));
	}

	/**
	 * Rebuilds the tabs and fills them from the surface's descriptor, then reselects the tab that
	 * was showing before if it is still present. Thermal data is loaded after the type is selected
	 * in each branch, because selecting the type can run the type listener, whose setSurfDesc call
	 * resets the thermal panel to defaults.
	 */
	private void loadSurface(Surface surf) {
		// Remembered before the tabs are cleared; it is null when no tab was selected.
		guiPanel selectedPanel = (guiPanel) d_tabs.getSelectedComponent();
		d_tabs.removeAll();
		// Set before the combo is touched, because the type listener reads this surface's
		// descriptor.
		d_currentSurf = surf;
		// Puts every editable sub-panel back to defaults so values from the previous surface do
		// not carry over.
		clearPanels();

		ISurfDesc surfDesc = surf.getSurfDesc();
		
		// Starts with the editable type list; the non-editable branch below replaces it.
		d_profileListBox.setItems(new String[]{BASIC, BURNER, GENERAL, CONSTANT_TEMP, SUPPLY, EXHAUST, LAYERED, LEAK});
		
		// Surfaces with a non-editable descriptor can only be switched among the non-editable
		// kinds, so the combo list is replaced and the description panel added directly.
		if(surfDesc instanceof SurfDescStatic.AStatic) {
			JPanel panel = getEmptyPanel();

			// Only an adiabatic descriptor gets ADIABATIC in its list; the lists for the other
			// non-editable kinds leave it out.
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
				// Covers the remaining non-editable descriptors, such as the inert and basic ones.
				panel = d_inertDescPanel;
				d_tabs.addTab(Intl.intl("Properties"), panel);

				// This is the case of INERT or basic
				if(surf.getName().equals("INERT")) {
					// For a surface named exactly INERT, the non-editable list, which has no BASIC
					// entry, is installed and INERT selected before the BASIC selection below.
					d_profileListBox.setItems(new String[]{HVAC, MIRROR, OPEN, INERT, PERIODIC});
					d_profileListBox.setSelectedItem(INERT);
				}
				d_profileListBox.setSelectedItem(BASIC);
			}
		} else if(surfDesc instanceof LayeredSurfDesc) {
			// The layered descriptor's parts are public fields, each loaded into its own
			// sub-panel.
			LayeredSurfDesc desc = (LayeredSurfDesc)surfDesc;

			// The layered kind shows, loads and saves d_GeomPanelLayered, as the type listener does.
			d_tabs.addTab(LAYERS, d_layersPanel);
			d_layersPanel.loadData(desc.d_surfComp);
			d_tabs.addTab(Intl.intl("Surface Props"), d_layerPropPanel);
			// The property panel takes the whole descriptor because it needs both the composition
			// and the leak path.
			d_layerPropPanel.loadData(desc);
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(Intl.intl("Reaction"), d_reactionPanel);
			// The burn-away checkbox is shown for layered surfaces.
			d_reactionPanel.loadData(desc.d_iReac, desc.d_burnAway);
			d_reactionPanel.allowBurnAway(true);
			d_tabs.addTab(GEOMETRY, d_GeomPanelLayered);
			d_GeomPanelLayered.loadData(desc.d_geometry);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_specInjPanel.loadData(desc.d_specInj);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_partInjPanel.loadData(desc.d_partInj);

			d_profileListBox.setSelectedItem(LAYERED);

			d_thermalPanel.loadData(desc.d_temperature);
		} else if(surfDesc instanceof LeakSurfDesc) {
			d_tabs.addTab(LEAK, d_leakPanel);
			// The leak panel reads the zone path out of the descriptor.
			d_leakPanel.loadData((LeakSurfDesc)surfDesc);
			d_profileListBox.setSelectedItem(LEAK);
		} else if(surfDesc instanceof InFlowSurfDesc) {
			d_tabs.add(AIR_FLOW, d_airFlowPanel);
			// True keeps the flow fields limited to values above zero while loading.
			d_airFlowPanel.loadData(((InFlowSurfDesc)(surf.getSurfDesc())).d_airFlow, true);
			d_tabs.add(THERMAL, d_thermalPanel);
			d_profileListBox.setSelectedItem(EXHAUST);
			d_thermalPanel.loadData(((InFlowSurfDesc)(surf.getSurfDesc())).d_temperature);
		} else if(surfDesc instanceof BlowerSurfDesc) {
			d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
			// Tabs are added before the panels are loaded; the load order does not depend on tab
			// order.
			BlowerSurfDesc desc = (BlowerSurfDesc)surfDesc;
			d_tabs.addTab(THERMAL, d_thermalPanel);
			d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
			d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
			d_tabs.addTab(GEOMETRY, d_geomPanel);
			
			d_partInjPanel.loadData(desc.d_partInj);
			// Supply flow values are also limited to values above zero.
			d_airFlowPanel.loadData(desc.d_airFlow, true);
			d_profileListBox.setSelectedItem(SUPPLY);
			d_thermalPanel.loadData(desc.d_tempReg);
			d_geomPanel.loadData(desc.d_geometry);
		} else if(surfDesc instanceof BurnerSurfDesc) {
			d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);
			// Burner data is read from the descriptor's public fields.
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
			// False loads the flow fields with no above-zero limit.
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
		
		// The advanced panel is cleared before loading so entries from the previous surface are
		// dropped; the wrapper carries the surface's force-write flag.
		d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
		d_advancedPanel.clear();
		d_advancedPanel.load(Collections.singleton(surf), 
				new CustomFDSPanel.AdvPropWrapper(surf.isForceWrite(), 1));

		// JTabbedPane.setSelectedComponent throws IllegalArgumentException when the component is
		// not in the pane, including null, which happens when the new type lacks the old tab.
		try {
			d_tabs.setSelectedComponent(selectedPanel);
		} catch(IllegalArgumentException e) {
			// do nothing
		}

		// The combo's item list may have just changed, so its layout is refreshed.
		d_profileListBox.revalidate();
	}

	/**
	 * A null argument resets each listed panel to its defaults. The thermal panel is not in the
	 * list; it is reset by setSurfDesc and loaded in each branch of loadSurface.
	 */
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

	/**
	 * The editor is its own panel.
	 */
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * Slip input: a three-way combo with a roughness field that is shown only for the default slip
	 * choice.
	 */
	private static class SlipData {
		private final String FREE_SLIP = Intl.intl("Free Slip");
		private final String NO_SLIP = Intl.intl("No Slip");		
		/**
		 * Despite the label Default Slip, this choice saves and loads an ISlip.RoughSlip with the
		 * roughness value.
		 */
		private final String ROUGH_SLIP = Intl.intl("Default Slip");
		

		private final guiComboBox<String> d_slipCB = new guiComboBox<String>(ROUGH_SLIP, FREE_SLIP, NO_SLIP);
		private final guiLabel d_roughnessLbl = new guiLabel(Intl.intl("Roughness:"));
		private final ValueField<UnitDouble> d_roughnessFld = ValueFields.udFld(UnitSystem.getSource(0));

		public SlipData() {
			d_slipCB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Only the SELECTED event is handled, so a change runs updateRoughVis once
					// rather than also for the item being deselected.
					if(e.getStateChange() == ItemEvent.SELECTED)
						updateRoughVis();
				}
			});

			// Sets the initial visibility for the default selection.
			updateRoughVis();
		}

		private void updateRoughVis() {
			// Identity compare with the field instance held in the combo.
			boolean vis = (d_slipCB.getSelectedItem() == ROUGH_SLIP);
			d_roughnessLbl.setVisible(vis);
			d_roughnessFld.setVisible(vis);
		}

		public void add(GridBagHelper gb) {
			// Slip combo and roughness label and field share one row.
			gb.addRow(Intl.intl("Tangential Boundary Condition:"), d_slipCB, d_roughnessLbl, d_roughnessFld, 1.0);
		}

		public void loadData(ISlip slip) {
			// Roughness is reset to zero meters first, so the free-slip and no-slip kinds leave it
			// at zero; a null slip leaves the combo as it was.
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

		/**
		 * Free and no slip return shared constants; rough slip builds a new value from the field.
		 */
		public ISlip saveData() {
			String selItem = d_slipCB.getSelectedItem();
			if(selItem == FREE_SLIP) {
				return ISlip.FREE_SLIP;
			} else if(selItem == NO_SLIP) {
				return ISlip.NO_SLIP;
			} else if(selItem == ROUGH_SLIP) {
				return new ISlip.RoughSlip(d_roughnessFld.getValue());
			} else {
				// No other item exists in the combo, so this branch is not reached while
				// assertions hold.
				assert(false);
				return null;
			}
		}
	}

    /**
     * Heat release entered either per area or as mass loss rate, chosen by two grouped radio
     * buttons, with a ramp-up time function and an extinguishing coefficient. Each radio change
     * marks the panel modified.
     */
    private class HRPanel extends guiPanel {
        private static final long serialVersionUID =
            -6586194214395766727L;
        /**
         * Exactly one is selected, because both are in the ButtonGroup built in the constructor.
         */
        private JRadioButton d_hrrpuaRB, d_mlrpuaRB;
        private ValueField<UnitDouble> d_hrrpua, d_mlrpua, d_extCoeff;
        /**
         * One ramp-up function applies to whichever rate kind is selected.
         */
        private final TimeFunctionEditor d_RampTimeEditor;

        public HRPanel(final String title) {
            super();
            setLayout(new GridBagLayout());

            int row = 0;
            final TitleSeparator velocityTitle =
                new TitleSeparator(title);
            // Title row spans the grid with a horizontal fill.
            GridBagUtil.add(
                this, velocityTitle, 0, row++, 0, 1, 12, 12, 6, 0, 2,
                1.0, 0.0, GridBagConstraints.WEST
            );

            d_hrrpuaRB = new JRadioButton(Intl.intl(
                "Heat Release Rate Per Area (HRRPUA)"
            ) + ":");
            d_hrrpuaRB.setToolTipText("HRRPUA");
            d_hrrpua = ValueFields.udFld(UnitSystem.getSource(22));
            GridBagUtil.add(
                this, d_hrrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_hrrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            d_mlrpuaRB = new JRadioButton(
                Intl.intl("Mass Loss Rate") + ":"
            );
            d_mlrpuaRB.setToolTipText("MLRPUA");
            d_mlrpua = ValueFields.udFld(UnitSystem.getSource(44));
            GridBagUtil.add(
                this, d_mlrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_mlrpua, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            // addToPanel takes the row index, so the row is advanced separately afterwards.
            d_RampTimeEditor = newTimeFuncEditor();
            d_RampTimeEditor.addToPanel(this, 0, row, 0, 30, 6, 12);
            ++row;

            guiLabel extCoeffLab =
                new guiLabel(Intl.intl("Extinguishing Coefficient") + ":");
            extCoeffLab.setToolTipText("E_COEFFICIENT");
            d_extCoeff = ValueFields.udFld(UnitSystem.getSource(21));
            GridBagUtil.add(
                this, extCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, 0,
                0.0, 0.0, GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_extCoeff, 2, row++, 1, 1, 0, 0, 6, 12, 2, 0.0,
                0.0, GridBagConstraints.WEST
            );

            GridBagUtil.addGlue(this);
            // The per-area rate is the default, with the mass loss field disabled to match before
            // the links are set up.
            d_hrrpuaRB.setSelected(true);
            d_mlrpua.setEnabled(false);
            // For making radio buttons work together
            final ButtonGroup group = new ButtonGroup();
            group.add(d_hrrpuaRB);
            group.add(d_mlrpuaRB);
            // Any toggle of either radio marks the panel modified and notifies its observer.
            final ItemListener rbChangeListener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    setModified(true);
                    getComm().touch(e);
                }
            };
            d_hrrpuaRB.addItemListener(rbChangeListener);
            d_mlrpuaRB.addItemListener(rbChangeListener);
            // Each value field is linked to its radio button.
            LinkStatus.link(d_mlrpuaRB, new Component[] { d_mlrpua });
            LinkStatus.link(d_hrrpuaRB, new Component[] { d_hrrpua });
        }

        /**
         * Resets both rates and the coefficient to defaults from fresh HeatRelease objects first;
         * a null argument stops there and the ramp editor keeps the function it had. Any type that
         * is not HRRType is loaded as mass loss rate.
         */
        public void loadData(final HeatRelease hr) {
            d_hrrpuaRB.setSelected(true);
            d_hrrpua.setValue(new HeatRelease.HRRType().val);
            d_mlrpua.setValue(new HeatRelease.MLRType().val);
            d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

            if (hr == null) {
                return;
            }

            if (hr.d_type instanceof HeatRelease.HRRType) {
                d_hrrpuaRB.setSelected(true);
                d_hrrpua.setValue(hr.d_type.val);
            } else {
                d_mlrpuaRB.setSelected(true);
                d_mlrpua.setValue(hr.d_type.val);
            }
            // Both rate kinds carry the same function field, so it is loaded after either branch.
            d_RampTimeEditor.loadFunction(hr.d_type.func);
            d_extCoeff.setValue(hr.d_extingCoeff);
        }

        /**
         * Besides the fields, the ramp editor must also validate.
         */
        @Override
        public boolean validateData(
            final boolean showWarn,
            final boolean allowModify
        ) {
            return
				super.validateData(showWarn, allowModify) &&
				d_RampTimeEditor.validateData(showWarn, allowModify);
        }

        /**
         * Builds the HeatRelease from the selected kind only; the value in the other field is
         * ignored.
         */
        public HeatRelease saveData() {
            final TimeFunction rateRampup = d_RampTimeEditor.saveFunction();
            if (d_hrrpuaRB.isSelected()) {
                return new HeatRelease(
                    new HeatRelease.HRRType(
                        d_hrrpua.getValue(), rateRampup
                    ),
                    d_extCoeff.getValue()
                );
            } else {
                return new HeatRelease(
                    new HeatRelease.MLRType(
                        d_mlrpua.getValue(), rateRampup
                    ),
                    d_extCoeff.getValue()
                );
            }
        }
    }

//===========================================================================
//	Class: SpecInjPanel
//===========================================================================

	private class SpecInjPanel extends guiPanel {

	//-----------------------------------------------------------------------
	//	Transfer Functions
	//-----------------------------------------------------------------------
		
		public SpecInjList saveData(PyroMod domain) {

			// Turns each table row into a SpeciesInjection. Column 0 holds the species, 1 the
			// amount, 2 the ramp type name and 3 the ramp value, which is a Ramp, a UnitDouble or
			// null.
			ArrayList<SpeciesInjection> specList = new ArrayList<SpeciesInjection>(d_table.getRowCount());

			// 0 = mass flux, 1 = mass fraction
			int type = 0;
			if (d_massFracRB.isSelected())
				type = 1;

			// Mass flux amounts are stored with this unit and read back in it by loadData.
			Unit massFluxUnit = d_currentUS.getUnit(45);

			for (int i = 0; i < d_table.getRowCount(); i++) {

				// Unboxing fails on a blank amount cell; validateData rejects blank cells, so the
				// panel should be validated before saving.
				double dval = ((Double)d_table.getValueAt(i, 1)).doubleValue();

				TimeFunction func;
				Object val = d_table.getValueAt(i, 3);
				// A Ramp becomes a custom function; a UnitDouble becomes TSquared or TanH by the
				// type column, or the default function for any other type; any other value, null
				// included, skips the row.
				if (val instanceof Ramp) {
					func = new TimeFunction.Custom((Ramp)val);
				} else if (val instanceof UnitDouble) {
					Object stype = d_table.getValueAt(i, 2);
					if (TSQUARED.equals(stype)) {
						func = new TimeFunction.TSquared((UnitDouble)val);
					} else if (TANH.equals(stype)) {
						func = new TimeFunction.TanH((UnitDouble)val);
					} else
						func = TimeFunction.newDefault();
				} else
					continue;	//will skip this row

				// A row is kept only if its amount is not zero or its function is not the default.
				// For example, amount 0 with DEFAULT is dropped, while amount 0 with a TanH value
				// is kept.
				if (dval != 0 || ! func.equals(TimeFunction.newDefault())) {
					ExSpec species = (ExSpec)d_table.getValueAt(i, 0);
					// Mass flux is kept as a UnitDouble and mass fraction as a plain Double;
					// loadData tells them apart the same way.
					Object ival = (type == 0) ? new UnitDouble(dval, massFluxUnit) : Double.valueOf(dval);
					specList.add(new SpeciesInjection(species, ival, func));
				}
			}

			// Null rather than an empty list when no row is kept.
			if (specList.isEmpty()) return null;
			
			return new SpecInjList(type, specList);
		}

		/**
		 * False when a row holds a ramp with no records, or has type CUSTOM with no value yet; &&
		 * binds tighter than ||, so each pair is tested as one condition.
		 */
		public boolean isRampTableSet() {

			for (int i = 0; i < d_table.getRowCount(); i++) {
				Object obj = d_table.getValueAt(i, 3);
				if (obj instanceof Ramp && ((Ramp)obj).getRecords().isEmpty() ||
					CUSTOM.equals(d_table.getValueAt(i, 2)) && (obj == null)) {
					return false;
				}
			}
			
			return true;
		}

		
		/**
		 * Checked only in mass-fraction mode. A sum below 1e-8 means no injection and passes; a
		 * sum above 1.00000001 fails. For example 0.6 and 0.5 sum to 1.1 and fail, while 0.5 and
		 * 0.5 pass.
		 */
		public boolean isMassFracOK() {
			
			if (d_massFracRB.isSelected()) {
				double sum = 0;
				for (int i = 0; i < d_table.getRowCount(); i++) {
					// Unboxing fails on a blank amount, so this runs only on a table without blank
					// amount cells.
					sum += ((Double)d_table.getValueAt(i, 1)).doubleValue();
				}
				if (sum < 1.e-8) return true;
				if (sum > 1.00000001) return false;
			}

			return true;
		}
		
	//-----------------------------------------------------------------------
	//	Fields
	//-----------------------------------------------------------------------
	
		private guiTable			d_table;
		/**
		 * Exactly one of the two is selected; together they decide the column 1 header and the
		 * injection type saved.
		 */
		private guiRadioButton		d_massFracRB;
		private guiRadioButton		d_massFluxRB;

		/**
		 * Type names are the TimeFunctionEditor constants; the table listener compares some of
		 * them with ==, so the type column must hold these instances.
		 */
		private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
		private final String TANH = TimeFunctionEditor.STR_TANH;
		private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
		private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
		
		/**
		 * Prefixes for the column 1 header; the unit is appended where the header is built.
		 */
		private final String MASSFRAC = Intl.intl("Mass Fraction");
		private final String MASSFLUX = Intl.intl("Mass Flux");
	
	//-----------------------------------------------------------------------
	// Class: TableModel
	//-----------------------------------------------------------------------

		private class SpecInjTable extends guiDefaultTableModel {
	
			static private final long serialVersionUID = -6046344371348853951L;
	
			@Override
			public String getColumnName(int col) {
				// The column 1 header follows the selected radio button and the current unit
				// system.
				switch (col) {
					case 0: return Intl.intl("Species");
					case 1: if (d_massFluxRB.isSelected())
								return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
							else
								return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";
					case 2: return Intl.intl("Ramp-Up Type");
					case 3: return Intl.intl("Ramp Value");
				}
				return null;
			}
	
			@Override
			public Class getColumnClass(int c) {
				switch (c) {
					case 0: return ExSpec.class;
					case 1: return Double.class;
					case 2: return String.class;
					case 3: return Object.class;
				}
				assert false;
				return null;
			}
	
			@Override
			public int getColumnCount() {
				return 4;
			}
	
			@Override
			public boolean isCellEditable(int row, int column) {
				// The species column is fixed; the ramp value is editable only when the row's type
				// is not null, empty or DEFAULT.
				if (column == 0) return false;
				else if (column == 3) {
					String selection = (String)d_table.getValueAt(row, 2);
					if (selection == null || selection.equals(DEFAULT) || selection.equals("")) {
						return false;
					}
				}
			
				return true;
			}

		} //SpecInjTable
	
	//-----------------------------------------------------------------------
	// Class: Cell Editors
	//-----------------------------------------------------------------------

		private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u) {
			// Shows the value in unit u, or an empty string for null.
			if (value != null)
				return "" + value.getValue(u);
			return "";
		}
		
		private UnitDouble parseUD(String text, Unit u) {
			// Text that does not parse yields null instead of an exception.
			try {
				double value = Global.parseDouble(text);				
				return new UnitDouble(value, u);
			} catch (ParseException e) {}
			return null;
		}
		
		private class ExSpecRenderer extends DefaultTableCellRenderer {
			static private final long serialVersionUID = -9106653071693324395L;
	
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
	
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	
				// Replaces the default text with the species name; the cell value must be a
				// non-null ExSpec.
				setText(((ExSpec)value).getName());
				
				return comp;
			}
}

	//-----------------------------------------------------------------------
	// Class: Cell Editors
	//-----------------------------------------------------------------------
		
		private UnitDouble getUDVal(TimeFunction value) {
			// Returns the value of a TanH or TSquared function, and null for any other kind.
			UnitDouble udVal = null;
			if (value instanceof TimeFunction.TanH) {
				udVal = ((TimeFunction.TanH)value).val;
			} else if (value instanceof TimeFunction.TSquared) {
				udVal = ((TimeFunction.TSquared)value).val;
			}
			return udVal;
		}
		private TimeFunction getDefaultValue(String type) {
			// Maps a type name to a fresh function of that kind; CUSTOM gets an empty ramp and
			// unknown names the default function.
			if (type.equals(CUSTOM)) {
				TimeFunction.Custom customVal = (new TimeFunction.Custom(new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28)));
				return customVal;
			} else if (type.equals(TSQUARED)) {
				TimeFunction.TSquared tsqVal = new TimeFunction.TSquared();  
				return tsqVal;
			} else if (type.equals(TANH)) {
				TimeFunction.TanH tanhVal = new TimeFunction.TanH();
				return tanhVal;
			} else {
				return TimeFunction.newDefault();
			}
		}
		/**
		 * Serves as both renderer and editor for ramp cells, showing an Edit Values button instead
		 * of text. Clicking it opens the ramp editor through RampAction; a commit there ends the
		 * cell edit and a cancel cancels it.
		 */
		private class RampTableCell extends DefaultCellEditor implements TableCellEditor, TableCellRenderer {
	
			static private final long serialVersionUID = -8038458482938900162L;
	
			private final TimeFunctionEditor.RampAction	d_rampAction;
			private final JButton					d_editButton		= new JButton(Intl.intl("Edit Values...")) ;
	
			private final DefaultTableCellRenderer		d_defRend			= new DefaultTableCellRenderer();
			private final JButton					d_renderButton		= new JButton(Intl.intl("Edit Values...")) ;
	
			public RampTableCell(Modifiable parent) {
				// DefaultCellEditor requires a component; the text field is used only for
				// background colors.
				super(new JTextField());
	
				// The panel is passed as the Modifiable parent of the ramp action.
				d_rampAction = new TimeFunctionEditor.RampAction(parent) {
					@Override
					protected void rampEdited(boolean committed) {
						super.rampEdited(committed);
						// Ending the edit makes the table call getCellEditorValue, which returns
						// the edited ramp.
						if (committed) RampTableCell.this.stopCellEditing();
						else RampTableCell.this.cancelCellEditing();
					}
				};
	
				d_editButton.addActionListener(d_rampAction);
			}
	
			/**
			 * Any event starts editing, so one click on the button is enough.
			 */
			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}
	
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	
				Component defComp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
	
				// This editor is chosen only for a Ramp or for a CUSTOM row whose value is still
				// null.
				Ramp ramp = (Ramp)value;
				//make the editor be the sample ramp provided here
				if (ramp == null) {
					// A null value gets a fresh empty ramp so the action always has one to edit.
					ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
				}
	
				d_rampAction.setRamp(ramp);
				// The button copies the background of the default editor component to match the
				// row.
				d_editButton.setBackground(defComp.getBackground());
	
				//use the edit button as the component for editing the table cell
				return d_editButton;
			}
	
			@Override
			public Object getCellEditorValue() {
				return d_rampAction.getRamp();
			}
	
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
	
				// The default renderer is used only to pick the background for the selection
				// state.
				Component defComp = d_defRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	
				d_renderButton.setBackground(defComp.getBackground());
	
				//use the button as the renderer instead of its default renderer
				return d_renderButton;
			}
		}

		private static final long serialVersionUID =
			8326897486652703918L;
        /**
         * Scrollable editor built around d_table; it, not the bare table, is placed in the layout.
         */
        private final guiTableEditor d_editor;

        //map each ExSpec to the appropriate table row (first column)
        private java.util.Map<ExSpec, Integer> d_esMap = null;
        /**
         * Species in sorted order, one table row each.
         */
        private ExSpec d_availExSpec[] = null;

        public SpecInjPanel() {
            super();
            setLayout(new GridBagLayout());

            // Radio labels include the unit names current when the panel is built.
            d_massFracRB = new guiRadioButton(String.format(
                Intl.intl("Inject by Mass Fraction (%1$s)"),
                SurfacePanel.this.d_currentUS.getMassFractionUnit().toString()
            ));
            d_massFluxRB = new guiRadioButton(String.format(
                Intl.intl("Inject by Mass Flux (%1$s)"),
                SurfacePanel.this.d_currentUS.getMLRPUA().toString()
            ));
            // Mass fraction is the default mode.
            d_massFracRB.setSelected(true);
            final ButtonGroup group = new ButtonGroup();
            group.add(d_massFluxRB);
            group.add(d_massFracRB);
            // Keeps the column 1 header in step with the selected mode; forceColumnUpdate
            // refreshes the header afterwards.
            final ItemListener rbListener = new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    if (d_massFracRB.isSelected()) {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                            MASSFRAC + " (" +
                            SurfacePanel.this.d_currentUS
                                .getMassFractionUnit().toString() + ")"
                        );
                    } else {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(
                            MASSFLUX + " (" +
                            SurfacePanel.this.d_currentUS
                                .getMLRPUA().toString() + ")"
                        );
                    }
                    d_table.forceColumnUpdate();
                }
            };
            d_massFluxRB.addItemListener(rbListener);
            d_massFracRB.addItemListener(rbListener);

            // Editor for UnitDouble ramp values; its range check accepts only values above zero,
            // expressed in seconds.
            final guiTable.UnitDoubleEditor udEditor =
                new guiTable.UnitDoubleEditor(
                    UnitSystem.getSource(2).getUnit(),
                    UnitDoubleVR.above(0., SI.SECOND, true),
                    false
                );
            final guiTable.UnitDoubleRenderer udRenderer =
                new guiTable.UnitDoubleRenderer();
            // One ramp cell instance serves every row as both renderer and editor.
            final RampTableCell rampCell = new RampTableCell(this);
            // Overrides renderer and editor choice for column 3 per row: ramp rows get the button
            // cell, all others the UnitDouble renderer and editor.
            d_table = new guiTable (new SpecInjTable(), 0) {
                private static final long serialVersionUID =
                    4751308018369244416L;
                @Override
                public TableCellRenderer getCellRenderer(
                    final int row,
                    final int column
                ) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udRenderer;
                        }
                    } else {
                        return super.getCellRenderer(row, column);
                    }
                }

                @Override
                public TableCellEditor getCellEditor(
                    final int row,
                    final int column
                ) {
                    if (column == 3) {
                        if (isRampType(row, column)) {
                            return rampCell;
                        } else {
                            return udEditor;
                        }
                    } else {
                        return super.getCellEditor(row, column);
                    }
                }

                private boolean isRampType(
                    final int row,
                    final int column
                ) {
                    // A row counts as a ramp row if its value is a Ramp, or if it is still null
                    // while the type is CUSTOM.
                    final Object val = getValueAt(row, column);
                    if (val instanceof Ramp) {
                        return true;
                    }
                    if (val == null && CUSTOM.equals(getValueAt(row, 2))) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            // Column 0 shows species names; column 1 uses plain double editing.
            d_table.getColumnModel().getColumn(0).setCellRenderer(
                new ExSpecRenderer()
            );
            d_table.getColumnModel().getColumn(1).setCellEditor(
                new guiTable.guiDoubleEditor()
            );
            d_table.getColumnModel().getColumn(1).setCellRenderer(
                new guiTable.guiDoubleRenderer()
            );
            // The type column offers only the four function type names.
            d_table.setColumnOptions(2, new String[] {
                    DEFAULT, TANH, TSQUARED, CUSTOM
            });
            // Pasting into the value column goes through RampUpValueClipboard, which can convert
            // text and bring in ramp dependencies.
            d_table.setClipboard(3, new RampUpValueClipboard());
            d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(3).setPreferredWidth(100);
            // Keeps the type and value columns consistent in both directions. Events for other
            // columns are ignored, and so are whole-row events, whose column is
            // TableModelEvent.ALL_COLUMNS, -1.
            final TableModelListener ml = new TableModelListener() {
                @Override
                public void tableChanged(final TableModelEvent e) {
                    //makes sure each selection of a subfunction type
                    //sets the required ramp function/value
                    if (e.getColumn() != 2 && e.getColumn() != 3) {
                        return;
                    }

                    for (
                        int row = e.getFirstRow();
                        row <= e.getLastRow();
                        ++row
                    ) {
                        final String currType =
                            (String)d_table.getValueAt(row, 2);
                        final Object currVal = d_table.getValueAt(row, 3);
                        if (e.getColumn() == 2) {
                            //type column - sync value
                            Object newVal = currVal;
                            // Examples: switching a row to CUSTOM with a UnitDouble value puts in
                            // an empty ramp; switching to DEFAULT puts in the default function's
                            // value; switching to TANH or TSQUARED while the value is not a
                            // UnitDouble puts in a new value of 1 built by SIUS.newud.
                            if (currType == CUSTOM &&
                                !(currVal instanceof Ramp)) {
                                //custom, but value is not set
                                newVal = new Ramp(
                                    Collections.EMPTY_LIST,
                                    RampInputs.TIME,
                                    28
                                );
                            } else if (currType == DEFAULT) {
                                //default type - set to default value
                                newVal = TimeFunction.newDefault().val;
                            } else if (currType != null && currType != CUSTOM &&
                                !(currVal instanceof UnitDouble)) {
                                //any other type, correct value if needed
                                newVal = SIUS.newud(
                                    1., 2
                                );
                            }

                            // Writing back fires another event to this listener; the equality
                            // check stops that from looping, since the second pass finds nothing
                            // to change.
                            if (!Objects.equals(newVal, currVal)) {
                                d_table.setValueAt(newVal, row, 3);
                            }
                        } else if (e.getColumn() == 3) {
                            //value column - sync type if needed
                            String newType = currType;
                            // A Ramp value forces the CUSTOM type, and a UnitDouble under CUSTOM
                            // reverts the type to TANH.
                            if (currVal instanceof Ramp) {
                                //was it ramp-able?
                                newType = CUSTOM;
                            } else if (currVal instanceof UnitDouble &&
                                CUSTOM.equals(currType)) {
                                //change back to tanh
                                newType = TANH;
                            }

                            if (!Objects.equals(newType, currType)) {
                                d_table.setValueAt(newType, row, 2);
                            }
                        }
                    }
                }
            };
            // Registered on the model so changes from editing, pasting and loadData are all seen.
            d_table.getModel().addTableModelListener(ml);
            d_editor = new guiTableEditor (d_table, 0);
            d_table.autoSizeColumns(100);

            // Radio buttons sit in rows 0 and 1; the table editor in row 4 spans ten columns and
            // takes all extra space.
            GridBagUtil.add(
                this, d_massFracRB, 0, 0, 2, 1, 12, 12, 6, 0, 0, 0.0, 0.0,
                GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_massFluxRB, 0, 1, 2, 1, 0, 12, 0, 0, 0, 0.0, 0.0,
                GridBagConstraints.WEST
            );
            GridBagUtil.add(
                this, d_editor, 0, 4, 10, 1, 12, 12, 12, 12, 1, 1.0, 1.0
            );
        }

        /**
         * Pasting into the ramp value column. A UnitDouble pastes directly; other non-ramp data is
         * parsed from its text as a UnitDouble and refused if that fails. A Ramp first has the
         * objects it depends on from another domain inserted into this one, then its references
         * are pointed at the inserted copies before it is pasted.
         */
        private class RampUpValueClipboard extends
			DefaultTableClipboard {
            @Override
            public boolean pasteObject(
                final guiTable table,
                final Object data,
                final int pasteRow,
                final int pasteCol
            ) {
                // Null data is refused.
                if (data == null) {
                    return false;
                }

                if (data instanceof UnitDouble) {
                    return super.pasteObject(
                        table, data, pasteRow, pasteCol
                    );
                } else if (!(data instanceof Ramp)) {
                    //see if we can paste it as unit double
                    final String strRep = data.toString();
                    // Any failure while parsing, not only a ParseException, refuses the paste.
                    try {
                        final UnitDouble ud = Global.parseUnitDouble(
                            strRep,
                            UnitSystem.getSource(2).getUnit()
                        );
                        return super.pasteObject(
                            table, ud, pasteRow, pasteCol
                        );
                    } catch (final Throwable t) {
                        return false;
                    }
                }

                //paste the underlying GUI data (Ramp);
                //handle dependencies
                final Ramp ramp = (Ramp)data;
                final PyroMod domain =
                    ((EltaBex)EltaBex.getApp()).getMediator();

				// Records what the pasted ramp depends on, so those objects can be found and later
				// replaced.
				final DepSnapshot dsnapshot =
					new DepSnapshot(Collections.singleton(ramp));
				dsnapshot.takeSnapshot(ramp);
				final List<IPyroObject> toPaste = new ArrayList<IPyroObject>();
				for (
					final IPyroObject dep : dsnapshot.getAllDependedOn()
				) {
					// Only dependencies from another domain need inserting; those already in this
					// model are used as they are.
					if (dep.getDomain() != domain) {
						toPaste.add(dep);
					}
				}

				// On a name clash the existing model object is kept rather than overwritten.
				final Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {
					@Override
					public Actions.PasteOverwrite getReplaceModelObject(
						final IPyroObject modelObj,
						final IPyroObject pasteObj
					) throws CancellationException {
						//use real dependencies only
						return Actions.PasteOverwrite.KEEP_EXISTING;
					}
				};

				// Builds the insert commands and their task without running it, so the commands
				// can be checked first.
				final Actions.PasteInfo pinfo =
					Actions.taskInsertObjects(domain, toPaste, pasteCallback, 2);
				// Every command must have code 1 and an IPyroObject parameter, or the paste is
				// refused before the task runs and nothing is inserted.
				for (final Actions.PasteCommand cmd: pinfo.commands.values()) {
					if (cmd.command == 1 &&
						cmd.param instanceof IPyroObject) {
						continue;
					}
					//error val, so we quit
					return false;
				}

				// Inserts the dependencies into the model.
				pinfo.task.run();

				//fix the dependencies in the object we are copying
				for (final IPyroObject pasteObj: toPaste) {
					final Actions.PasteCommand cmd = pinfo.commands.get(pasteObj);
					// The command's parameter is the object that stands in this domain for the
					// pasted dependency.
					final IPyroObject replacement = (IPyroObject)cmd.param;

					for (
						final Dependency dependent : dsnapshot.getDependents(pasteObj)
					) {
						// Only references held by the ramp itself are redirected; the replacement
						// task runs at once, not through the task manager.
						if (dependent.source == ramp) {
							ramp.taskReplaceDep(pasteObj, replacement).run();
						}
					}
				}
				// The ramp, now pointing at objects in this model, is pasted through the default
				// clipboard.
				return super.pasteObject(table, ramp, pasteRow, pasteCol);
            }
        }

        /**
         * Sets the state of the two buttons controlling the way the species
         * are injected.
         *
         * If both arguments are true, the radio buttons are enabled.
         * Note that only one of the arguments can be false.
         *
         * @param massFlux
         *   {@code true} if the mass flux can be set.
         * @param massFraction
         *   {@code true} if the mass fraction can be set.
         */
        public void setInjectionOptions(
            final boolean massFlux,
            final boolean massFraction
        ) {
            // Passing false for both would leave neither radio button enabled.
            assert (massFlux || massFraction);
            d_massFluxRB.setEnabled(massFlux);
            d_massFracRB.setEnabled(massFraction);
            boolean vis = true;
            // When only one mode is allowed it is selected and both buttons are hidden, since
            // there is nothing to choose. For example, updateBlower calls this with false and true
            // when the species-mass-flux option is off, which forces mass fraction.
            if (massFlux && !massFraction) {
                d_massFluxRB.setSelected(true);
                vis = false;
            } else if (!massFlux && massFraction) {
                d_massFracRB.setSelected(true);
                vis = false;
            }
            d_massFluxRB.setVisible(vis);
            d_massFracRB.setVisible(vis);
        }

        @Override
        public boolean validateData(
            final boolean showWarn,
            final boolean allowModify
        ) {
            // Checks run only while the panel is a tab: ramp tables first, then blank cells, then
            // negative amounts; the first failure returns false.
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            //check if the ramp table is set
            if (
                d_tabs.indexOfComponent(d_specInjPanel) > -1 &&
                !isRampTableSet()
            ) {
                if (allowModify) {
                    d_tabs.setSelectedComponent(d_specInjPanel);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(
                        this, Intl.intl("Included species cannot have empty ramp value tables.")
                    );
                }
                return false;
            }

            //check if any cell is blank
            for (int m = 0; m < d_table.getRowCount(); ++m) {
                // A row with any of the amount, type or value blank is flagged as a whole and
                // fails.
                if (
                    d_table.getValueAt(m, 1) == null ||
                    d_table.getValueAt(m, 2) == null ||
                    d_table.getValueAt(m, 3) == null
                ) {
                    d_table.flagInvalidCell(
                        m, -1, showWarn, allowModify,
                        Intl.intl("Empty cells are not allowed")
                    );
                    return false;
                }
            }

            //check for negative values
            for (int m = 0; m < d_table.getRowCount(); ++m) {
                final Double d = (Double)d_table.getValueAt(m, 1);
                // Blank cells were rejected above; an amount of zero or more passes.
                if (d == null || d >= 0.) {
                    continue;
                }
                if (allowModify) {
                    // The outer tabs are reached through d_surfPanel, and the offending amount
                    // cell is selected.
                    d_surfPanel.d_tabs.setSelectedComponent(
                        d_surfPanel.d_specInjPanel
                    );
                    d_table.setRowSelectionInterval(m, m);
                    d_table.setColumnSelectionInterval(1, 1);
                }
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(
                        d_surfPanel, Intl.intl("The value must be positive.")
                    );
                }
                return false;
            }

            return true;
        }

        /**
         * Rebuilds the table with one row per species in sorted order, each at amount 0 with the
         * default function, then overwrites the rows named in the injection list. Mass fraction
         * mode is reset first.
         */
        public void loadData(final SpecInjList sil) {
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_massFracRB.setSelected(true);

            // The species list is the one from the mediator at construction, sorted by Util.sort.
            final Collection<ExSpec> sortedSpecs = Util.sort(
                SurfacePanel.this.d_exSpecList
            );
            d_availExSpec = new ExSpec[sortedSpecs.size()];
            d_availExSpec = sortedSpecs.toArray(d_availExSpec);
            d_esMap = new IdentityHashMap<ExSpec, Integer>();
            // Row indexes follow the sorted order, and d_esMap records each species' row for the
            // injection loop.
            int es = 0;
            for (final ExSpec e: d_availExSpec) {
                d_table.setValueAt(e, es, 0);
                d_table.setValueAt(0., es, 1);
                d_table.setValueAt(DEFAULT, es, 2);
                d_table.setValueAt(TimeFunction.newDefault().val, es, 3);
                d_esMap.put(e, es++);
            }

            final Unit massFracUnit =
                SurfacePanel.this.d_currentUS.getMassFractionUnit();
            final Unit massFluxUnit = SurfacePanel.this.d_currentUS.getUnit(45);
            // With no injection list the table keeps every species at zero.
            if (sil == null || sil.getInjections() == null) {
                return;
            }

            // Type 1 is mass fraction and anything else mass flux, matching saveData.
            if (sil.injType == 1) {
                d_table.getColumnModel().getColumn(1).setHeaderValue(
                    MASSFRAC + " (" + massFracUnit + ")"
                );
                d_massFracRB.setSelected(true);
            } else {
                d_massFluxRB.setSelected(true);
                d_table.getColumnModel().getColumn(1).setHeaderValue(
                    MASSFLUX + " (" + massFluxUnit + ")"
                );
            }

            for (final SpeciesInjection si: sil.getInjections()) {
                final int row = d_esMap.get(si.species);
                final double dval;
                // Flux values come back as UnitDouble converted to the mass flux unit; fractions
                // are plain Doubles.
                if (si.val instanceof UnitDouble) {
                    dval = ((UnitDouble)si.val).getValue(massFluxUnit);
                } else {
                    dval = ((Double)si.val).doubleValue();
                }
                d_table.setValueAt(dval, row, 1);

                final TimeFunction func = si.func;
                String type = null;
                Object val = func.val;
                // The default function maps to DEFAULT with its standard value; an unrecognized
                // kind leaves the type null, which validateData reports as a blank cell.
                if (TimeFunction.newDefault().equals(func)) {
                    type = DEFAULT;
                    val = TimeFunction.newDefault().val;
                } else if (func instanceof TimeFunction.Custom) {
                    type = CUSTOM;
                } else if (func instanceof TimeFunction.TanH) {
                    type = TANH;
                } else if (func instanceof TimeFunction.TSquared) {
                    type = TSQUARED;
                }
                d_table.setValueAt(type, row, 2);
                d_table.setValueAt(val, row, 3);
            }
        }
} //SpecInjPanel

//===========================================================================
//	PartInjPanel - widget for particle injection
//===========================================================================

	private class PartInjPanel extends guiPanel {
	
		/**
		 * serial version UID. 
		 */
		private static final long serialVersionUID = 1785549285173004487L;
		
	//-----------------------------------------------------------------------
	//	Fields
	//-----------------------------------------------------------------------
		
		private guiCheckBox						d_emitPartCB;
		/**
		 * Particles per cell, an integer field starting at 1.
		 */
		private ValueField<Integer>				d_nppc;
		/**
		 * Insertion interval, starting at 0.01 s.
		 */
		private final ValueField<UnitDouble>	d_dtInsert;
		private final guiLabel					d_massFluxLab;
		/**
		 * Enabled only while particles are emitted and the selected particle is not a tracer; see
		 * updateMassFluxStatus.
		 */
		private final ValueField<UnitDouble>	d_massFlux;
		private final TimeFunctionEditor		d_mfFuncEditor;

		/**
		 * Particle types from the mediator's particle list.
		 */
		private final ParticleComboBox			d_particleCombo;
	
	//-----------------------------------------------------------------------
	//	Construction
	//-----------------------------------------------------------------------
	
		public PartInjPanel() {

			// Builds the emission controls in rows under the Emit Particles checkbox, which
			// enables them all through LinkStatus.
			setLayout(new GridBagLayout());
			int row = 0;
	
			d_emitPartCB = new guiCheckBox(Intl.intl("Emit Particles"));
	
			guiLabel partTypeLab = new guiLabel(Intl.intl("Particle Type") + ":");

			d_particleCombo = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList(), null, null);
				
			JButton editParticles = new JButton(Intl.intl("Edit Particles") + "...");
	
			guiLabel nppcLab = new guiLabel(Intl.intl("Number of Particles Per Cell") + ":");
			d_nppc = ValueFields.intFld(Integer.valueOf(1));
			
			guiLabel dtInsertLab = new guiLabel(Intl.intl("Insertion Interval:"));
			d_dtInsert = ValueFields.udFld(0.01, SI.SECOND, UnitSystem.getSource(2));
			
			d_mfFuncEditor = newTimeFuncEditor();
			d_massFluxLab = new guiLabel(Intl.intl("Mass Flux") + ":");
			d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX");
			d_massFlux = ValueFields.udFld(UnitSystem.getSource(44));

			// Mass flux starts disabled until updateMassFluxStatus decides otherwise.
			d_massFluxLab.setEnabled(false);
			d_massFlux.setEnabled(false);
			
			// Shared by the checkbox, the particle combo and the edit button. After the particle
			// editor closes, the first particle is selected if the old selection became null;
			// every source then recomputes the mass flux state.
			ActionListener massAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {

					//if the edit button was clicked
					if (arg0.getSource() instanceof JButton) {
						Actions.editParticles((Particle)d_particleCombo.getSelectedItem());

						//set the particle combo to first item possible, if selected item is now NULL
						if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
							d_particleCombo.setSelectedIndex(0);
					}

					updateMassFluxStatus();
				}
			};

			//gui stuff
			GridBagUtil.add(this, d_emitPartCB, 0, row++, 2, 1, 12, 12, 6, 12,
					0, 0.0, 0.0, 17);
	
			GridBagUtil.add(this, partTypeLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_particleCombo, 2, row, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
			GridBagUtil.add(this, editParticles, 3, row++, 1, 1, 0, 0, 6, 12,
					0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, nppcLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_nppc, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, dtInsertLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_dtInsert, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);
	
			GridBagUtil.add(this, d_massFluxLab, 0, row, 2, 1, 0, 30, 6, 12,
					0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_massFlux, 2, row++, 1, 1, 0, 0, 6, 12,
					2, 0.0, 0.0, 17);

			d_mfFuncEditor.addToPanel(this, 0, row++, 0, 48, 6, 12);

			GridBagUtil.addGlue(this);

			// The checkbox enables all emission controls, mass flux included, and
			// updateMassFluxStatus then narrows the mass flux state.
			LinkStatus.link(d_emitPartCB, new Component[] { partTypeLab,
					d_particleCombo, editParticles, nppcLab, d_nppc, dtInsertLab, d_dtInsert, d_massFluxLab, d_massFlux });
			LinkStatus.link(d_emitPartCB, d_mfFuncEditor.getComponents());

			// The same listener is attached to all three sources, so any of them refreshes the
			// mass flux state.
			d_emitPartCB.addActionListener(massAction);
			d_particleCombo.addActionListener(massAction);
			editParticles.addActionListener(massAction);
		}

		/**
		 * Mass flux and its ramp editor are enabled only if emitting, a particle is selected and
		 * it is not a tracer. For example, choosing a tracer particle turns them off.
		 */
		private void updateMassFluxStatus() {
			Particle part = (Particle)d_particleCombo.getSelectedItem();
			boolean enabled = d_emitPartCB.isSelected() && (part != null) && ! part.isType(Particle.Type.TRACER);

			d_massFluxLab.setEnabled(enabled);
			d_massFlux.setEnabled(enabled);

			for (Component c: d_mfFuncEditor.getComponents()) {
				c.setEnabled(enabled);
			}
		}
		
		/**
		 * Defaults come from a fresh ParticleInjection. With no injection or no particle, emission
		 * is turned off and the first tracer particle in the combo, if any, is selected. Otherwise
		 * the stored values are shown and the mass flux state recomputed.
		 */
		public void loadData(ParticleInjection pInj) {
			
			d_nppc.setValue((new ParticleInjection()).d_numPartsPerCell);

			TimeBasedValue<UnitDouble> defMF = (new ParticleInjection()).getMassFlux();
			d_massFlux.setValue(defMF != null ? defMF.val : null);
			d_mfFuncEditor.loadFunction(defMF != null ? defMF.func : TimeFunction.newDefault());
				
			if (pInj == null || pInj.getParticle() == null) {
				d_emitPartCB.setSelected(false);
				for (int m = 0; m < d_particleCombo.getItemCount(); m++) {
					Particle p = d_particleCombo.getItemAt(m);
					if (p.isType(Particle.Type.TRACER)) {
						d_particleCombo.setSelectedIndex(m);
						break;
					}
				}
				return;
			}
			
			d_emitPartCB.setSelected(true);

			d_particleCombo.setSelectedItem(pInj.getParticle());
			d_nppc.setValue(pInj.d_numPartsPerCell);
			d_dtInsert.setValue(pInj.d_dtInsert);		
			TimeBasedValue<UnitDouble> mf = pInj.getMassFlux();
			// A null mass flux leaves the default values just loaded.
			if (mf != null) {
				d_massFlux.setValue(mf.val);
				d_mfFuncEditor.loadFunction(mf.func);
			}
			
			updateMassFluxStatus();
		}
		
		/**
		 * The mass flux ramp editor is validated along with the fields.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify) && d_mfFuncEditor.validateData(showWarn, allowModify);
		}

		/**
		 * Null when particles are not emitted. Mass flux is saved only while its field is enabled,
		 * so a tracer particle is saved with a null mass flux.
		 */
		public ParticleInjection saveData() {
			if (d_emitPartCB.isSelected()) {
				TimeBasedValue<UnitDouble> massFlux = null;
				if (d_massFlux.isEnabled()) {
					UnitDouble mf = d_massFlux.getValue();
					massFlux = new TimeBasedValue<UnitDouble>(mf, d_mfFuncEditor.saveFunction());
				}					
				
				return new ParticleInjection(d_particleCombo.getSelectedItem(), d_nppc.getValue().intValue(), 
							massFlux, d_dtInsert.getValue());
			}
			return null;
		}
	}

    /**
     * Thermal boundary condition editor: a convective heat-transfer model chosen from three radio
     * buttons, and a boundary-condition combo whose selection enables the inputs it uses. The
     * combo's option list depends on the surface type through setSurfDesc.
     */
    private class ThermalPanel extends guiPanel
        {
        private static final long serialVersionUID = 1360048921292861572L;
        private final guiRadioButton d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb;
        private final ValueField<UnitDouble> d_heatTransCoef;

        private final guiComboBox<String> d_bcOptCombo;
        private final ValueField<UnitDouble> d_surfaceTemp, d_netFlux, d_convFlux;
        private final ValueField<Double> d_emissivity;
        private final TimeFunctionEditor d_tempRampEditor, d_netRampEditor, d_convRampEditor;

		public ThermalPanel()
            {
            setLayout(new GridBagLayout());

            d_defaultHTModelRb = new guiRadioButton(Intl.intl("Default"));
            d_logHTModelRb =  new guiRadioButton(Intl.intl("Logarithmic"));
            d_userHTModelRb = new guiRadioButton(Intl.intl("Specify Heat Transfer Coefficient"));

            // The group is kept only by its buttons; it makes the three radios exclusive.
            new guiButtonGroup(d_defaultHTModelRb, d_logHTModelRb, d_userHTModelRb);
            d_defaultHTModelRb.setSelected(true);

            // Heat-transfer coefficient, editable only while the Specify radio is selected.
            d_heatTransCoef = ValueFields.udFld(UnitSystem.getSource(81));
            LinkStatus.link(d_userHTModelRb, new Component[]{d_heatTransCoef});
			// Selecting the Specify option fills an empty coefficient with zero and focuses the
			// field.
			d_userHTModelRb.addActionListener(e -> {
				if (d_heatTransCoef.isEmpty()) {
					d_heatTransCoef.setValue(SIUS.newud(0.0, 81));
				}
				d_heatTransCoef.requestFocusInWindow();
			});
			guiLabel bcModelLbl = new guiLabel(Intl.intl("Boundary Condition Model:"));
			d_bcOptCombo = new guiComboBox<>(
				new String[] {ADIABATIC_OPT, FIXED_TEMP_OPT, NETFLUX_OPT, TOTALFLUX_OPT});
			guiLabel surfTempLbl = new guiLabel(Intl.intl("Surface Temperature:"));
			guiLabel emissivityLbl = new guiLabel(Intl.intl("Emissivity:"));
			guiLabel netFluxLbl = new guiLabel(Intl.intl("Net Heat Flux:"));
			guiLabel convFluxLbl = new guiLabel(Intl.intl("Convective Heat Flux:"));
			d_surfaceTemp = ValueFields.udFld(UnitSystem.getSource(1));
			// The surface temperature may be null; its format gets an alias for null with the
			// texts shown.
			d_surfaceTemp.setNullAllowed(true);
			ValueFields.getFormat(d_surfaceTemp).alias(null, "", "TMPA");
			d_netFlux = ValueFields.udFld(UnitSystem.getSource(33));
			d_convFlux = ValueFields.udFld(UnitSystem.getSource(33));
			d_emissivity = ValueFields.doubleFld();

			d_tempRampEditor = newTimeFuncEditor(Intl.intl("Temperature Ramp-Up Time"));
			d_netRampEditor = newTimeFuncEditor(Intl.intl("Net Flux Ramp-Up Time"));
			d_convRampEditor = newTimeFuncEditor(Intl.intl("Convective Flux Ramp-Up Time"));

            // Enable only the inputs used by the selected boundary condition model.
            d_bcOptCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					surfTempLbl.setEnabled(false);
					emissivityLbl.setEnabled(false);
					netFluxLbl.setEnabled(false);
					convFluxLbl.setEnabled(false);
					d_surfaceTemp.setEnabled(false);
					d_emissivity.setEnabled(false);
					d_netFlux.setEnabled(false);
					d_convFlux.setEnabled(false);
					d_tempRampEditor.setEnabled(false);
					d_netRampEditor.setEnabled(false);
					d_convRampEditor.setEnabled(false);
					if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
						d_emissivity.setValue(1.0);
					} else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
						surfTempLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_surfaceTemp.setEnabled(true);
						d_tempRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					} else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
						netFluxLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_netFlux.setEnabled(true);
						d_netRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					} else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
						convFluxLbl.setEnabled(true);
						surfTempLbl.setEnabled(true);
						emissivityLbl.setEnabled(true);
						d_convFlux.setEnabled(true);
						d_convRampEditor.setEnabled(true);
						d_surfaceTemp.setEnabled(true);
						d_tempRampEditor.setEnabled(true);
						d_emissivity.setEnabled(true);
					}
				}
            });
            // Loads defaults before the layout is built; the initial option list contains
            // FIXED_TEMP_OPT, so the fixed-temperature defaults are used.
            loadData(null);

            // Heat-transfer model rows come first, then the boundary-condition rows with each ramp
            // editor under its value.
            int row = 0;
            TitleSeparator convTitle = new TitleSeparator(Intl.intl("Convective Heat Transfer Model"));
            GridBagUtil.add(this, convTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_defaultHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_logHTModelRb, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_userHTModelRb, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatTransCoef, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

            TitleSeparator bcTitle = new TitleSeparator(Intl.intl("Thermal Boundary Conditions"));
            GridBagUtil.add(this, bcTitle, 0, row++, 0, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, bcModelLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bcOptCombo, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, emissivityLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, surfTempLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfaceTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
            d_tempRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
			GridBagUtil.add(this, convFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_convFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			d_convRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
			GridBagUtil.add(this, netFluxLbl, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_netFlux, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
			d_netRampEditor.addToPanel(this, 0, row++, 0, 30, 6, 12);
            GridBagUtil.addGlue(this);
            }

		/**
		 * The layered type gets only calculated temperature; the five other editable types get
		 * four options with fixed temperature first. Any other type name leaves the options
		 * unchanged.
		 */
		public void setSurfDesc(String surfType) {
			if (surfType.equals(LAYERED)) {
				setBCComboOptions(CALC_TEMP_OPT);
			} else if (surfType.equals(EXHAUST)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(SUPPLY)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(CONSTANT_TEMP)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(GENERAL)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			} else if (surfType.equals(BURNER)) {
				setBCComboOptions(FIXED_TEMP_OPT, ADIABATIC_OPT, NETFLUX_OPT, TOTALFLUX_OPT);
			}
		}

		/**
		 * Replacing the options also reloads the defaults for the new list, discarding the current
		 * entries.
		 */
		private void setBCComboOptions(String... options) {
			d_bcOptCombo.setItems(options);
			loadData(null);
		}

        /**
         * Picks defaults from the first option the combo contains, checking in order fixed
         * temperature, calculated, net flux, adiabatic, total flux. The four-option list therefore
         * defaults to fixed temperature and the layered list to calculated. Any given regulation
         * is then applied over those defaults.
         */
        public void loadData(TempRegulation tr)
            {
            TempRegulation defTempReg = null;
            if (d_bcOptCombo.contains(FIXED_TEMP_OPT)) {
            	defTempReg = TempRegulation.defaultFixedTempTR();
            } else if (d_bcOptCombo.contains(CALC_TEMP_OPT)) {
            	defTempReg = TempRegulation.defaultCalcTempTR();
            } else if (d_bcOptCombo.contains(NETFLUX_OPT)) {
            	defTempReg = TempRegulation.defaultNetHeatFluxTR();
            } else if (d_bcOptCombo.contains(ADIABATIC_OPT)) {
            	defTempReg = TempRegulation.defaultAdiabaticTR();
            } else if (d_bcOptCombo.contains(TOTALFLUX_OPT)) {
            	defTempReg = TempRegulation.defaultFixedHeatFluxTR();
            } else {
        		assert(false);
            }

            // Loading defaults first leaves fields the regulation does not set at their default
            // values.
            forceLoad(defTempReg);

            if (tr == null) {
            	return;
            } else {
            	forceLoad(tr);
            }
            }

        private void forceLoad(TempRegulation tr) {
			// Logarithmic takes priority over a coefficient; with neither, the default model is
			// selected.
			if (tr.d_logarithmic) {
				d_logHTModelRb.setSelected(true);
			} else if (tr.d_htCoef != null) {
				d_userHTModelRb.setSelected(true);
				d_heatTransCoef.setValue(tr.d_htCoef);
			} else {
				d_defaultHTModelRb.setSelected(true);
			}

			// The checks run in a fixed order and the first match decides the option and the
			// fields loaded.
			if (tr.isAdiabaticTR()) {
				d_bcOptCombo.setSelectedItem(ADIABATIC_OPT);
			} else if (tr.isNetHeatFluxTR()) {
				d_bcOptCombo.setSelectedItem(NETFLUX_OPT);
				d_netFlux.setValue(tr.d_thermalBCs.d_netHeatFlux);
				d_netRampEditor.loadFunction(tr.d_thermalBCs.d_netFluxRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isGrossFluxTR()) {
				d_bcOptCombo.setSelectedItem(TOTALFLUX_OPT);
				d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);
				d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);
				d_convFlux.setValue(tr.d_thermalBCs.d_convHeatFlux);
				d_convRampEditor.loadFunction(tr.d_thermalBCs.d_convFluxRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isCalcTempTR()) {
				d_bcOptCombo.setSelectedItem(CALC_TEMP_OPT);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			} else if (tr.isFixedTempTR()) {
				d_bcOptCombo.setSelectedItem(FIXED_TEMP_OPT);
				d_surfaceTemp.setValue(tr.d_thermalBCs.d_temp);
				d_tempRampEditor.loadFunction(tr.d_thermalBCs.d_tempRamp);
				d_emissivity.setValue(tr.d_thermalBCs.d_emissivity);
			}
        }

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			return super.validateData(showWarn, allowModify);
		}

		public TempRegulation saveData()
            {
            UnitDouble htCoef = null;
            // A coefficient is saved only when the Specify option is selected; the logarithmic
            // flag is passed separately to every factory.
            if (d_userHTModelRb.isSelected()) {
                htCoef = d_heatTransCoef.getValue();
            }

            if (d_bcOptCombo.getSelectedItem().equals(ADIABATIC_OPT)) {
                return TempRegulation.newAdiabaticTR(htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(FIXED_TEMP_OPT)) {
                return TempRegulation.newFixedTempTR(d_surfaceTemp.getValue(),
                    d_tempRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                    d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(CALC_TEMP_OPT)) {
            	return TempRegulation.newCalcTempTR(d_emissivity.getValue(),
            			htCoef, d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(NETFLUX_OPT)) {
                return TempRegulation.newNetHeatFluxTR(d_netFlux.getValue(),
                    d_netRampEditor.saveFunction(), d_emissivity.getValue(), htCoef,
                    d_logHTModelRb.isSelected());
            } else if (d_bcOptCombo.getSelectedItem().equals(TOTALFLUX_OPT)) {
            	return TempRegulation.newFixedHeatFluxTR(d_surfaceTemp.getValue(),
                    		d_tempRampEditor.saveFunction(), d_convFlux.getValue(), d_convRampEditor.saveFunction(),
                    		d_emissivity.getValue(), htCoef, d_logHTModelRb.isSelected());
            }
            // Reached only if the selected option matches none of the five names.
            return null;
            }
    }

	/**
	 * Air-flow panel configuration that says whether total mass flux is supported.
	 */
	private interface IAirflowConfig extends IPanelConfig<AirFlowPanel> {
		/** Whether or not total mass flux should be enabled */
		boolean supportTotalMassFlux();
}

	/**
	 * Flow-rate editor: four exclusive ways to give the normal flow, tangential velocities, a
	 * ramp-up function and a wind profile. It also decides, through updateBlower, which injection
	 * modes SpecInjPanel allows.
	 */
	private class AirFlowPanel extends guiPanel
	{
		private static final long serialVersionUID = -2598076021382714315L;

		private guiRadioButton d_velRB,
							   d_volumeFluxRB,
							   d_massFluxTotalRB,
							   d_exSpecMassFluxRB;

		/**
		 * d_velT and d_velBT are the two tangential velocity components; d_atmProfOrig is the
		 * atmospheric profile origin.
		 */
		private final ValueField<UnitDouble> d_vel,
											 d_volumeFlux,
											 d_massFluxTotal,
											 d_velT,
											 d_velBT,
											 d_atmProfOrig;
		/**
		 * Atmospheric profile exponent, default 0.3.
		 */
		private ValueField<Double> d_atmProfExp;

		private guiComboBox d_windCombo;
		/**
		 * Atmospheric profile inputs, visible only while the atmospheric wind profile is selected.
		 */
		private final ComponentGroup d_windGroup;

		private final TimeFunctionEditor  d_RampTimeEditor;

		private IAirflowConfig d_typeConfig;

		public AirFlowPanel()
		{
			setLayout(new GridBagLayout());

			d_velRB = new guiRadioButton(Intl.intl("Specify Velocity") + ":");
			d_vel = ValueFields.udFld(UnitSystem.getSource(8));

			d_volumeFluxRB = new guiRadioButton(Intl.intl("Specify Volume Flow") + ":");
			d_volumeFlux = ValueFields.udFld(UnitSystem.getSource(24));

			d_massFluxTotalRB = new guiRadioButton(Intl.intl("Specify Total Mass Flux") + ":");
			d_massFluxTotal = ValueFields.udFld(UnitSystem.getSource(44));
			// A fixed preferred size of 150 by 20 for the total mass flux field.
			d_massFluxTotal.setPreferredSize(new Dimension(150, 20));

			d_exSpecMassFluxRB = new guiRadioButton(Intl.intl("Specify Mass Flux of Individual Species"));

			d_velT = ValueFields.udFld(UnitSystem.getSource(8));
			d_velBT = ValueFields.udFld(UnitSystem.getSource(8));
			// The tangential velocity fields are narrowed to six columns so both fit on one row.
			setColumns(6,d_velT,d_velBT);

			d_RampTimeEditor = newTimeFuncEditor();

			final guiLabel atmProfExpLab = new guiLabel(Intl.intl("Atmospheric Profile Exponent")+":");
			d_atmProfExp = ValueFields.doubleFld(0.3);
			final guiLabel atmProfOrigLab = new guiLabel(Intl.intl("Atmospheric Profile Origin")+":");
			d_atmProfOrig = ValueFields.udFld(UnitSystem.getSource(0));

			d_windGroup = new ComponentGroup();
			d_windGroup.add(atmProfExpLab);
			d_windGroup.add(d_atmProfExp);
			d_windGroup.add(atmProfOrigLab);
			d_windGroup.add(d_atmProfOrig);
			d_windGroup.setVisible(false);

			final guiLabel windLab = new guiLabel(Intl.intl("Wind Profile")+":");

			final String topHatID = Intl.intl("Top Hat (Default)");
			final String parabolicID = Intl.intl("Parabolic");
			final String atmosphericID = Intl.intl("Atmospheric");
			final String[] windOpts = new String[]{topHatID, parabolicID, atmosphericID};
			d_windCombo = new guiComboBox(windOpts);
			// Shows the atmospheric inputs only when the event's item is the atmospheric option.
			d_windCombo.addItemListener(new ItemListener(){
				@Override
				public void itemStateChanged(ItemEvent e) {
					final String choice = e.getItem().toString();
					if (atmosphericID.equals(choice)) {
						d_windGroup.setVisible(true);
					}
					else
						d_windGroup.setVisible(false);
				}
			});

			int row = 0;
			TitleSeparator velocityTitle = new TitleSeparator(Intl.intl("Normal Flow Rate"));
			GridBagUtil.add(this, velocityTitle, 0, row++, 10, 1, 12, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_volumeFluxRB, 	0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_volumeFlux,  	2, row++, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_velRB, 	        0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_vel,   	        2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_massFluxTotalRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_massFluxTotal,   2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.add(this, d_exSpecMassFluxRB, 0, row++, 10, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );

			// tangential vel
			guiPanel tanVelPanel = new guiPanel(new GridBagLayout());
			GridBagUtil.add(tanVelPanel, d_velT, 0, 0, 1, 1, 0, 0,  0,  12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(tanVelPanel, d_velBT, 1, 0, 1, 1, 0, 0,  0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new guiLabel(Intl.intl("Tangential Velocity:")), 	0, row, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, tanVelPanel,   	2, row++, 2, 1, 0, 0,  6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			d_RampTimeEditor.addToPanel(this, 0, row++, 0, 12, 6, 12);

			GridBagUtil.add(this, windLab,     0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_windCombo, 1, row++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL), 0, row++, 10, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, atmProfExpLab,  0, row,     2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_atmProfExp,   2, row++,   1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, atmProfOrigLab, 0, row,     2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST );
			GridBagUtil.add(this, d_atmProfOrig,  2, row++,   1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );

			GridBagUtil.addGlue(this);

			// The four rate options are exclusive, and velocity is the default.
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_velRB);
			bg.add(d_volumeFluxRB);
			bg.add(d_massFluxTotalRB);
			bg.add(d_exSpecMassFluxRB);


			d_velRB.setSelected(true);

			// Each numeric field is enabled only with its radio button; the individual-species
			// option has no field.
			LinkStatus.link(d_velRB, d_vel);
			LinkStatus.link(d_volumeFluxRB, d_volumeFlux);
			LinkStatus.link(d_massFluxTotalRB, d_massFluxTotal);

			// Any rate-option click updates the species injection modes and the ramp editor state.
			ActionListener blowerMassFluxListener = new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent arg0) {
					updateBlower();
					updateRampEditorEnabled();
				}
			};

			d_volumeFluxRB.addActionListener(blowerMassFluxListener);
			d_velRB.addActionListener(blowerMassFluxListener);
			d_massFluxTotalRB.addActionListener(blowerMassFluxListener);
			d_exSpecMassFluxRB.addActionListener(blowerMassFluxListener);
		}

		/**
		 * After the fields and the ramp editor pass, and only when warnings are allowed, the
		 * atmospheric origin is compared with the ground level from the simulation parameters.
		 * Cancel on the warning fails validation; OK accepts the value.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			if (!d_RampTimeEditor.validateData(showWarn, allowModify))
				return false;

			if (showWarn)
			{
				final PyroMod pyMod = EltaBex.getApp().getMediator();
				final SimParams sp = pyMod.getSimParams();
				final Environment env = sp.getEnvironment();
				final UnitDouble udGroundLevel = env.getGroundLevel();

				final UnitDouble udZ0 = d_atmProfOrig.getValue();
				// For example, a ground level of 0 m and an origin of -1 m compare below zero and
				// bring up the warning.
				if (udZ0.compareTo(udGroundLevel) < 0)
				{
					String msg = Intl.intl("Warning: Atmospheric profile origin below simulation\n" +
							"parameter GROUND_LEVEL.");
					int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Warning"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (choice == JOptionPane.CANCEL_OPTION)
						return false;
				}
			}

			return true;
		}

		/**
		 * Hiding the individual-species option while it is selected moves the selection back to
		 * velocity.
		 */
		private void enableExSpecMassFlux(boolean enable)
		{
			if (!enable && d_exSpecMassFluxRB.isSelected())
				d_velRB.setSelected(true);

			d_exSpecMassFluxRB.setVisible(enable);
		}

		public void setSurfaceDescription(String surfType)
		{
			// This setter controls whether or not to make Total Mass Flux option available
			// to users based on whether or not the surface is supply vs general/exhaust.

			// For "Supply", disable total mass flux option
			if(SurfacePanel.SUPPLY.equals(surfType))
			{
				// A selected total mass flux option falls back to velocity so a hidden option is
				// never saved.
				d_massFluxTotalRB.setVisible(false);
				d_massFluxTotal.setVisible(false);
				if(d_massFluxTotalRB.isSelected())
					d_velRB.setSelected(true);
			}
			// For "Exhaust" or "General Surface", enable total mass flux option
			else
			{
				d_massFluxTotalRB.setVisible(true);
				d_massFluxTotal.setVisible(true);
			}
		}

		/**
		 * Only JTextField components get the column count; others are skipped.
		 */
		private void setColumns(int numCols, Component... components)
		{
			for (Component c : components)
			{
				if (c instanceof JTextField)
					((JTextField)c).setColumns(numCols);
			}
		}

		/**
		 * Only for supply and general surfaces: with the individual-species option selected,
		 * species injection allows mass flux only; otherwise it allows mass fraction only. Other
		 * types are left alone.
		 */
		public void updateBlower() {
			if (SurfacePanel.this.d_profileListBox.getSelectedItem().equals(SUPPLY) ||
			    SurfacePanel.this.d_profileListBox.getSelectedItem().equals(GENERAL) )
			{
				if (d_exSpecMassFluxRB.isSelected())
					d_specInjPanel.setInjectionOptions(true, false);
				else
					d_specInjPanel.setInjectionOptions(false, true);
			}
		}

		/**
		 * Applies the same above-zero rule to velocity, volume flux and total mass flux.
		 */
		private void setVelAboveZeroOnly(boolean velAboveZero) {
			setVelAboveZero(d_vel, velAboveZero);
			setVelAboveZero(d_volumeFlux, velAboveZero);
			setVelAboveZero(d_massFluxTotal, velAboveZero);
		}
		/**
		 * The filter is swapped in the field's own unit, and the text is put back afterwards so
		 * the entry shown is kept.
		 */
		private void setVelAboveZero(ValueField<UnitDouble> field, boolean velAboveZero)
		{
			final UnitDoubleFormat prevForm = ((UnitDoubleFormat)field.getFormat());
			final Unit u = prevForm.getUnitType().getUnit();
			final String text = field.getText();
			field.setFilter(velAboveZero ? UnitDoubleVR.above(0.0, u, true) : UnitDoubleVR.UNBOUNDED);
			field.setText(text);
		}

		/**
		 * In individual-species mode the ramp editor is disabled, and saveData then uses the
		 * default function.
		 */
		public void updateRampEditorEnabled() {
			if (d_exSpecMassFluxRB.isSelected())
				d_RampTimeEditor.setEnabled(false);
			else
				d_RampTimeEditor.setEnabled(true);
		}

		/**
		 * Resets every field to the defaults of fresh rate and profile objects, selects velocity
		 * and the top-hat profile and applies the above-zero rule. With a null air flow it stops
		 * there; otherwise it loads the stored rate, tangential velocities, ramp and profile.
		 */
		public void loadData(AirFlow af, boolean velAboveZero) {

			// set fields to default
			AirFlow defAirFlow = new AirFlow();
			d_volumeFlux.setValue(new VolumeFlux().val);
			// Tangential defaults come from a default AirFlow, whose rate is cast to VolumeFlux.
			d_velT.setValue(((VolumeFlux) defAirFlow.d_rate).tanVelU);
			d_velBT.setValue(((VolumeFlux) defAirFlow.d_rate).tanVelV);
			d_vel.setValue(new NormalVel().val);
			d_massFluxTotal.setValue(new TotalMassFlux().val);
			d_atmProfExp.setValue(new AtmosphericProf().d_exponent);
			d_atmProfOrig.setValue(new AtmosphericProf().d_origin);

			d_velRB.setSelected(true);
			// Updates the species injection modes for the velocity selection just made.
			updateBlower();
			d_windCombo.setSelectedIndex(0);
			setVelAboveZeroOnly(velAboveZero);

			if (af == null)
				return;

			if(af.d_rate instanceof NormalVel)
			{
				d_velRB.setSelected(true);
				d_vel.setValue(((NormalVel) af.d_rate).val);
			}
			else if(af.d_rate instanceof VolumeFlux)
			{
				d_volumeFluxRB.setSelected(true);
				d_volumeFlux.setValue(((VolumeFlux) af.d_rate).val);
			}
			else if(af.d_rate instanceof TotalMassFlux)
			{
				d_massFluxTotalRB.setSelected(true);
				d_massFluxTotal.setValue(((TotalMassFlux) af.d_rate).val);
			}
			else
			{
				// Any other rate kind means mass flux given per species.
				d_exSpecMassFluxRB.setSelected(true);
			}

			// Species injection is loaded only when the selected type is not EXHAUST, the same
			// test that saveData uses.
			if (d_profileListBox.getSelectedItem() != EXHAUST)
				d_specInjPanel.loadData(af.d_rate.specInj);

			// The editor's enabled state is set before its function is loaded.
			updateRampEditorEnabled();

			d_velT.setValue(af.d_rate.tanVelU);
			d_velBT.setValue(af.d_rate.tanVelV);
			d_RampTimeEditor.loadFunction(af.d_rate.func);

			// Sets the profile index and the visibility of the atmospheric inputs directly, as
			// well as through the combo listener.
			if(af.d_profile instanceof ParabolicProf)
			{
				d_windCombo.setSelectedIndex(1);
				d_windGroup.setVisible(false);
			}
			else if(af.d_profile instanceof AtmosphericProf)
			{
				d_windCombo.setSelectedIndex(2);
				d_windGroup.setVisible(true);

				final AtmosphericProf atmProf = (AtmosphericProf)af.d_profile;
				d_atmProfExp.setValue(atmProf.d_exponent);
				d_atmProfOrig.setValue(atmProf.d_origin);
			}
			else
			{
				d_windCombo.setSelectedIndex(0);
				d_windGroup.setVisible(false);
			}
		}

		/**
		 * Builds the AirFlow from the selected rate option and the profile index: 1 is parabolic,
		 * 2 atmospheric with its two inputs, anything else top hat. Species injection is read only
		 * when the type is not EXHAUST.
		 */
		public AirFlow saveData(PyroMod domain) {

			SpecInjList specInj = null;
			if (d_profileListBox.getSelectedItem() != EXHAUST)
				specInj = d_specInjPanel.saveData(domain);

			TimeFunction rateRampup;
			// A disabled ramp editor, as in individual-species mode, saves the default function.
			if (d_RampTimeEditor.isEnabled())
				rateRampup = d_RampTimeEditor.saveFunction();
			else
				rateRampup = TimeFunction.newDefault();
			UnitDouble tanVelU = d_velT.getValue();
			UnitDouble tanVelV = d_velBT.getValue();
			Rate rate;
			if(d_velRB.isSelected())
				rate = new NormalVel(d_vel.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else if(d_volumeFluxRB.isSelected())
				rate = new VolumeFlux(d_volumeFlux.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else if(d_massFluxTotalRB.isSelected())
				rate = new TotalMassFlux(d_massFluxTotal.getValue(), tanVelU, tanVelV, rateRampup, specInj);
			else
				rate = new ExSpecMassFlux(tanVelU, tanVelV, rateRampup, specInj);

			final int index = d_windCombo.getSelectedIndex();
			final IProfile profile;
			if(index == 1)
				profile = new ParabolicProf();
			else if(index == 2)
				profile = new AtmosphericProf(d_atmProfExp.getValue(), d_atmProfOrig.getValue() );
			else
				profile = new TopHatProf();
			return new AirFlow(rate, profile);
		}
	}


	/**
	 * Panel where the user sets the reaction governing the burn rate.
	 */
	private class ReactionPanel extends guiPanel {
		private static final long serialVersionUID = -4713295931358534790L;

		/**
		 * Material versus manual reaction; the manual choice enables the heat release and ignition
		 * controls.
		 */
		private guiRadioButton d_matRB;
		private guiRadioButton d_manualRB;
		private guiRadioButton d_burnImRB;
		private guiRadioButton d_igniteAtRB;
		private ValueField<UnitDouble> d_igniteAt;
		private ValueField<UnitDouble> d_hov;
		private guiCheckBox d_hovCB;
		/**
		 * Separate heat-release editor for the manual reaction, independent of the burner panel's.
		 */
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
			// Holds the ignition and heat of vaporization controls, enabled as a block by the
			// manual radio.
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
			// A negative top inset pulls the ignition block up toward the heat-release panel.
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
			d_matRB.setSelected(true);
			ButtonGroup group2 = new ButtonGroup();
			group2.add(d_burnImRB);
			group2.add(d_igniteAtRB);
			d_burnImRB.setSelected(true);

			// The manual radio enables both the heat-release panel and the ignition block; the
			// checkbox enables the heat of vaporization field.
			LinkStatus.link(d_manualRB, new Component[]{d_hrReactionPanel});
			LinkStatus.link(d_manualRB, new Component[]{extraPanel});
			LinkStatus.link(d_igniteAtRB, new Component[]{d_igniteAt});
			LinkStatus.link(d_hovCB, new Component[]{d_hov});
		}

		/**
		 * Resets to a material reaction with immediate ignition and default values, then applies
		 * burn-away even when the reaction is null. A material reaction shows the manual defaults;
		 * a manual one loads its heat release, ignition and heat of vaporization.
		 */
		public void loadData(Fuel.IReaction reac, boolean burnAway) {
			d_hrReactionPanel.loadData(null);
			d_matRB.setSelected(true);
			d_burnImRB.setSelected(true);
			d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
			d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);
			d_burnAwayCB.setSelected(burnAway);
			if (reac == null) {return;}
			if (reac instanceof Fuel.MaterialReac) {
				d_matRB.setSelected(true);
				d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease); // use defaut val
				d_burnImRB.setSelected(true); // no ignition info
			} else {
				Fuel.ManualReac mr = (Fuel.ManualReac) reac;
				d_manualRB.setSelected(true);
				d_hrReactionPanel.loadData(mr.d_heatRelease);
				if (mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
					d_burnImRB.setSelected(true);
				} else {

					d_igniteAtRB.setSelected(true);

					// Any ignition that is not immediate is treated as TemperatureIgnite.
					d_igniteAt.setValue(((Fuel.ManualReac.TemperatureIgnite) mr.d_ignition).d_temperature);
				}
				// A null heat of vaporization leaves the checkbox unchecked.
				if (mr.d_heatOfVap != null) {
					d_hovCB.setSelected(true);
					d_hov.setValue(mr.d_heatOfVap);
				} else {
					d_hovCB.setSelected(false);
				}
			}
		}


		/**
		 * The material option discards the manual inputs. Otherwise heat of vaporization is saved
		 * only when checked, and the ignition kind follows the ignition radio.
		 */
		public Fuel.IReaction saveData() {
			if (d_matRB.isSelected()) {
				return new Fuel.MaterialReac();
			}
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

		/**
		 * Shows or hides the burn-away checkbox; its state is saved either way.
		 */
		public void allowBurnAway(boolean allow) {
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
				return false;
			}
			return true;
		}

	}

	// The d_geometryPanel that allows the user to choose between geometries
	// "None", "Cartesian", "Cylindrical", and "Spherical"
	private class GeomPanelLayered extends guiPanel {
		private static final long serialVersionUID = -6304593908868597087L;

		/**
		 * Combo items are the IGeometry names, which are also the card names, so d_cards.show can
		 * use the selected item.
		 */
		protected final guiComboBox d_geomCombo;
		protected final CardLayout d_cards;
		protected final guiPanel d_cardPanel;
		protected final guiPanel d_defaultCard;
		protected final guiPanel d_cartesianCard;
		protected final guiPanel d_sphereCard;
		protected final guiPanel d_cylinderCard;

		/**
		 * Name of the card shown before the current change; updateCardData copies values from that
		 * card and then moves it on.
		 */
		private String d_selected;

		/**
		 * Total thickness or radius text, filled by updateThicknessLbl.
		 */
		protected guiLabel d_thickLbl;

		public GeomPanelLayered() {
			setLayout(new GridBagLayout());
			d_geomCombo = new guiComboBox<>(
					IGeometry.DEFAULT.getName(),
					IGeometry.CARTESIAN.getName(),
					IGeometry.SPHERICAL.getName(),
					IGeometry.CYLINDRICAL.getName());

			d_thickLbl = new guiLabel();
			// Italic form of the panel's font.
			d_thickLbl.setFont(getFont().deriveFont(Font.ITALIC));
			//populate the d_geometryPanel with a "None"/Default card,
			//along with vector options
			d_defaultCard = new guiPanel();
			d_cartesianCard = new CartesianOptionPanel();
			d_sphereCard = new SphereOptionPanel();
			d_cylinderCard = new CylinderOptionPanel();

			d_cards = new CardLayout();
			d_cardPanel = new guiPanel(d_cards);

			// On each change: show the card, carry values over from the previous card, refresh the
			// thickness label.
			d_geomCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
					updateCardData();
					updateThicknessLbl();
				}
			});
			//	The above item listener has to happen before loading
			//	the defaut geom into the combo box, otherwise the first time
			//	the user selects a non-default geometry, params will be incorrect
			d_selected = IGeometry.DEFAULT.getName();
			d_geomCombo.setSelectedItem(d_selected);

			//	Add them to the card panel
			d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
			d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
			d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
			d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

			// Add the d_cardPanel and other components to the main panel
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new guiLabel(Intl.intl("Geometry:")), d_geomCombo);
			gbh.addFilledRow(new guiSeparator());

			// Cards sit under the combo row, with the thickness label below them.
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
				// The Cartesian card always returns IGeometry.Cartesian, so this cast holds.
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
			d_selected = (String) d_geomCombo.getSelectedItem();
		}

		/**
		 * Blank for the default geometry. With valid layers it adds all layer thicknesses and, for
		 * sphere and cylinder, the inner radius when set; for example, layers of 0.01 and 0.02 m
		 * with a 0.1 m inner radius give Total Radius 0.130. With invalid layers the Cartesian
		 * label shows zero and the others show the inner radius only.
		 */
		public void updateThicknessLbl() {
			UnitDouble totalThickness = new UnitDouble(0, d_currentUS.getLengthUnit());
			// Three decimal places with digit grouping.
			NumberFormat nf = new DecimalFormat("#,###,###,##0.000"); // 3 decimal places
			// Then add on by each layer information
			if (d_geomCombo.getSelectedItem().equals(IGeometry.DEFAULT.getName())){
				d_thickLbl.setText("");
			} else if (d_layersPanel.validateData(false, false)){ // Grab layer data from the layers panel, see if its good
				// put layer data in the temp array
				Pair<List<SurfComposition.SurfLayer>, Double> layerInfo = d_layersPanel.saveData();
				// For each layer, add their thickness values together
				for (SurfComposition.SurfLayer layer : layerInfo.v1) {
					// add returns a new UnitDouble, so the total is reassigned.
					totalThickness = totalThickness.add(layer.d_thickness);
				}
				// If statements to determine the layer message
				if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
					d_thickLbl.setText(String.format(Intl.intl("Total Half-Thickness: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
					IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard).getGeometry();
					if (geom.innerRadius != null) {
						totalThickness = totalThickness.add(geom.innerRadius);
					}
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
					IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard).getGeometry();
					if (geom.innerRadius != null) {
						totalThickness = totalThickness.add(geom.innerRadius);
					}
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), totalThickness.format(nf)));
				}
			} else { // If a layer value is bad, we can't access the data, just grab direct from panels
				if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName())) {
					d_thickLbl.setText(String.format(Intl.intl("Total Thickness: %s"), totalThickness.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName())) {
					IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard).getGeometry();
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), geom.innerRadius.format(nf)));
				} else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName())) {
					IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard).getGeometry();
					d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"), geom.innerRadius.format(nf)));
				}
			}
			// Repaints so the new label text shows at once.
			this.repaint();
		}

		/**
		 * Resets the cards to the default geometry, then loads the given
		 * geometry if it is not null.
		 * @param geom - passed in geometry
		 */
		public void loadData(IGeometry geom) {
			IGeometry defGeom = IGeometry.DEFAULT;
			// Resetting to default first clears the selection left by the previous surface.
			forceLoad(defGeom);
			if (geom == null) {
				return;
			}
			forceLoad(geom);
		}

		/**
		 * d_selected is set to the target name before the combo changes, so the listener's
		 * updateCardData reads the target card, not the previous one, and leaves d_selected
		 * unchanged; the card is then loaded.
		 */
		private void forceLoad(IGeometry geom) {
			if (geom instanceof IGeometry.Cartesian) {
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

		/**
		 * Returns the selected card's geometry, or IGeometry.DEFAULT for any other name.
		 */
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

			/**
			 * Two-argument Cartesian, with no thickness.
			 */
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
				// The outer radius is null; the layers define it.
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
				// Losing focus refreshes the total label, which adds the inner radius.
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

				LinkStatus.link(d_lengthCB, new Component[]{d_length});
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius);
				gbh.addRow(d_lengthCB, d_length);
				gbh.finalizeRows();
			}

			public IGeometry getGeometry() {
				// Inner radius set and outer radius null.
				return new IGeometry.Cylindrical(d_innerRadius.getValue(), null, getLength());
			}

			private Variant getLength() {
				return d_lengthCB.isSelected() ? Variant.constant(d_length.getValue()) : Variant.DEFAULT;
			}

			/**
			 * A default length unchecks the box and leaves the length field as it was.
			 */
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

	/**
	 * Geometry for the non-layered types, with the same combo and card pattern as the layered
	 * panel but explicit sizes and no carry-over between cards or thickness label.
	 */
	private class GeomPanel extends guiPanel {

		private static final long serialVersionUID = -4216547888912977493L;
		
		
		/**
		 * Length, width and half-thickness, all saved in a three-argument Cartesian.
		 */
		private class CartesianOptionPanel extends guiPanel {

			private static final long serialVersionUID = -2887564389888201359L;

			private ValueField<UnitDouble> d_length    = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_width     = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_thickness = ValueFields.udFld(UnitSystem.getSource(0));
			
			
			public CartesianOptionPanel() {

				super(new GridBagLayout());

				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Length:")),            d_length);
				gbh.addRow(new guiLabel(Intl.intl("Width:")),             d_width);
				gbh.addRow(new guiLabel(Intl.intl("Half-Thickness:")), d_thickness);
				gbh.finalizeRows();
			}
			
			public IGeometry getGeometry() {
				
				return new IGeometry.Cartesian(
						 d_length.getValue(),
						  d_width.getValue(), 
						d_thickness.getValue()
									);
			}
			
			public void loadGeometry(IGeometry.Cartesian geom) {
				
				d_length.setValue(geom.length);				
				 d_width.setValue(geom.width);
			   d_thickness.setValue(geom.thickness);
			}
		}
		
		
		/**
		 * Outer radius only; the inner radius is saved as null.
		 */
		private class SphereOptionPanel extends guiPanel {
		
			private static final long serialVersionUID = 6001552169751128600L;
			
			private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));
			
			public SphereOptionPanel() {
				
				super(new GridBagLayout());
				
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Radius:")), d_radius);
				gbh.finalizeRows();
			}
		
			public IGeometry getGeometry() {
				
				return new IGeometry.Spherical(null, d_radius.getValue());
			}
			
			public void loadGeometry(IGeometry.Spherical geom) {
				
				d_radius.setValue(geom.radius);
			}
		}
		
		
		/**
		 * Radius plus an optional length; unchecked length saves Variant.DEFAULT.
		 */
		private class CylinderOptionPanel extends guiPanel {

			private static final long serialVersionUID = 80517855847721380L;

			private ValueField<UnitDouble> d_radius = ValueFields.udFld(UnitSystem.getSource(0));
			private ValueField<UnitDouble> d_length = ValueFields.udFld(UnitSystem.getSource(0));
			
			private guiCheckBox d_lengthCB = 
				new guiCheckBox(Intl.intl("Length:"));

			public CylinderOptionPanel() {
			
				super(new GridBagLayout());
				
				LinkStatus.link(d_lengthCB, new Component[] { d_length });
	
				GridBagHelper gbh = new GridBagHelper(this, false);
				gbh.addRow(new guiLabel(Intl.intl("Radius:")), d_radius);
				gbh.addRow(                           d_lengthCB, d_length);
				gbh.finalizeRows();
			}
			
			public IGeometry getGeometry() {
				
				return new IGeometry.Cylindrical(null, d_radius.getValue(), getLength());
			}
			
			private Variant getLength() {
				
				return d_lengthCB.isSelected() ? Variant.constant(d_length.getValue()) : Variant.DEFAULT;
			}
			
			public void loadGeometry(IGeometry.Cylindrical geom) {
				
				d_radius.setValue(geom.radius);
				
				if (geom.lengthVar.isDefault())
					d_lengthCB.setSelected(false);
				else {
					
					d_lengthCB.setSelected(true);
					d_length.setValue(geom.lengthVar.val);
				}
			}
		}
		
		
		/**
		 * Combo names match the card names, so the listener can show the selected card directly.
		 */
		protected final guiComboBox  d_geomCombo;
		protected final CardLayout   d_cards;
		protected final guiPanel     d_cardPanel;

		protected final guiPanel     d_defaultCard;
		
		protected final guiPanel     d_cartesianCard;				
		protected final guiPanel     d_sphereCard;
		protected final guiPanel     d_cylinderCard;
		
		
		public GeomPanel() {
			
			setLayout(new GridBagLayout());
			
			d_geomCombo = 
				new guiComboBox<String>(
					IGeometry.DEFAULT.getName(),
				 	IGeometry.CARTESIAN.getName(),
				 	IGeometry.SPHERICAL.getName(),
				 	IGeometry.CYLINDRICAL.getName()
				 );
			
			d_defaultCard   = new guiPanel();			
			d_cartesianCard = new CartesianOptionPanel();
		    d_sphereCard    = new SphereOptionPanel();
			d_cylinderCard  = new CylinderOptionPanel();

			d_cards = new CardLayout();
			d_cardPanel = new guiPanel(d_cards);

			// Only swaps the visible card; no values move between cards.
			d_geomCombo.addItemListener(
					new ItemListener() {
						
						 public void itemStateChanged(ItemEvent e) {

							 d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
						 }
					}
				);
			
			d_cardPanel.add(d_defaultCard,   IGeometry.DEFAULT.getName());			 
			d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
			d_cardPanel.add(d_sphereCard,    IGeometry.SPHERICAL.getName());
			d_cardPanel.add(d_cylinderCard,  IGeometry.CYLINDRICAL.getName());
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(new guiLabel(Intl.intl("Geometry:")), d_geomCombo);
			gbh.addFilledRow(new guiSeparator());
						
			// Card panel in grid row 2, under the combo and separator rows.
			GridBagUtil.add(this, d_cardPanel, 0, 2, 2, 3,
					12, 30, 6, 12, 0,
					0., 0.,
					17
					);
			GridBagUtil.addGlue(this);
		}
	
		/**
		 * Resets to the default card, then loads the given geometry if it is not null.
		 */
		public void loadData(IGeometry geom) {
			
			IGeometry defGeom = IGeometry.DEFAULT;
			
			// reset the panels to the defaults before loading the given geometry
			forceLoad(defGeom);
			
			if (geom == null)
				return;

			forceLoad(geom);
		}
		
		/**
		 * Selects the card by geometry class and loads it; anything else, null included, selects
		 * the default card.
		 */
		private void forceLoad(IGeometry geom) {
			
			if (geom instanceof IGeometry.Cartesian) {
				
				d_geomCombo.setSelectedItem(IGeometry.CARTESIAN.getName());
				((CartesianOptionPanel) d_cartesianCard).loadGeometry((IGeometry.Cartesian) geom);
			}
			
			else if (geom instanceof IGeometry.Cylindrical) {
				
				d_geomCombo.setSelectedItem(IGeometry.CYLINDRICAL.getName());
				((CylinderOptionPanel) d_cylinderCard).loadGeometry((IGeometry.Cylindrical) geom);	
			}
				
			else if (geom instanceof IGeometry.Spherical) {
				
				d_geomCombo.setSelectedItem(IGeometry.SPHERICAL.getName());
				((SphereOptionPanel) d_sphereCard).loadGeometry((IGeometry.Spherical) geom);	
			}	
			
			else
				d_geomCombo.setSelectedItem(IGeometry.DEFAULT.getName());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if (!super.validateData(showWarn, allowModify))
				return false;
					
			return true;
		}
		
		/**
		 * Returns the selected card's geometry, or IGeometry.DEFAULT.
		 */
		public IGeometry saveData() {
		
			if (d_geomCombo.getSelectedItem().equals(IGeometry.CARTESIAN.getName()))
				return ((CartesianOptionPanel) d_cartesianCard).getGeometry();

			else if (d_geomCombo.getSelectedItem().equals(IGeometry.CYLINDRICAL.getName()))
				return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
				
			else if (d_geomCombo.getSelectedItem().equals(IGeometry.SPHERICAL.getName()))
				return ((SphereOptionPanel) d_sphereCard).getGeometry();
			
			else
				return IGeometry.DEFAULT;
		}
	}
	
	/**
	 * Leak surface editor holding a required zone path.
	 */
	private static class LeakPanel extends guiPanel {
	
	    private static final long serialVersionUID = -4136467863673605251L;
		
		private final ZonePathPanel d_leakPath;
		
		public LeakPanel() {
			
			super(new GridBagLayout());
			
			// false gives a plain label rather than a checkbox, so a path is always saved.
			d_leakPath = new ZonePathPanel(Intl.intl("Leak Path:"), false);
			
			GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 
					12, 12, 6, 12, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.addGlue(this);
		}
		
		/**
		 * Null clears both zone selections.
		 */
		public void loadData(LeakSurfDesc desc) {
			
			if  (desc == null) {
				
				d_leakPath.loadData(null);
				return;
			}
			d_leakPath.loadData(desc.d_leak);
		}
		
		/**
		 * Not disableable, so the path is never null, though its zones may be.
		 */
		public LeakSurfDesc save() {
			
			return new LeakSurfDesc(d_leakPath.saveData());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			
			if(!super.validateData(showWarn, allowModify))
				return false;
			
			// Asks for confirmation if no leak is defined between the chosen zones.
			if(!d_leakPath.validateLeakage(showWarn, allowModify))
				return false;
			
			return true;
		}
	}
	
	/**
	 * Two zone combos joined by <->. When disableable, the label is a checkbox that enables the
	 * combos, and saveData returns null while it is unchecked.
	 */
	private static class ZonePathPanel extends guiPanel {

		private static final long serialVersionUID = 8086116205197119986L;

		private final ZoneComboBox  d_zone1;
		private final ZoneComboBox  d_zone2;
		
		private final Component d_label;
		
		public ZonePathPanel(String label, boolean disableable) {
			
			super(new GridBagLayout());
			
			// Both combos list zones from the mediator's zone manager.
			ZoneMgr zones = EltaBex.getApp().getMediator().getZoneMgr();
			
			d_zone1 = new ZoneComboBox(zones);
			d_zone2 = new ZoneComboBox(zones);
			
			d_label = disableable ? new guiCheckBox(label) : new guiLabel(label);
			
			guiLabel connectorLbl = new guiLabel("<->");
				
			// Only the checkbox form links enabling; the plain label leaves the combos always
			// enabled.
			if (disableable)
				LinkStatus.link((guiCheckBox) d_label, new Component[] { d_zone1, d_zone2, connectorLbl });
					
			GridBagUtil.add(this, d_label, 0, 0, 1, 1, 
					0, 0, 0, 0, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.add(this, d_zone1, 1, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);

			GridBagUtil.add(this, connectorLbl, 2, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);
			
			GridBagUtil.add(this, d_zone2, 3, 0, 1, 1, 
					0, 6, 0, 0, 0, 
					0., 0.,
					17
					);
		}
		
		/**
		 * A checkbox label is checked exactly when a path is given. A null path clears both
		 * selections; otherwise the first two zones of the path are selected.
		 */
		public void loadData(ZonePath path) {
			
			if (d_label instanceof guiCheckBox)
				((guiCheckBox) d_label).setSelected(path != null);
			
			if (path == null) {
				
				d_zone1.setSelectedIndex(-1);
				d_zone2.setSelectedIndex(-1);
				return;
			}

			Zone[]  zones = path.getZones();
			d_zone1.setSelectedItem(zones[0]);
			d_zone2.setSelectedItem(zones[1]);
		}
		
		public ZonePath saveData() {
			
			// Null when disableable and unchecked; otherwise a path that may hold null zones.
			if ((d_label instanceof guiCheckBox) && !((guiCheckBox) d_label).isSelected())
				return null;

			return new ZonePath(
					  (Zone) d_zone1.getSelectedItem(),
					  (Zone) d_zone2.getSelectedItem()
					);
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			// Skipped when disabled or unchecked. The same zone on both sides fails, while empty
			// selections pass.
			if (!super.validateData(showWarn, allowModify))
				return false;
			
			// no need to validate if there isn't a leak
			if (!isEnabled() || ((d_label instanceof guiCheckBox) && !((guiCheckBox) d_label).isSelected()))
				return true;
			
			Zone  zone1 = (Zone) d_zone1.getSelectedItem();
			Zone  zone2 = (Zone) d_zone2.getSelectedItem();
			
			//
			// Ensure zone1 != zone2
			//
			if (zone1 != null && zone2 != null && zone1 == zone2) {
				
				if (showWarn)
					JOptionPane.showMessageDialog(
						EltaBex.getApp().getActiveFrame(), 
						Intl.intl("The selected zones must be different."),
						Intl.intl("Invalid Zones"), 
						JOptionPane.ERROR_MESSAGE
					);
				return false;
			}

			return true;
		}
		
		/**
		 * Passes when there is no path or either zone is empty. With warnings on, a missing leak
		 * between the two zones asks whether to keep the path, and any answer but Yes fails; with
		 * warnings off it always passes.
		 */
		public boolean validateLeakage(boolean showWarn, boolean allowModify) {

			ZonePath path = saveData();
						
			if (path == null)
				return true;
				
			Zone[] zones = path.getZones();
			Zone zone1 = zones[0];
			Zone zone2 = zones[1];
			
			if (zone1 != null && zone2 != null) {

				//
				// Ensure leakage has been defined between Zone1 and Zone2
				//
				if (showWarn) {

					Leak leak = LeakUtil.getLeak(
							EltaBex.getApp().getMediator(),
							zone1,
							zone2
					);

					if (leak == null) {

						int sel = JOptionPane.showConfirmDialog(
								EltaBex.getApp().getActiveFrame(), 
								String.format(
										Intl.intl("No leakage area has been specified between zones %1$s and %2$s.\n"+
												"Would you still like to save this leakage path?"),
										zone1.getName(), 
										zone2.getName()),
								Intl.intl("Warning"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE
						);
						if(sel != JOptionPane.YES_OPTION)
							return false;
					}
				}
			}

			return true;
		}
	}
	
	/**
	 * Layered surface properties: an optional leakage path, the initial internal temperature and
	 * the backing.
	 */
	private class LayersPropPanel extends guiPanel {

		private static final long serialVersionUID = 1720376837829116774L;
		
		private final ZonePathPanel d_leakPath;

		private final VariantEditor d_innerTempVariantEditor;
		private final BackingEditor d_backingCombo;
		
		public LayersPropPanel() {

			// true makes leakage optional through the Enable Leakage checkbox.
			d_leakPath = new ZonePathPanel(Intl.intl("Enable Leakage"), true);
			d_innerTempVariantEditor = new VariantEditor(
					                     Intl.intl("Initial Internal Temperature"), 
					                     Intl.intl("Initial Internal Temperature"), 
					                     SurfComposition.TEMP_RAMP_INTERNAL, 
					                     false
			);
			d_backingCombo  = new BackingEditor(d_currentUS);

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(d_leakPath, GridBagHelper.REMAINING);		
			gb.addFilledRow(new TitleSeparator(Intl.intl("Temperature")));
			// The backing's air-gap controls are indented below its combo and shown only for the
			// air-gap choice.
			gb.addIdentRow(d_innerTempVariantEditor.getLabel(), d_innerTempVariantEditor.getCombo(), 1.0,
					       d_innerTempVariantEditor.getEditor(), 1.0);
			gb.addIdentRow(Intl.intl("Backing")+":", d_backingCombo, 1.0);
			gb.indent();
			gb.addIdentRow(d_backingCombo.d_airTempLab, d_backingCombo.d_airTempFld, 1.0);		
			gb.addIdentRow(d_backingCombo.d_backTempRampEditor.getLabel(), d_backingCombo.d_backTempRampEditor.getCombo(), 1.0,
					       d_backingCombo.d_backTempRampEditor.getEditor(), 1.0);
			gb.unindent();		
			gb.finalizeRows();
		}

		/**
		 * Loads the defaults of a fresh LayeredSurfDesc first; a null descriptor stops there.
		 */
		public void loadData(LayeredSurfDesc sd) {
			
			LayeredSurfDesc defDesc = new LayeredSurfDesc();
			SurfComposition defComp = defDesc.d_surfComp;
			
			d_backingCombo.setBacking(defComp.d_backing);
			d_leakPath.loadData(defDesc.d_leakPath);
			d_innerTempVariantEditor.init(defComp.d_innerTempVariant);
			
			if (sd == null)
				return;
			
			d_backingCombo.setBacking(sd.d_surfComp.d_backing);
			d_leakPath.loadData(sd.d_leakPath);
			d_innerTempVariantEditor.init(sd.d_surfComp.d_innerTempVariant);
		}
		
		/**
		 * Null when leakage is not enabled.
		 */
		public ZonePath leakPath() {
			
			return d_leakPath.saveData();
		}
		
		public Variant tempRampInternal() {
			
			return d_innerTempVariantEditor.getValue();
		}
		
		public Backing backing() {
			
			return d_backingCombo.getBacking();
		}
		
		/**
		 * Checks fields, then the temperature variant, then the leakage path.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {

			if (!super.validateData(showWarn, allowModify))
				return false;
			
			if (!d_innerTempVariantEditor.validateData(showWarn, allowModify))
				return false;
			
			if(!d_leakPath.validateLeakage(showWarn, allowModify))
				return false;
			
			return true;
		}
		
	}
	
	/**
	 * Layer table with thickness, composition text and an edit button per row, plus an optional
	 * layer divide.
	 */
	private class LayersPanel extends guiPanel {

		private static final long serialVersionUID = -888896091136552195L;

		/**
		 * Column classes are UnitDouble, Collection and String; the thickness header shows the
		 * current length unit.
		 */
		private class SurfLayersTable extends guiDefaultTableModel {
			private static final long serialVersionUID = -8986329050233327583L;

			  @Override
		      public String getColumnName(int col) {
				  switch (col) {
				  case 0: return String.format(Intl.intl("Thickness (%s)"), d_currentUS.getLengthUnit().toString());
				  case 1: return Intl.intl("Material Composition");
				  case 2: return Intl.intl("Edit");
				  default: return null; 
				  }
		      }

			@SuppressWarnings("unchecked")
		      public Class getColumnClass(int c) {
				  switch (c) {
				  case 0: return UnitDouble.class;
				  case 1: return Collection.class;
				  case 2: return String.class;
				  default: assert(false);
				  }
		          return null;
		      }

		      public int getColumnCount() { return 3; }
}

		private final guiTable d_table;
		private final guiCheckBox d_layerDivideCB;
		private final ValueField<Double> d_layerDivideFld;
		/**
		 * At most 20 rows can be added.
		 */
		private final int d_rowLimit = 20;
		private final guiLabel d_messageLabel;

		/**
		 * Shows a composition collection as text through renderSCCollection, right-aligned.
		 */
		private class SurfCompCollectionRenderer extends DefaultTableCellRenderer {
			
			private static final long serialVersionUID = 4314216411336090376L;

			public SurfCompCollectionRenderer() {
				
				setHorizontalAlignment(SwingConstants.RIGHT);				
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					  										boolean hasFocus, int row, int column) {
				
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				Collection<SurfComposition.SurfLayer.SurfComponent> list = (Collection) value;
				setText(renderSCCollection(table, row, column, list));
				
				return comp;
			}
}

		/**
		 * Draws an Edit button in the last column, matched to the row background.
		 */
		private class EditCompRenderer extends DefaultTableCellRenderer {
			private static final long serialVersionUID = 863885343655302852L;
			private final JButton d_button = new JButton(Intl.intl("Edit")+"...");

			public EditCompRenderer() {
			}

			@Override
			public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {
				Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				d_button.setBackground(comp.getBackground());
				return d_button;
			}
}

		/**
		 * With no materials in the model the table is built with 0 and disabled; otherwise with
		 * 24.
		 */
		public LayersPanel() {

			setLayout(new GridBagLayout());
			
			// Divide
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide")+":");
			// Layer divide must be above zero and is editable only while its checkbox is ticked.
			d_layerDivideFld = ValueFields.doubleFld(DoubleVR.above(0.,true));
			
			LinkStatus.link(d_layerDivideCB, new Component[] { d_layerDivideFld });
			
			// message
			d_messageLabel = new guiLabel("");
			d_messageLabel.setForeground(Color.red);
			
			if (d_matMgr.flatten().isEmpty()) {
				d_table = new guiTable(new SurfLayersTable(), 0);
				d_table.setEnabled(false);
			} else {
				d_table = new guiTable(new SurfLayersTable(), 24);
			}
			
			// Thickness editing uses the length unit from the application's unit system.
			Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
			d_table.setRowLimit(d_rowLimit);
			d_table.getColumnModel().getColumn(0).setCellEditor(
					new guiTable.UnitDoubleEditor(lu)
			);
			d_table.getColumnModel().getColumn(1).setCellEditor(
					new SurfCompCollectionEditor(d_surfMgr, d_matMgr)
			);
			d_table.getColumnModel().getColumn(1).setCellRenderer(
					new SurfCompCollectionRenderer()
			);
			// Pasting into the composition column goes through SurfCompCollectionClipboard.
			d_table.setClipboard(1, new SurfCompCollectionClipboard());
			d_table.getColumnModel().getColumn(2).setCellEditor(
					new EditCompEditor()
			);
			d_table.getColumnModel().getColumn(2).setCellRenderer(
					new EditCompRenderer()
			);
			
			d_table.getColumnModel().getColumn(0).setPreferredWidth(40);
			d_table.getColumnModel().getColumn(1).setPreferredWidth(150);
			d_table.getColumnModel().getColumn(2).setPreferredWidth(40);
			
			// The auto-sized width also sets the viewport's preferred width.
			int width = d_table.autoSizeColumns(10);
			d_table.setPreferredScrollableViewportSize(new Dimension(width, 10));
			guiTableEditor editor = new guiTableEditor(d_table, 30);

			int row = 0;
			GridBagUtil.add(this, d_layerDivideCB,  0, row, 1, 1, 12, 12, 6, 6, 0,
					0., 0., 17);
			GridBagUtil.add(this, d_layerDivideFld, 1, row++, 1, 1, 12, 0, 6, 12, 0,
					0., 0., 17);
			GridBagUtil.add(this, new TitleSeparator(LAYERS), 0, row++, 2, 1,
					0, 12, 6, 12, 2,
					1., 0., 17);
			GridBagUtil.add(this, editor, 0, row++, 2, 1, 0, 30, 6, 12, 1,
					1., 1., 17);
			GridBagUtil.add(this, d_messageLabel, 0, row++, 1, 1, 0, 12, 12, 12, 0,
					0., 0., 17);
		}

		/**
		 * Alternative build from given managers: a scroll pane, a non-negative divide field and a
		 * blue message label, added without a layout set here.
		 */
		public LayersPanel(SurfaceManager surfMgr, MaterialManager matMgr) {

			//Table itself.
			d_table = guiTable.newDefaultColumnWidthInstance(new SurfLayersTable());
			d_table.setClipboard(new SurfCompCollectionClipboard());
			SurfCompCollectionRenderer spRend = new SurfCompCollectionRenderer();
			spRend.setVerticalAlignment(SwingConstants.TOP);
			d_table.getColumnModel().getColumn(1).setCellRenderer(spRend);
			d_table.getColumnModel().getColumn(1).setCellEditor(new SurfCompCollectionEditor(surfMgr, matMgr));
			d_table.getColumnModel().getColumn(1).setPreferredWidth(400);
			d_table.getColumnModel().getColumn(2).setCellRenderer(new EditCompRenderer());
			d_table.getColumnModel().getColumn(2).setCellEditor(new EditCompEditor());
			add(new JScrollPane(d_table));

			//Layer divide.
			d_layerDivideCB = new guiCheckBox(Intl.intl("Layer Divide"), false);
			d_layerDivideFld = ValueFields.dblFld(ValueFields.RECALC, 1, ValueFields.NONNEG, 5);
			add(d_layerDivideCB);
			add(d_layerDivideFld);

			//Blue message text.
			d_messageLabel = new guiLabel();
			d_messageLabel.setForeground(Color.blue);
			add(d_messageLabel);
		}

		/**@param sc     May be <tt>null</tt>.
		 */
		public void loadData(SurfComposition sc) {
			//Clear table and fields in preparation for loading.
			d_table.selectAll();
			// Every row is removed by selecting all and deleting, then the selection is cleared.
			d_table.removeSelectedRows();
			d_table.clearSelection();

			// Divide is unchecked by default and checked only when the composition has one.
			d_layerDivideCB.setSelected(false);

			if(sc == null)
				return;

			d_layerDivideCB.setSelected(sc.d_layerDivide != null);
			if(sc.d_layerDivide != null)
				d_layerDivideFld.setValue(sc.d_layerDivide);

			List<SurfComposition.SurfLayer> layerList = sc.d_layers;

			// Each layer becomes a row; the components are copied into a new list so table edits
			// do not change the loaded composition.
			ResizableTableModel mod = ((ResizableTableModel)d_table.getModel());
			for (int i = 0; i < layerList.size(); i++) {
				Object[] row = new Object[3];
				row[0] = layerList.get(i).d_thickness;
				row[1] = new ArrayList<>(layerList.get(i).getComponents());
				row[2] = null;
				mod.insertRow(i, row);
			}

			// Warns in red when the model has no materials.
			if(EltaBex.getApp().getMediator().getMaterialMgr().flatten().isEmpty()) {
				d_messageLabel.setText(Intl.intl("No materials currently exist in the model."));
			} else {
				d_messageLabel.setText("");
			}
		}

		/**
		 * Rows missing thickness or composition are skipped. The layer divide is kept only if
		 * checked and not above the number of kept layers: with 3 layers, 2.5 is kept and 4
		 * becomes null.
		 */
		public Pair<List<SurfComposition.SurfLayer>, Double> saveData() {

			//Layers.
			ArrayList<SurfComposition.SurfLayer> layerList = new ArrayList<>(d_table.getRowCount());
			for(int i = 0; i < d_table.getRowCount(); i++) {
				if(d_table.getValueAt(i, 0) == null || d_table.getValueAt(i, 1) == null) {
					continue;
				}
				layerList.add(new SurfComposition.SurfLayer((UnitDouble)d_table.getValueAt(i, 0), (Collection)d_table.getValueAt(i, 1)));
			}

			Double layerDivide = d_layerDivideCB.isSelected() && d_layerDivideFld.getValue() <= layerList.size() ? d_layerDivideFld.getValue() : null;

			return new Pair(layerList, layerDivide);
		}

		/**
		 * Counts rows with any entry and fails on a row missing thickness or composition. Then a
		 * checked divide larger than the count fails; for example, 2 layers with divide 3 report a
		 * limit of 2.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify)) {
				return false;
			}

			int numLayers = 0;

			for(int i = 0; i < d_table.getRowCount(); i++) {
				if(d_table.getValueAt(i, 0) != null || d_table.getValueAt(i, 1) != null) {
					numLayers++;
					// Rows with a thickness or a composition are counted and checked, so a row
					// missing either one fails validation.
					if(d_table.getValueAt(i, 1) == null || d_table.getValueAt(i, 0) == null && d_table.getValueAt(i, 1) != null) {
						if(allowModify) {
							d_tabs.setSelectedComponent(d_layersPanel);
						}
						error(showWarn, Intl.intl("Blank fields are not allowed"));
						return false;
					}
				}
			}

			if(d_layerDivideCB.isSelected() && d_layerDivideFld.getValue() > numLayers) {
				if(showWarn) {
					String msg = String.format(Intl.intl("Layer Divide must be less than or equal to %d (the number of layers)."), numLayers);
					error(true, msg);
				}
				return false;
			}

			return true;
		}
		/**
		 * Shows an error dialog only when show is true.
		 */
		private void error(boolean show, String msg) {
			if(show) {
				JOptionPane.showMessageDialog(this, msg, Intl.intl("Layer Error"), JOptionPane.ERROR_MESSAGE);
			}
		}

		//Inner support classes.
		private class SurfCompCollectionClipboard extends DefaultTableClipboard {

			/**
			 * A collection must hold only SurfComponents. Materials from another domain are
			 * inserted first, keeping existing model objects on conflict; then components are
			 * rebuilt around the inserted materials. Other data goes to the default paste.
			 */
			@Override
			public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
				assert pasteCol == 1; //This clipboard is only used for the composition column.

				if(data instanceof Collection) {

					//To avoid overwriting any material data with pasted materials, we obtain approval.
					Collection<?> coll = (Collection)data;
					// isExclusive is true only when every element is a SurfComponent.
					IFilteredCollection<SurfComposition.SurfLayer.SurfComponent> comps = theUtil.filter(coll, SurfComposition.SurfLayer.SurfComponent.class);

					//Only paste when every pasted element is a SurfComponent.
					if(!comps.isExclusive()) {
						return false;
					}

					PyroMod domain = EltaBex.getApp().getMediator();
					// An identity set inserts each foreign material once, even if several
					// components use it.
					Set<Material> toPaste = new LinkedIdentityHashSet<>();
					for(SurfComposition.SurfLayer.SurfComponent comp:comps) {
						if(comp.d_material.getDomain() != domain) {
							toPaste.add(comp.d_material);
						}
					}

					Actions.IPasteCallback pasteCallback = new Actions.UIPasteCallback(domain) {

						//Keep the existing model materials rather than overwriting them.
						@Override
						public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
							return Actions.PasteOverwrite.KEEP_EXISTING;
						}

					};

					// Commands are built now and the task runs only after every command has been
					// checked.
					Actions.PasteInfo pinfo = Actions.taskInsertObjects(domain, toPaste, pasteCallback, 2);
					for(Actions.PasteCommand cmd:pinfo.commands.values()) { //For safety, no need to fail elegantly.
						if(cmd.command == 1 && cmd.param instanceof IPyroObject) {
							;
						} else {
							return false;
						}
					}
					pinfo.task.run();

					//Okay, time to finalize what we'll actually place into the cell (namely, which SurfComponents -- fractions and matls -- we'll use).
					List<SurfComposition.SurfLayer.SurfComponent> newComps = new ArrayList<>(comps.size());
					for(SurfComposition.SurfLayer.SurfComponent comp:comps) {
						// Materials already in this domain have no command and keep their
						// components unchanged.
						Actions.PasteCommand cmd = pinfo.commands.get(comp.d_material);
						if(cmd != null) { //For safety, no need to fail elegantly.
							if(!(cmd.param instanceof Material)) {
								return false;
							} else {
								Material replacement = (Material)cmd.param;
								// The rebuilt component keeps the mass fraction and points at the
								// inserted material.
								comp = new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, replacement);
							}
						}
						newComps.add(comp);
					}

					data = newComps;
				}

				return super.pasteObject(table, data, pasteRow, pasteCol);
			}

		}

		/**
		 * Quotes names containing a space, semicolon or comma, so the quote-aware parser reads
		 * them as one token; for example Steel Plate becomes "Steel Plate".
		 */
		private String sanitizeNameIfNeeded(String name) {
			final String nastyChars = " ;,"; //Space, semicolon, comma.
			boolean hit = false;
			for(char c:nastyChars.toCharArray()) {
				if(name.indexOf(c) != -1) {
					hit = true;
					break;
				}
			}
			return hit ? '"' + name + '"' : name;
		}
		/**
		 * Writes fraction and name pairs separated by "; ", such as 0.7 WOOD; 0.3 "Steel Plate"; a
		 * null or empty list gives an empty string. m only marks that a pair was already written.
		 */
		private String renderSCCollection(JTable table, int row, int col, Collection<SurfComposition.SurfLayer.SurfComponent> list) {
			StringBuffer buffer = new StringBuffer();
			if(list != null && list.size() > 0) {
				int m = 0;
				for(SurfComposition.SurfLayer.SurfComponent sc:list) {
					if(m > 0) {
						buffer.append("; ");
					}
					buffer.append(Global.format(sc.d_massFraction) + " " + sanitizeNameIfNeeded(sc.d_material.getName()));
					m = 2;
				}
			}
			return buffer.toString();
		}

		/**
		 * One token naming a material gives that material at fraction 1. Otherwise tokens are read
		 * as value and name pairs: each value must be above 0 and at most 1, each name must be a
		 * known material, and an odd count fails. If the tokens are 0.5, A, 0.5, B the result has
		 * two components; empty text gives an empty list.
		 */
		private Collection<SurfComposition.SurfLayer.SurfComponent> parseSCCollection(String text, MaterialManager matMgr) throws ParseException {
			Collection<SurfComposition.SurfLayer.SurfComponent> result = new ArrayList<>();

			//Tokenize on spaces and semicolons, with double quotes enclosing names.
			List<String> toks = CSVLineParser.parse(text, " ;", "\"");

			//CASE 1: Only a material name is supplied.  We assume the implied mass fraction is 1.
			if(toks.size() == 1) { //Only one token.
				String matName = toks.get(0);
				Material mat = matMgr.get(matName);
				if(mat != null) { //if it can even be a name for a material...
					// One bare name implies mass fraction 1.
					result.add(new SurfComposition.SurfLayer.SurfComponent(1., mat));
					return result;
				}
			}

			//CASE 2: Standard multi-component SurfComposition notation.
			for(int i = 0; i < toks.size() - 1; i+=2) {
				String sVal = toks.get(i);
				String sMATL = toks.get(i + 1);

				double value = Global.parseDouble(sVal);
				if(value <= 0 || value > 1) {
					throw new ParseException(Intl.intl("Mass fraction must range from 0 to 1."), 0);
				}

				Material mat = matMgr.get(sMATL);
				if(mat == null) {
					throw new ParseException(String.format(Intl.intl("%1$s is not a valid material."), sMATL), 0);
				}

				result.add(new SurfComposition.SurfLayer.SurfComponent(value, mat));
			}

			//Now make sure we didn't end in the middle of a mat, fraction pairing.
			if(toks.size() % 2 == 1) {
				String lastVal = toks.get(toks.size() - 1);
				throw new ParseException(String.format(Intl.intl("A material is needed after the value %1$s."), lastVal), 0);
			}

			return result;
		}
		/**
		 * Text editor for a composition. Editing starts from the rendered text of the current
		 * list. Stopping the edit parses the text, requires the fractions to sum to 1, merges
		 * repeated materials and allows at most 20.
		 */
		private class SurfCompCollectionEditor extends DefaultCellEditor implements TableCellEditor {

			private static final long serialVersionUID = -5465749326982964478L;
			private Collection<SurfComposition.SurfLayer.SurfComponent> d_list;
			private SurfaceManager d_surfMgr;
			private MaterialManager d_matMgr;

			/**@param surfMgr        Not used.
			 */
			public SurfCompCollectionEditor(SurfaceManager surfMgr, MaterialManager matMgr) {
				super(new JTextField());
				((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
				d_surfMgr = surfMgr;
				d_matMgr = matMgr;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

				JTextField c = (JTextField)getComponent();
				d_list = (Collection)value;
				c.setText(renderSCCollection(table, row, column, d_list));
				return c;
			}

			/**
			 * Finds the window holding the outer panel; without one no message is shown.
			 */
			protected void showError(String msg) {
				Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, SurfacePanel.this);
				if(parent != null) {
					guiDialog.showInvalidEntryMessage(parent, msg);
				}
			}

			//Override to force validation of entered text before we return from editing mode.
			@Override
			public boolean stopCellEditing() {

				JTextField c = (JTextField)getComponent();

				Collection<SurfComposition.SurfLayer.SurfComponent> result = null;
				try {
					result = parseSCCollection(c.getText(), d_matMgr);
				} catch(ParseException e) {
					showError(e.getLocalizedMessage());
					c.grabFocus();
					return false;
				}

				Collection<SurfComposition.SurfLayer.SurfComponent> hold = d_list;

				// Empty text clears the cell to null, which validateData then reports if the row
				// has a thickness.
				if(result.size() < 1) {
					d_list = null;
				} else {

					//Validate values add up to 1!
					double sum = 0;
					for(SurfComposition.SurfLayer.SurfComponent sc:result) {
						sum += sc.d_massFraction;
					}

					// Accepts a sum within 1e-6 of 1, so 0.333333, 0.333333 and 0.333334 pass.
					if(!theUtil.eq(sum, 1., 1e-6)) { //allow a bit of round off.
						showError(Intl.intl("Mass fraction values must add up to 1."));
						return false;
					}

					//Condense entries that have same mat.
					d_list = new ArrayList<>(result.size());
					ArrayList<Material> mats = new ArrayList<>(result.size());

					for(SurfComposition.SurfLayer.SurfComponent sc:result) {
						// contains uses equals, the same test the merge loop uses.
						if(!mats.contains(sc.d_material)) {
							mats.add(sc.d_material);
						}
					}

					if(mats.size() != result.size()) {
						//If sizes are off, we have at least two of the same.
						for(Material mat:mats) {
							double massFraction = 0;
							for(SurfComposition.SurfLayer.SurfComponent sc:result) {
								if(mat.equals(sc.d_material)) {
									massFraction += sc.d_massFraction;
								}
							}
							d_list.add(new SurfComposition.SurfLayer.SurfComponent(massFraction, mat));
						}
					} else {
						d_list = result;
					}

					// More than 20 distinct materials restores the previous list, reports on the
					// message label and keeps the editor open.
					if(d_list.size() > 20) {
						d_messageLabel.setText(Intl.intl("No more than 20 materials are allowed."));
						d_list = hold;
						return false;
					}

				}

				// The table then takes d_list through getCellEditorValue.
				return super.stopCellEditing();
			}

			//Override to provide the component collection.
			@Override
			public Object getCellEditorValue() {
				return d_list;
			}
		}
		/**
		 * Edit button in the last column. Clicking opens a composition dialog for the row; on a
		 * result of 1 the new composition replaces column 1, otherwise editing is cancelled.
		 */
		private class EditCompEditor extends DefaultCellEditor implements TableCellEditor, ActionListener {

			private static final long serialVersionUID = -2409153443271011851L;

			private final JButton d_button = new JButton(Intl.intl("Edit") + "...");
			private int d_row;

			public EditCompEditor() {
				super(new JTextField());
				d_button.addActionListener(this);
			}

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				return true;
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				// Remembers the row, because the click arrives later through actionPerformed.
				d_row = row;
				d_button.setBackground(comp.getBackground());
				return d_button;
			}

			//Override to provide an empty value.
			@Override
			public Object getCellEditorValue() {
				// The button cell itself stores only an empty string.
				return "";
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				Collection<SurfComposition.SurfLayer.SurfComponent> comp = (Collection<SurfComposition.SurfLayer.SurfComponent>)d_table.getValueAt(d_row, 1);
				SurfacePanelEditCompDlg compDlg = new SurfacePanelEditCompDlg(comp, d_matMgr);
				if(compDlg.doModal() == 1) {
					comp = compDlg.getSurfComponent();
					//Update the table.
					stopCellEditing();
					d_table.setValueAt(comp, d_row, 1);
					d_table.setModified(true);
				} else {
					cancelCellEditing();
				}
			}
		}

		/**
		 * Shows a thickness in the current length unit, or an empty string for null.
		 */
		private String renderUD(JTable table, int row, int col, UnitDouble value) {
			if(value != null) {
				return Global.format(value.getValue(d_currentUS.getLengthUnit()));
			} else {
				return "";
			}
		}
		/**
		 * Text that does not parse yields null.
		 */
		private UnitDouble parseUD(String text) {
			Unit u = d_currentUS.getLengthUnit();
			try {
				double value = Global.parseDouble(text);
				return new UnitDouble(value, u);
			} catch(ParseException e) {
				return null;
			}
		}
}

	/**
	 * Returns a new blank panel on each call, so no tab shares one.
	 */
	private guiPanel getEmptyPanel() {
		guiPanel panel = new guiPanel();
		return panel;
	}

	/**
	 * After the base checks, each test runs only if its sub-panel is a tab: emitting particles
	 * needs a particle type, mass fractions must sum to at most 1, and ramp tables must be filled.
	 * The first failure selects that tab when allowed and warns when allowed.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify)) {
			return false;
		}

		// Reads the particle panel's private fields directly, which the outer class can do.
		if(d_tabs.indexOfComponent(d_partInjPanel) > -1 && d_partInjPanel.d_emitPartCB.isSelected() && d_partInjPanel.d_particleCombo.getSelectedItem() == null) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_partInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("A Particle Type must be chosen if Emit Particles is selected."));
			}
			return false;
		}

		if(d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isMassFracOK()) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("The values for mass fraction must add up to 1 or less."));
			}
			return false;
		}

		if(d_tabs.indexOfComponent(d_specInjPanel) > -1 && !d_specInjPanel.isRampTableSet()) {
			if(allowModify) {
				d_tabs.setSelectedComponent(d_specInjPanel);
			}
			if(showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Included species cannot have empty ramp value tables."));
			}
			return false;
		}

		return true;
	}

	/**
	 * Backing choice of air gap, exposed or insulated. Only the air-gap choice shows the gap
	 * temperature and its ramp editor, which LayersPropPanel lays out under the combo.
	 */
	private static class BackingEditor extends guiComboBox<String> {

		private static final long serialVersionUID = 1275890324314380067L;

		private static final String AIR_GAP = Intl.intl("Air Gap");
		private static final String EXPOSED = Intl.intl("Exposed");
		private static final String INSULATED = Intl.intl("Insulated");

		public final guiLabel d_airTempLab;
		public final ValueField<UnitDouble> d_airTempFld;
		public final TimeFunctionEditor d_backTempRampEditor;


		/**
		 * Option value passed to the backing ramp editor.
		 */
		private int d_timeFuncOpts = 17;
		public BackingEditor(UnitSystem currentUS) {
			super(new String[]{AIR_GAP, EXPOSED, INSULATED});

			//Fix size so the secondary controls don't widen the dialog.
			setMinimumSize(getPreferredSize());

			d_airTempLab = new guiLabel(Intl.intl("Gap Temperature:"));
			d_airTempFld = ValueFields.udFld(UnitSystem.getSource(1));
			d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());
			d_backTempRampEditor = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), d_timeFuncOpts);
			//Listen to changes.
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					updateVisibility();
				}
			});
		}

		//Override for when toplevel dialog makes these visible.
		@Override
		public void setVisible(boolean aFlag) {
			super.setVisible(aFlag);
			updateVisibility();
		}
		public void updateVisibility() {
			// Identity compare with the constant held in the combo.
			boolean visible = getSelectedItem() == AIR_GAP;
			d_airTempLab.setVisible(visible);
			d_airTempFld.setVisible(visible);
			d_backTempRampEditor.setVisible(visible);
		}

		/**
		 * Air gap builds a new value from its field and ramp; any choice other than air gap or
		 * exposed gives insulated.
		 */
		public Backing getBacking() {
			String sel = getSelectedItem();
			if(sel == AIR_GAP) {
				TimeFunction rateRampup = d_backTempRampEditor.saveFunction();
				return new Backing.AirGap(d_airTempFld.getValue(), rateRampup);
			} else if(sel == EXPOSED) {
				return Backing.EXPOSED;
			} else {
				return Backing.INSULATED;
			}
		}

		/**
		 * Null leaves the current choice. For an air gap the default temperature is set and then
		 * replaced by the stored one, and the ramp is loaded.
		 */
		public void setBacking(Backing backing) {
			if(backing == null) {
				return;
			}
			if(backing instanceof Backing.AirGap) {
				setSelectedItem(AIR_GAP);
				d_airTempFld.setValue(new Backing.AirGap().d_airTemp);
				Backing.AirGap b = (Backing.AirGap)backing;
				d_airTempFld.setValue(((Backing.AirGap)backing).d_airTemp);
				d_backTempRampEditor.loadFunction(b.d_airTempRamp);
			} else if(backing instanceof Backing.Exposed) {
				setSelectedItem(EXPOSED);
			} else { //Default case.
				setSelectedItem(INSULATED);
			}
		}
	}

	/**
	 * Default title for ramp editors.
	 */
	private TimeFunctionEditor newTimeFuncEditor() {
		return newTimeFuncEditor(Intl.intl("Ramp-Up Time"));
	}
	private TimeFunctionEditor newTimeFuncEditor(String title) {
		// Option value shared by every ramp editor built here.
		int options = 29;
		return new TimeFunctionEditor(title, options);
	}

	/* ************** Config interfaces. ************** */

	private static interface IPanelConfig<T> {

	}
}
