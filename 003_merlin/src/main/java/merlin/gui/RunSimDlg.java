/*
 * Shows a dialog that reports on a running simulation and hands every user action to registered
 * DlgListener objects instead of acting on it itself. Button presses, closing the window and a
 * newly detected stuck condition each become an EventOp command object, which fireEvent delivers
 * to each listener in turn. The listeners drive the dialog back through setState and the readout
 * setters. setState relabels and enables the buttons and starts or stops the run-time timer, whose
 * listener adds up wall-clock time across running spans only. Log lines reach the embedded console
 * through printToLog or through the java.util.logging Handler from createLogHandler.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;

import merlin.Intl;
import merlin.MerlinApp;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

@SuppressWarnings("serial")
public class RunSimDlg extends guiDialog
{
  /**
   * The pause and OK buttons keep their current label as their state: their handlers compare
   * getText() with these constants to choose which event to fire. A label changed without updating
   * the matching comparison would hit the assert branches.
   */
  private static final String STR_PAUSE = Intl.intl(" Pause ");
  private static final String STR_RESUME = Intl.intl("Resume");
  private static final String STR_OK = Intl.intl("OK");
  private static final String STR_CANCEL = Intl.intl("Cancel");
  private static final String STR_RESULTS = Intl.intl("Results");
  private static final String STR_LOG = Intl.intl("Save Log...");
  private static final String STR_SHOW_VIS = Intl.intl("Debug");
  /**
   * Gives one decimal place and at least one integer digit, so 0 shows as "0.0" and 12.36 as
   * "12.4".
   */
  private static final DecimalFormat FMT_DBL = new DecimalFormat("#######0.0");
  public static final String PREF_SHOW_RESULTS = "RunSimDlg_show_results";
  public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";
  /**
   * These state codes are passed to setState; any other value is recorded but changes nothing on
   * screen.
   */
  public static final int SIM_PRE = 0;
  public static final int SIM_RUNNING = 1;
  public static final int SIM_PAUSED = 2;
  public static final int SIM_COMPLETE = 3;
  
  private JButton d_btOK;
  private JButton d_btPause;
  private JButton d_btResults;
  private JButton d_btSaveLog;
  private JButton d_btShowVis;
  private guiLabel d_labSimTime;
  private guiLabel d_labRunTime;
  private guiLabel d_labOccsRem;
  private guiLabel d_labOccsTotal;
  private guiLabel d_labDTGMax;
  private guiLabel d_labDTGAvg;
  private guiField d_fldSimTime;
  private guiField d_fldRunTime;
  private guiField d_fldOccsRem;
  private guiField d_fldOccsTotal;
  private guiField d_fldDTGMax;
  private guiField d_fldDTGAvg;
  private guiCheckBox d_ckShowResults;
  private guiCheckBox d_ckPauseIfStuck;
  private guiLabel d_stuckLbl;
  private Timer d_runTime;
  private ScrollingConsole d_log;
  private List<DlgListener> d_listeners;
  /**
   * Set only when the user discards progress on cancel; choosing to save progress stops the run
   * without setting it.
   */
  private boolean d_canceled;
  /**
   * Starts at -1, which matches none of the state codes, so the first setState call always applies
   * its settings.
   */
  private int d_state = -1;
  /**
   * Holds the previous stuck flag so that setStuckStatus can react to the change from not stuck to
   * stuck rather than to every report.
   */
  private boolean d_lastStuckStatus = false;
  
  public RunSimDlg(JFrame parent)
  {
    super(parent, Intl.intl("Run Simulation"), 1);
    setResizable(true);
    d_canceled = false;
    
    d_btOK = getButton(1);
    d_btOK.setText(STR_OK);
    
    d_btPause = new JButton(STR_PAUSE);
    d_btResults = new JButton(STR_RESULTS);
    d_btSaveLog = new JButton(STR_LOG);
    d_btShowVis = new JButton(STR_SHOW_VIS);
    // The buttons appear in this order; the Save Log button is created and wired below but is not
    // among them.
    JButton[] buttons = {d_btShowVis, d_btResults, d_btPause, d_btOK};
    setButtons(buttons);
    
    d_log = new ScrollingConsole();
    d_log.setPreferredSize(new Dimension(450, 150));
    
    //construct layout
    getDialogPane().setLayout(new BorderLayout());
    getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
    getDialogPane().add(d_log, BorderLayout.CENTER);
    getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);
    
    //make listener list
    d_listeners = new Vector<DlgListener>();
    
    //connect up events
    connectToEvent(d_btOK, new EventOK());
    connectToEvent(d_btSaveLog, new EventLog());
    connectToEvent(d_btResults, new EventResults());
    connectToEvent(d_btShowVis, new ShowVisAction());
    // The button disables itself before firing, so a second click cannot send another pause or
    // resume. It is re-enabled when a listener moves the dialog to a different state through
    // setState.
    d_btPause.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        d_btPause.setEnabled(false);
        if(d_btPause.getText().equals(STR_PAUSE))
          fireEvent(new EventPause());
        else if(d_btPause.getText().equals(STR_RESUME))
          fireEvent(new EventResume());
        else
          assert false;
      }
    });
    
    
    //make run time readout increment
    final WallClockTimerListener wctl = new WallClockTimerListener();
    // Ticks every 100 ms to refresh the run-time readout. start and stop are overridden so the
    // wall-clock listener opens and closes a timing span whenever setState or okCancel starts or
    // stops the timer.
    d_runTime = new Timer(100, wctl)
    {
      @Override
      public void start()
      {
        super.start();
        wctl.start();
      }
      
      @Override
      public void stop()
      {
        super.stop();
        wctl.stop();
      }
    };
    // The first readout refresh comes one second after start; later ones come every 100 ms.
    d_runTime.setInitialDelay(1000);

    //init readouts
    setSimTime(0.0);
    setRunTime(0.0);
    setOccsRem(0);
    setOccsTotal(0);
    setDTGMax(0.);
    setDTGAvg(0.);
  }
  
  public void setTitleFromPath(String pthFilePath)
  {
    setTitle(String.format(Intl.intl("Run Simulation - %s"), getName(pthFilePath)));
  }
  
  /**
   * Adds up elapsed milliseconds across running spans: stop folds the open span into totalTime,
   * and each tick shows totalTime plus the current open span. For example, after 3000 ms of
   * running, a pause, and a resume 500 ms ago, the tick computes 3500 ms and shows "3.5".
   */
  private class WallClockTimerListener implements ActionListener
  {
    private long totalTime = 0;
    private long lastStart = System.currentTimeMillis();
    
    public void start()
    {
      lastStart = System.currentTimeMillis();
    }
    
    public void stop()
    {
      totalTime += System.currentTimeMillis() - lastStart;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      long t = System.currentTimeMillis() - lastStart + totalTime;
      double runTime = t / 1000.0; //ms to s
      setRunTime(runTime);
    }
  }
  
  /**
   * Returns only the last path component, so "/models/a.xml" gives "a.xml" for the title.
   */
  private static String getName(String filename)
  {
    File fl = new File(filename);
    return fl.getName();
  }
  
  /**
   * Hiding a shown dialog, including through the window close, goes through okCancel first; if the
   * user backs out of the cancel prompt, the window stays open.
   */
  @Override
  public void setVisible(boolean visible)
  {
    if(!visible && isVisible())
    {
      if(!okCancel())
        //don't close window -- user didn't want to cancel
        return;
    }
    super.setVisible(visible);
  }
  
  /**
   * Returns false only when the user backs out. With the OK label, closing fires EventOK. With the
   * Cancel label, the user is asked whether to save progress: No fires EventCancel and marks the
   * dialog canceled, and Yes fires EventStop. Any other answer, such as closing the prompt, keeps
   * the run going.
   */
  private boolean okCancel()
  {
    //do proper action
    if(d_btOK.getText().equals(STR_OK))
    {
      fireEvent(new EventOK());
    }
    else if(d_btOK.getText().equals(STR_CANCEL))
    {
      String msg = Intl.intl("Save simulation progress (enables resume)?");
      int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Cancel"),
        JOptionPane.YES_NO_CANCEL_OPTION);
      if(choice == JOptionPane.NO_OPTION)
      {
        fireEvent(new EventCancel());
        d_canceled = true;
        d_runTime.stop();
      }
      else if(choice == JOptionPane.YES_OPTION)
      {
        fireEvent(new EventStop());
        d_runTime.stop();
      }
      else
      {
        // cancel stop/cancel
        return false;
      }
    }
    else
    {
      assert(false);
    }
    return true;
  }
  
  /**
   * Each press delivers the same op instance to every listener currently registered.
   */
  private void connectToEvent(JButton bt, final EventOp op)
  {
    bt.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        fireEvent(op);
      }
    });
  }
  
  public void writeLogText(PrintStream ps)
  {
    d_log.writeText(ps);
  }
  
  private guiPanel getFieldPanel()
  {
    guiPanel fields = new guiPanel(new GridBagLayout());
    d_labSimTime = new guiLabel(Intl.intl("Sim Time (s):"));
    d_labRunTime = new guiLabel(Intl.intl("Run Time (s):"));
    d_labOccsRem = new guiLabel(Intl.intl("Occs Rem:"));
    d_labOccsTotal = new guiLabel(Intl.intl("Occs Total:"));
    d_labDTGMax = new guiLabel(Intl.intl("DTG Max (m):"));
    d_labDTGAvg = new guiLabel(Intl.intl("DTG Avg (m):"));
    d_fldSimTime = new guiTextField();
    d_fldRunTime = new guiTextField();
    d_fldOccsRem = new guiIntField();
    d_fldOccsTotal = new guiIntField();
    d_fldDTGMax = new guiTextField();
    d_fldDTGAvg = new guiTextField();
    
    // Makes the fields read-only, right-aligned readouts that keyboard focus skips.
    fixField(d_fldSimTime);
    fixField(d_fldRunTime);
    fixField(d_fldOccsRem);
    fixField(d_fldOccsTotal);
    fixField(d_fldDTGMax);
    fixField(d_fldDTGAvg);
    
    //add
    GridBagUtil.add(fields, d_labSimTime, 0, 0, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldSimTime, 1, 0, 1, 1, 0, 0, 12, 24);
    GridBagUtil.add(fields, d_labRunTime, 2, 0, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldRunTime, 3, 0, 1, 1, 0, 0, 12, 0);
    GridBagUtil.add(fields, d_labOccsRem, 0, 1, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldOccsRem, 1, 1, 1, 1, 0, 0, 12, 24);
    GridBagUtil.add(fields, d_labOccsTotal, 2, 1, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldOccsTotal, 3, 1, 1, 1, 0, 0, 12, 0);
    GridBagUtil.add(fields, d_labDTGMax, 0, 2, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldDTGMax, 1, 2, 1, 1, 0, 0, 12, 24);
    GridBagUtil.add(fields, d_labDTGAvg, 2, 2, 1, 1, 0, 0, 12, 12);
    GridBagUtil.add(fields, d_fldDTGAvg, 3, 2, 1, 1, 0, 0, 12, 0);
    GridBagUtil.addGlue(fields);
    
    return fields;
  }

  public guiPanel getLowerPanel() 
  {
    guiPanel panel = new guiPanel(new GridBagLayout());
    d_ckShowResults = new guiCheckBox(Intl.intl("Show results when finished"));
    // The checkbox takes its initial state from the stored preference, and every toggle is written
    // back.
    bindToPref(d_ckShowResults, PREF_SHOW_RESULTS, true);
    d_ckPauseIfStuck = new guiCheckBox(Intl.intl("Pause if occupants appear to be stuck"));
    // Always starts selected; unlike the results checkbox, it is not tied to a preference here.
    d_ckPauseIfStuck.setSelected(true);
    d_stuckLbl = new guiLabel(Intl.intl("Warning: Occupants appear to be stuck."));
    d_stuckLbl.setForeground(Color.RED);
    GridBagUtil.add(panel, d_ckShowResults, 0, 0, 4, 1, 12, 0, 0, 0);
    GridBagUtil.add(panel, d_ckPauseIfStuck, 0, 1, 4, 1, 6, 0, 0, 0);
    GridBagUtil.add(panel, d_stuckLbl, 0, 2, 4, 1, 6, 0, 0, 0);
    GridBagUtil.addGlue(panel);
    // The preferred size is frozen while the warning label is still visible, so its row stays
    // reserved. Showing the label later then does not resize the panel or the dialog.
    panel.setPreferredSize(panel.getPreferredSize());
    d_stuckLbl.setVisible(false);
    return panel;
  }
  
  /**
   * With no application object, the default is applied and toggles are not stored. Otherwise a
   * missing preference gives the default, and Boolean.parseBoolean turns any stored text other
   * than "true" (any case) into false. The resolved value is written back at once, so the
   * preference exists after the first binding.
   */
  public static void bindToPref(final JToggleButton bt, final String prefKey, final boolean def)
  {
    if(Application.getApp() == null)
    {
      // no application: just use the default
      bt.setSelected(def);
      return;
    }
    
    String strPref = Application.getApp().getPreference(prefKey);
    boolean initState = strPref == null ? def : Boolean.parseBoolean(strPref);
    Application.getApp().setPreference(prefKey, Boolean.toString(initState));
    bt.setSelected(initState);
    bt.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Application.getApp().setPreference(prefKey, Boolean.toString(bt.isSelected()));
      }
    });
  }
  
  public boolean isCanceled()
  {
    return d_canceled;
  }
  
  public void setCancelled(boolean cancel)
  {
    d_canceled = cancel;
  }
  
  public boolean getResultsOnFinish()
  {
    return d_ckShowResults.isSelected();
  }

  /**
   * Repeated calls with the current state return at once, leaving the buttons and timer untouched.
   */
  public void setState(int state)
  {
    if(state == d_state)
      return; // same as previous state
    else
      d_state = state;
    
    switch(state)
    {
    case SIM_PRE:
      d_btResults.setEnabled(false);
      d_btPause.setText(STR_PAUSE);
      d_btPause.setEnabled(false);
      d_btOK.setText(STR_CANCEL);
      d_runTime.stop();
      break;
    case SIM_RUNNING:
      d_btResults.setEnabled(true);
      d_btPause.setText(STR_PAUSE);
      d_btPause.setEnabled(true);
      d_btOK.setText(STR_CANCEL);
      d_runTime.start();
      break;
    case SIM_PAUSED:
      d_btResults.setEnabled(true);
      d_btPause.setText(STR_RESUME);
      d_btPause.setEnabled(true);
      d_btOK.setText(STR_CANCEL);
      d_runTime.stop();
      break;
    // Completion disables Show Vis, and no branch re-enables it. It also restores the OK label, so
    // closing the dialog then fires EventOK without the save prompt.
    case SIM_COMPLETE:
      d_btResults.setEnabled(true);
      d_btPause.setText(STR_PAUSE);
      d_btPause.setEnabled(false);
      d_btShowVis.setEnabled(false);
      d_btOK.setText(STR_OK);
      d_runTime.stop();
      break;
    default:
      break;
    }
  }
  
  private void fixField(guiField gf)
  {
    gf.setEditable(false);
    gf.setHorizontalAlignment(SwingConstants.RIGHT);
    gf.setFocusable(false);
  }
  
  public void printToLog(String str)
  {
    d_log.addLine(str);
  }
  
  /**
   * Skips records below the handler's own level and shows WARNING and above in the red console
   * style. It writes getMessage() as is, with no formatter, so message parameters are not
   * substituted.
   */
  public Handler createLogHandler()
  {
    return new Handler()
    {
      @Override
      public void close() throws SecurityException
      {
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void publish(LogRecord record) 
      {
        if(record.getLevel().intValue() < getLevel().intValue())
          return;
        AttributeSet style = record.getLevel().intValue() >= Level.WARNING.intValue() 
          ? ScrollingConsole.STYLE_WARN : ScrollingConsole.STYLE_DEFAULT;
        d_log.addLine(style, record.getMessage());
      }
    };
  }
  
  public void setSimTime(double val)
  {
    d_fldSimTime.setText(FMT_DBL.format(val));
  }
  
  /**
   * The warning label follows each report, but a pause fires only when the status goes from false
   * to true with the checkbox selected. A run that stays stuck therefore does not raise the modal
   * message again until it has recovered and become stuck once more.
   */
  public void setStuckStatus(boolean stuck)
  {
    d_stuckLbl.setVisible(stuck);
    //only pause when we hit, not when we sustain
    if(!d_lastStuckStatus && stuck && d_ckPauseIfStuck.isSelected())
    {
      // Only the listeners receive the pause; the dialog's own state changes when a listener calls
      // setState.
      fireEvent(new EventPause());
      JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
        Intl.intl("The occupants appear to be stuck. Simulation paused.\n\nPlease help us prevent this problem in the future by\ncontacting support@melvotra.com and explaining\nthe situation prior to this error or sharing your model."),
        Intl.intl("Simulation Stuck"), JOptionPane.WARNING_MESSAGE);
    }
    d_lastStuckStatus = stuck; 
  }
  
  public void setRunTime(double val)
  {
    d_fldRunTime.setText(FMT_DBL.format(val));
  }
  
  public void setOccsRem(int val)
  {
    d_fldOccsRem.setText(Integer.toString(val));
  }
  
  public void setOccsTotal(int val)
  {
    d_fldOccsTotal.setText(Integer.toString(val));
  }
  
  public void setDTGMax(double val)
  {
    d_fldDTGMax.setText(FMT_DBL.format(val));
  }
  
  public void setDTGAvg(double val)
  {
    d_fldDTGAvg.setText(FMT_DBL.format(val));
  }
  
  /**
   * Accepts the value to match the other readout setters, but no field displays it.
   */
  public void setDTGMin(double val)
  {
    // the minimum has no readout
  }
  
  //--------------------------------------------------------------------------
  // listeners

  private interface EventOp
  {
    void fire(DlgListener dl);
  }
  
  /**
   * Calls listeners in the order they were added; a listener added twice is called twice.
   */
  private void fireEvent(EventOp op)
  {
    for(DlgListener dl : d_listeners)
      op.fire(dl);
  }
  
  private class EventOK implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionOK(RunSimDlg.this);
    }
  }
  
  private class EventStop implements EventOp
  {
    public void fire(DlgListener listener)
    {
      listener.actionStop(RunSimDlg.this);
    }
  }
  
  private class ShowVisAction implements EventOp {

    public void fire(DlgListener dl) {
      dl.actionShowVis(RunSimDlg.this);
    }
  }
  
  private class EventCancel implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionCancel(RunSimDlg.this);
    }
  }
  
  private class EventPause implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionPause(RunSimDlg.this);
    }
  }
  
  private class EventResume implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionResume(RunSimDlg.this);
    }
  }
  
  private class EventResults implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionResults(RunSimDlg.this);
    }
  }
  
  private class EventLog implements EventOp
  {
    public void fire(DlgListener dl)
    {
      dl.actionLog(RunSimDlg.this);
    }
  }
  
  private class EventState implements EventOp
  {
    int d_newState;
    
    public EventState(int newState)
    {
      d_newState = newState;
    }
    
    public void fire(DlgListener dl)
    {
      dl.changeState(RunSimDlg.this, d_newState);
    }
  }
  
  /**
   * Removes only the first matching registration.
   */
  public void deleteListener(DlgListener listener)
  {
    d_listeners.remove(listener);
  }
  
  public void addListener(DlgListener listener)
  {
    d_listeners.add(listener);
  }
  
  /**
   * Implemented by whatever drives the simulation; each method receives the dialog so a handler
   * can call setState or the readout setters in response.
   */
  public interface DlgListener
  {
    public void actionOK(RunSimDlg dlg);
    public void actionCancel(RunSimDlg dlg);
    public void actionStop(RunSimDlg dlg);
    public void actionPause(RunSimDlg dlg);
    public void actionResume(RunSimDlg dlg);
    public void actionResults(RunSimDlg dlg);
    public void actionLog(RunSimDlg dlg);
    public void actionShowVis(RunSimDlg dlg);
    public void changeState(RunSimDlg dlg, int newState);
  }
}
