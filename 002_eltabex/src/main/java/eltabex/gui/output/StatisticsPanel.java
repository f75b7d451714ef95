/*
 * Edits one measurement statistic in a Swing panel: the quantity shown, whether the statistic is
 * spatial (volume or area) or temporal (point or line), which statistics are ticked, and the
 * geometry it is recorded over. init reads a statistic into the controls, enables each check box
 * that QuantityUtil.canOutputAll accepts for the quantity, and caches those output IDs per
 * quantity in d_quantities. save writes the controls back, keeping only enabled, ticked boxes of
 * the active kind and building that kind's geometry. The Spatial/Temporal combo swaps tabs through
 * updateTabs, and the four kind radio buttons report to itemStateChanged, which re-enables check
 * boxes and flips the card layouts holding the geometry editors. commit runs save inside a task
 * given to the application's task manager; preview runs it directly after validation.
 */
package eltabex.gui.output;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.Point3DPanel;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.units.UnitPoint3D;
import melvotra.util.AOneTimeTask;
import melvotra.util.IntVR;
import melvotra.util.Task;

/**
 * Serves as its own IEditor panel and as the ItemListener of the four kind radio buttons, so
 * programmatic radio selections made in init and validateRBSelection also run the listener.
 */
public class StatisticsPanel extends guiPanel implements IEditor<IMeasurementStat>, ItemListener {


  private static final long serialVersionUID = 5078624111651396306L;
  /**
   * Source of meshes; whether its flattened list is empty decides if the entire-mesh option is
   * enabled.
   */
  private final GridList d_gridManager;
  /**
   * Shows the loaded quantity's description; the constructor and init both keep it disabled.
   */
  private final guiTextField d_msrField;
  private final guiRadioButton d_volumeStatsRB;
  private final guiRadioButton d_areaStatsRB;
  private final guiRadioButton d_pointStatsRB;
  private final guiRadioButton d_devcArrayRB;
  /**
   * One check box per UIStatistic constant, inserted by iterating UIStatistic.values(), so this
   * map keeps enum declaration order; the build methods, setSelectedForType and save all iterate
   * it, making that order both the on-screen and the saved order.
   */
  private final LinkedHashMap<UIStatistic, StatBtn> d_stats;

  /**
   * Choice between recording in an explicit box or in a whole mesh; save reads d_boxRB to decide
   * which geometry to build for volume statistics.
   */
  private final guiRadioButton d_boxRB, d_gridRB;
  private final GridComboBox d_gridCombo;
  private final AABoxGeomEditor d_boxPanel;
  private final AARectangleEditor d_rectPanel;
  private final Point3DPanel d_pointPanel;
  private final LinearArrayGeomEditor d_lineSegPanel;

  /**
   * Card layouts that show the geometry editor for the selected spatial kind (CARD_VOL or
   * CARD_AREA) or temporal kind (CARD_POINT or CARD_LINE).
   */
  private final CardLayout d_spatialGeomLayout;
  private final CardLayout d_temporalGeomLayout;
  private final guiPanel d_spatialGeomPnl;
  private final guiPanel d_temporalGeomPnl;
  /**
   * Set to the card last shown by updateGeomParameters or by the spatial build method.
   */
  private String d_currSpatialCard;
  private String d_currTemporalCard;
  private final guiPanel d_temporalPnl;
  private final guiPanel d_spatialPnl;
  private final JTabbedPane d_tabs;
  /**
   * Holds SPATIAL_COMBO_STR or TEMPORAL_COMBO_STR; updateTabs, isSpatialSelected and
   * isTemporalSelected compare the selection with these same constants using equals.
   */
  @SuppressWarnings ("boxing")
  private final guiComboBox<String> d_statTypeCB;

  /**
   * Translated labels; the two combo strings double as the values the selection is compared
   * against.
   */
  private static final String TEMPORAL_COMBO_STR = Intl.intl("Temporal");
  private static final String SPATIAL_COMBO_STR = Intl.intl("Spatial");
  private static final String TEMPORAL_TAB_STR = Intl.intl("Temporal Properties");
  private static final String SPATIAL_TAB_STR = Intl.intl("Spatial Properties");
  private static final String ADVANCED_TAB_STR = Intl.intl("Advanced");

  private final CustomFDSPanel d_customProps;


  // the key is the quantity, the value is the statistics for that quantity.
  private LinkedHashMap<IQuantity, ArrayList<Long>> d_quantities;
  /**
   * Quantity of the statistic last passed to init, null when none; it is the lookup key into
   * d_quantities.
   */
  private IQuantity d_currMsr;
  private static final String CARD_VOL = "CV";
  private static final String CARD_AREA = "CA";
  private static final String CARD_POINT = "CP";
  private static final String CARD_LINE = "CL";

  /**
   * Kind of each statistic; save starts from STAT_TYPE_NONE when no kind is active, and the loops
   * over d_stats skip entries of that kind.
   */
  private final static int STAT_TYPE_POINT = 0;
  private final static int STAT_TYPE_AREA = 1;
  private final static int STAT_TYPE_VOLUME = 2;
  private final static int STAT_TYPE_LINE = 3;
  private final static int STAT_TYPE_NONE = 4;


  /**
   * Reverse lookup from output ID to statistic constant, used by init to map IDs and stored
   * statistics back to check boxes. The IDs declared in UIStatistic are all distinct, so no
   * constant overwrites another; an ID missing from the map is skipped by init.
   */
  private final static Map<Long, UIStatistic> UIStatTable = new HashMap<Long, StatisticsPanel.UIStatistic>();
  static {
    Stream.of(UIStatistic.values()).forEach(stat -> UIStatTable.put(stat.getQuantType(), stat));
  }

  /**
   * One entry per statistic check box: its label, the output ID stored in
   * IMeasurementStat.getStats and tested with QuantityUtil.canOutputAll, and the kind that decides
   * its group and geometry. Labels repeat across kinds (Minimum for volume, point and line), so
   * only the ID and kind tell such entries apart.
   */
  private enum UIStatistic {
    MINIMUM(Intl.intl("Minimum"), 65536L, STAT_TYPE_VOLUME),
    MAXIMUM(Intl.intl("Maximum"), 131072L, STAT_TYPE_VOLUME),
    MEAN(Intl.intl("Mean"), 262144L, STAT_TYPE_VOLUME),
    VOLMEAN(Intl.intl("Volume Mean"), 524288L, STAT_TYPE_VOLUME),
    MASSMEAN(Intl.intl("Mass Mean"), 1048576L, STAT_TYPE_VOLUME),
    VOLINTEGRAL(Intl.intl("Volume Integral"), 2097152L, STAT_TYPE_VOLUME),
    MASSINTEGRAL(Intl.intl("Mass Integral"), 67108864L, STAT_TYPE_VOLUME),
    SURFINTEGRALVOL(Intl.intl("Surface Integral"), 1125899906842624L, STAT_TYPE_VOLUME),
    AREAINTEGRAL(Intl.intl("Area Integral"), 4194304L, STAT_TYPE_AREA),
    SURFINTEGRAL(Intl.intl("Surface Integral"), 8388608L, STAT_TYPE_AREA),
    TIMEAVERAGE(Intl.intl("Time Average"), 2147483648L, STAT_TYPE_POINT),
    RUNNINGAVG(Intl.intl("Running Average"), 4294967296L, STAT_TYPE_POINT),
    INSTANTVAL(Intl.intl("Instant Value"), 8589934592L, STAT_TYPE_POINT),
    TIMEINTEGRAL(Intl.intl("Time Integral"), 16777216L, STAT_TYPE_POINT),
    TEMPMIN(Intl.intl("Minimum"), 17179869184L, STAT_TYPE_POINT),
    TEMPMAX(Intl.intl("Maximum"), 34359738368L, STAT_TYPE_POINT),
    RMS(Intl.intl("RMS"), 134217728L, STAT_TYPE_POINT),
    TIMEAVGLINE(Intl.intl("Time Average"), 4398046511104L, STAT_TYPE_LINE),
    RUNNINGAVGLINE(Intl.intl("Running Average"), 8796093022208L, STAT_TYPE_LINE),
    INSTANTVALLINE(Intl.intl("Instant Value"), 17592186044416L, STAT_TYPE_LINE),
    TIMEINTEGRALLINE(Intl.intl("Time Integral"), 35184372088832L, STAT_TYPE_LINE),
    TEMPMINLINE(Intl.intl("Minimum"), 70368744177664L, STAT_TYPE_LINE),
    TEMPMAXLINE(Intl.intl("Maximum"), 140737488355328L, STAT_TYPE_LINE),
    RMS_ARRAY(Intl.intl("RMS"), 1073741824L, STAT_TYPE_LINE),
    STEADYSTATE(Intl.intl("Steady State Profile"), 33554432L, STAT_TYPE_LINE);

    private final String displayName;
    private final long quantType;
    private final int statType;

    private UIStatistic(String displayName, long quantType, int statType) {
      this.displayName = displayName;
      this.quantType = quantType;
      this.statType = statType;
    }

    public String getDisplayName() {
      return displayName;
    }

    public long getQuantType() {
      return quantType;
    }

    /**
     * Widens the int kind to long; comparisons with the int STAT_TYPE constants still match by
     * value.
     */
    public long getStatType() {
      return statType;
    }

    @Override
    public String toString() {
      return displayName;
    }
  }

  /**
   * Joins MigLayout component constraints with commas; for example gapleft(18).span(2).wrap()
   * builds "gapleft 18, span 2, wrap".
   */
  private static class MigStringBuilder {
    public static MigStringBuilder newInstance() {
      return new MigStringBuilder();
    }

    List<String> modifiers;

    private MigStringBuilder() {
      modifiers = new ArrayList<String>();
    }

    public String buildString() {
      // The separator is added only between entries, so an empty builder yields an empty string.
      StringBuilder sb = new StringBuilder();
      Iterator<String> modIter = modifiers.iterator();
      while (modIter.hasNext()) {
        if (sb.length() != 0) sb.append(", ");
        sb.append(modIter.next());
      }
      return sb.toString();
    }

    public MigStringBuilder addString(String str) {
      modifiers.add(str);
      return this;
    }

    /**
     * Zero writes the bare keyword, so span(0) gives "span" and span(2) gives "span 2"; gaptop(0)
     * therefore also gives plain "gaptop".
     */
    private MigStringBuilder addVarLengthInput(String key, int val) {
      if (val == 0) {
        return addString(key);
      } else {
        return addString(key + " " + val);
      }

    }

    public MigStringBuilder span() {
      return span(0);
    }

    public MigStringBuilder span(int cols) {
      return addVarLengthInput("span", cols);
    }

    public MigStringBuilder wrap() {
      return wrap(0);
    }

    public MigStringBuilder wrap(int col) {
      return addVarLengthInput("wrap", col);
    }

    public MigStringBuilder gaptop() {
      return gaptop(0);
    }

    public MigStringBuilder gaptop(int gap) {
      return addVarLengthInput("gaptop", gap);
    }

    public MigStringBuilder gapleft() {
      return gapleft(0);
    }

    public MigStringBuilder gapleft(int gap) {
      return addVarLengthInput("gapleft", gap);
    }

    public MigStringBuilder gapbottom() {
      return gapbottom(0);
    }

    public MigStringBuilder gapbottom(int gap) {
      return addVarLengthInput("gapbottom", gap);
    }

    public MigStringBuilder gapright() {
      return gapright(0);
    }

    public MigStringBuilder gapright(int gap) {
      return addVarLengthInput("gapright", gap);
    }

  }

  /**
   * Editor for a line statistic's geometry: a point count and two end points, converted to and
   * from StatGeom.LinearArrayGeom in Geometry.LU units.
   */
  private static class LinearArrayGeomEditor extends guiPanel {


    static final long serialVersionUID = 1L;
    private final ValueField<Integer> d_numPoints;

    private final Point3DPanel d_p1, d_p2;

    public LinearArrayGeomEditor() {
      setLayout(new MigLayout());

      // build num points panel
      d_numPoints = ValueFields.intFld(IntVR.above(2, true));
      d_p1 = new Point3DPanel(Intl.intl("Point 1:"), false, 0, true, false);
      d_p2 = new Point3DPanel(Intl.intl("Point 2:"), false, 0, true, false);
      add(new guiLabel(Intl.intl("Num Points:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
      // The wrap ends the count row, so the two point panels added next start on a new row.
      add(d_numPoints, "gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");
      d_p1.addToPanel(this, 0, 0);
      d_p2.addToPanel(this, 0, 0);

    }

    public StatGeom.LinearArrayGeom saveData() {
      int numPoints = d_numPoints.getValue();
      UnitPoint3D up1 = d_p1.save();
      UnitPoint3D up2 = d_p2.save();

      // End points are converted into Geometry.LU, matching load, which wraps stored points in
      // that same unit.
      return new StatGeom.LinearArrayGeom(up1.getPoint3dValue(Geometry.LU), up2
          .getPoint3dValue(Geometry.LU), numPoints);
    }

    /**
     * Inverse of saveData: fills the count and both end points from the stored geometry.
     */
    public void load(StatGeom.LinearArrayGeom geom) {
      d_numPoints.setValue(geom.d_numPoints);
      d_p1.load(new UnitPoint3D(geom.p1, Geometry.LU));
      d_p2.load(new UnitPoint3D(geom.p2, Geometry.LU));
    }
  }

  /**
   * Creates the radio buttons, geometry editors and check boxes before the two build methods run,
   * because those methods place the components already created. It ends with init(null), which
   * leaves the panel disabled and caches an empty statistic list under the null quantity.
   */
  public StatisticsPanel(PyroMod model) {
    d_gridManager = model.getGridManager();
    d_quantities = new LinkedHashMap<IQuantity, ArrayList<Long>>();
    d_currMsr = null;
    d_temporalGeomLayout = new CardLayout(0, 0);
    d_spatialGeomLayout = new CardLayout(0, 0);
    d_temporalGeomPnl = new guiPanel(d_temporalGeomLayout);
    d_spatialGeomPnl = new guiPanel(d_spatialGeomLayout);
    d_statTypeCB =
        new guiComboBox<String>(new String[] { SPATIAL_COMBO_STR, TEMPORAL_COMBO_STR });
    // Switching between Spatial and Temporal rebuilds the tabs, so only the matching properties
    // tab and Advanced are shown.
    d_statTypeCB.addActionListener(e -> updateTabs());

    d_volumeStatsRB = new guiRadioButton(Intl.intl("Volume Statistics"));
    d_areaStatsRB = new guiRadioButton(Intl.intl("Area Statistics"));
    d_pointStatsRB = new guiRadioButton(Intl.intl("Point Statistics"));
    d_devcArrayRB = new guiRadioButton(Intl.intl("Line Statistics"));

    // Volume/area and point/line form two separate pairs; init, save and validateRBSelection each
    // read one choice from the spatial pair and one from the temporal pair.
    guiUtil.group(d_volumeStatsRB, d_areaStatsRB);
    guiUtil.group(d_pointStatsRB, d_devcArrayRB);

    // Default spatial kind, set before the listeners below are attached; the temporal default is
    // set in buildTemporalPropsPanel.
    d_volumeStatsRB.setSelected(true);

    // These four report to itemStateChanged, including the selections made in code by init and
    // validateRBSelection.
    d_volumeStatsRB.addItemListener(this);
    d_areaStatsRB.addItemListener(this);
    d_pointStatsRB.addItemListener(this);
    d_devcArrayRB.addItemListener(this);

    d_msrField = new guiTextField();
    d_msrField.setEnabled(false);
    d_msrField.setColumns(30);

    // stuff for the geometry editor
    d_gridRB = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
    d_boxRB = new guiRadioButton(Intl.intl("Record in a volume:"));
    d_gridCombo = new GridComboBox(model.getGridManager());
    d_boxPanel = new AABoxGeomEditor(false, true, true);
    d_rectPanel = new AARectangleEditor(false);
    d_pointPanel = new Point3DPanel(Intl.intl("Recording Location"), false, 0, true, true);
    d_lineSegPanel = new LinearArrayGeomEditor();
    // Mesh versus explicit box, the two geometry choices for volume statistics.
    new guiButtonGroup(d_gridRB, d_boxRB);
    LinkStatus.link(d_gridRB, d_gridCombo);
    LinkStatus.link(d_boxRB, d_boxPanel);

    d_stats = new LinkedHashMap<UIStatistic, StatBtn>();

    // add all of the buttons.
    Stream.of(UIStatistic.values())
        .filter(uiStat -> uiStat.getStatType() != STAT_TYPE_NONE)
        .forEach(uiStat -> addStatBtn(new guiCheckBox(uiStat.getDisplayName()), uiStat));

    // arrange the enumerated stuff.
    d_spatialPnl = buildSpatialPropsPanel();
    d_temporalPnl = buildTemporalPropsPanel();

    // now, build the "advanced" panel.
    d_customProps = new CustomFDSPanel(6);

    // finally, build the tabs and add all of the necessary objects.
    d_tabs = new JTabbedPane();
    // All three tabs are present here so the preferred size is measured from every panel and fits
    // whichever pair updateTabs later shows.
    d_tabs.addTab(SPATIAL_TAB_STR, d_spatialPnl);
    d_tabs.addTab(TEMPORAL_TAB_STR, d_temporalPnl);
    d_tabs.addTab(ADVANCED_TAB_STR, d_customProps);
    d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_spatialPnl, d_temporalPnl,
        d_customProps));

    setLayout(new MigLayout("insets 0"));
    add(new guiLabel(Intl.intl("Quantity:")), "");
    add(d_msrField, "span, wrap");
    add(new guiLabel(Intl.intl("Statistic Type:")), "");
    add(d_statTypeCB, "span, wrap");
    add(d_tabs, "span 2");

    // Selects Spatial as the default statistic kind.
    d_statTypeCB.setSelectedItem(SPATIAL_COMBO_STR);

    init(null);
  }

  /**
   * Rebuilds the tab pane from the combo: the matching properties tab first, then Advanced, so
   * Advanced stays last. updateEnabledStats runs in between so only check boxes of the newly
   * chosen kind stay enabled.
   */
  private void updateTabs() {
    d_tabs.removeAll();

    final String selection = d_statTypeCB.getSelectedItem();

    if (selection.equals(SPATIAL_COMBO_STR)) {
      d_tabs.addTab(SPATIAL_TAB_STR, d_spatialPnl);
    } else if (selection.equals(TEMPORAL_COMBO_STR)) {
      d_tabs.addTab(TEMPORAL_TAB_STR, d_temporalPnl);
    }

    updateEnabledStats();

    d_tabs.addTab(ADVANCED_TAB_STR, d_customProps);
  }

  /**
   * Places the volume and area check boxes under their radio buttons, then a card panel holding
   * the box-or-mesh editor and the rectangle editor. It reads d_stats and those editors, so it
   * must run after the constructor has created them.
   */
  private guiPanel buildSpatialPropsPanel() {
    // Three columns with a 15-unit gap before the third; each even-index button spans the first
    // two columns and the following button takes the third.
    final guiPanel spatialPnl = new guiPanel(new MigLayout("wrap 3", "[][]15[]"));

    //
    // Spatial Parameters
    //
    final Consumer<List<StatBtn>> subPanelAdder = (btnColl) -> {

      // With three buttons the constraints are "gapleft 18, span 2", "" and "gapleft 18, span 2,
      // wrap": the first two share a row, the third starts the next one, and the final wrap makes
      // the following radio button begin a new row.
      for (int i = 0; i < btnColl.size(); ++i) {
        MigStringBuilder msb = MigStringBuilder.newInstance();
        if (i % 2 == 0) msb = msb.gapleft(18).span(2);
        if (i + 1 == btnColl.size()) msb = msb.wrap();

        spatialPnl.add(btnColl.get(i).button, msb.buildString());
      }
    };

    final List<StatBtn> volBtns = new ArrayList<>();
    final List<StatBtn> areaBtns = new ArrayList<>();

    // Splits the buttons by kind while keeping enum order; point and line buttons are left for the
    // temporal panel.
    for (final Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
      final long quantType = kvPair.getKey().getStatType();

      if (quantType == STAT_TYPE_NONE) {
        continue;
      }

      if (quantType == STAT_TYPE_VOLUME) {
        volBtns.add(kvPair.getValue());
        continue;
      }

      if (quantType == STAT_TYPE_AREA) {
        areaBtns.add(kvPair.getValue());
        continue;
      }
    }
    // Each radio gets a full row above its own group of check boxes.
    spatialPnl.add(d_volumeStatsRB, "span, wrap");
    subPanelAdder.accept(volBtns);
    spatialPnl.add(d_areaStatsRB, "span, wrap");
    subPanelAdder.accept(areaBtns);

    // build geom panels.
    final guiPanel volPanel = new guiPanel(new MigLayout());
    volPanel.add(d_boxRB, "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");
    volPanel.add(d_boxPanel, "gaptop 0, gapleft 12, gapbottom 3, gapright 0, wrap, span 3");
    volPanel.add(d_gridRB, "gaptop 0, gapleft 0, gapbottom 0, gapright 6");
    volPanel.add(d_gridCombo, "gaptop 0, gapleft 0, gapbottom 0, gapright 0");

    final guiPanel rectPanel = new guiPanel(new MigLayout());
    rectPanel.add(new TitleSeparator(Intl.intl("Recording Area")),
        "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");
    rectPanel.add(d_rectPanel, "gaptop 0, gapleft 12, gapbottom 0, gapright 0");

    // add the various panels to the layout
    d_spatialGeomPnl.add(volPanel, CARD_VOL);
    d_spatialGeomLayout.addLayoutComponent(volPanel, CARD_VOL);
    d_spatialGeomPnl.add(rectPanel, CARD_AREA);

    // fix the various defaults.
    // by default, let's go with volume statistics
    d_currSpatialCard = CARD_VOL;
    // An explicit box is the default volume geometry.
    d_boxRB.setSelected(true);

    // now, add the necessary components to the panel
    spatialPnl.add(new guiLabel(Intl.intl("Options")), "gapbottom 0");
    spatialPnl.add(new JSeparator(), "gapbottom 0, span, growx, wrap");
    spatialPnl.add(d_spatialGeomPnl, "gaptop 0, gapleft 12, span, wrap");
    return spatialPnl;
  }

  /**
   * Same arrangement for the point and line check boxes, with the point-location editor and the
   * line editor as the two cards.
   */
  private guiPanel buildTemporalPropsPanel() {
    final guiPanel tempPnl = new guiPanel(new MigLayout("wrap 3", "[][]15[]"));

    //
    // Temporal Parameters
    //
    final Consumer<List<StatBtn>> subPanelAdder = (btnColl) -> {

      for (int i = 0; i < btnColl.size(); ++i) {
        MigStringBuilder msb = MigStringBuilder.newInstance();
        if (i % 2 == 0) msb = msb.gapleft(18).span(2);
        if (i + 1 == btnColl.size()) msb = msb.wrap();

        tempPnl.add(btnColl.get(i).button, msb.buildString());
      }
    };

    final List<StatBtn> pointBtns = new ArrayList<>();
    final List<StatBtn> lineBtns = new ArrayList<>();

    for (final Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
      final long quantType = kvPair.getKey().getStatType();

      if (quantType == STAT_TYPE_NONE) {
        continue;
      }

      if (quantType == STAT_TYPE_POINT) {
        pointBtns.add(kvPair.getValue());
        continue;
      }

      if (quantType == STAT_TYPE_LINE) {
        lineBtns.add(kvPair.getValue());
        continue;
      }
    }

    tempPnl.add(d_pointStatsRB, "span, wrap");
    subPanelAdder.accept(pointBtns);
    tempPnl.add(d_devcArrayRB, "span, wrap");
    subPanelAdder.accept(lineBtns);

    // Card names must match the ones shown by updateGeomParameters.
    d_temporalGeomPnl.add(d_pointPanel, CARD_POINT);
    d_temporalGeomPnl.add(d_lineSegPanel, CARD_LINE);
    // The listener is already attached, so this selection also runs itemStateChanged, which shows
    // the default volume and point cards.
    d_pointStatsRB.setSelected(true);

    tempPnl.add(new guiLabel(Intl.intl("Options")));
    tempPnl.add(new JSeparator(), "span, growx, wrap");
    tempPnl.add(d_temporalGeomPnl, "gapleft 18, span, wrap");
    return tempPnl;
  }

  @Override
  public IMeasurementStat preview(IMeasurementStat previewObj) {
    if (!validateData(false, false)) { return null; }

    // write the current GUI state into the preview object.
    save(previewObj);

    return previewObj;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    // when the user selects a new item, or deselects the item, update all of the enabled/disabled
    // statistics.
    updateEnabledStats();
    // if we have changed geometry parameter options, update the UI.
    updateGeomParameters();
  }

  /**
   * The StatBtn keeps the output ID, so init and save can work from the button without going back
   * to the enum.
   */
  private void addStatBtn(JToggleButton btn, UIStatistic stat) {
    final StatBtn sb = new StatBtn(btn, stat.getQuantType());
    d_stats.put(stat, sb);
  }

  /**
   * Enables only the check boxes of the active kind whose output IDs are in the cached list for
   * the current quantity, and disables the rest. Nothing changes if the quantity has no cached
   * list yet; the null quantity holds an empty list after init(null), so with no statistic loaded
   * the boxes of the selected kind end up disabled.
   */
  private void updateEnabledStats() {
    final List<Long> enabledStats = d_quantities.get(d_currMsr);

    if (enabledStats == null) {
      return;
    }

    // Only one of the two blocks runs, since the combo holds either the spatial or the temporal
    // string.
    if (isTemporalSelected()) {
      if (d_devcArrayRB.isSelected()) {
        setSelectedForType(STAT_TYPE_LINE, enabledStats);
      } else if (d_pointStatsRB.isSelected()) {
        setSelectedForType(STAT_TYPE_POINT, enabledStats);
      }
    }

    if (isSpatialSelected()) {
      if (d_areaStatsRB.isSelected()) {
        setSelectedForType(STAT_TYPE_AREA, enabledStats);
      } else if (d_volumeStatsRB.isSelected()) {
        setSelectedForType(STAT_TYPE_VOLUME, enabledStats);
      }
    }
  }

  /**
   * Changes only enabled state, not ticks, so a tick on a disabled box remains; save drops it
   * because it requires isEnabled.
   */
  private void setSelectedForType(long type, List<Long> enabledStats) {
    for (final Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
      if (kvPair.getKey().statType == STAT_TYPE_NONE) {
        continue;
      }

      if (kvPair.getKey().statType == type) {
        // contains autoboxes the long ID to Long, which compares by value; for example Minimum
        // (volume, ID 65536) is enabled only if the cached list holds 65536.
        kvPair.getValue().button.setEnabled(enabledStats.contains(kvPair.getKey().getQuantType()));
      } else {
        kvPair.getValue().button.setEnabled(false);
      }

    }
  }

  /**
   * Each radio pair drives its own card panel independently, so the hidden tab's card also follows
   * its radio selection.
   */
  private void updateGeomParameters() {
    // show the geometry card matching the selected statistic kind.

    if (d_volumeStatsRB.isSelected()) {
      // volume geom options
      d_spatialGeomLayout.show(d_spatialGeomPnl, CARD_VOL);
      d_currSpatialCard = CARD_VOL;
    } else if (d_areaStatsRB.isSelected()) {
      // rectangular options
      d_spatialGeomLayout.show(d_spatialGeomPnl, CARD_AREA);
      d_currSpatialCard = CARD_AREA;
    }

    if (d_pointStatsRB.isSelected()) {
      // point location options
      d_temporalGeomLayout.show(d_temporalGeomPnl, CARD_POINT);
      d_currTemporalCard = CARD_POINT;
    } else if (d_devcArrayRB.isSelected()) {
      // line options
      d_temporalGeomLayout.show(d_temporalGeomPnl, CARD_LINE);
      d_currTemporalCard = CARD_LINE;
    }

    // make sure that the "entire mesh" option is disabled iff there are no meshes in the model.
    d_gridRB.setEnabled(!d_gridManager.flatten().isEmpty());
    if (!d_gridRB.isEnabled()) {
      d_gridRB.setToolTipText(Intl.intl("There are no meshes currently in the model."));
    }
  }

  @Override
  public guiPanel getEditorPanel() {
    return this;
  }

  @SuppressWarnings ("null")
  @Override
  public void init(IMeasurementStat dataObj) {
    setEnabled(dataObj != null);

    final IQuantity msr = (dataObj != null) ? dataObj.getQuantity() : null;
    d_currMsr = msr;

    IGeom geom;

    boolean volEnabled = false;
    boolean areaEnabled = false;
    boolean pointEnabled = false;
    boolean lineEnabled = false;

    // determine whether or not we add the quantity, or if we already have
    final boolean addQuantity = !d_quantities.containsKey(d_currMsr);

    // Filled only when addQuantity is true, so an existing cached list is not recomputed; each
    // button's enabled state is still recomputed on every call.
    final ArrayList<Long> quo = new ArrayList<>();

    d_msrField.setEnabled(false);
    d_msrField.setValue("");

    for (final StatBtn sb : d_stats.values()) {
      // A null quantity leaves every button disabled.
      final boolean visible = d_currMsr != null ? QuantityUtil.canOutputAll(d_currMsr.get(),
          sb.outputID) : false;

      sb.button.setEnabled(visible);
      sb.button.setSelected(false);

      if (addQuantity && visible) {
        // we have a visible statistic - add it to our quantity list
        quo.add(sb.outputID);
      }

      // Per-kind tally: a kind counts as enabled once any of its buttons is visible, and the guard
      // keeps a later invisible button from resetting it; visible flags false, true, false for
      // three volume buttons end with volEnabled true.
      UIStatistic uiStat = UIStatTable.get(sb.outputID);
      if (uiStat == null) continue;

      if (uiStat.getStatType() == STAT_TYPE_VOLUME && !volEnabled) {
        volEnabled = visible;
        continue;
      }

      if (uiStat.getStatType() == STAT_TYPE_AREA && !areaEnabled) {
        areaEnabled = visible;
        continue;
      }

      if (uiStat.getStatType() == STAT_TYPE_POINT && !pointEnabled) {
        pointEnabled = visible;
        continue;
      }

      if (uiStat.getStatType() == STAT_TYPE_LINE && !lineEnabled) {
        lineEnabled = visible;
        continue;
      }

    }

    // Stored even for a null quantity, which LinkedHashMap accepts as a key.
    if (addQuantity) {
      // if we're adding the quantity, we will then do it.
      d_quantities.put(d_currMsr, quo);
    }

    if (dataObj != null) {
      // load the data into the GUI

      d_msrField.setValue(dataObj.getQuantity().getDescription());

      // enable or disable each statistic kind depending on what the quantity supports.
      d_volumeStatsRB.setEnabled(volEnabled);
      d_areaStatsRB.setEnabled(areaEnabled);
      d_pointStatsRB.setEnabled(pointEnabled);
      d_devcArrayRB.setEnabled(lineEnabled);

      // Defaults before the stored statistics are applied: volume is chosen over area and point
      // over line, each only when enabled; the loop below may override them.
      if (d_volumeStatsRB.isEnabled()) {
        d_volumeStatsRB.setSelected(true);
      }

      if (d_pointStatsRB.isEnabled()) {
        d_pointStatsRB.setSelected(true);
      }

      // Each stored ID ticks its box and moves the combo and the radio of its side to its kind;
      // when IDs of several kinds are stored, the last one decides the combo item.
      for (Long statid : dataObj.getStats()) {
        UIStatistic stat = UIStatTable.get(statid);
        if (stat == null) continue;

        // Every UIStatistic constant has a check box, so this lookup finds one.
        final StatBtn sb = d_stats.get(stat);

        // select the button.
        sb.button.setSelected(true);

        // point and line statistics are temporal; area and volume statistics are spatial.
        if (stat.getStatType() == STAT_TYPE_LINE || stat.getStatType() == STAT_TYPE_POINT) {
          d_statTypeCB.setSelectedItem(TEMPORAL_COMBO_STR);

          if (stat.getStatType() == STAT_TYPE_LINE) {
            d_devcArrayRB.setSelected(true);
          } else {
            d_pointStatsRB.setSelected(true);
          }
        }

        if (stat.getStatType() == STAT_TYPE_AREA || stat.getStatType() == STAT_TYPE_VOLUME) {
          d_statTypeCB.setSelectedItem(SPATIAL_COMBO_STR);

          if (stat.getStatType() == STAT_TYPE_AREA) {
            d_areaStatsRB.setSelected(true);
          } else {
            d_volumeStatsRB.setSelected(true);
          }
        }
      }

      // validate our selection - that is, make sure that the selected options are enabled.
      validateRBSelection();

      // Run after the combo and radios reach their final state, since itemStateChanged may have
      // run with intermediate selections during the loop.
      updateEnabledStats();
      updateGeomParameters();

      // The stored geometry node is flattened to its local geometry, whose class picks the editor
      // to fill.
      geom = dataObj.getGeom().flatten().getLocalGeom();
      // load the geometry into the matching editor
      if (geom instanceof AARectangle) {
        // These asserts run only with assertions enabled and do not change what is loaded.
        assert d_rectPanel.isVisible();
        d_rectPanel.load((AARectangle) geom);
      } else if (geom instanceof AABoxGeom) {
        assert d_boxPanel.isVisible();
        d_boxPanel.load((AABoxGeom) geom);
        // Box and mesh geometry also select the radio that save checks, so a reloaded volume
        // statistic saves back the same kind of geometry.
        d_boxRB.setSelected(true);
      } else if (geom instanceof StatGeom.GridGeom) {
        assert d_boxPanel.isVisible();
        d_gridCombo.setSelectedItem(((StatGeom.GridGeom) geom).grid);
        d_gridRB.setSelected(true);
      } else if (geom instanceof Point) {
        assert d_pointPanel.isVisible();
        Point p = (Point) geom;
        d_pointPanel.load(new UnitPoint3D(p.loc, Geometry.LU));
      } else if (geom instanceof StatGeom.LinearArrayGeom) {
        assert d_lineSegPanel.isVisible();
        d_lineSegPanel.load((StatGeom.LinearArrayGeom) geom);
      }


      // The Advanced tab loads its own fields from the same object.
      d_customProps.load(dataObj);
    }

    // Cleared last so that filling the controls is not counted as a user change.
    setModified(false);
  }

  /**
   * Moves a selection off a disabled radio: if the selected spatial kind is disabled, volume is
   * chosen when enabled, else area, and likewise point before line for the temporal pair. If
   * neither radio in a pair is enabled the selection stays; if no radio in a pair is selected
   * (-1), that pair counts as valid.
   */
  private void validateRBSelection() {
    int selectedSpatial = -1, selectedTemporal = -1;

    if (d_volumeStatsRB.isSelected()) selectedSpatial = STAT_TYPE_VOLUME;
    if (d_areaStatsRB.isSelected()) selectedSpatial = STAT_TYPE_AREA;
    if (d_pointStatsRB.isSelected()) selectedTemporal = STAT_TYPE_POINT;
    if (d_devcArrayRB.isSelected()) selectedTemporal = STAT_TYPE_LINE;

    final boolean volEnabled = d_volumeStatsRB.isEnabled();
    final boolean areaEnabled = d_areaStatsRB.isEnabled();
    final boolean pointEnabled = d_pointStatsRB.isEnabled();
    final boolean lineEnabled = d_devcArrayRB.isEnabled();
    boolean spatialValid = true, temporalValid = true;

    switch (selectedSpatial) {
      case STAT_TYPE_AREA:
        if (!areaEnabled) spatialValid = false;
        break;
      case STAT_TYPE_VOLUME:
        if (!volEnabled) spatialValid = false;
        break;
      default:
        break;
    }

    if (!spatialValid) {
      if (volEnabled) {
        d_volumeStatsRB.setSelected(true);
      } else if (areaEnabled) {
        d_areaStatsRB.setSelected(true);
      }
    }

    switch (selectedTemporal) {
      case STAT_TYPE_POINT:
        if (!pointEnabled) temporalValid = false;
        break;
      case STAT_TYPE_LINE:
        if (!lineEnabled) temporalValid = false;
        break;
      default:
        break;
    }

    if (!temporalValid) {
      if (pointEnabled) {
        d_pointStatsRB.setSelected(true);
      } else if (lineEnabled) {
        d_devcArrayRB.setSelected(true);
      }
    }
  }

  @Override
  public IMeasurementStat commit(final IMeasurementStat dataObj) {
    final Task t = new AOneTimeTask() {

      @Override
      public void run() {
        StatisticsPanel.this.save(dataObj);
      }
    };
    EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Statistic"));
    setModified(false);

    return dataObj;
  }

  private boolean isSpatialSelected() {
    return d_statTypeCB.getSelectedItem().equals(SPATIAL_COMBO_STR);
  }

  private boolean isTemporalSelected() {
    return d_statTypeCB.getSelectedItem().equals(TEMPORAL_COMBO_STR);
  }

  /**
   * Writes the controls into dataObj: the active kind comes from the combo plus the radio on that
   * side, and only boxes of that kind that are both enabled and ticked are stored, in enum order,
   * so ticks on other kinds are dropped. The geometry comes from the active kind's editor and is
   * wrapped in a new geometry node, then the Advanced tab saves its own fields.
   */
  private void save(IMeasurementStat dataObj) {

    // Stays STAT_TYPE_NONE if no radio on the active side is selected; no constant has that kind,
    // so the saved statistic list is then empty.
    int activeStatType = STAT_TYPE_NONE;
    if (isSpatialSelected()) {
      if (d_volumeStatsRB.isSelected()) {
        activeStatType = STAT_TYPE_VOLUME;
      } else if (d_areaStatsRB.isSelected()) {
        activeStatType = STAT_TYPE_AREA;
      }
    } else if (isTemporalSelected()) {
      if (d_pointStatsRB.isSelected()) {
        activeStatType = STAT_TYPE_POINT;
      } else if (d_devcArrayRB.isSelected()) {
        activeStatType = STAT_TYPE_LINE;
      }
    }
    final List<Long> stats = new ArrayList<Long>();
    for (final Map.Entry<UIStatistic, StatBtn> kvPair : d_stats.entrySet()) {
      if (kvPair.getKey().statType != activeStatType) {
        continue;
      }

      final JToggleButton cb = kvPair.getValue().button;
      if (cb.isEnabled() && cb.isSelected()) {
        stats.add(kvPair.getValue().outputID);
      }

    }

    dataObj.setStats(stats);

    IGeom geom = null;

    // now, determine what the geometry should look like.
    if (activeStatType == STAT_TYPE_POINT) {
      // this is a point statistic, which means we select the point geom.
      final UnitPoint3D pt = d_pointPanel.save();
      geom = new Point(pt.getPoint3dValue(Geometry.LU));
    } else if (activeStatType == STAT_TYPE_AREA) {
      geom = d_rectPanel.saveData();
    } else if (activeStatType == STAT_TYPE_LINE) {
      geom = d_lineSegPanel.saveData();
    } else if (activeStatType == STAT_TYPE_VOLUME) {
      // Volume statistics use the explicit box unless the entire-mesh radio is chosen, in which
      // case the combo's selected mesh is wrapped in StatGeom.GridGeom.
      if (d_boxRB.isSelected()) {
        geom = d_boxPanel.save();
      } else {
        Grid grid = d_gridCombo.getSelectedItem();
        geom = new StatGeom.GridGeom(grid);
      }
    }

    dataObj.setGeom(GeomNodeUtil.newNode(geom));

    d_customProps.save(dataObj);
  }

  /**
   * Pairs a check box with the output ID it stands for.
   */
  private static class StatBtn {
    public final long outputID;
    public final JToggleButton button;

    public StatBtn(JToggleButton tb, long outputID) {
      this.button = tb;
      this.outputID = outputID;
    }
  }

}
