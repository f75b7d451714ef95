/*
 * Builds the desktop window for watching and steering a running evacuation simulation: an OpenGL
 * view of the engine, toolbars of view tools and display toggles, a control strip, and tabbed
 * property tables. The constructor creates the view first, collects the toggle actions into
 * d_filters and only then builds the toolbars, because both steps read those fields. render pushes
 * a list of objects to the view and then refreshes every table, the clock label and the pause
 * button. The tables follow d_selectedAgent, which updateTables stores and render passes back in
 * on each refresh. Each display toggle is a FilterAction that adds or removes a filter in the
 * view's filter registry and then re-renders.
 */
package inferno.vis;

import inferno.data2.ANode;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.Occupant;
import inferno.data2.QSubUnit;
import inferno.geom.VorDensityField;
import inferno.sim.AgentVehicle;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.steering.inverse.LaneBehavior;
import inferno.vis.rend.RendAgentVehicle;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendNode;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Point3d;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import melvotra.gui.BooleanAction;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Utils;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiFrame;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.tool.Tool;
import melvotra.util.Global;
import melvotra.util.Predicates;

/**
 * Unchecked warnings are suppressed for the whole class; the raw Predicate field and the raw
 * filter registration in FilterAction rely on this.
 */
@SuppressWarnings("unchecked")
public class GLWindow extends guiFrame {

    /**
     * OpenGL canvas that every toggle, tool button and render call goes through; it is final, so
     * the constructor either assigns it or throws.
     */
    private final GLView d_glView;
    /**
     * Toolbar recipe read by createActionToolBar, in display order: a String becomes a label, null
     * becomes a separator and a BoolAction becomes a toggle button.
     */
    private final Object[] d_filters;
    private final Engine d_engine;
    private PropertiesTableAllFields d_propertiesTableOccupants;
    /**
     * render hands this back to updateTables on each refresh, so the tables keep tracking the same
     * agent until another one is chosen.
     */
    private OccAgent d_selectedAgent; // may be null
    /**
     * Created in createControlPanel; render rewrites it with the engine time on each refresh.
     */
    private JLabel d_simTimeLabel;
    private PropertiesTableGlobal d_propertiesTableGlobal;
    /**
     * Shows ">" while the engine is paused and "||" while it runs; both the click handler and
     * updatePausePlayButton keep to this rule.
     */
    private JButton d_pausePlayButton;
    private PropertiesTableAllFields d_propertiesTableNode;
    private PropertiesTableAllFields d_propertiesTableElevator;
    private PropertiesTableAllFields d_propertiesTableSubUnits;
    private NavigateMeshTable d_navigateMeshTable;
    private NavigateMeshTable d_navigateMeshTableMaxSpeeds;
    private LocallyQuickestTable d_locallyQuickestTable;
    private LocallyQuickestDoorsTable d_locallyQuickestDoorsTable;
    private PropertiesTableAllFields d_laneBehaviorTable;
    private guiLabel d_nameLbl;
    private JLabel cursorXLabel;
    private JLabel cursorYLabel;
    private PropertiesTableAllFields d_vehicleAgentTable;
    private PropertiesTableAllFields d_assistedEvacClientTable;
    /**
     * The current selection of this panel and of d_nodePane is read again on every updateTables
     * call, so their tables refresh along with the selected agent.
     */
    SelectionTablePanel d_elevatorPane;
    SelectionTablePanel d_nodePane;

    /**
     * Order matters here: FilterAction constructors register filters on d_glView, so the view must
     * exist before the action list is built, and d_filters must be set before createActionToolBar
     * reads it.
     */
    public GLWindow(String frmTitle, Engine engine) {
        super(frmTitle);
        d_engine = engine;

        // The five density-field layers start registered with an always-false predicate. Only
        // VOR_OUTLINE_FILTER later gets a toggle, and only when the engine has density fields;
        // that toggle registers it again with FILTER_ALL.
        try {
            d_glView = new GLView(getGD(), getPF(), engine);

            // setup density field visualization filters
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_SUBSAMPLE.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_TRIANGLES.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.DENSITY_VOR.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.TRI_OUTLINE_FILTER.class, Predicates.alwaysFalse());
            d_glView.getFilters().registerFilter(RendVorDensityField.VOR_OUTLINE_FILTER.class, Predicates.alwaysFalse());
        } catch (LWJGLException e) {
            // Only the exception message is passed on, which also keeps the final d_glView
            // definitely assigned on the normal path.
            throw new RuntimeException(e.getMessage());
        }

        // A Serializable[] can hold both the String headings and the FilterActions, and the null
        // entries become toolbar separators. Each FilterAction created with initShow false
        // registers its filter in the view as soon as it is constructed.
        List<Object> filtersBuilder = new ArrayList<>();
        filtersBuilder.addAll(Arrays.asList(new Serializable[]{
            "Mesh:",
            new FilterAction("Show Tris", RendWingedEdge.TRI_OUTLINE_FILTER.class, false),
            new FilterAction("Animate", GLView.ANIMATION_FILTER.class, false),
            new FilterAction("Trimmed Edges", RendWingedEdge.TRIMMED_EDGE_FILTER.class, false),
            new FilterAction("Color by Flags", RendMeshTri.COLOR_BY_FLAGS.class, false),
            null,
            "Occ Colors:",
            new FilterAction("Occupants", RendOccAgent.OCC_FILTER.class, true),
            new FilterAction("Priority", RendOccAgent.COLOR_PRIORITY_FILTER.class, false),
            new FilterAction("Full Path", RendOccAgent.FULL_PATH_FILTER.class, false),
            new FilterAction("Groups", RendOccAgent.OCC_GROUPS_FILTER.class, false),
            new FilterAction("Counterflow", RendOccAgent.COUNTERFLOW_FILTER.class, false),
            new FilterAction("Display Orient", RendAgentVehicle.DISPLAY_ORIENT.class, false),
            new FilterAction("Social Dist", RendOccAgent.SOCIAL_DIST_FILTER.class, false),
            new FilterAction("Sel. Social Dist", RendOccAgent.SEL_SOCIAL_DIST_FILTER.class, false),
            null,
            "Nodes:",
            new FilterAction("Sub-mesh", RendNode.FILTER_SUBMESH.class, true),
            new FilterAction("Door Dists", RendNode.FILTER_DOOR_DISTS.class, false),
            new FilterAction("All Door Dists", RendNode.FILTER_ALL_DOOR_DISTS.class, false)}));
        // The Voronoi toggle, preceded by a separator, is appended only when the engine reports
        // density fields, so the toolbar differs between runs.
        if (engine.hasDensityFields()) {
            filtersBuilder.addAll(Arrays.asList(new FilterAction[]{
                null,
                new FilterAction("Occ Voronoi", RendVorDensityField.VOR_OUTLINE_FILTER.class, false)
            }));
        }
        // The array is fixed here; createActionToolBar walks it once, so any toggle added later
        // never gets a button.
        d_filters = filtersBuilder.toArray();

        JPanel toolbars = new JPanel(new BorderLayout());
        toolbars.add(createToolsToolBar(), BorderLayout.NORTH);
        toolbars.add(createActionToolBar(), BorderLayout.SOUTH);
        getContentPane().add(toolbars, BorderLayout.NORTH);

        getContentPane().add(createControlPanel(engine), BorderLayout.SOUTH);

        JPanel glPanel = new JPanel();
        glPanel.setLayout(new BorderLayout());
        // A zero minimum size lets the split-pane divider shrink the GL view all the way.
        d_glView.setMinimumSize(new Dimension(0, 0));
        glPanel.add(d_glView, BorderLayout.CENTER);

        // The view sits on the left and the tabbed tables on the right; the one-touch arrows
        // collapse either side.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, glPanel, createTablesPanel());
        splitPane.setOneTouchExpandable(true);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        pack();
        // A null relative component centres the frame on screen, and DISPOSE_ON_CLOSE closes only
        // this frame rather than the JVM.
        setLocationRelativeTo(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Builds the right-hand tabbed panel. Most tables take their rows from the declared fields of
     * a model class, so the tables follow those classes' field lists. The tables are kept in
     * fields so that updateTables can refill them later.
     */
    private Component createTablesPanel() {
        // Helper for heading labels: it keeps the natural width, fixes the height at 20 pixels and
        // optionally bolds the text.
        BiFunction<String, Boolean, guiLabel> newLabel = (txt, bold) -> {
            guiLabel lbl = new guiLabel(txt);
            if (bold) {
                lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
            }
            lbl.setPreferredSize(new Dimension(lbl.getPreferredSize().width, 20));
            return lbl;
        };

        // create tables for occ properties of selected agent
        d_propertiesTableOccupants = new PropertiesTableAllFields(Occupant.class.getDeclaredFields());
        d_propertiesTableGlobal = new PropertiesTableGlobal();
        // The Param table is filled once here; it is not kept in a field, so later refreshes do
        // not rewrite it.
        PropertiesTableAllFields propertiesTableParam = new PropertiesTableAllFields(Param.class.getDeclaredFields());
        propertiesTableParam.update(d_engine.getParam());
        d_propertiesTableNode = new PropertiesTableAllFields(ANode.class.getDeclaredFields());
        d_propertiesTableElevator = new PropertiesTableAllFields(EvacElevator.class.getDeclaredFields());
        d_propertiesTableSubUnits = new PropertiesTableAllFields(QSubUnit.class.getDeclaredFields());
        // Two views of the same mesh navigation data for the selected occupant: the first reads
        // per-entry costs with their total, the second reads max speeds with their total.
        d_navigateMeshTable = new NavigateMeshTable(d_engine.getKB(), this, dd -> dd.costs, dd -> dd.totalCost, "COSTS", false);
        d_navigateMeshTableMaxSpeeds = new NavigateMeshTable(d_engine.getKB(), this, dd -> dd.maxSpeeds, dd -> dd.totalMaxSpeed, "MAX SPEEDS", true);
        d_locallyQuickestTable = new LocallyQuickestTable(d_engine.getKB());
        d_locallyQuickestDoorsTable = new LocallyQuickestDoorsTable(d_engine.getKB());
        d_laneBehaviorTable = new PropertiesTableAllFields(LaneBehavior.class.getDeclaredFields());
        d_vehicleAgentTable = new PropertiesTableAllFields(AgentVehicle.class.getDeclaredFields());
        d_assistedEvacClientTable = new PropertiesTableAllFields(AssistedEvacClientAgent.class.getDeclaredFields());
        d_nameLbl = newLabel.apply("", false);

        // create node properties panel
        List<ANode> nodes = d_engine.getKB().getNodes();
        // Names go into an array for the list and a map for lookup. If two nodes share a name, the
        // array lists both, but the map keeps only the later node, so both entries resolve to that
        // one.
        String[] nodeNames = new String[nodes.size()];
        HashMap<String, Object> nodeMap = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            nodeNames[i] = nodes.get(i).name;
            nodeMap.put(nodes.get(i).name, nodes.get(i));
        }
        d_nodePane = new SelectionTablePanel(d_propertiesTableNode, nodeNames, nodeMap);

        // create elevator properties panel
        List<IElevator> elevators = d_engine.getKB().getElevatorModel().getElevators();
        // Elevators are keyed by their target node's name. Two elevators serving the same node
        // would collapse to the later one in the map.
        String[] elevatorNames = new String[elevators.size()];
        HashMap<String, Object> elevatorMap = new HashMap<>();
        for (int i = 0; i < elevators.size(); i++) {
            elevatorNames[i] = elevators.get(i).getTargetNode().name;
            elevatorMap.put(elevators.get(i).getTargetNode().name, elevators.get(i));
        }
        d_elevatorPane = new SelectionTablePanel(d_propertiesTableElevator, elevatorNames, elevatorMap);

        // Locally Quickest panel
        JPanel locallyQuickestPanel = new JPanel(new BorderLayout());
        locallyQuickestPanel.add(d_locallyQuickestTable.getPanel(), BorderLayout.CENTER);
        JPanel doorsTablePanel = new JPanel(new BorderLayout());
        doorsTablePanel.add(d_locallyQuickestDoorsTable.getTable(), BorderLayout.CENTER);
        JLabel doorsTabLabel = new JLabel("Doors comparison");
        doorsTabLabel.setFont(doorsTabLabel.getFont().deriveFont(Font.BOLD));
        doorsTabLabel.setToolTipText("(X[i][j] == 1) -> cost(i) > cost(j)");
        doorsTablePanel.add(doorsTabLabel, BorderLayout.NORTH);
        // A fixed 300x300 preferred size keeps the doors matrix visible below the locally-quickest
        // table in the south region.
        doorsTablePanel.setPreferredSize(new Dimension(300, 300));
        locallyQuickestPanel.add(doorsTablePanel, BorderLayout.SOUTH);

        // arrange nav mesh tables
        JPanel navMeshPanel = new JPanel();
        GridBagHelper gbnm = new GridBagHelper(navMeshPanel);
        gbnm.addRow(new Object[]{d_navigateMeshTable.getPanel(), 1.0});
        gbnm.addRow(new Object[]{d_navigateMeshTableMaxSpeeds.getPanel(), 1.0});
        // Both navigation tables are stacked with equal weight, and the scroll pane lets the pair
        // exceed the tab's height.
        JScrollPane navMashScrollPane = new JScrollPane(navMeshPanel);

        // arrange tables
        guiPanel headingPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(headingPnl);
        gb.d_rowSpace = 1;
        gb.addRow(new Object[]{newLabel.apply("Name:", true), d_nameLbl, 0, 1.0});
        gb.finalizeRows();

        JPanel tabbedPaneContainer = new JPanel(new BorderLayout());
        tabbedPaneContainer.add(headingPnl, BorderLayout.NORTH);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("Occupant", new JScrollPane(d_propertiesTableOccupants.getTable()));
        tabbedPane.add("Global", new JScrollPane(d_propertiesTableGlobal.getTable()));
        tabbedPane.add("Param", new JScrollPane(propertiesTableParam.getTable()));
        tabbedPane.add("Nodes", d_nodePane.getPanel());
        tabbedPane.add("Elevators", d_elevatorPane.getPanel());
        tabbedPane.add("Navigate mesh", navMashScrollPane);
        tabbedPane.add("Locally quickest", locallyQuickestPanel);
        tabbedPane.addTab("Lane behavior", new JScrollPane(d_laneBehaviorTable.getTable()));
        tabbedPane.add("Vehicle agent", new JScrollPane(d_vehicleAgentTable.getTable()));
        tabbedPane.add("Assisted Evac Client", new JScrollPane(d_assistedEvacClientTable.getTable()));
        tabbedPaneContainer.add(tabbedPane, BorderLayout.CENTER);
        return tabbedPaneContainer;
    }

    /**
     * Refills every table from the given agent, or clears the per-agent tables when it is null. It
     * records the agent as the current selection but does not change any agent's selected flag;
     * the Select button and other callers set that.
     */
    public void updateTables(OccAgent selectedAgent) {
        d_selectedAgent = selectedAgent;
        if (d_selectedAgent != null) {
            d_nameLbl.setText(selectedAgent.getOcc().name);
            d_propertiesTableOccupants.update(d_selectedAgent.getOcc());
            d_navigateMeshTable.update(d_selectedAgent.getOcc());
            d_navigateMeshTableMaxSpeeds.update(d_selectedAgent.getOcc());
            d_locallyQuickestTable.update(d_selectedAgent.getOcc());
            d_locallyQuickestDoorsTable.update(d_selectedAgent);

            // Optional parts are cleared with null when absent, so data from a previously selected
            // agent does not stay on screen.
            if(d_selectedAgent.hasVehicle()){
                d_vehicleAgentTable.update(d_selectedAgent.getVehicle());
            }
            else{
                d_vehicleAgentTable.update(null);
            }
            if(d_selectedAgent.getAssistedEvacClientModule().isPresent()){
                d_assistedEvacClientTable.update(d_selectedAgent.getAssistedEvacClientModule().get());
            }
            else{
                d_assistedEvacClientTable.update(null);
            }
            // Lane behaviour is looked up in the debug-object store under the occupant and the
            // "LANE_BEHAVIOR" key. Absence clears the table, and a stored object of another type
            // would throw a ClassCastException at the cast.
            Serializable ser = d_engine.getKB().getProps().getDbgObj(d_selectedAgent.getOcc(), "LANE_BEHAVIOR");
            LaneBehavior lb = null;
            if (ser != null) {
                lb = (LaneBehavior) ser;
            }
            d_laneBehaviorTable.update(lb);
        } else {
            d_nameLbl.setText("");
            d_propertiesTableOccupants.update(null);
            d_navigateMeshTable.update(null);
            d_navigateMeshTableMaxSpeeds.update(null);
            d_locallyQuickestTable.update(null);
            d_locallyQuickestDoorsTable.update(null);
            d_laneBehaviorTable.update(null);
            d_vehicleAgentTable.update(null);
            d_assistedEvacClientTable.update(null);
        }
        // These tables refresh whether or not an agent is selected: global state from the engine,
        // and nodes and elevators from each pane's current choice.
        d_propertiesTableGlobal.update(d_engine);
        d_propertiesTableElevator.update(d_elevatorPane.getSelection());
        // The emptiness check guards get(0), which would throw on a model with no sub-units; only
        // the first sub-unit is ever shown.
        if (!d_engine.getKB().getSubUnits().isEmpty()) {
            d_propertiesTableSubUnits.update(d_engine.getKB().getSubUnits().get(0));
        }
        d_propertiesTableNode.update(d_nodePane.getSelection());
    }

    /**
     * Adds one button per view tool, taking each button from the view's tool manager rather than
     * creating a new one. The bar is fixed in place with rollover off and toolbar focus turned
     * off.
     */
    private JToolBar createToolsToolBar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setRollover(false);
        Utils.noToolBarFocus(tb);
        for (Tool tool : d_glView.getTools()) {
            tb.add(d_glView.getToolMgr().getToolbarButton(tool));
        }
        return tb;
    }

    /**
     * Turns d_filters into toggle buttons bound to their actions; entries of any other type are
     * skipped. A BoolAction with a group ID of 0 or more joins a ButtonGroup that is created
     * lazily per ID, so at most one button in that group is on at a time. Every FilterAction in
     * the current list goes through the constructor that sets group -1, so none of them is
     * grouped.
     */
    private JToolBar createActionToolBar() {
        JToolBar tb = new JToolBar();
        tb.setRollover(false);
        tb.setFloatable(false);
        Utils.noToolBarFocus(tb);
        Map<Integer, ButtonGroup> buttonGroups = new HashMap<>();

        for (Object action : d_filters) {
            if (action instanceof String) {
                tb.add(new guiLabel((String) action));
            } else if (action == null) {
                tb.addSeparator();
            } else if (action instanceof BoolAction) {
                BoolAction fa = (BoolAction) action;
                JToggleButton btn = new JToggleButton(fa);

                // add to approp group if the action has a group id
                int group = fa.getGroupID();
                if (group >= 0) {
                    ButtonGroup bg = buttonGroups.get(group);
                    if (bg == null) {
                        bg = new ButtonGroup();
                        buttonGroups.put(group, bg);
                    }
                    bg.add(btn);
                }
                tb.add(btn);
            }
        }
        return tb;
    }

    /**
     * Builds the bottom strip of four titled panes: cursor readout, view reset, simulation
     * controls and occupant selection. All of the handlers write straight into the engine or its
     * knowledge base.
     */
    private guiPanel createControlPanel(Engine engine) {
        guiPanel panel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));

        // slower
        final guiIntField slowerFld = new guiIntField(engine.getParam().slower);
        // Pressing Enter, like losing focus below, commits the delay only if the field validates.
        // Invalid text leaves engine.getParam().slower unchanged.
        slowerFld.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && slowerFld.validateData(false, false)) {
                    engine.getParam().slower = (int) (Integer) slowerFld.getValue();
                    slowerFld.selectAll();
                }
            }
        });
        slowerFld.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                if (slowerFld.validateData(false, false)) {
                    engine.getParam().slower = (int) (Integer) slowerFld.getValue();
                    slowerFld.selectAll();
                }
            }

            public void focusGained(FocusEvent e) {
                slowerFld.selectAll();
            }
        });

        // pause/play button
        d_pausePlayButton = new JButton();
        // The button text is set from the engine state before the first click. The handler then
        // flips the state: paused means resume and show "||", running means pause and show ">".
        updatePausePlayButton();
        d_pausePlayButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (engine.isPaused()) {
                    d_pausePlayButton.setText("||");
                    engine.resume();
                } else {
                    d_pausePlayButton.setText(">");
                    engine.pause();
                }
            }

        });

        // simulation time
        d_simTimeLabel = new JLabel("Sim Time (s): " + Global.format(d_engine.t()));
        // A fixed 150-pixel width keeps the strip from reflowing as the formatted time grows.
        d_simTimeLabel.setPreferredSize(new Dimension(150, 10));

        // step button
        JButton stepEngineButton = new JButton("Step");
        // Step resumes the engine if needed and schedules a PauseEngine event at the current time,
        // so the engine stops again once it reaches that event.
        stepEngineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (d_engine.isPaused()) {
                    d_engine.resume();
                }
                d_engine.getKB().addEvent(d_engine.t(), new EngineOp.PauseEngine());
            }
        });

        // pause total sim time text box
        final guiDoubleField pauseTimeTextBox = new guiDoubleField(0.0);
        // The current dt is subtracted from the typed time so that the pause lands one step early,
        // matching the time label (see the inline note). For example, 10.0 with dt 0.1 schedules
        // the pause at 9.9. That time is accepted only if it is not before t(); otherwise, or when
        // the text is not a number, the text turns red.
        final JButton pauseTimeButton = new JButton("Pause at this time");
        pauseTimeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    double pauseTime = Double.parseDouble(pauseTimeTextBox.getText()) - d_engine.getCurrentDt();//get the time before computing corresponds with sim time label
                    if (pauseTime >= d_engine.t()) {
                        pauseTimeTextBox.setForeground(Color.black);
                        d_engine.getKB().addEvent(pauseTime, new EngineOp.PauseEngine());
                    } else {
                        pauseTimeTextBox.setForeground(Color.red);
                    }
                } catch (NumberFormatException ex) {
                    pauseTimeTextBox.setForeground(Color.red);
                }
            }
        });

        // The text at focus gain is remembered, and leaving the field fires the button only if the
        // text changed. Tabbing through the field without editing therefore schedules nothing.
        pauseTimeTextBox.addFocusListener(new FocusAdapter() {
            private String pauseTimeOrigValue;

            public void focusGained(FocusEvent evt) {
                pauseTimeTextBox.selectAll();
                pauseTimeOrigValue = pauseTimeTextBox.getText();
            }

            public void focusLost(FocusEvent evt) {
                if (!pauseTimeTextBox.getText().equals(pauseTimeOrigValue)) {
                    pauseTimeButton.doClick();
                }
            }
        });

        pauseTimeTextBox.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    pauseTimeButton.doClick();
                }
            }
        });

        // Select occupant's ID
        final JTextField selectAgentFld = new JTextField("occupant's name or id", 15);
        // The starting text is only a hint. Focus selects all of it and resets the red error
        // colour from a failed search.
        selectAgentFld.setSize(40, selectAgentFld.getHeight());
        selectAgentFld.setToolTipText("Enter the occupant's name or ID. Enclose in [] to only search for ID.");
        selectAgentFld.addFocusListener(
                new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                selectAgentFld.selectAll();
                selectAgentFld.setForeground(Color.BLACK);
            }
        });
        JButton selectAgentButton = new JButton("Select");
        selectAgentFld.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectAgentButton.doClick();
                }
            }
        });
        // Text of the form "[n]" with at least one character inside the brackets searches by ID
        // only. For example "[42]" gives ID 42. "[abc]" fails to parse and "[]" is too short, so
        // both fall through to a name search on the whole text.
        selectAgentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedName = selectAgentFld.getText();
                String tname = selectedName.trim();
                Integer searchId = null;
                if (tname.startsWith("[") && tname.endsWith("]") && tname.length() > 2) {
                    try {
                        int id = Integer.parseInt(tname.substring(1, tname.length() - 1));
                        searchId = id;
                    } catch (Throwable t) {
                    }
                }
                boolean foundByName = false;
                OccAgent selectedByIDAgent = null;
                // The labelled block lets the ID loop stop at the first active agent with a
                // matching ID. That branch leaves the selected flags of other agents unchanged.
                search:
                {
                    if (searchId != null) {
                        for (OccAgent agent : engine.getKB().getActiveAgents()) {
                            if (agent.getId() == searchId) {
                                selectedByIDAgent = agent;
                                break search;
                            }
                        }
                    } else {
                        // Each active agent is selected or deselected by exact, untrimmed name
                        // match. If several share the name, all are selected and the tables end on
                        // the last one. An agent whose ID string equals the text is also kept as a
                        // fallback.
                        for (OccAgent agent : engine.getKB().getActiveAgents()) {
                            if (agent.getOcc().name.equals(selectedName)) {
                                agent.setSelected(true);
                                updateTables(agent);
                                foundByName = true;
                                selectAgentFld.setForeground(Color.BLACK);
                            } else {
                                agent.setSelected(false);
                            }
                            if (("" + agent.getId()).equals(selectedName)) {
                                selectedByIDAgent = agent;
                            }
                        }
                    }
                }
                // The ID fallback is used only when no name matched; if neither search finds an
                // agent, the field turns red. The view is re-rendered in every case so that the
                // selection highlight updates.
                if (!foundByName && selectedByIDAgent != null) {
                    selectedByIDAgent.setSelected(true);
                    updateTables(selectedByIDAgent);
                    selectAgentFld.setForeground(Color.BLACK);
                }
                if (foundByName == false && selectedByIDAgent == null) {
                    selectAgentFld.setForeground(Color.RED);
                }
                d_glView.render();
            }
        });
        JPanel selectAgentPane = new JPanel();
        selectAgentPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Select occupant"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        selectAgentPane.add(selectAgentButton);
        selectAgentPane.add(selectAgentFld);

        // controllers
        JPanel controlSimulationPane = new JPanel();
        controlSimulationPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Control simulation"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        controlSimulationPane.add(d_pausePlayButton);
        controlSimulationPane.add(stepEngineButton);
        controlSimulationPane.add(new guiLabel("Delay (ms):"));
        controlSimulationPane.add(slowerFld);
        controlSimulationPane.add(d_simTimeLabel);
        controlSimulationPane.add(pauseTimeButton);
        controlSimulationPane.add(pauseTimeTextBox);

        //cursorPane
        JPanel cursorPane = new JPanel();
        cursorPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Cursor position"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        cursorXLabel = new JLabel("x: ");
        cursorYLabel = new JLabel("y: ");
        cursorPane.add(cursorXLabel);
        cursorPane.add(cursorYLabel);
        // The fixed size keeps the x and y readouts from reflowing the strip as the values change.
        cursorPane.setPreferredSize(new Dimension(100, 65));

        //viewPane
        JButton resetViewButton = new JButton("Reset View");
        // Resets the camera only; the toggles and the selection stay as they are.
        resetViewButton.addActionListener((e) -> {
            d_glView.resetView();
        });
        JPanel viewPane = new JPanel();
        viewPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("View"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        viewPane.add(resetViewButton);

        // adds panes to main pane
        panel.add(cursorPane); // cursor text
        // FlowLayout places the panes left to right in the order they are added: cursor, view,
        // control, selection.
        panel.add(viewPane);
        panel.add(controlSimulationPane); // control
        panel.add(selectAgentPane); // occupant selection

        return panel;
    }

    /**
     * The view is updated first, then the tables re-read the stored selection. The time label and
     * the pause button follow, so the button also corrects itself after a pause that a scheduled
     * event triggered.
     */
    public void render(List<?> objs) {
        d_glView.show(objs);
        updateTables(d_selectedAgent);
        d_simTimeLabel.setText("Sim Time (s): " + Global.format(d_engine.t()));
        updatePausePlayButton();
    }

    /**
     * The text shows the action a click will take: ">" to play while paused, "||" to pause while
     * running.
     */
    private void updatePausePlayButton() {
        String buttonText = d_engine.isPaused() ? ">" : "||";
        d_pausePlayButton.setText(buttonText);
    }

    // graphics stuff
    private static GraphicsDevice getGD() {
        // Always the first screen device. getScreenDevices throws a HeadlessException when there
        // is no display.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = ge.getScreenDevices();
        return gds[0];
    }

    /**
     * Default LWJGL pixel format with no custom settings.
     */
    private static PixelFormat getPF() {
        return new PixelFormat();
    }

    /**
     * A BooleanAction with a group ID: a negative ID means no group, and a non-negative ID puts
     * the action's button into a shared ButtonGroup in createActionToolBar.
     */
    private class BoolAction extends BooleanAction {

        private int d_groupId;

        public BoolAction(String desc, boolean initShow, int groupId) {
            super(desc, initShow);
            d_groupId = groupId;
        }

        /**
         * Actions with the same non-neg group ID will be mutually exclusive
         *
         * @return The ID of the group this action belongs to.
         */
        protected int getGroupID() {
            return d_groupId;
        }
    }

    /**
     * Links a toggle to a filter class in the view's registry. While the toggle is off, the filter
     * is registered with its predicate; while it is on, the filter is removed. Every constructor
     * chains to the five-argument one, with FILTER_ALL as the default predicate and -1 (no group)
     * as the default group.
     */
    private class FilterAction extends BoolAction {

        private final Class<?> d_filterType;
        private final Predicate d_filter;

        public FilterAction(String desc, Class<?> filterType, boolean initShow) {
            this(desc, filterType, DisplayFilter.FILTER_ALL, initShow);
        }

        public FilterAction(String desc, Class<?> filterType, boolean initShow, int groupId) {
            this(desc, filterType, DisplayFilter.FILTER_ALL, initShow, groupId);
        }

        public FilterAction(String desc, Class<?> filterType, Predicate<?> filter, boolean initShow) {
            this(desc, filterType, filter, initShow, -1);
        }

        public FilterAction(String desc, Class<?> filterType, Predicate<?> filter, boolean initShow, int groupId) {
            super(desc, initShow, groupId);
            this.d_filterType = filterType;
            this.d_filter = filter;
            // An initially hidden toggle registers its filter right away so the view starts out
            // matching the button. An initially shown toggle needs nothing, because the filter is
            // simply absent.
            if (!initShow) {
                d_glView.getFilters().registerFilter(filterType, d_filter);
            }
        }

        /**
         * Override of BooleanAction's hook: it applies the register-or-remove rule to the new
         * state and re-renders so the change shows at once.
         */
        protected void stateChanged() {
            if (!isSelected()) {
                d_glView.getFilters().registerFilter(d_filterType, d_filter);
            } else {
                d_glView.getFilters().removeFilter(d_filterType);
            }
            d_glView.render();
        }
    }

    /**
     * Chooses the interpolation of the density-field renderer. All instances share group 1, so in
     * a toolbar they would act like radio buttons, and only the variant equal to DEF_INTERP starts
     * selected.
     */
    private class VDFFilterAction extends BoolAction {

        private final VorDensityField.Interpolation d_interp;

        public VDFFilterAction(String desc, VorDensityField.Interpolation interp) {
            super(desc, interp == VorDensityField.DEF_INTERP, 1);
            this.d_interp = interp;
        }

        /**
         * Only selection sets the interpolation; when one button in the group turns off, another
         * turns on and does the setting.
         */
        protected void stateChanged() {
            if (isSelected()) {
                ((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setInterp(d_interp);
            }
            d_glView.render();
        }
    }

    /**
     * Ungrouped toggle that starts on and passes its state straight to the density-field
     * renderer's fast-search flag.
     */
    private class VDFFastSearchAction extends BoolAction {

        public VDFFastSearchAction() {
            super("FS", true, -1);
        }

        protected void stateChanged() {
            ((RendVorDensityField) d_glView.REND_MAP.get(VorDensityField.class)).setFastSearch(isSelected());
            d_glView.render();
        }
    }

    public GLView getD_glView() {
        return d_glView;
    }

    /**
     * Shows only x and y, each formatted with Global.format; z is ignored.
     */
    public void updateCoordinates(Point3d p) {
        cursorXLabel.setText("x: " + Global.format(p.x));
        cursorYLabel.setText("y: " + Global.format(p.y));
    }

}
