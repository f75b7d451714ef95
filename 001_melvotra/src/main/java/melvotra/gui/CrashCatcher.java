/*
 * Installs an uncaught-exception handler that first checks a short list of known harmless UI
 * errors and returns quietly on a match. For any other error it moves to the event dispatch
 * thread, writes a crash log, lets the registered ICrashHandler clean up and add messages, shows a
 * modal dialog offering to post an error report, and then exits the process. install must run
 * first, since it sets the static application name, version, handler and destination that logging,
 * the dialog and sendReport all read. logAction feeds a shared action history, guarded by
 * synchronizing on s_actionLog, which the dialog can append to the report. When the autoreport
 * system property is set, the report is posted directly with no dialog.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import melvotra.Intl;
import melvotra.io.FilenameManager;
import melvotra.util.BoundedStack;
import melvotra.util.Win32Native;

/**
 * One instance is created per install path and shared by every thread it is set on;
 * uncaughtException and report are synchronized on that instance, so two threads cannot run them
 * on the same instance at once.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler{
  /**
   * Capacity of the action history stack; the dialog offers the history checkbox only while the
   * stack holds at least one entry.
   */
  public static final int MAX_ACTIONLOG_SIZE = 20;
  /**
   * Option bits for install, tested with test(): OPT_AWT alone sets the handler on the event
   * dispatch thread only, and OPT_ALL_THREADS makes it the JVM-wide default handler and takes
   * precedence when both bits are set.
   */
  public static final int OPT_AWT = 1;
  public static final int OPT_ALL_THREADS = 2;
  
  /**
   * Charset used both for the byte-size limit on the report and for the form encoding of every
   * posted field.
   */
  private static final String ENCODING = "UTF-8";
  private static String s_appName; // Application name used in logs and reports
  private static String s_version; // Application version used in logs and reports
  private static ICrashHandler s_handler; // Handler called when uncaught exception thrown 
  private static String s_supportAddr; // Address the report is sent to
  /**
   * Shared across threads; every read and write below synchronizes on this object.
   */
  private static BoundedStack<ActionLogEntry> s_actionLog = new BoundedStack<CrashCatcher.ActionLogEntry>(MAX_ACTIONLOG_SIZE);
  private CrashCatcherDlg d_mainDlg;
  
  //***************************************
  private static class ActionLogEntry{
    public final String action;
    /**
     * Wall-clock milliseconds at construction, shown later as a time of day in the history.
     */
    public final long date;
    public ActionLogEntry(String action){
      this.action = action;
      this.date = System.currentTimeMillis();
    }
  }
  
  //***************************************
  public class ShowErrorReportDlg extends guiDialog{
    /**
     * Read-only viewer for the assembled report text; the caret is set to 0 so the scroll view
     * opens at the top of the text rather than at its end.
     */
    public ShowErrorReportDlg(Window owner, String message){
      super(owner, Intl.intl("Error Report"), 1);
      
      JTextArea textArea = new JTextArea();
      textArea.setText(message);
      textArea.setEditable(false);
      textArea.setCaretPosition(0);
      
      JScrollPane sp = new JScrollPane(textArea);
      
      setPreferredSize(new Dimension(700,500));
      setResizable(true);
      
      GridBagHelper gb = new GridBagHelper(getDialogPane(), true, 1, 1);
      gb.addRow(sp, new double[]{1,1});
    }
  }
  
  //***************************************
  public class CrashCatcherDlg extends JDialog{
    /**
     * Values returned by doModal; closing with the title-bar button leaves CANCEL, which doModal
     * sets before showing.
     */
    public static final int OK = 1;
    public static final int CANCEL = 8;
    
    private final Window d_owner;
    private JButton d_reportBtn, d_cancelBtn;
    private String d_comments, d_replyAddr, d_report;
    private final JTextArea d_commentBox;
    private final guiTextField d_replyTextField;
    private final guiCheckBox d_includeActionHistory;
    
    /**
     * Holds -1 only until doModal runs; after that it is OK or CANCEL.
     */
    private int d_status;
    
    public CrashCatcherDlg(Window owner, String title, List<String> messages, String report){
      super(owner, String.format(Intl.intl("%s Error"), s_appName));
      
      setResizable(true);
      d_owner = owner;
      d_report = report;
      d_status = -1;
      
      Container c = getContentPane();
      c.setLayout(new GridBagLayout());
      
      // set up components
      TopBanner banner = new TopBanner();
      banner.setTitle(title);
      banner.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
      
      d_reportBtn = new JButton(Intl.intl("Send Error Report"));
      d_cancelBtn = new JButton(Intl.intl("Don't Send"));
      
      d_commentBox = new JTextArea();
      d_commentBox.setLineWrap(true);
      d_commentBox.setWrapStyleWord(true);
      d_commentBox.setRows(5);
      JScrollPane sp = new JScrollPane(d_commentBox);
      
      d_replyTextField = new guiTextField();
      d_includeActionHistory = new guiCheckBox(Intl.intl("Include action history"), true);
      HTMLBtn viewReport =  new HTMLBtn(Intl.intl("click here.")); 
      // Builds a preview in the order reply address, user comment, action history, report,
      // skipping each empty section and following each present one with a blank line; it only
      // displays the text, and nothing is sent.
      viewReport.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          StringBuffer message = new StringBuffer();
          String comment = d_commentBox.getText();
          String replyAddr = d_replyTextField.getText();
          
          if (!replyAddr.isEmpty()) {
            message.append(Intl.intl("Reply Address: ") + replyAddr + "\n\n");
          }
          
          if (!comment.isEmpty()) {
            message.append(Intl.intl("User Comment: ") + comment + "\n\n");
          }
          
          String actionLog = d_includeActionHistory.isSelected() ? formatActionLog() : ""; 
          
          if(!actionLog.isEmpty()){
            message.append(actionLog);
            message.append("\n\n");
          }
          
          message.append(d_report);
          
          ShowErrorReportDlg dlg = new ShowErrorReportDlg(d_owner, message.toString());
          dlg.doModal();
          
        }
      });
      
      
      // layout buttons panel
      guiPanel buttons = new guiPanel();
      GridBagHelper gb = new GridBagHelper(buttons);
      gb.addRow(d_reportBtn, d_cancelBtn);
      
      // layout messages panel
      
      guiPanel contentPnl = new guiPanel();
      gb = new GridBagHelper(contentPnl);
      
      // Each message becomes either a label plus a button that opens the file it names, or plain
      // text when it lacks the "label: path" shape or the path is not an existing file with a
      // parent folder; e.g. "Log File: /tmp/app_crash.log" yields label "Log File:" and a button
      // named app_crash.log.
      for (String msg : messages) {
        boolean added = false;
        String[] split = splitFileAndLbl(msg);
        
        // messages of the form "label: path" to an existing file get a button that opens it
        if (!split[0].isEmpty() && !split[1].isEmpty()) {
          String lbl = split[0] + ":";
          String filepath = split[1];
          File file = new File(filepath);
          if (file.isFile() && file.getParentFile() != null) {
          
            HTMLBtn fileBtn = new HTMLBtn(file.getName());
            fileBtn.setToolTipText(file.getAbsolutePath());
            String name = file.getName();
            String ext = FilenameManager.splitFilename(name)[1];
            
            // Only txt, htm, pdf, html and log files, compared without regard to case, are opened
            // directly; any other existing file opens its parent folder instead, so a .zip opens
            // the folder that holds it.
            File openFile = (!ext.equalsIgnoreCase("txt") &&
                             !ext.equalsIgnoreCase("htm") &&
                             !ext.equalsIgnoreCase("pdf") &&
                             !ext.equalsIgnoreCase("html") &&
                             !ext.equalsIgnoreCase("log")) 
                             ? file.getParentFile()
                             : file;
            
            fileBtn.addActionListener(evt->openFile(openFile));
            gb.addRow(lbl, fileBtn, 1.0, 0);
            
  
            added = true;
            
          }
        }
        
        if (!added) {
          gb.addRow(msg, 0);
        }
      }
      
      gb.addRowSpace(2);
      gb.addRow(Intl.intl("What were you doing at the time of the crash?"), 0);
      gb.addRow(sp, new double[]{1,1}, new int[]{0,1});
      
      // The history checkbox appears only when history exists; it starts checked either way, and
      // with an empty log formatActionLog adds nothing.
      synchronized (s_actionLog) {
        if (s_actionLog.size() > 0) {
          gb.addRow(d_includeActionHistory, 0);
        }
      }
      
      gb.addRowSpace(2);
      gb.addRow(Intl.intl("Please enter your email address to help us fix this bug."), 0);
      gb.addRow(Intl.intl("Reply address:"), 3, d_replyTextField, 1.0, 0);
      
      gb.addRowSpace(2);
      gb.addRow(Intl.intl("To see what data this error report contains, "), 5, viewReport, 1.0, 0);
      
      
      guiPanel mainPanel = new guiPanel();
      gb = new GridBagHelper(mainPanel, true);
      gb.addRow(contentPnl, new double[]{1, 1});
      gb.addRowSpace(2);
      gb.addRow(buttons, GridBagHelper.Anchor.RIGHT);
      
      gb = new GridBagHelper(c);  
      gb.addFilledRow(banner);
      gb.pushSpacing(0,0);
      gb.addFilledRow(new guiSeparator());
      gb.popSpacing();
      gb.addRow(mainPanel, new double[]{1,1});
      
      // The finally block marks the dialog OK and hides it whether sending succeeded or failed, so
      // doModal returns OK after any attempt; a failure is only shown to the user.
      d_reportBtn.addActionListener(evt -> {

        try{
          sendReport();
          JOptionPane.showMessageDialog(this, Intl.intl("Error report sent."), Intl.intl("Reporting Finished"),
                                        JOptionPane.INFORMATION_MESSAGE);
        }catch(Throwable t){
          guiUtil.showError(CrashCatcherDlg.this, Intl.intl("Error Reporting"),
              Intl.intl("Problem sending error report"), t);
          
        }finally{ // either way, close the dlg
          d_status = OK;
          setVisible(false);
        }
      });
      
      d_cancelBtn.addActionListener(evt -> {          
        d_status = CANCEL;
        setVisible(false);
        
      });
    }

    /**
     * Writes "Action History:" and then one tab-indented "time: action" line per entry, walking
     * toList() from its last element to its first. No newline follows the final entry, so callers
     * add their own separator. Returns an empty string when the log is empty. A single Date object
     * is reused and reset for each entry.
     */
    private String formatActionLog(){
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(buffer);
      synchronized (s_actionLog) {
        if (s_actionLog.size() > 0) {
          writer.println("Action History:");
          Date date = new Date(0);
          DateFormat dateFormat = DateFormat.getTimeInstance();
          List<ActionLogEntry> actionLog = s_actionLog.toList();
          for (int m = actionLog.size() - 1; m >= 0; m--) {
            ActionLogEntry entry = actionLog.get(m);
            date.setTime(entry.date);
            writer.printf("\t%s: %s", dateFormat.format(date), entry.action);
            if (m != 0) {
              writer.println();
            }
          }
        }
      }
      writer.flush();
      return buffer.toString();
    }
    
    public int doModal(){
      // Preset so that closing the window without pressing a button reports CANCEL; the button
      // handlers overwrite it.
      d_status = CANCEL; // for <x> button
      
      setSize(getPreferredSize());
      setModal(true);
      setLocationRelativeTo(getParent());
      // Because the dialog is modal, this call blocks until a button handler or the close button
      // hides it, so the return below sees the final status.
      setVisible(true);
      
      return d_status;
    }
    
    /**
     * Sends the user comment with the action history appended after a blank line, or the history
     * alone when the comment is empty. The reply address is taken only when the field holds
     * non-blank text; otherwise d_replyAddr keeps its old value, which is null on first use, and
     * the static sendReport then omits the from field.
     */
    public void sendReport() throws Throwable{
      
      d_comments = d_commentBox.getText();
      if(d_includeActionHistory.isSelected()){
        String actionStr = formatActionLog();
        if(!actionStr.isEmpty()){
          if(!d_comments.isEmpty())
            d_comments += "\n\n";
          d_comments += actionStr;
        }
      }
      
      if (!d_replyTextField.getValue().trim().isEmpty())
        d_replyAddr = d_replyTextField.getText();
      
      CrashCatcher.sendReport(d_report, d_replyAddr, d_comments);
    }

    /**
     * Any failure, including a platform without Desktop support, is shown in an error dialog and
     * not rethrown.
     */
    private void openFile(File d_file) {
      try {
        if(!Desktop.isDesktopSupported())
          throw new Exception(Intl.intl("Unable to open file."));
        Desktop.getDesktop().open(d_file);
      }catch (Throwable t) {
        guiUtil.showError(this, Intl.intl("Error"), Intl.intl("Unable to open file"), t);
      }
    }
    
  } // end CrashCatcherDlg
  
  //****************************************
  private static class TopBanner extends guiPanel{
    /**
     * Fixed 460 by 50 white strip that holds an icon at the left and a bold title.
     */
    private String d_title;
    private Icon d_icon;
    
    public TopBanner(){
      setOpaque(true);
      setBackground(Color.WHITE);
      setMinimumSize(new Dimension(460, 50));
      setPreferredSize(new Dimension(460, 50));
      setMaximumSize(new Dimension(460, 50));
      d_title = null;
      d_icon = null;
    }
    
    public void setTitle(String title){
      d_title = title;
    }
    
    public void setIcon(Icon img){
      d_icon = img;
    }
    
    @Override
    public void paintComponent(Graphics g){
      super.paintComponent(g);
      Graphics2D gfx = (Graphics2D)g;
      
      // draw the icon first
      if(d_icon != null){
        int wid = d_icon.getIconWidth();
        int ht = d_icon.getIconHeight();
        // The icon is centered vertically and inset by half its width; e.g. a 32-pixel icon in the
        // 50-high banner is painted at x=16, y=9.
        int y = (getHeight()-ht)/2;
        int x = wid/2;
        d_icon.paintIcon(this, gfx, x, y);
      }
      
      gfx.setFont(getFont());
      FontMetrics fMets = gfx.getFontMetrics();
      Rectangle2D mRect = fMets.getStringBounds("M", gfx);
      gfx.setColor(Color.BLACK);
      int iconWid = d_icon != null ? d_icon.getIconWidth() : 0;
      // The title starts two "M" widths plus one and a half icon widths from the left, just past
      // the icon's right edge; e.g. an M of 10x15 and a 32-pixel icon give x=20+48=68. The height
      // is cast to int before *5/2, so 15 gives y=37.
      int x = (int)(mRect.getWidth()*2 + iconWid*1.5);
      int y = (int)mRect.getHeight()*5/2;
      // The metrics above come from the plain font, while the title itself is drawn bold.
      gfx.setFont(getFont().deriveFont(Font.BOLD));
      gfx.drawString(d_title, x, y);
    }
  } // end TopBanner
  
  //****************************************
  public CrashCatcher(){
  }
  
  /**
   * Shorthand for OPT_AWT with no extra threads.
   */
  public static void install(String appName, String version, ICrashHandler handler){
    install(appName, version, handler, OPT_AWT);
  }
  
  /**
   * Each extra thread gets one shared new instance as its own handler, in addition to whatever the
   * option bits install. The report destination is fixed here and is not taken from the arguments.
   */
  public static void install(String appName, String version, ICrashHandler handler, int options, Thread... threads){
    s_appName = appName;
    s_version = version;
    s_handler = handler;
    s_supportAddr = "support@crashreports.example";
    
    if(test(options, OPT_AWT) && !test(options, OPT_ALL_THREADS)){
      // Queued rather than run now, so that Thread.currentThread() is the event dispatch thread
      // when the handler is set; the handler takes effect only once the queue runs this.
      SwingUtilities.invokeLater(() -> {
        CrashCatcher instance = new CrashCatcher();
        Thread.currentThread().setUncaughtExceptionHandler(instance);
      });
    }else if(test(options, OPT_ALL_THREADS)){
      CrashCatcher instance = new CrashCatcher();
      Thread.setDefaultUncaughtExceptionHandler(instance);
    }
    
    if(threads.length > 0){
      CrashCatcher instance = new CrashCatcher();
      for(Thread t : threads)
        t.setUncaughtExceptionHandler(instance);
    }

  }
  
  /**
   * True only when every bit of bit is set in bitfield; e.g. test(3, OPT_ALL_THREADS) computes 3&2
   * = 2, which is true.
   */
  private static boolean test(int bitfield, int bit){
    return (bitfield & bit) == bit;
  }
  
  /**
   * Callers may log from any thread; the entry records the time of this call.
   */
  public static void logAction(String action){
    synchronized (s_actionLog) {
      s_actionLog.push(new ActionLogEntry(action));
    }
    
  }
  
  /**
   * Ignorable cases return before any thread switch. A call from another thread re-posts itself to
   * the event queue and returns, so the dialog and the exit always happen on the dispatch thread.
   * The process exits with status 0 once report returns.
   */
  @Override
  public synchronized void uncaughtException(Thread thread, Throwable t){
    
    // if the exception is in one of the cases that I know aren't fatal, print an error but don't generate report
    if(canSafelyIgnoreException(t)){
      return;
    }
    
    // force to AWT thread if necessary
    if(!EventQueue.isDispatchThread()){
      EventQueue.invokeLater(()->uncaughtException(thread, t));
      return;
    }
    
    String title = String.format(Intl.intl("%s has encountered an unknown error and must shut down."), s_appName);
    
    // A failure to get the main frame is only printed; report then runs with a null parent.
    Application app = Application.getApp();
    JFrame frame = null;
    try{
      if(app != null)
        frame = app.getMainFrame();
    }catch(Throwable e){
      e.printStackTrace();
    }
    report(frame, title, thread, t);
    System.exit(0);
  }
  
  /**
   * Recognizes three patterns by stack shape alone: file chooser focus-repaint frames at the top
   * of the trace, a chain of input-method frames that ends in the dispatch thread, and a
   * theme-reader paint frame. A match prints a note and returns true, so the crash is not
   * reported.
   */
  public static boolean canSafelyIgnoreException(Throwable t){
    // if the exception is in one of the cases that I know aren't fatal, print an error but don't generate report

    StackTraceElement trace[] = t.getStackTrace();
    
    // Harmless NPE from JFileChooser's FilePane focus handling
    // http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072
    boolean nonFATAL_JFileChooserException = trace.length > 3 &&
        
        trace[0].getClassName().equals("javax.swing.JComponent") &&
        trace[0].getMethodName().equals("repaint") &&
        
        trace[1].getClassName().equals("sun.swing.FilePane$2") &&
        trace[1].getMethodName().equals("repaintListSelection") &&
        
        trace[2].getClassName().equals("sun.swing.FilePane$2") &&
        trace[2].getMethodName().equals("repaintSelection") &&
        
        trace[3].getClassName().equals("sun.swing.FilePane$2") && 
         ( trace[3].getMethodName().equals("focusLost") || trace[3].getMethodName().equals("focusGained") );
    
    // Requires at least four frames, with the first four matching exact class and method names and
    // the fourth being a focus gained or lost handler.
    if(nonFATAL_JFileChooserException) {
      System.out.println("Non fatal NPE: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
      System.out.println("trace[3]: " + trace[3].getClassName() + trace[3].getMethodName());
      return true;
    }else {
      // Each indexOf resumes at the index of the previous match, so these frames must appear in
      // this order from the top of the trace, and the last one must be the final frame; && stops
      // at the first miss.
      int i = 0;
      // Occurs when tab switch follows text component deactivate/reactivate
      boolean nonFATAL_illegalStateException =
          t instanceof IllegalComponentStateException
          && t.getMessage().equals("component must be showing on the screen to determine its location")
          && (i=indexOf(trace, i, "java.awt.Component.getLocationOnScreen_NoTreeLock")) != -1
          && (i=indexOf(trace, i, "java.awt.Component.getLocationOnScreen")) != -1
          && (i=indexOf(trace, i, "javax.swing.text.JTextComponent$InputMethodRequestsHandler.getTextLocation")) != -1
          && (i=indexOf(trace, i, "sun.awt.im.InputMethodContext.getTextLocation")) != -1
          && (i=indexOf(trace, i, "sun.awt.windows.WInputMethod$1.run")) != -1
          && (i=indexOf(trace, i, "java.awt.event.InvocationEvent.dispatch")) != -1
          && (i=indexOf(trace, i, "java.awt.EventDispatchThread.run")) != -1
          && i == trace.length-1;
      
      if(nonFATAL_illegalStateException){
        System.err.println("Non fatal Exception -- occurs when tab switch follows text component deactivate/reactivate");
        System.err.println(t.getClass() + ": " + t.getMessage());
        return true;
      }
      
      // Can occur when changing Windows themes while the application is open
      i = 0;
      // Needs only this exact message and the paint frame anywhere in the trace.
      boolean HTHEME_null =
          t instanceof InternalError
          && t.getMessage().equals("HTHEME is null")
          && (i=indexOf(trace, i, "sun.awt.windows.ThemeReader.paintBackground")) != -1;
      
      if( HTHEME_null){
        System.err.println("Non fatal Error -- can occur when changing Windows themes while the application is open");
        System.err.println(t.getClass() + ": " + t.getMessage());
        return true;
      }
      
    }
    return false;
  }
  /**
   * Returns the first index at or after startFrom whose element's toString() starts with the
   * prefix, or -1 when none does or startFrom is past the end; e.g. a search from index 3 never
   * matches frames 0 to 2.
   */
  public static int indexOf(StackTraceElement trace[], int startFrom, String startsWith){
    try{
      for(int i=startFrom; i<trace.length; i++){
        if(trace[i].toString().startsWith(startsWith))
          return i;
      }
      return -1;
    }catch(Exception e){
      e.printStackTrace();
      return -1;
    }
  }
  
  /**
   * Builds the messages for the dialog: the crash log path first when writing it succeeded, then
   * whatever the handler's cleanup adds. It prints the cause chain to standard error and applies
   * the proxy settings read by Win32Native to the JVM before any send; a failure in the proxy step
   * is only printed.
   */
  public synchronized void report(Window parent, String title, Thread thread, Throwable t){
    List<String> messages = new ArrayList<String>();
    File logFile = writeLog(t);
    
    if(logFile != null)
      messages.add(Intl.intl("Log File") + ": " + logFile.getAbsolutePath());
    
    Application app = Application.getApp();
    s_handler.cleanup(app, messages);
    
    printStack(t, System.err);
    
    try{
      Win32Native.ProxyConfig proxyCfg = Win32Native.getProxyConfig();
      Win32Native.setJVMDefaultProxyProps(proxyCfg);
    }catch(Throwable tt){
      tt.printStackTrace();
    }
    
    // Any value of the autoreport property, even an empty one, skips the dialog and posts at once
    // with an empty reply address, which still adds a from field; a send failure prints one line.
    if(System.getProperty("autoreport") != null){
      try{sendReport(buildReport(t), "", "Generated with -Dautoreport");}
      catch(Throwable th){System.out.println("Problem sending error report.");}
    }else{
      d_mainDlg = new CrashCatcherDlg(parent, title, messages, buildReport(t));
      d_mainDlg.doModal();
    }
  }
  
  /**
   * Prints each throwable in the cause chain in turn, from t down to the first null cause.
   */
  private void printStack(Throwable t, PrintStream ps){
    if(t != null){
      t.printStackTrace(ps);
      printStack(t.getCause(), ps);
    }
  }
  
  /**
   * Same walk as the stream version, used when writing the crash log.
   */
  private void printStack(Throwable t, PrintWriter pw){
    if(t != null){
      t.printStackTrace(pw);
      printStack(t.getCause(), pw);
    }
  }
  
  private void writeHeader(PrintWriter out){
    
    // Uses the US locale with long date and time, so headers read the same whatever the user's
    // locale.
    DateFormat dfmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US);
    String date = dfmt.format(new Date());
    String os = System.getProperty("os.name");
    String arch = System.getProperty("os.arch");
    String javaver = System.getProperty("java.version");
    
    out.printf("%s Version: %s%n", s_appName, s_version);
    out.printf("Date: %s%n", date);
    out.printf("Operating System: %s (%s)%n", os, arch);
    out.printf("Java Version: %s%n", javaver);
  }
  
  /**
   * Names the log from the lowercased application name plus "_crash" with a .log suffix, placed in
   * the handler's directory or, when that is null, the default log directory, and creates parent
   * folders first. Any failure is printed and null is returned, which report treats as having no
   * log file.
   */
  private File writeLog(Throwable t){
    try{
      String name = String.format("%s_crash", s_appName.toLowerCase());
      String logDir = s_handler.getLogFileDir();
      if(logDir == null)
        logDir = OutputLog.getDefaultLogDir(s_appName);
      File f = OutputLog.createLogFile(logDir, name, ".log");
      
      if(f.getParentFile() != null)
        f.getParentFile().mkdirs();
      PrintWriter out = new PrintWriter(f);
      writeHeader(out);
      out.println();
      printStack(t, out);
      out.close();
      
      return f;
    }catch(Throwable e){
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Cuts the report to its first 90000 UTF-8 bytes, then posts a form-encoded body with the fields
   * to, appname, msg and comment, plus from when replyaddr is not null; setDoOutput makes the HTTP
   * connection send a POST. Each response line is echoed to standard output, and any network error
   * propagates to the caller.
   */
  public static void sendReport(String report, String replyaddr, String comments) throws Throwable{
    byte[] payload = report.getBytes(ENCODING);
    if (payload.length > 90000) {
      payload = Arrays.copyOfRange(payload, 0, 90000);
    }
    report = new String(payload);
    
    String data = URLEncoder.encode("to", ENCODING) + "=" + URLEncoder.encode(s_supportAddr, ENCODING);
    data += "&" + URLEncoder.encode("appname", ENCODING) + "=" + URLEncoder.encode(s_appName, ENCODING);
    data += "&" + URLEncoder.encode("msg", ENCODING) + "=" + URLEncoder.encode(report, ENCODING);
    data += "&" + URLEncoder.encode("comment", ENCODING) + "=" + URLEncoder.encode(comments, ENCODING);
    if(replyaddr != null)
      data += "&" + URLEncoder.encode("from", ENCODING) + "=" + URLEncoder.encode(replyaddr, ENCODING);
    
    // Send data
    URL url = new URL("https://crashreports.example/bug_report.php"); 
    URLConnection conn = url.openConnection();
    conn.setDoOutput(true);
    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
    wr.write(data);
    wr.flush();

    // Get the response
    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    for(String line; (line = rd.readLine()) != null;)
        System.out.println(line);

    // close readers
    wr.close();
    rd.close();
  }
  
  /**
   * Splits at the first colon into a trimmed label and path. It returns two empty strings when the
   * colon is missing, first or last, or when either side trims to nothing. E.g. "Log File:
   * C:\logs\a.log" gives "Log File" and "C:\logs\a.log", because the drive colon comes later.
   */
  private static String[] splitFileAndLbl(String msg){
    int cix = msg.indexOf(':');
    
    if(cix != -1 && cix != 0 && cix != msg.length()-1){
    
      String lbl = msg.substring(0, cix).trim();
      String filepath = msg.substring(cix+1).trim();
      
      if(!lbl.isEmpty() && !filepath.isEmpty())
        return new String[]{lbl, filepath};
      
    }
    
    return new String[]{"", ""};
    
  }
  
  /**
   * A header, then "Stack Trace:" and the throwable's printed trace; this is the text the dialog
   * previews and sends.
   */
  private String buildReport(Throwable t){
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    
    writeHeader(pw);
    
    pw.println();
    pw.println("Stack Trace: ");
    t.printStackTrace(pw);
    
    return sw.toString();
  }

}
