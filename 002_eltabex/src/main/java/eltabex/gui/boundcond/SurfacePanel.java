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

/**
 * SurfacePanel
 * This is the GUI panel used for specifying surface properties
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {
	/**
	 * Keep this value fixed so serialized instances stay compatible; change it only when the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = -5319937567981882745L;
	private final guiTextField d_surfID;
	private final guiTextField d_fyi;
	private final ColorButton d_color;
	private final MaterialBtn d_appearance;
	private final guiComboBox<String> d_profileListBox;
	private final JTabbedPane d_tabs;
	private final guiDialog d_parent;
	/**
	 * This field has the enclosing class's own type, separate from the this reference.
	 */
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
	/**
	 * Read once when the panel is built, so Application.getApp() must already return a EltaBex
	 * instance here or the cast throws ClassCastException. Later unit system changes are not
	 * picked up by this initializer.
	 */
	private UnitSystem d_currentUS = ((EltaBex) Application.getApp())
			.getUnitSystem();
	private final ChangeListener d_layeredGeomListener;

	private final SurfaceManager d_surfMgr;
	private final MaterialManager d_matMgr;
	private Surface d_currentSurf;
	private ExSpecList d_exSpecList;

	// Surface type names
	public static final String INERT = Intl.intl("Inert");
	/**
	 * These names are translated through Intl once, when the class loads. They are display
	 * strings, so any comparison against them matches only text produced under the same
	 * translation.
	 */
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
	 * These are the two flow directions offered for air flow surfaces, as translated labels.
	 */
	public static final String SUPPLY = Intl.intl("Supply");
	public static final String EXHAUST = Intl.intl("Exhaust");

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

	public static final String CALC_TEMP_OPT = Intl
			.intl("Temperature Calculated");
	/**
	 * This has the same source text as ADIABATIC, so an equals check on the translated string
	 * cannot tell the surface type from the temperature option.
	 */
	public static final String ADIABATIC_OPT = Intl.intl("Adiabatic");
	public static final String FIXED_TEMP_OPT = Intl
			.intl("Fixed Temperature");

	public static final String NETFLUX_OPT = Intl.intl("Net Heat Flux");
	public static final String TOTALFLUX_OPT = Intl
			.intl("Total Heat Flux");

	/**
	 * The panel used to specify the heat release of a burner surface
	 */
	private class BurnerPanel extends guiPanel {
		private static final long serialVersionUID = 1193142382148046525L;
		private final HRPanel d_hrPanel;

		public BurnerPanel() {
			// Setup top level
			setLayout(new GridBagLayout());

			// Add main heat release panels
			d_hrPanel = new HRPanel(Intl.intl("Heat Release"));
			// The heat release panel sits in the first grid cell with zero weights, anchored WEST,
			// so it keeps its preferred size at the left edge.
			GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0, 0, 0, 0,
					0.0, 0.0, GridBagConstraints.WEST);
			// Glue is added after the content so any spare space goes to the glue and not to the
			// heat release panel.
			GridBagUtil.addGlue(this);
		}

		/**
		 * Builds the result from whatever HRPanel.saveData returns; this panel holds no heat
		 * release state of its own.
		 */
		public HeatRelease getHeatRelease() {
			return d_hrPanel.saveData();
		}

		/**
		 * Delegates to HRPanel so the fields show the given heat release values.
		 */
		public void loadData(HeatRelease hr) {
			d_hrPanel.loadData(hr);
		}
	}

}
