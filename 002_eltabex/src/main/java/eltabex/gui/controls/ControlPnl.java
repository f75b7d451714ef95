/*
 * Swing editor for a ControlBridge: the user picks an input type (time, detector, deadband or
 * custom FDS records) and an action, then fills in the rest of a hyperlinked HTML sentence that a
 * ControlDesc holds, using small popup helper windows. Changing either radio group runs
 * updatePanels, which shows or hides the action choices and pushes both codes into StatementPnl,
 * so the sentence and the visible sub-panels are rebuilt. load reads the sinks from the model's
 * dependencies and the control's input pin into the description. save builds an output pin from
 * the description, from the time table (a Timer, or a CustomCtrl fed by the Clock) or by parsing
 * custom FDS text. commit runs savePin and rewires the sink input pins inside one task executed by
 * the task manager. While a popup is open, ControlPnl records it in d_currentPopup, so validation
 * and commit include the popup's pending value.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.gui.ResizableWindow;
import eltabex.gui.controls.ControlDesc.SinkType;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSWarningReport;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.Utils;
import melvotra.gui.Validateable;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.io.StringPrintWriter;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.AOneTimeTask;
import melvotra.util.IntVR;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.Task;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * Editor panel laid out as a column: input type radios, then action radios, then the statement
 * panel. It is created disabled and is enabled only by init with a non-null control.
 */
public class ControlPnl extends guiPanel implements IEditor<ControlBridge>
{
    private final static long serialVersionUID = -6642987861153912507L;
    /**
     * Left inset in pixels for the radio buttons under each title separator, so they sit indented
     * beneath their heading.
     */
    private final static int INDENT = 18;
    
    private final ActionPnl d_actionPnl;
    private final InputPnl d_inputTypePnl;
    private final StatementPnl d_statementPnl;
    /**
     * Sinks that depended on the control when load read it from the model. commit disconnects any
     * of them that are no longer selected. It starts empty, so commit has nothing to disconnect
     * until load fills it from dependencies.
     */
    private List<ISignalSink> d_originalSinks = Collections.emptyList();
    /**
     * Helper popup currently shown, set and cleared by PopupWindow.setVisible. While it is
     * non-null the panel reports itself modified, and validateData and commit forward to the popup
     * before doing their own work.
     */
    private PopupWindow d_currentPopup = null;
    
    // actions: 0 = activate, 1 = deactivate, 2 = multiple
    private static class ActionPnl extends guiPanel
    {
        private final static long serialVersionUID = -3606489502740766100L;
        
        private guiRadioButton d_createBtn = new guiRadioButton();
        private guiRadioButton d_removeBtn = new guiRadioButton();
        private guiRadioButton d_multipleBtn = new guiRadioButton(Intl.intl("Multiple"));
        
        /**
         * Lays out the title and the three radio buttons in one column. The button group makes the
         * choice exclusive. The activate and deactivate buttons start without text and get it from
         * setSinkType.
         */
        public ActionPnl()
        {
            super(new GridBagLayout());
            
            TitleSeparator ts = new TitleSeparator(Intl.intl("Action to Perform"));
            new guiButtonGroup(d_createBtn, d_removeBtn, d_multipleBtn);
            
            int row = 0;
            
            row++;
            GridBagUtil.add(this, ts, 0, row, 1, 1, 0, 0,
                        6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_createBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_removeBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_multipleBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }
        
        /**
         * Shows the panel only for input 0 (time) and 1 (detector); for deadband and custom it is
         * hidden and the selection is left as it was. Time offers all three actions, while
         * detector hides Multiple. Example: switching from time with Multiple selected to detector
         * hides Multiple, and the selection moves to the activate button.
         */
        public void setInput(int input)
        {
            setVisible(input != 3 && input != 2);
            if(isVisible())
            {
                d_createBtn.setVisible(input == 0 ||
                                       input == 1);
                d_removeBtn.setVisible(d_createBtn.isVisible());
                d_multipleBtn.setVisible(input == 0 ||
                                         input == 2);
                // A hidden button must not stay selected, because getValue would still report it;
                // the selection moves to a visible button.
                if(!d_multipleBtn.isVisible() && d_multipleBtn.isSelected())
                    d_createBtn.setSelected(true);
                else if(!d_createBtn.isVisible() && d_createBtn.isSelected())
                    d_multipleBtn.setSelected(true);
                else if(!d_removeBtn.isVisible()  && d_removeBtn.isSelected())
                    d_multipleBtn.setSelected(true);
            }
        }
        
        /**
         * One listener for all three buttons, so any click reruns updatePanels in the owning
         * panel.
         */
        public void addListener(ActionListener list)
        {
            d_createBtn.addActionListener(list);
            d_removeBtn.addActionListener(list);
            d_multipleBtn.addActionListener(list);
        }
        
        /**
         * Relabels the two state buttons with the activate and deactivate wording that the given
         * SinkType supplies.
         */
        private void setSinkType(SinkType sinkType)
        {
            d_createBtn.setText(sinkType.strings.activate);
            d_removeBtn.setText(sinkType.strings.deactivate);
        }
        
        /**
         * Selects the button for an action code. Codes outside 0–2, such as -1, leave the current
         * selection unchanged.
         */
        public void setValue(int action)
        {
            switch(action)
            {
            case 0:
                d_createBtn.setSelected(true);
                break;
            case 1:
                d_removeBtn.setSelected(true);
                break;
            case 2:
                d_multipleBtn.setSelected(true);
                break;
            }
        }
        
        /**
         * Returns the code of the selected button, checked in button order, or -1 when none is
         * selected.
         */
        public int getValue()
        {
            if(d_createBtn.isSelected())
                return 0;
            else if(d_removeBtn.isSelected())
                return 1;
            else if(d_multipleBtn.isSelected())
                return 2;
            else
                return -1;
        }
    }
    
    // input types: 0 = time, 1 = detector, 2 = deadband, 3 = custom
    private static class InputPnl extends guiPanel
    {
        private final static long serialVersionUID = -6224895310993658138L;
        
        private guiRadioButton d_timeBtn = new guiRadioButton(Intl.intl("Time"));
        private guiRadioButton d_detectorBtn = new guiRadioButton(Intl.intl("Detector"));
        private guiRadioButton d_thermostatBtn = new guiRadioButton(Intl.intl("Deadband Control (e.g. Thermostat)"));
        private guiRadioButton d_customBtn = new guiRadioButton(Intl.intl("Custom"));
        
        /**
         * Time is preselected. Because getValue maps "nothing selected" to 3, this default keeps a
         * fresh panel from reading as custom.
         */
        public InputPnl()
        {
            super(new GridBagLayout());
            
            TitleSeparator ts = new TitleSeparator(Intl.intl("Input Type"));
            new guiButtonGroup(d_timeBtn, d_detectorBtn, d_thermostatBtn, d_customBtn);
        
            d_timeBtn.setSelected(true);
            
            int row = 0;
            
            row++;
            GridBagUtil.add(this, ts, 0, row, 2, 1, 0, 0, 
                    6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_timeBtn, 0, ++row, 2, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_detectorBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thermostatBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 0, INDENT,
                        0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        }
        
        /**
         * All four buttons share the listener, so a change of input type reruns updatePanels.
         */
        public void addListener(ActionListener list)
        {
            d_timeBtn.addActionListener(list);
            d_detectorBtn.addActionListener(list);
            d_thermostatBtn.addActionListener(list);
            d_customBtn.addActionListener(list);
        }
        
        /**
         * Any code other than 0–2, including -1, selects Custom.
         */
        public void setValue(int value)
        {
            switch(value)
            {
            case 0:
                d_timeBtn.setSelected(true);
                break;
            case 1:
                d_detectorBtn.setSelected(true);
                break;
            case 2:
                d_thermostatBtn.setSelected(true);
                break;
            default:
                d_customBtn.setSelected(true);
                break;
            }
        }
        
        /**
         * Falls back to 3 (custom) whenever none of the first three buttons is selected.
         */
        public int getValue()
        {
            if(d_timeBtn.isSelected())
                return 0;
            else if(d_detectorBtn.isSelected())
                return 1;
            else if(d_thermostatBtn.isSelected())
                return 2;
            else
                return 3;
        }
    }
    
    /**
     * Table of (time, activate/deactivate) rows used when the input is time and the action is
     * multiple. load fills it from a CustomCtrl, and save turns it into a Timer or a Clock-driven
     * CustomCtrl.
     */
    private static class TimeActivationPanel extends guiPanel
    {
        private final static long serialVersionUID = 7479791470275231189L;
        
        private final guiTable d_table;
        /**
         * Decides the wording shown by Activation cells. It is changed by setSinkType, followed by
         * a repaint.
         */
        private SinkType d_sinkType = SinkType.ACTIVATE;
        
        /**
         * Column 0 edits values in the unit system's time unit, which also appears in the header.
         * Column 1 offers just two Activation options, true and false.
         */
        public TimeActivationPanel()
        {
            Unit tunit = EltaBex.getApp().getUnitSystem().getTimeUnit();
            
            String[] columnHeaders = new String[] { String.format(Intl.intl("Time (%s)"), tunit),
                                                    Intl.intl("Event")};
            Class<?>[] columnClasses = new Class<?>[] { UnitDouble.class, String.class };
            d_table = guiTableUtil.fixedColumnTable(columnHeaders, columnClasses);
            guiTableEditor editor = new guiTableEditor(d_table, 0);
            d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(tunit));
            d_table.setColumnOptions(1, new Activation[] { new Activation(true), new Activation(false) });
            
            setLayout(new BorderLayout());
            add(editor, BorderLayout.CENTER);
        }
        
        /**
         * Cell value for the event column. toString reads the enclosing panel's current sink type
         * each time it is called, so a repaint is enough to relabel every row after the sink type
         * changes.
         */
        private class Activation
        {
            public final boolean value;
            public Activation(boolean value)
            {
                this.value = value;
            }
            public String toString()
            {
                return value ? d_sinkType.strings.activate : d_sinkType.strings.deactivate;
            }
        }
        
        /**
         * Collects the complete rows into a map sorted by time. Rows missing either cell are
         * skipped, and when two rows share a time the later row's state wins. Example: rows (20 s,
         * on), (10 s, off), (20 s, off) give {10 s: off, 20 s: off}.
         */
        private Map<UnitDouble, Boolean> parseTimes()
        {
            Map<UnitDouble, Boolean> timeMap = new TreeMap<>();
            for(int m = 0; m < d_table.getRowCount(); ++m)
            {
                UnitDouble v = (UnitDouble) d_table.getValueAt(m, 0);
                Activation act = (Activation) d_table.getValueAt(m, 1);
                if(v != null && act != null)
                    timeMap.put(v, act.value);
            }
            return timeMap;
        }
        
        /**
         * Passes at once while hidden, because only the time/multiple combination shows this
         * panel. Otherwise the base checks must pass and at least one complete row must exist,
         * with an error dialog when showWarn is set.
         */
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if(!isVisible())
                return true;
            
            if(!super.validateData(showWarn, allowModify))
                return false;
            
            Map<UnitDouble, Boolean> timeMap = parseTimes();
            if(timeMap.isEmpty())
            {
                if(showWarn)
                    JOptionPane.showMessageDialog(Utils.findParentWindow(this),
                                                  Intl.intl("You must enter at least one timed event."),
                                                  Intl.intl("Missing Time Events"),
                                                  JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }
        
        /**
         * Only the labels change; the stored Activation values keep their true or false meaning.
         */
        public void setSinkType(SinkType sinkType)
        {
            d_sinkType = sinkType;
            repaint();
        }
        
        /**
         * Rebuilds the rows from the control's trip values, each shifted by delay. States
         * alternate, starting from the opposite of the initial state xor invert. Example: initial
         * state false, invert false and trips 5 s and 12 s give rows (5 s, true) and (12 s,
         * false).
         */
        public void load(CustomCtrl ctrl, boolean invert, UnitDouble delay)
        {
            boolean lastState = ctrl.getInitialState() ^ invert;
            
            int row = 0;
            d_table.clearRows();
            for(UnitDouble val : ctrl.getTripValues())
            {
                boolean currentState = !lastState;
                UnitDouble time = val.add(delay);
                d_table.getModel().setValueAt(time, row, 0);
                d_table.getModel().setValueAt(new Activation(currentState), row, 1);
                
                ++row;
                lastState = currentState;
            }
            
            d_table.repaint();
        }
        
        /**
         * Returns null when no complete row exists. Otherwise rows that repeat the previous state
         * are dropped, and the initial state is taken as the opposite of the first remaining
         * event, so that event is a real change.
         */
        public ILogicOutPin save()
        {
            Map<UnitDouble, Boolean> timeMap = parseTimes();
            if(timeMap.isEmpty())
                return null;
            
            // remove events that repeat the previous state, as they have no effect
            Iterator<Entry<UnitDouble, Boolean>> entryit = timeMap.entrySet().iterator();
            // The earliest event is always kept; each later event survives only if it flips the
            // state. Example: 10 s on, 20 s on, 30 s off keeps 10 s and 30 s, and the control
            // starts off.
            boolean lastActivate = entryit.next().getValue();
            while(entryit.hasNext())
            {
                Entry<UnitDouble, Boolean> next = entryit.next();
                if(next.getValue() == lastActivate)
                    entryit.remove();
                else
                    lastActivate = next.getValue();
            }
            
            // initial state is opposite to the first event
            boolean initiallyOn = !timeMap.values().iterator().next();
            
            // if one time row, create a TIME device
            if(timeMap.size() == 1)
            {
                // A single event becomes a Timer device with that trip time and initial state. Its
                // first output pin is returned.
                Timer timer = new Timer(timeMap.keySet().iterator().next(), initiallyOn);
                return (ILogicOutPin) timer.getOutputPins().get(0);
            }
            
            // if multiple time rows, create CTRL
            CustomCtrl ctrl = new CustomCtrl(initiallyOn, timeMap.keySet());
            // Several events become a CustomCtrl whose input is wired to the shared Clock output,
            // so it switches at each listed time. Its first output pin is returned.
            Clock clock = Clock.INSTANCE;
            ctrl.getInputPin().connect(clock.getOutputPins().get(0));
            return (ILogicOutPin) ctrl.getOutputPins().get(0);
        }
    }
    
    /**
     * Holds the ControlDesc and shows it as a hyperlinked HTML sentence. Clicking a link opens a
     * popup that edits one part of the description, and the popup's callback calls changed to
     * redraw the sentence and mark the panel modified. The panel also hosts the custom FDS text
     * panel and the time table, each shown only for its own input combination.
     */
    private static class StatementPnl extends guiPanel
    {
        private final static long serialVersionUID = -7029267888767815815L;
        private final static String CUSTOM_CARD = Intl.intl("Custom");
        private final static String TIME_CARD = Intl.intl("Time");
        
        /**
         * Owning panel, used so a sink selection can push the new sink type to both the action
         * panel and the time table.
         */
        private final ControlPnl d_ctrlPnl;
        
        /**
         * Tracks edits made through links and the custom text, which the base panel does not see.
         */
        private boolean d_modified = false;
        
        /**
         * Read-only HTML view of the statement. The description of each hyperlink names the part
         * that it edits.
         */
        private final JEditorPane d_editor;
        private final JTextArea d_customEditor;
        /**
         * Kept in a field so load can detach it while it replaces the text of a ManualCtrl.
         */
        private final DocumentListener d_customListener;
        private final JScrollPane d_customSP;
        private final TimeActivationPanel d_timePnl;
        private final guiPanel d_customPnl;
        /**
         * When unchecked, the custom text is stored verbatim in a ManualCtrl. When checked, it is
         * parsed into model objects.
         */
        private final guiCheckBox d_linkWithModelCB;
        
        /**
         * Model of the sentence: action, input, sources, sinks, thresholds, delay and custom CTRL
         * name. Every popup writes into it.
         */
        private final ControlDesc d_desc;
        private SinkType  d_sinkType = SinkType.ACTIVATE;
        
        /**
         * Builds the HTML view, the custom-text panel and the time table in one column. The custom
         * and time panels both take weight 0.75, but setData shows at most one of them, so the
         * sentence view gets the remaining quarter of the height.
         */
        public StatementPnl(ControlPnl ctrlPnl, boolean displaySinks)
        {
            super(new GridBagLayout());
            d_ctrlPnl = ctrlPnl;
            
            d_desc = new ControlDesc(true, displaySinks);
            
            // Created as an HTML editor so the statement from ControlDesc.formatMessage can carry
            // links, which are reported to hyperlinkSelected.
            d_editor = new JEditorPane("text/html", "");
            d_editor.addHyperlinkListener(new HyperlinkListener() {

                @Override
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    hyperlinkSelected(e);
                }
            });
            d_editor.setEditable(false);
            
            JScrollPane sp = new JScrollPane(d_editor);
            
            // custom panel
            d_linkWithModelCB = new guiCheckBox("<html>" + Intl.intl("Synchronize entered controls with model<br>(EltaBex may slightly alter the controls).") + "</html>");
            d_customPnl = new guiPanel(new GridBagLayout());
            guiLabel customLbl = new guiLabel(Intl.intl("Enter FDS CTRL Records:"));
            d_customEditor = new JTextArea();
            d_customEditor.setEditable(true);
            // Uses the statement view's font so the two text areas look alike.
            d_customEditor.setFont(d_editor.getFont());
            d_customSP = new JScrollPane(d_customEditor);
            GridBagUtil.add(d_customPnl, d_linkWithModelCB, 0, 0, 1, 1, 0, 0,
                        0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_customPnl, customLbl, 0, 1, 1, 1, 
                        6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(d_customPnl, d_customSP, 0, 2, 1, 1,
                        6, 0, 6, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.CENTER);
            
            // time panel
            d_timePnl = new TimeActivationPanel();
            
            // set up sub-panels.  Allocate 3/4 of control panel space to 
            // the combination of time panel and custom panel
            GridBagUtil.add(this, d_customPnl, 0, 0, 1, 1, 0, 0,
                        0, 0, GridBagConstraints.BOTH, 1.0, 0.75, GridBagConstraints.CENTER);
            GridBagUtil.add(this, sp, 0, 1, 1, 1, 0, 0,
                        0, 0, GridBagConstraints.BOTH, 1.0, 0.25, GridBagConstraints.CENTER);
            GridBagUtil.add(this, d_timePnl, 0, 2, 1, 1, 
                        6, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 0.75, GridBagConstraints.CENTER);
            
            // Each area starts 150 pixels high; the grid weights then share out any extra space.
            sp.setPreferredSize(new Dimension(300, 150));
            d_customSP.setPreferredSize(new Dimension(200, 150));
            d_timePnl.setPreferredSize(new Dimension(200, 150));
            
            // listener to set messages whenever the custom control text changes
            d_customListener = new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent e)
                {
                }
                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    changed();
                }
                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    changed();
                }
                
                // Clears the name cache so getCustomCtrlNames parses the new text. If the selected
                // name is gone it is cleared, and when no name is selected the first candidate in
                // case-insensitive order is chosen. Example: text defines A and a CTRL B whose
                // INPUT_ID lists A; only B is a candidate, so B is selected.
                private void changed()
                {
                    // find all controls that are elgible as inputs.  Each CTRL specified on
                    // this panel is an input unless referenced by another CTRL.
                    d_customCtrlNames = null;
                    
                    List<String> names = getCustomCtrlNames();
                    if(d_desc.d_customCtrlName != null)
                    {
                        // The list is sorted ignoring case, so a binary search with the same
                        // comparator finds the current name; a negative result means that it is no
                        // longer defined.
                        int search = theUtil.binarySearch(names, d_desc.d_customCtrlName, newNameComparator());
                        if(search < 0)
                        {
                            d_desc.setCustomCtrlName(null);
                            StatementPnl.this.changed();
                        }
                    }
                    
                    if(d_desc.d_customCtrlName == null && names.size() > 0)
                    {
                        d_desc.setCustomCtrlName(names.iterator().next());
                        StatementPnl.this.changed();
                    }
                    
                    StatementPnl.this.changed();
                }
            };
            d_customEditor.getDocument().addDocumentListener(d_customListener);
        }
        
        /**
         * Case-insensitive order that matches the TreeSet used to build the cached name list, as
         * the binary search on that list requires.
         */
        private static Comparator<String> newNameComparator()
        {
            return new Comparator<String>() {
                @Override
                public int compare(String o1, String o2)
                {
                    return o1.compareToIgnoreCase(o2);
                }
            };
        }
        
        /**
         * Accepts CTRL, RAMP and TABL records, and DEVC records only when QUANTITY is TIME. Used
         * both to check typed text and to filter rendered records when loading.
         */
        private static boolean isValidCustomRec(FDSRecord rec)
        {
            return rec.getType().equals("CTRL") ||
                   rec.getType().equals("RAMP") ||
                   rec.getType().equals("TABL") ||
                   (rec.getType().equals("DEVC") &&
                    "TIME".equals(rec.getString("QUANTITY")));
        }
        
        /**
         * Show the parse warnings in a simplified two-column table.
         * @param fullReport Full warning report.
         */
        private void showSimplifiedWarnings(FDSWarningReport fullReport)
        {
            // Copies every warning into a report that shows only a Line and a Warning column, then
            // shows it in a modal dialog.
            WarningReport<FDSParseWarning> simpleWarnings = new WarningReport<>(FDSParseWarning.class,
                                                                                new int[] { 2, 0 },
                                                                                new String[] {Intl.intl("Line"),
                                                                                                                 Intl.intl("Warning")}, 2); 
            for(FDSParseWarning warning : fullReport.getWarnings())
                simpleWarnings.addWarning(warning);
            
            WarningDlg<FDSParseWarning> dlg = WarningDlg.create(
                    this, Intl.intl("FDS Warnings"),
                    Intl.intl("The following table lists some problems reading the FDS controls."),
                    simpleWarnings);
            dlg.doModal();
        }
        
        /**
         * Produces the output pin for custom input. It returns null, with a message when showWarn
         * is set, if no CTRL name is chosen, a record type is not allowed, the named CTRL is
         * missing or has no connected input, or parsing throws. Unlinked text skips parsing
         * entirely.
         */
        private IOutPin parseCustomControl(boolean showWarn)
        {
            if(d_desc.d_input != 3)
                return null;
            
            if(d_desc.d_customCtrlName == null)
            {
                if(showWarn)
                    JOptionPane.showMessageDialog(this,
                                                  Intl.intl("At least one CTRL record with a valid ID must be specified."), Intl.intl("No CTRL Found"),
                                                  JOptionPane.ERROR_MESSAGE);
                
                return null;
            }
            
            if(!d_linkWithModelCB.isSelected())
            {
                // the custom CTRLs are not linked with the model.
                // This field is just a place to enter text.
                ManualCtrl ctrl = new ManualCtrl(d_customEditor.getText(), d_desc.d_customCtrlName);
                return ctrl.getOutputPins().get(0);
            }
            
            FDSWarningReport warnings = new FDSWarningReport();
            try
            {
                // The text is parsed twice: first into raw records here, to report warnings and
                // check record types, then by the FDS6 parser into objects.
                List<FDSParseRecord> recs = getCustomRecords(warnings);
                if(showWarn && !warnings.isEmpty())
                    showSimplifiedWarnings(warnings);
                
                // verify the records are a valid type
                for(FDSParseRecord rec : recs)
                    if(!isValidCustomRec(rec))
                    {
                        if(showWarn)
                            JOptionPane.showMessageDialog(this,
                                                          Intl.intl("Only enter records of type CTRL and RAMP.  You may additionally specify\n" +
                                                                    "DEVC records if the QUANTITY is \"TIME\"."),
                                                          Intl.intl("Invalid Custom Records"),
                                                          JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                
                FDS6Parser parser = new FDS6Parser();
                // Objects are built into a fresh PyroMod rather than into the application's model,
                // which is passed alongside it.
                PyroMod tempMod = new PyroMod();
                FDSParseResult result = parser.parseRecords(recs, tempMod, EltaBex.getApp().getMediator());
                
                // show parse warnings
                if(showWarn && !result.warningReport.isEmpty())
                    showSimplifiedWarnings(result.warningReport);
                
                // return any CTRL with proper name
                ControlBridge ctrlFound = null;
                // Only the ControlBridge objects among the extracted objects are searched, by
                // exact, case-sensitive name.
                for(ControlBridge ctrl : theUtil.filter(result.extractedObjs, ControlBridge.class))
                    if(ctrl.getName().equals(d_desc.d_customCtrlName))
                    {
                        ctrlFound = ctrl;
                        break;
                    }
                    
                // The pin returned is the one feeding the found bridge's input, not the bridge's
                // own output. The edited control therefore takes over that source directly.
                if(ctrlFound != null && !ctrlFound.getInputPin().getConnections().isEmpty())
                    return ctrlFound.getInputPin().getConnections().iterator().next();
                
                if(showWarn)
                    JOptionPane.showMessageDialog(this,
                                                  String.format(Intl.intl("The specified CTRL, \"%s\", is invalid."),
                                                                d_desc.d_customCtrlName),
                                                  Intl.intl("Specified CTRL Invalid"),
                                                  JOptionPane.ERROR_MESSAGE);
                return null;
            }
            catch(Exception e)
            {
                if(showWarn)
                    JOptionPane.showMessageDialog(this,
                                                  e.getMessage(),
                                                  Intl.intl("FDS Format Error"),
                                                  JOptionPane.ERROR_MESSAGE);
                return null;
            }
        }
        
        /**
         * Checks the base panel, then the description for the current sink type. For custom input
         * it also requires that the text yields a pin; this reparses the text and shows dialogs
         * when showWarn is set.
         */
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if(!super.validateData(showWarn, allowModify))
                return false;
            
            if(!d_desc.validateData(this, d_sinkType, showWarn, allowModify))
                return false;
            
            if(d_desc.d_input == 3)
            {
                IOutPin pin = parseCustomControl(showWarn);
                return pin != null;
            }
            
            return true;
        }
        
        /**
         * Stored for the sentence and the deadband wording, and forwarded so the time table's
         * event labels match.
         */
        private void setSinkType(SinkType sinkType)
        {
            d_sinkType = sinkType;
            d_timePnl.setSinkType(sinkType);
        }
        
        /**
         * Fills the description from the input pin, then restores the UI state that ControlDesc
         * does not hold: the time table and the custom text. A single ManualCtrl source reloads
         * its stored text, and any other single source is rendered back to FDS text. No source, or
         * several sources, clear the text and the name.
         */
        public void load(IInPin inPin)
        {
            d_desc.load(inPin);

            // Time with the multiple action means the pin is fed by a CustomCtrl driven by the
            // Clock, as TimeActivationPanel.save builds it; the assertions state that shape. Trip
            // values load with no delay and no inversion.
            if(d_desc.d_action == 2 && d_desc.d_input == 0)
            {
                assert inPin.getConnections().size() == 1;
                ISignalSource src = inPin.getConnectedSources().iterator().next();
                assert src instanceof CustomCtrl;
                CustomCtrl ctrl = (CustomCtrl) src;
                assert ctrl.getInputPin().getConnections().size() == 1;
                ISignalSource ctrlSrc = ctrl.getInputPin().getConnectedSources().iterator().next();
                assert ctrlSrc instanceof Clock;
                
                d_timePnl.load(ctrl, false, new UnitDouble(0, SI.SECOND));
            }
            
            if(inPin.getConnections().size() == 1)
            {
                ISignalSource src = inPin.getConnectedSources().iterator().next();
                if(src instanceof ManualCtrl)
                {
                    d_linkWithModelCB.setSelected(false);
                    ManualCtrl ctrl = (ManualCtrl) src;
                    d_desc.setCustomCtrlName(ctrl.getName());
                    // Detaching the listener stops setText from triggering a rescan, which could
                    // replace the name just set and would also mark the panel modified.
                    d_customEditor.getDocument().removeDocumentListener(d_customListener);
                    d_customEditor.setText(ctrl.getFDSText());
                    d_customEditor.getDocument().addDocumentListener(d_customListener);
                }
                else
                {
                    d_linkWithModelCB.setSelected(true);
                    
                    // render the records of the attached sink with an FDS6 renderer
                    FDS6Renderer rend = new FDS6Renderer(EltaBex.getApp().getMediator(), 
                                                         EltaBex.getApp().getFDSRenderProps(),
                                                         FDSRenderer.RENDER_ORIGIN.DEFAULT);
                    FDSRecordCollector collector = new FDSRecordCollector(rend.getProps());
                    // Renders the sink that owns this input pin, with an empty map as the third
                    // argument. Only records that pass isValidCustomRec reach the text.
                    rend.renderObjects(collector, Arrays.asList(inPin.getAttachedSink()), Collections.emptyMap());
                    StringPrintWriter writer = new StringPrintWriter();
                    for(FDSRenderRecord rec : collector.getRecords())
                        if(isValidCustomRec(rec))
                            rec.renderRecord(writer, rend.getProps(), DefaultFieldRenderer.INSTANCE);
                    
                    String rendered = writer.toString();
                    // The text is set with the listener attached, so the rescan runs first. The
                    // source's own name is assigned after it and wins; it is null when the source
                    // is not named.
                    d_customEditor.setText(rendered);
                    String name = src instanceof INamed ? ((INamed) src).getName() : null;
                    d_desc.setCustomCtrlName(name);
                }
            }
            else
            {
                d_linkWithModelCB.setSelected(false);
                d_customEditor.setText("");
                d_desc.setCustomCtrlName(null);
            }
        }
        
        /**
         * Tries the description first. If it yields no pin, time with multiple action uses the
         * table, and custom input parses the text without dialogs. All other cases return null.
         */
        public IOutPin save()
        {
            IOutPin opin = d_desc.save();
            if(opin != null)
                return opin;
            
            if(d_desc.d_input == 0 && d_desc.d_action == 2)
                return d_timePnl.save();
            if(d_desc.d_input == 3)
                return parseCustomControl(false);
            
            return null;
        }
        
        /**
         * Only the input argument is used. Detector input needs at least one logic output pin on a
         * model device, and deadband input needs at least one numeric output pin; all other inputs
         * count as valid. The pin scans are cached after the first call.
         */
        public boolean isDataValid(int objType, int action, int input)
        {
            // check the input
            if(input == 1)
                return !getLogicPins().isEmpty();
            else if(input == 2)
                return getMsrPins().size() > 0;
            return true;
        }
        
        /**
         * Every edit path ends here, so the sentence is redrawn and the panel is marked modified
         * together.
         */
        private void changed()
        {
            updateMessage();
            setModified(true);
        }
        
        /**
         * Pushes the codes into the description. It shows the custom panel only for input 3 and
         * the time table only for time with the multiple action; because the inputs differ, at
         * most one of them is visible.
         */
        private void setData(int action, int input)
        {
            d_desc.setData(action, input);
            
            d_customPnl.setVisible(input == 3);
            d_timePnl.setVisible(input == 0 && action == 2);
            
            changed();
            updateMessage();
        }
        
        /**
         * Combines the base flag with the local one, so link and text edits count as
         * modifications.
         */
        @Override
        public boolean isModified()
        {
            return super.isModified() || d_modified;
        }
        
        /**
         * Clearing also clears d_modified, so init and commit reset both flags with one call.
         */
        @Override
        public void setModified(boolean modified)
        {
            d_modified = modified;
            super.setModified(modified);
        }
        
        /**
         * Update description of control using source object info
         * and action/input info
         */
        private void updateMessage()
        {
            String msg = d_desc.formatMessage(d_sinkType);
            d_editor.setText(msg);
            d_editor.setEnabled(d_desc.d_input != 3 || !getCustomCtrlNames().isEmpty());
        }
        
        /**
         * Handle a hyperlink selection
         * @param evt Hyperlink selection event.
         */
        private void hyperlinkSelected(HyperlinkEvent evt)
        {
            if(!isEnabled())
                return;
            
            String id = evt.getDescription();
            Rectangle caretLoc = null;
            
            if(evt.getSourceElement() == null)  // somehow clicking on whitespace yields a non-null id, ""
                return;
            
            try
            {
                caretLoc = d_editor.modelToView(evt.getSourceElement().getStartOffset());
            } catch (BadLocationException e) { }
            
            // Popup position is the editor's screen origin plus the link's view rectangle, moved
            // down by the rectangle's height. Example: editor at (100, 200) and link box at (40,
            // 30) with height 16 give (140, 246).
            if(evt.getEventType() == EventType.ACTIVATED)
            {
                Point loc = new Point(d_editor.getLocationOnScreen());
                loc.x += caretLoc.x;
                loc.y += caretLoc.y + caretLoc.height;
                
                if(id.equals("LOGIC"))
                    selectLogic(loc);
                else if(id.equals("ACTIVATE"))
                    selectActivate(loc);
                else if(id.equals("N"))
                    selectN(loc);
                else if(id.equals("T"))
                    selectT(loc);
                else if(id.equals("DBLOWERV"))
                    selectDBBound(loc, true);
                else if(id.equals("DBUPPERV"))
                    selectDBBound(loc, false);
                else if(id.equals("DBLOWERL"))
                    selectDBLogic(loc, true);
                else if(id.equals("DBUPPERL"))
                    selectDBLogic(loc, false);
                else if(id.equals("DETSOURCES"))
                    selectDetectorSources(loc);
                else if(id.equals("MSRSOURCES"))
                    selectMeasurerSource(loc);
                else if(id.equals("SINKS"))
                    selectSinks(loc);
                else if(id.equals("DELAY"))
                    selectDelay(loc);
                else if(id.equals("CUSTOMINPUT"))
                    selectCustomInput(loc);
            }
        }
        
        /**
         * Computed on first use and reused by later sink popups.
         */
        private Set<ISignalSink> d_sinks = null;
        /**
         * Walks the whole model hierarchy under a wait cursor. Sinks are ordered by display name
         * ignoring case, with the identity hash code breaking ties, so two sinks with the same
         * name are both kept in the TreeSet.
         */
        private Set<ISignalSink> getSinks()
        {
            if(d_sinks != null)
                return d_sinks;
            
            beginWaitCursor();
            PyroMod domain = EltaBex.getApp().getMediator();
            d_sinks = new TreeSet<>(new Comparator<ISignalSink>() {
                @Override
                public int compare(ISignalSink o1, ISignalSink o2)
                {
                    int compare = ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                    if(compare != 0)
                        return compare;
                    
                    return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
                }
            });
            
            for(ISignalSink sink : Hierarchy.flatten(domain.getMembers(), ISignalSink.class))
                // exclude controls, HVAC objects and sinks without a logic input
                if(!(sink instanceof IControl) &&
                   !(sink instanceof IHvacObject) &&
                   (sink.getInputPin() instanceof ILogicInPin))
                    d_sinks.add(sink);
            
            endWaitCursor();
            return d_sinks;
        }
        /**
         * Sinks given up front by name cannot be changed here. The chosen list also decides the
         * sink type, which is pushed to the whole ControlPnl so the button and event labels follow
         * it.
         */
        private void selectSinks(Point loc)
        {
            // disallow if the sink has been predefined
            if(d_desc.d_dstObjNames != null)
                return;
            
            Set<ISignalSink> sinks = getSinks();
            if(sinks.isEmpty())
                return;
            
            // The popup starts with the current destination objects checked; OK hands the checked
            // list to the callback.
            MultiSelectHelperWindow<ISignalSink> wnd = createHelperWindow(MultiSelectHelperWindow.class);
            wnd.initAllObjs(sinks);
            wnd.init(loc,
                     d_desc.d_dstObjs,
                     new MultiSelectHelperWindow.Callback<ISignalSink>() {
                @Override
                public void select(List<ISignalSink> val)
                {
                    SinkType sinkType = ControlDesc.getSinkType(val);
                    d_desc.setSinks(val);
                    d_ctrlPnl.setSinkType(sinkType);
                    changed();
                }
            });
        }
        
        private Set<ILogicOutPin> d_logicPins = null;
        /**
         * Collects every logic output pin on the model's devices, sorted by name ignoring case.
         * Used for the detector popup and to enable the detector choice.
         */
        private Set<ILogicOutPin> getLogicPins()
        {
            if(d_logicPins != null)
                return d_logicPins;
            
            beginWaitCursor();
            PyroMod domain = EltaBex.getApp().getMediator();
            d_logicPins = new TreeSet<>(new Comparator<ILogicOutPin>() {
                @Override
                public int compare(ILogicOutPin o1, ILogicOutPin o2)
                {
                    return ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                }
            });
            for(IDevice devc : domain.getDevices().flatten())
                if(devc instanceof ISignalSource)
                    for(IOutPin pin : ((ISignalSource) devc).getOutputPins())
                        if(pin instanceof ILogicOutPin)
                            d_logicPins.add((ILogicOutPin) pin);
            
            endWaitCursor();
            return d_logicPins;
        }
        
        /**
         * Change the sources for action
         * @param loc Location to place selection window.
         */
        private void selectDetectorSources(Point loc)
        {
            // Does nothing when the model has no logic pins. Otherwise the popup starts with the
            // current detectors checked, and OK replaces them.
            Set<ILogicOutPin> logicPins = getLogicPins();
            if(logicPins.isEmpty())
                return;
            
            MultiSelectHelperWindow<ILogicOutPin> wnd = createHelperWindow(MultiSelectHelperWindow.class);
            wnd.initAllObjs(logicPins);
            wnd.init(loc,
                     d_desc.d_srcDetectors,
                     new MultiSelectHelperWindow.Callback<ILogicOutPin>() {
                @Override
                public void select(List<ILogicOutPin> val)
                {
                    d_desc.setSources(val);
                    changed();
                }
            });
        }

        /**
         * Sorted cache, so the list popup can map row indices back to pins.
         */
        private SortCache<IDoubleOutPin> d_msrPins = null;
        /**
         * Numeric output pins from all model devices, sorted by name ignoring case. Used for the
         * deadband measurer popup and to enable the deadband choice.
         */
        private SortCache<IDoubleOutPin> getMsrPins()
        {
            if(d_msrPins != null)
                return d_msrPins;
            
            beginWaitCursor();
            List<IDoubleOutPin> pins = new ArrayList<>();
            PyroMod domain = EltaBex.getApp().getMediator();
            for(IDevice devc : domain.getDevices().flatten())
                if(devc instanceof ISignalSource)
                    for(IOutPin pin : ((ISignalSource) devc).getOutputPins())
                        if(pin instanceof IDoubleOutPin)
                            pins.add((IDoubleOutPin) pin);
            
            d_msrPins = new SortCache<IDoubleOutPin>(pins, new Comparator<IDoubleOutPin>() {
                @Override
                public int compare(IDoubleOutPin o1, IDoubleOutPin o2)
                {
                    return ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                }
            });
            endWaitCursor();
            
            return d_msrPins;
        }

        /**
         * Row values are indices into the sorted cache, and the current measurer is preselected by
         * its index, or -1 when none is set. If nothing is selected, the popup reports that
         * initial value, so the previous measurer is kept, or stays null when there was none.
         */
        private void selectMeasurerSource(Point loc)
        {
            final SortCache<IDoubleOutPin> msrPins = getMsrPins();
            if(msrPins.size() == 0)
                return;
            
            ListHelperWindow wnd = newListHelperWindow();
            
            int[] vals = new int[msrPins.size()];
            for(int m = 0; m < vals.length; ++m)
                vals[m] = m;
            
            String[] names = new String[msrPins.size()];
            for(int m = 0; m < names.length; ++m)
                names[m] = ControlDesc.getName(msrPins.get(m));
            
            int iniSel = d_desc.d_srcMeasurer == null ? -1 : msrPins.indexOf(d_desc.d_srcMeasurer);
            
            wnd.init(loc,
                     true,
                     iniSel,
                     vals,
                     names,
                     new ListHelperWindow.Callback() {
                @Override
                public void select(int ix)
                {
                    IDoubleOutPin newPin = ix >= 0 ? msrPins.get(ix) : null;
                    d_desc.setSourceMeasurer(newPin);
                    changed();
                }
            });
        }
        
        /**
         * Parses the custom text with the FDS6 record specifications and collects warnings into
         * the given report. A format error surfaces as FDSParseException.
         */
        private List<FDSParseRecord> getCustomRecords(FDSWarningReport warnings) throws FDSParseException
        {
            return FDSGrammar.parse(d_customEditor.getText(),
                                    null,
                                    warnings,
                                    FDS6Const.getRecordSpecs(),
                                    "TAIL");
        }
        
        /**
         * Reset to null by the document listener on every edit, so the next call reparses.
         */
        private List<String> d_customCtrlNames = null;
        /**
         * Candidates are the IDs of CTRL records and of TIME DEVC records that no CTRL lists in
         * its INPUT_ID. Names are deduplicated and sorted ignoring case. Any error yields an empty
         * list, which is not cached, so the next call tries again.
         */
        private List<String> getCustomCtrlNames()
        {
            if(d_customCtrlNames != null)
                return d_customCtrlNames;
            
            Set<String> names = new TreeSet<>(new Comparator<String>() {
                
                @Override
                public int compare(String o1, String o2)
                {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            
            try
            {
                FDSWarningReport warnings = new FDSWarningReport();
                
                List<String> allNames = new ArrayList<>();
                Set<String> refedNames = new HashSet<>();
                
                List<FDSParseRecord> records = getCustomRecords(warnings);
                for(FDSParseRecord rec : records)
                    if(rec.getType().equals("CTRL"))
                    {
                        String id = rec.getString("ID");
                        if(id != null)
                            allNames.add(id);
                        
                        // INPUT_ID values are gathered so inputs of other CTRLs can be excluded.
                        // Example: CTRL A with INPUT_ID T plus a TIME DEVC T leaves only A as a
                        // candidate.
                        List<String> inputids = rec.getList("INPUT_ID", true);
                        if(inputids != null)
                            refedNames.addAll(inputids);
                    }
                    else if(rec.getType().equals("DEVC") &&
                            "TIME".equals(rec.getString("QUANTITY")))
                    {
                        String id = rec.getString("ID");
                        if(id != null)
                            allNames.add(id);
                    }
                
                // remove referenced names.  Remaining controls are a production of the input records
                for(String name : allNames)
                    if(!refedNames.contains(name))
                        names.add(name);
            }
            catch(Exception e) // don't expect to get here, but just to be safe
            {
                return Collections.emptyList();
            }
            
            d_customCtrlNames = new ArrayList<>(names);
            return d_customCtrlNames;
        }
        
        /**
         * Row values are positions in the sorted name list, and the current name, compared
         * exactly, is preselected. A reported -1 clears the chosen name; it is reported only when
         * nothing was preselected and nothing is selected.
         */
        private void selectCustomInput(Point loc)
        {
            List<String> ctrlNames = getCustomCtrlNames();
            final String[] names = ctrlNames.toArray(new String[ctrlNames.size()]);
            int[] vals = new int[ctrlNames.size()];
            int iniSel = -1;
            
            for(int m = 0; m < names.length; ++m)
            {
                vals[m] = m;
                if(names[m].equals(d_desc.d_customCtrlName))
                    iniSel = m;
            }
            
            ListHelperWindow wnd = newListHelperWindow();
            wnd.init(loc,
                     true,
                     iniSel,
                     vals,
                     names,
                     new ListHelperWindow.Callback() {
                @Override
                public void select(int val)
                {
                    if(val == -1)
                        d_desc.setCustomCtrlName(null);
                    else
                        d_desc.setCustomCtrlName(names[val]);
                    changed();
                }
            });
        }
        
        /**
         * Edits the delay in a field bounded below by zero seconds, starting from the current
         * value.
         */
        private void selectDelay(Point loc)
        {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            ValueField<UnitDouble> fld = ValueFields.udFld(d_desc.d_delay,
                                                           UnitDoubleVR.above(0, SI.SECOND, true),
                                                           UnitSystem.getSource(2));
            wnd.init(loc, 
                     fld, 
                     new ValueFieldHelperWindow.Callback<UnitDouble>() {

                @Override
                public void select(UnitDouble val)
                {
                    d_desc.setDelay(val);
                    changed();
                }
            });
        }
        
        /**
         * Offers the on and off wording of the sink type, valued 1 and 0. The lower bound shows
         * the opposite of d_dbUpper and the upper bound shows d_dbUpper itself, so the two ends of
         * the deadband always read as opposite states.
         */
        private void selectDBLogic(Point loc, final boolean lower)
        {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[] {d_sinkType.strings.on, d_sinkType.strings.off};
            int[] vals = new int[] { 1, 0 };
            boolean iniVal = lower ? !d_desc.d_dbUpper : d_desc.d_dbUpper;
            int iniSel = iniVal ? 1 : 0;
            
            wnd.init(loc,
                     false,
                     iniSel,
                     vals,
                     names,
                     new ListHelperWindow.Callback() {
                @Override
                public void select(int val)
                {
                    boolean newval = val == 1;
                    d_desc.setDBLogic(newval, lower);
                    changed();
                }
            });
        }
        
        /**
         * Edits one end of d_dbRange, index 0 for the lower end and 1 for the upper, with units
         * chosen from the range type.
         */
        private void selectDBBound(Point loc, final boolean lower)
        {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            UnitDouble val = lower ? d_desc.d_dbRange[0] : d_desc.d_dbRange[1];
            
            ValueField<UnitDouble> fld = ValueFields.udFld(val,
                                                           UnitSystem.getSource(d_desc.d_dbRangeType));
            wnd.init(loc,
                     fld,
                     new ValueFieldHelperWindow.Callback<UnitDouble>() {
                @Override
                public void select(UnitDouble val)
                {
                    d_desc.setDBBound(val, lower);
                    changed();
                }
            });
        }
        
        /**
         * The five logic choices are valued 0–4 in list order, and the current d_logicType is
         * preselected. The "n" choices use the value edited by selectN.
         */
        private void selectLogic(Point loc)
        {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[] { Intl.intl("any"),
                                            Intl.intl("all"),
                                            Intl.intl("at least n"),
                                            Intl.intl("no more than n"),
                                            Intl.intl("exactly n") };
            int[] vals = new int[] { 0, 1, 2, 3, 4 };
            
            wnd.init(loc,
                     false,
                     d_desc.d_logicType,
                     vals,
                     names,
                     new ListHelperWindow.Callback() {
                        public void select(int val)
                        {
                            d_desc.setLogicType(val);
                            changed();
                        }
                     });
        }
        
        /**
         * Maps activate to true and deactivate to false for d_sourceActivates, preselecting the
         * current one.
         */
        private void selectActivate(Point loc)
        {
            ListHelperWindow wnd = newListHelperWindow();
            String[] names = new String[] { Intl.intl("activate"), Intl.intl("deactivate") };
            int[] vals = new int[] { 1, 0 };
            
            wnd.init(loc,
                     false,
                     d_desc.d_sourceActivates ? 1 : 0,
                     vals,
                     names,
                     new ListHelperWindow.Callback() {
                @Override
                public void select(int val)
                {
                    d_desc.setSourceActivates(val == 1);
                    changed();
                }
            });
        }
        
        /**
         * Integer field for n, bounded below by 1 and starting at the current value.
         */
        private void selectN(Point loc)
        {
            ValueFieldHelperWindow<Integer> wnd = newVFHelperWindow();
            
            ValueField<Integer> fld = ValueFields.intFld(d_desc.d_n, IntVR.above(1, true));
            
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<Integer>() {

                public void select(Integer val)
                {
                    d_desc.setN(val);
                    changed();
                }
                
            });
        }
        
        /**
         * The field allows null, and null is shown as ControlDesc.TBEGIN, so clearing it stores
         * null in the description. setValue comes after the alias, so a null d_t already shows as
         * TBEGIN.
         */
        private void selectT(Point loc)
        {
            ValueFieldHelperWindow<UnitDouble> wnd = newVFHelperWindow();
            
            // use a UnitDoubleField for the control 
            ValueField<UnitDouble> fld = ValueFields.udFld(new UnitDouble(0, SI.SECOND),
                                                           UnitSystem.getSource(2));
            
            // allow null values
            fld.setNullAllowed(true);
            
            // alias N/A (null) to TBEGIN
            ValueFields.getFormat(fld).alias(null, ControlDesc.TBEGIN);
            fld.setValue(d_desc.d_t);
            
            wnd.init(loc, fld, new ValueFieldHelperWindow.Callback<UnitDouble>() {

                public void select(UnitDouble val)
                {
                    d_desc.setT(val);
                    changed();
                }
            });
        }
        
        /**
         * Generic wrapper so callers get a typed window without casting.
         */
        private <T> ValueFieldHelperWindow<T> newVFHelperWindow()
        {
            return createHelperWindow(ValueFieldHelperWindow.class);
        }

        private ListHelperWindow newListHelperWindow()
        {
            return createHelperWindow(ListHelperWindow.class);
        }
        
        private PopupWindow newHelperWindow()
        {
            return createHelperWindow(PopupWindow.class);
        }
        
        /**
         * Builds the popup by reflection, with the parent window as owner: the Frame constructor
         * first, then the Window one, then the no-argument one. If construction throws, null is
         * returned. Each popup subclass therefore declares all three public constructors.
         */
        private <T extends PopupWindow> T createHelperWindow(Class<T> clazz)
        {
            Component parent = Utils.findParentWindow(this);
            try {
                if(parent instanceof Frame)
                    return clazz.getConstructor(Frame.class).newInstance((Frame) parent);
                
                if(parent instanceof Window)
                    return clazz.getConstructor(Window.class).newInstance((Window) parent);
                
                return clazz.getConstructor().newInstance();
            } catch(Exception e) {
                return null;
            }
        }
    }
    
    /**
     * Base for the helper popups. It closes on Escape or on a mouse press anywhere in its owner
     * window, registers itself as the panel's current popup while it is shown, and disposes itself
     * when it is hidden.
     */
    private abstract static class PopupWindow extends ResizableWindow implements Validateable
    {
        private static final long serialVersionUID = 8961210174042159198L;

        public PopupWindow()
        {
            init();
        }
        
        public PopupWindow(Frame parent)
        {
            super(parent);
            init();
        }

        public PopupWindow(Window parent)
        {
            super(parent);
            init();
        }

        /**
         * Searches the owner window's component tree depth-first for the first ControlPnl, and
         * returns null when there is no owner.
         */
        protected ControlPnl findPanel()
        {
            Container parent = getParent();
            return parent != null ? findPanel(parent) : null;
        }
        
        private ControlPnl findPanel(Container parent)
        {
            for(Component child : parent.getComponents())
            {
                if(child instanceof ControlPnl)
                    return (ControlPnl) child;
                else if(child instanceof Container)
                {
                    ControlPnl panel = findPanel((Container) child);
                    if(panel != null)
                        return panel;
                }
            }
            
            return null;
        }
        
        /**
         * Applies the popup's pending value through its callback. ControlPnl.commit calls it when
         * the editor is committed while the popup is still open.
         */
        public abstract void commit();
        
        /**
         * Validateable entry point; warnings are shown and modification is allowed.
         */
        public boolean validateData()
        {
            return validateData(true, true);
        }
        
        /**
         * Popups without a field accept any state; ValueFieldHelperWindow overrides this to check
         * its field.
         */
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            return true;
        }
        
        /**
         * One listener instance, so the same object can be added to and removed from every owner
         * component.
         */
        private MouseAdapter d_parentMouseListener;
        /**
         * Presses on the dialog's OK or Apply buttons leave the popup open, so ControlPnl can
         * still validate and commit its value. Any other press hides it later on the event queue,
         * after the current event has been handled.
         */
        private class ParentMouseListener extends MouseAdapter
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                if(e.getComponent() instanceof guiDialog.OkBtn ||
                   e.getComponent() instanceof guiDialog.ApplyBtn)
                    return;
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        setVisible(false);
                    }
                });
            }
        }
        
        /**
         * Returns the owner and all of its descendants, since Swing delivers mouse presses to the
         * component under the pointer rather than to the window.
         */
        private List<Component> getParentComponents()
        {
            Container parentWindow = getParent();
            if(parentWindow != null)
            {
                List<Component> comps = new ArrayList<>();
                comps.add(parentWindow);
                getComponents(parentWindow, comps);
                return comps;
            }
            
            return Collections.emptyList();
        }
        
        private void getComponents(Container parent, List<Component> children)
        {
            for(Component child : parent.getComponents())
            {
                children.add(child);
                if(child instanceof Container)
                    getComponents((Container) child, children);
            }
        }
        
        /**
         * Escape hides the popup through its root pane whenever focus is inside it.
         */
        private void init()
        {
            // listen for mouse events in parent window
            d_parentMouseListener = new ParentMouseListener();
            
            ActionListener closeAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                }
            };
            
            // close action with ESC
            getRootPane().registerKeyboardAction(closeAction, 
                                                 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                                                 JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        
        /**
         * Showing attaches the close listener to the owner tree and records this popup on the
         * panel before the window appears. Hiding clears the record, removes the listeners and
         * disposes the window, so each popup is shown once.
         */
        @Override
        public void setVisible(boolean b)
        {
            ControlPnl pnl = findPanel();
            if(b)
            {
                for(Component comp : getParentComponents())
                    comp.addMouseListener(d_parentMouseListener);
                
                if(pnl != null)
                    pnl.d_currentPopup = this;
            }
            
            super.setVisible(b);
            
            if(!b)
            {
                if(pnl != null)
                    pnl.d_currentPopup = null;
                
                for(Component comp : getParentComponents())
                    comp.removeMouseListener(d_parentMouseListener);
                
                dispose();
            }
        }
    }
    
    /**
     * Popup holding one ValueField. Committing the field, or a commit from the panel, sends the
     * field's value to the callback.
     */
    private static class ValueFieldHelperWindow<T> extends PopupWindow
    {
        private final static long serialVersionUID = -1443765057610622078L;
        private ValueField<T> d_fld;
        private Callback<T> d_callback;
        
        public ValueFieldHelperWindow()
        {
            // default constructor
        }
        
        public ValueFieldHelperWindow(Frame parent)
        {
            super(parent);
        }
        
        public ValueFieldHelperWindow(Window parent)
        {
            super(parent);
        }

        public interface Callback<T>
        {
            void select(T val);
        }
        
        @Override
        public void commit()
        {
            d_callback.select(d_fld.getValue());
        }
        
        @Override
        public boolean validateData(boolean warn, boolean modify)
        {
            return d_fld.validateData(warn, modify);
        }
        
        /**
         * A field commit sends the value and closes the popup, and a cancel just closes it. The
         * field's default command is set to the same commit action.
         */
        public void init(Point loc, final ValueField<T> fld, final Callback<T> callback)
        {
            d_fld = fld;
            d_callback = callback;
            
            fld.setColumns(12);
            Consumer<EventObject> commit = (e) -> {
                callback.select(fld.getValue());
                setVisible(false);
            };
            Consumer<EventObject> cancel = (e) -> setVisible(false);
            fld.addValueListener(ValueField.VAL_COMMIT, (e) -> commit.accept(e));
            fld.setDefaultCommand(commit);
            fld.addValueListener(ValueField.VAL_CANCEL, (e) -> cancel.accept(e));
            
            getContentPane().add(fld, BorderLayout.CENTER);
            pack();
            
            setLocation(loc);
            setVisible(true);
        }
    }
    
    /**
     * Popup list of labelled integer values. Picking with the left mouse button, Enter or Space
     * reports the value and closes the list.
     */
    private static class ListHelperWindow extends PopupWindow
    {
        private final static long serialVersionUID = 4745659433631625480L;
        
        private Callback d_callback;
        
        /**
         * Created by init; its row order matches itemVals and the names.
         */
        private JList optionsList;
        /**
         * Value reported for each list row, aligned by index with the names.
         */
        private int[] itemVals;
        
        /**
         * Value reported when commit finds no row selected.
         */
        private int initialSel;
        
        public ListHelperWindow()
        {
            // default constructor
        }
        
        public ListHelperWindow(Frame parent)
        {
            super(parent);
        }
        
        public ListHelperWindow(Window parent)
        {
            super(parent);
        }
        
        public interface Callback
        {
            void select(int val);
        }
        
        /**
         * Initialize the window
         * @param loc Location to place list.
         * @param showSearchHelper If true, a search field is shown for long lists.
         * @param initialSel Initially selected value.
         * @param itemVals List of integer selectable values
         * @param itemNames List of corresponding strings to appear in the list.
         * @param callback Method to call when something is selected.
         */
        public void init(Point loc,
                         boolean showSearchHelper,
                         int initialSel,
                         int[] itemVals,
                         String[] itemNames,
                         Callback callback)
        {
            // Values and names must line up one to one, since a row index is used to read the
            // value.
            assert itemVals.length == itemNames.length;
            
            d_callback = callback;
            this.itemVals = itemVals;
            this.initialSel = initialSel;
            
            optionsList = new JList<>(itemNames);
            JScrollPane sp = new JScrollPane(optionsList);
            
            optionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            // choose initially selected option
            int iniix = -1;
            // Finds the row whose value equals initialSel. If none matches, -1 leaves the list
            // unselected.
            for(int m = 0; m < itemVals.length; m++)
                if(initialSel == itemVals[m])
                {
                    iniix = m;
                    break;
                }
            
            optionsList.setSelectedIndex(iniix);
            
            optionsList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e)
                { 
                    if(e.getButton() != MouseEvent.BUTTON1)
                        return;
                    
                    commitSelection();
                }
            });
            optionsList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e)
                {
                    if(e.getKeyCode() != KeyEvent.VK_ENTER &&
                       e.getKeyCode() != KeyEvent.VK_SPACE)
                        return;
                    
                    commitSelection();
                }
            });
            
            getContentPane().add(sp, BorderLayout.CENTER);
            
            // add a text box to help find objects
            if(showSearchHelper && itemVals.length > 8)
            {
                final Comparator<String> comparator = new Comparator<String>() {

                    @Override
                    public int compare(String o1, String o2)
                    {
                        return o1.compareToIgnoreCase(o2);
                    }
                };
                
                final guiTextField findFld = new guiTextField();
                findFld.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(KeyEvent e)
                    {
                        if(e.getKeyCode() == KeyEvent.VK_ENTER)
                            commitSelection();
                        else
                        {
                            String toFind = findFld.getText();
                            // The binary search assumes itemNames is sorted ignoring case; a miss
                            // gives the insertion point, clamped to the last row. Example: names
                            // [alpha, beta, gamma] and text "c" give -3, so row 2, gamma, is
                            // selected.
                            int ix = Arrays.binarySearch(itemNames, toFind, comparator);
                            if(ix < 0)
                                ix = -ix - 1;
                            if(ix >= itemNames.length)
                                ix = itemNames.length - 1;
                            optionsList.setSelectedIndex(ix);
                            
                            // scroll to the object
                            Rectangle rect = optionsList.getCellBounds(ix, ix);
                            // Makes the target rectangle as tall as the view, so the matched row
                            // scrolls to the top.
                            rect.height = optionsList.getVisibleRect().height;
                            optionsList.scrollRectToVisible(rect);
                        }
                    }
                });

                guiPanel findPnl = new guiPanel(new BorderLayout());
                findPnl.add(findFld);
                findPnl.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
                
                add(findPnl, BorderLayout.NORTH);
            }
            
            requestFocus();
            
            pack();
            
            setLocation(loc);
            setVisible(true);
        }
        
        /**
         * Reports the value, then closes; closing disposes the window.
         */
        private void commitSelection()
        {
            commit();
            setVisible(false);
        }
        
        /**
         * Reports the selected row's value, or initialSel when no row is selected, so closing
         * without a choice keeps the previous value.
         */
        @Override
        public void commit()
        {
            int selix = optionsList.getSelectedIndex();
            int result = selix >= 0 ? itemVals[selix] : initialSel;
            d_callback.select(result);
        }
    }
    
    /**
     * Checkbox table over a set of objects. initAllObjs must run before init, because init loads
     * the checked state into the model that initAllObjs creates.
     */
    private static class MultiSelectHelperWindow<T> extends PopupWindow
    {
        private final static long serialVersionUID = -8784523385840655311L;

        private TableModel<T> d_tableModel;
        private guiTable d_table;
        private JButton d_okBtn;
        private JButton d_clearBtn;
        private JButton d_selAllBtn;
        private Callback<T> d_callback;
        
        public MultiSelectHelperWindow()
        {
            // default constructor
        }
        
        public MultiSelectHelperWindow(Frame parent)
        {
            super(parent);
        }
        
        public MultiSelectHelperWindow(Window parent)
        {
            super(parent);
        }
        
        public boolean isEmpty()
        {
            return d_tableModel.getRowCount() == 0;
        }
        
        /**
         * With no objects, only a message is shown and no table or buttons exist. Both callers
         * return before this when their set is empty.
         */
        public void initAllObjs(Collection<? extends T> availObjs)
        {
            d_tableModel = new TableModel<>(availObjs);
            if(d_tableModel.getRowCount() > 0)
            {
                d_table = new guiTable(d_tableModel, 0);
                guiTableEditor editor = new guiTableEditor(d_table, 0); 
                d_table.setTableHeader(null);
                d_table.setShowVerticalLines(false);
                d_table.setColumnSelectionAllowed(false);
                d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                
                // resize first column to minimum checkbox column
                TableCellRenderer rend = d_table.getCellRenderer(0,0);
                Component comp = rend.getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0);
                final int width = comp.getPreferredSize().width + 20;
                d_table.getColumnModel().getColumn(0).setMaxWidth(width);
                d_table.getColumnModel().getColumn(0).setMinWidth(width);
                
                // resize to make only a portion of the vertical scrollbar visible
                d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, 100));

                d_okBtn = new JButton(Intl.intl("OK"));
                d_clearBtn = new JButton(Intl.intl("Clear"));
                d_clearBtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        d_tableModel.clearSel();
                    }
                });
                d_selAllBtn = new JButton(Intl.intl("Select All"));
                d_selAllBtn.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        d_tableModel.selectAll();
                    }
                });
                
                // change button size -- the default are slightly too big.
                d_clearBtn.setPreferredSize(new Dimension(d_clearBtn.getPreferredSize().width,
                                                          d_clearBtn.getPreferredSize().height - 4));
                d_selAllBtn.setPreferredSize(new Dimension(d_selAllBtn.getPreferredSize().width,
                                                           d_selAllBtn.getPreferredSize().height - 4));
                
                // Used by findGeneric to locate the typed text among the cached objects, by
                // display name ignoring case.
                final Comparator<Object> comparator = new Comparator<Object>() {

                    @Override
                    public int compare(Object o1, Object o2)
                    {
                        return ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                    }
                };
                
                // The search field is added only for lists of more than eight rows.
                if(d_table.getRowCount() > 8)
                {
                    final guiTextField findFld = new guiTextField();
                    findFld.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(KeyEvent e)
                        {
                            String toFind = findFld.getText();
                            
                            // Enter toggles the checkbox of the highlighted row and reselects the
                            // typed text, so the next search can overwrite it. Other keys move the
                            // highlight to the closest match.
                            if(e.getKeyCode() == KeyEvent.VK_ENTER)
                            {
                                int selRow = d_table.getSelectedRow();
                                if(selRow >= 0)
                                {
                                    boolean val = (Boolean) d_table.getValueAt(selRow, 0);
                                    d_table.setValueAt(!val, selRow, 0);
                                }
                                
                                // select again
                                findFld.setSelectionStart(0);
                                findFld.setSelectionEnd(toFind.length());
                            }
                            else
                            {
                                // A miss gives the insertion point, which is clamped to the last
                                // row as in the list popup.
                                int ix = d_tableModel.d_objCache.findGeneric(toFind, comparator);
                                if(ix < 0)
                                    ix = -ix - 1;
                                if(ix >= d_table.getRowCount())
                                    ix = d_table.getRowCount() - 1;
                                d_table.setRowSelectionInterval(ix, ix);
                                
                                // scroll to the object
                                Rectangle rect = d_table.getCellRect(ix, -1, true);
                                rect.height = d_table.getVisibleRect().height;
                                d_table.scrollRectToVisible(rect);
                            }
                        }
                    });

                    guiPanel northPanel = new guiPanel(new BorderLayout());
                    northPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
                    northPanel.add(findFld);
                    add(northPanel, BorderLayout.NORTH);
                }
                
                // build footer panel with 2 columns
                final guiLabel numSelLbl = new guiLabel("");
                // Every checkbox change fires a model event, which keeps the count label current.
                d_tableModel.addTableModelListener(new TableModelListener() {
                    
                    @Override
                    public void tableChanged(TableModelEvent e)
                    {
                        updateSelLabel(numSelLbl);
                    }
                });
                updateSelLabel(numSelLbl);
                
                guiPanel footerPnl = new guiPanel(new GridBagLayout());
                int row = 0;
                GridBagUtil.add(footerPnl, d_clearBtn, 0, ++row, 1, 1,
                            6, 0, 3, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl, d_selAllBtn, 1, row, 1, 1, 
                            6, 0, 3, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                ++row;
                GridBagUtil.add(footerPnl, numSelLbl, 0, row, 2, 1, 
                            0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl, d_okBtn, 0, ++row, 2, 1, 
                            0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.EAST);
                
                add(editor, BorderLayout.CENTER);
                add(footerPnl, BorderLayout.SOUTH);
            }
            else
                add(new guiLabel(Intl.intl("There are currently no objects in the model.")),
                    BorderLayout.CENTER);
            
            pack();
        }
        
        /**
         * The label shows the size of the selection set, and the tooltip names up to ten selected
         * objects, ending with ", ..." when there are more. Example: 12 checked give ten names
         * followed by ", ...". Negative indices are skipped in the names.
         */
        private void updateSelLabel(guiLabel selLbl)
        {
            // tooltip lists the names of up to 10 selected objects
            String tooltip = "";
            int m = 0;
            for(Integer ix : d_tableModel.d_selObjs)
            {
                if(ix < 0)
                    continue;
                
                T obj = d_tableModel.d_objCache.get(ix);
                if(m++ != 0)
                    tooltip += ", ";
                tooltip += ControlDesc.getName(obj);
                
                if(m == 10)
                    break;
            }
            if(m < d_tableModel.d_selObjs.size())
                tooltip += ", ...";
            
            selLbl.setText(String.format(Intl.intl("Number selected: %d"), d_tableModel.d_selObjs.size()));
            selLbl.setToolTipText(tooltip);
        }
        
        /**
         * Checks the given objects, replaces any earlier OK listener so only this callback fires,
         * and shows the window at loc.
         */
        public void init(Point loc, Collection<? extends T> selObjs, final Callback<T> callback)
        {
            d_callback = callback;
            d_tableModel.load(selObjs);
            
            // set OK button callback
            for(ActionListener list : d_okBtn.getActionListeners())
                d_okBtn.removeActionListener(list);
            d_okBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    callback.select(d_tableModel.save());
                    setVisible(false);
                }
            });
            
            setLocation(loc);
            setVisible(true);
        }
        
        @Override
        public void commit()
        {
            // Sends the checked objects when the editor commits with the popup still open.
            d_callback.select(d_tableModel.save());
        }
        
        private interface Callback<T>
        {
            void select(List<T> val);
        }
        
        /**
         * Rows are the objects in the cache's order. The checked state is a set of row indices,
         * kept sorted, so save returns objects in row order.
         */
        private static class TableModel<T> extends AbstractTableModel
        {
            private final static long serialVersionUID = 8101300018625206497L;
            
            private final static int COL_ENABLED = 0; 
            private final static int COL_DETECTOR = 1;
            private final static int NUM_COLS = 2;
            
            private final SortCache<T> d_objCache;
            /**
             * Sorted row indices of checked objects.
             */
            private final Set<Integer> d_selObjs;
            
            public TableModel(Collection<? extends T> availObjs)
            {
                d_objCache = new SortCache<>(availObjs);
                d_selObjs = new TreeSet<>();
            }
            
            /**
             * Checks every row and fires one update over the full row range.
             */
            public void selectAll()
            {
                for(int m = 0; m < d_objCache.size(); ++m)
                    d_selObjs.add(m);
                
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            
            public void clearSel()
            {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            
            /**
             * Replaces the checked set with the rows of the given objects. The index that indexOf
             * gives is stored as it is; save and the tooltip skip negative indices.
             */
            public void load(Collection<? extends T> sel)
            {
                d_selObjs.clear();
                for(T obj : sel)
                {
                    int ix = d_objCache.indexOf(obj);
                    d_selObjs.add(ix);
                }
                
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            
            /**
             * Maps checked indices back to objects in row order, skipping -1.
             */
            public List<T> save()
            {
                List<T> result = new ArrayList<T>(d_selObjs.size());
                
                for(Integer ix : d_selObjs)
                {
                    if(ix == -1)
                        continue;
                    result.add(d_objCache.get(ix));
                }
                
                return result;
            }
            
            @Override
            public int getColumnCount()
            {
                return NUM_COLS;
            }

            @Override
            public int getRowCount()
            {
                return d_objCache.size();
            }

            public String getColumnName(int column)
            {
                return "";
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return columnIndex == COL_ENABLED;
            }
            
            public Class<?> getColumnClass(int columnIndex)
            {
                switch(columnIndex)
                {
                case COL_ENABLED:
                    return Boolean.class;
                case COL_DETECTOR:
                    return String.class;
                default:
                    return null;
                }
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex)
            {
                switch(columnIndex)
                {
                case COL_ENABLED:
                    // A row's checkbox reads true exactly when its index is in the selection set.
                    return d_selObjs.contains(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
                case COL_DETECTOR:
                    return ControlDesc.getName(d_objCache.get(rowIndex));
                default:
                    return null;
                }
            }
            
            /**
             * Only the checkbox column is writable. Null values are ignored, and each change fires
             * a row event that refreshes the selection label.
             */
            public void setValueAt(Object aValue, int rowIndex, int columnIndex)
            {
                if(aValue == null)
                    return;
                
                switch(columnIndex)
                {
                case COL_ENABLED:
                    if((Boolean) aValue)
                        d_selObjs.add(rowIndex);
                    else 
                        d_selObjs.remove(rowIndex);
                    break;
                default:
                    assert false;
                }
                
                fireTableChanged(new TableModelEvent(this, rowIndex));
            }
        }
    }
    
    /**
     * Default editor that also lets the user pick sinks.
     */
    public ControlPnl()
    {
        this(true);
    }
    
    /**
     * Defaults are the create action and time input; updatePanels then syncs the statement panel.
     * The panel starts disabled and unmodified until init supplies a control.
     */
    public ControlPnl(boolean displaySinks)
    {
        super(new GridBagLayout());
        
        d_actionPnl = new ActionPnl();
        d_inputTypePnl = new InputPnl();
        d_statementPnl = new StatementPnl(this, displaySinks);
        
        int row = 0;
        GridBagUtil.add(this, d_inputTypePnl, 0, ++row, 1, 1, 0, 0,
                12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_actionPnl, 0, ++row, 1, 1, 0, 0,
                12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_statementPnl, 0, ++row, 1, 1, 0, 0, 
                0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        
        // whenever the panels change, respond
        ActionListener updateList = new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                updatePanels();
            }
        };
        d_actionPnl.addListener(updateList);
        d_inputTypePnl.addListener(updateList);
        
        // set default selections
        d_actionPnl.d_createBtn.setSelected(true);
        d_inputTypePnl.d_timeBtn.setSelected(true);
        
        updatePanels();
        
        setEnabled(false);
        setModified(false);
    }
    
    /**
     * Validates without dialogs and, if valid, rewires the preview object's input pin. Unlike
     * commit it does not touch the sinks.
     */
    @Override
    public ControlBridge preview(ControlBridge previewObj)
    {
        if(!validateData(false, false))
            return null;
        
        savePin(previewObj);
        return previewObj;
    }
    
    /**
     * Re-evaluates which input types the model supports whenever enabling changes.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        updateAvailOptions();
    }
    
    /**
     * Detector and deadband choices are enabled only when the panel is enabled and the model has
     * logic or numeric output pins. A tooltip explains the disabled state only when the model is
     * the reason.
     */
    private void updateAvailOptions()
    {
        // input type panel and detector button: check for logic output pins
        boolean detEnabled = d_statementPnl.isDataValid(-1, -1, 1);
        d_inputTypePnl.d_detectorBtn.setEnabled(isEnabled() && detEnabled);
        if(isEnabled() && !detEnabled)
            d_inputTypePnl.d_detectorBtn.setToolTipText(Intl.intl("No detectors or triggering devices are currently in the model."));
        else
            d_inputTypePnl.d_detectorBtn.setToolTipText(null);

        boolean dbEnabled = d_statementPnl.isDataValid(-1, -1, 2);
        d_inputTypePnl.d_thermostatBtn.setEnabled(isEnabled() && dbEnabled);
        if(isEnabled() && !dbEnabled)
            d_inputTypePnl.d_thermostatBtn.setToolTipText(Intl.intl("No device input for a deadband is currently in model."));
        else
            d_inputTypePnl.d_thermostatBtn.setToolTipText(null);
    }
    
    /**
     * The panel is its own editor component.
     */
    public guiPanel getEditorPanel()
    {
        return this;
    }
    
    /**
     * Loads without predefined sink names, so sinks come from the model's dependencies.
     */
    @Override
    public void init(ControlBridge dataObj)
    {
        init(dataObj, null, null);
    }
    
    /**
     * A null control disables the panel and leaves its contents as they are; otherwise the control
     * is loaded. The modified flag is cleared either way, because loading sets it through changed.
     */
    public void init(ControlBridge dataObj, Collection<String> sinkNames, SinkType sinkType)
    {
        setEnabled(dataObj != null);
        if(dataObj != null)
            load(dataObj, sinkNames, sinkType);
        setModified(false);
    }
    
    /**
     * Sinks come from explicit names when they are given. Otherwise they come from every input pin
     * in the model that depends on this control, and those sinks decide the sink type, overriding
     * the argument. The sink type is set before the pin loads so the sentence uses the right
     * wording.
     */
    private void load(ControlBridge dataObj, Collection<String> sinkNames, SinkType sinkType)
    {
        // load sinks -- either from sinkNames or from dependencies
        if(sinkNames != null)
            d_statementPnl.d_desc.setSinkNames(sinkNames);
        else 
        {
            if(dataObj.getDomain() != null)
            {
                DepSnapshot deps = dataObj.getDomain().getDependencies(dataObj);
                Set<Dependency> dependents = deps.getDependents(dataObj);
                d_originalSinks = new ArrayList<ISignalSink>(dependents.size());
                
                for(Dependency dependent : dependents)
                    if(dependent.source instanceof IInPin)
                        d_originalSinks.add(((IInPin) dependent.source).getAttachedSink());
                
                // act on objects instead.  Load them in order to determine apt sink type
                sinkType = ControlDesc.getSinkType(d_originalSinks);
                
                d_statementPnl.d_desc.setSinks(d_originalSinks);
            }
        }
        
        setSinkType(sinkType);
        
        d_statementPnl.load(dataObj.getInputPin());
        // The radio groups are set from what the description worked out from the pin; updatePanels
        // then pushes them back into the description and the visible panels.
        d_actionPnl.setValue(d_statementPnl.d_desc.d_action);
        d_inputTypePnl.setValue(d_statementPnl.d_desc.d_input);
        
        updatePanels();
    }
    
    /**
     * Keeps the statement panel, the time table and the action buttons on the same wording.
     */
    private void setSinkType(SinkType sinkType)
    {
        d_statementPnl.setSinkType(sinkType);
        d_actionPnl.setSinkType(sinkType);
    }
    
    /**
     * An open popup counts as an unsaved change.
     */
    public boolean isModified()
    {
        return super.isModified() || d_currentPopup != null;
    }
    
    /**
     * Validates any open popup first. For detector and deadband input it rejects a setup where a
     * selected sink and a source object form a cycle according to Util.containsCycle. Only sources
     * whose attached object is itself a sink are checked.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if(d_currentPopup != null)
            if(!d_currentPopup.validateData(showWarn, allowModify))
                return false;
        
        int type = d_inputTypePnl.getValue();
        
        // validate no cycles for logical controls
        if(type == 1 || type == 2)
        {
            Collection<? extends ISignalSink> sinks = Collections.unmodifiableCollection(d_statementPnl.d_desc.d_dstObjs);
            List<? extends ISignalSink> sources = null;
            if(type == 1)
                sources = d_statementPnl.d_desc.d_srcDetectors.stream().map((outPin) -> outPin.getAttachedSource())
                                                               .filter((src) -> src instanceof ISignalSink)
                                                               .map((src) -> (ISignalSink) src)
                                                               .collect(Collectors.toList());
            else if(type == 2 &&
                    d_statementPnl.d_desc.d_srcMeasurer != null)
            {
                ISignalSource src = d_statementPnl.d_desc.d_srcMeasurer.getAttachedSource();
                if(src instanceof ISignalSink)
                    sources = Arrays.asList((ISignalSink) src);
            }

            if(sources == null)
                sources = Collections.emptyList();

            for(ISignalSink sink : sinks)
                for(ISignalSink source : sources)
                    if(Util.containsCycle(sink, source))
                    {
                        if(showWarn)
                            guiDialog.showInvalidEntryMessage(this, Intl.intl("Controls cannot create cyclic definitions."));
                        return false;
                    }
        }

        // Base validation runs last, reaching the statement panel's own checks.
        return super.validateData(showWarn, allowModify);
    }
    
    /**
     * Commits any open popup first, so its value is in the description. When the sinks were chosen
     * in the panel rather than given by name, sinks already driven by another control prompt
     * Yes/No/Cancel. Yes takes them over, No leaves them out and reloads afterwards, and Cancel or
     * closing returns without changes.
     */
    @Override
    public ControlBridge commit(ControlBridge dataObj)
    {
        if(d_currentPopup != null)
        {
            d_currentPopup.commit();

            // close the window
            d_currentPopup.setVisible(false);
        }
        
        // determine the proper task
        boolean reinit = false;
        Set<ISignalSink> modifyObjs = Collections.emptySet();
        
        if(d_statementPnl.d_desc.d_dstObjNames == null)
        {
            modifyObjs = new LinkedIdentityHashSet<>(d_statementPnl.d_desc.d_dstObjs);

            // check if any input pins are already wired to another source.
            List<ISignalSink> alreadyAssigned = new ArrayList<>();

            for(ISignalSink sink : modifyObjs)
            {
                if(!sink.getInputPin().getConnections().isEmpty())
                {
                    // Only the first connected source is compared; a sink already fed by this
                    // control is not a conflict.
                    ISignalSource src = sink.getInputPin().getConnectedSources().iterator().next();
                    if(src != dataObj)
                        alreadyAssigned.add(sink);
                }
            }

            // ask if we should modify conflicts in this case, do not ask if no conflicts
            if(!alreadyAssigned.isEmpty())
            {
                String msg = String.format(Intl.intl("WARNING: Some of the selected activation objects already have\n"+
                							 "different controls assigned to them. Would to like to assign\n"+
                							 "\"%s\" to them instead?"),
                                         dataObj.getName());
                int selOption = JOptionPane.showConfirmDialog(this,
                                                              msg,
                                                              Intl.intl("Reassign Activation Logic"),
                                                              JOptionPane.YES_NO_CANCEL_OPTION);
                
                if(selOption == JOptionPane.YES_OPTION || selOption == JOptionPane.NO_OPTION)
                {
                    if(selOption == JOptionPane.NO_OPTION)
                    {
                        modifyObjs.removeAll(alreadyAssigned);
                        reinit = true;
                    }
                }
                else
                    return dataObj;
            }
        }
        
        final Set<ISignalSink> modObjs = modifyObjs;
        
        // The rewiring runs as one task: savePin, then every original sink dropped from the
        // selection is disconnected, then each kept sink is disconnected and wired to the
        // control's first output pin, and each changed sink fires changedEvt.
        Task t = new AOneTimeTask() {
            @Override
            public void run()
            {
                savePin(dataObj);
                
                // disconnect from original objects and save new objects
                if(d_statementPnl.d_desc.d_dstObjNames == null)
                {
                    for(ISignalSink originalSink : d_originalSinks)
                        if(!modObjs.contains(originalSink))
                        {
                            originalSink.getInputPin().disconnectAll();
                            originalSink.changedEvt();
                        }

                    for(ISignalSink sink : modObjs)
                    {
                        sink.getInputPin().disconnectAll();
                        sink.getInputPin().connect(dataObj.getOutputPins().get(0));
                        sink.changedEvt();
                    }
                }
            }
        };
        
        EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Control"));
        setModified(false);
        
        // After No, reloading from the model makes the sink list show only the sinks the control
        // now drives.
        if(reinit)
            init(dataObj);
        
        return dataObj;
    }
    
    /**
     * Replaces whatever fed the control's input with the pin built by the statement panel; a null
     * pin leaves the input unconnected. A source that is itself an IControl is renamed to the
     * control's name.
     */
    private void savePin(ControlBridge dataObj)
    {
        IOutPin srcPin = d_statementPnl.save();
        
        dataObj.getInputPin().disconnectAll();
        if(srcPin != null)
        {
            dataObj.getInputPin().connect(srcPin);
            if(srcPin.getAttachedSource() instanceof IControl)
                ((IControl) srcPin.getAttachedSource()).setName(dataObj.getName());
        }
        
        dataObj.changedEvt();
    }
    
    /**
     * Order matters: setInput can move the action selection when a button is hidden, so the action
     * code is read only after that call.
     */
    private void updatePanels()
    {
        d_actionPnl.setInput(d_inputTypePnl.getValue());
        d_statementPnl.setData(d_actionPnl.getValue(), d_inputTypePnl.getValue());
    }
}
