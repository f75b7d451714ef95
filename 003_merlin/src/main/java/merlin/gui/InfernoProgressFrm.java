/*
 * Shows the live console output of an external simulation process in a window, with Stop and Save
 * Log buttons. Two low-priority reader threads copy the process's stdout in blue and stderr in red
 * into one styled document, and they share a lock so that lines are inserted one at a time. A
 * shutdown hook destroys the process if the JVM exits first. A waiter thread removes that hook,
 * disables Stop and clears the running flag once the process ends. Closing the window while the
 * process is running asks for confirmation and then stops it.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import merlin.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiFrame;
import melvotra.gui.guiPanel;

public class InfernoProgressFrm extends guiFrame {
   private final JTextPane d_textPane;
   private final JScrollPane d_textScrollPane;
   private final Rectangle d_viewport;
   private final JButton d_stopBtn;
   private final JButton d_saveLogBtn;
   private final Process d_infernoProcess;
   private final TextMonitor d_outMonitor;
   private final TextMonitor d_errMonitor;
   private boolean d_isRunning;

   public InfernoProgressFrm(Process infernoProcess) {
      super(Intl.intl("Inferno Simulation"));

      // setup the GUI
      d_textPane = new JTextPane();
      d_textPane.setEditable(false);
      d_textScrollPane = new JScrollPane(d_textPane);
      d_textScrollPane.setAutoscrolls(true);
      d_viewport = new Rectangle();

      d_stopBtn = new JButton(Intl.intl("Stop"));
      d_saveLogBtn = new JButton(Intl.intl("Save Log"));
      d_stopBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            stopSimulation();
         }
      });
      d_saveLogBtn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            saveLog();
         }
      });

      // setup layout

      Container mainPanel = getContentPane();
      mainPanel.setLayout(new GridBagLayout());
      {
         int row = 0;
         GridBagUtil.add(mainPanel, d_textScrollPane, 0, row,
            1, 1, 12, 12, 0,
            12, 1, 1.0, 1.0, 10);

         guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
         buttonPanel.add(d_stopBtn);
         buttonPanel.add(d_saveLogBtn);
         GridBagUtil.add(mainPanel, buttonPanel, 0, ++row,
            1, 1, 12, 0, 12,
            12, 2, 1.0, 0.0, 10);
      }

      setSize(400, 350);
      setResizable(true);

      setVisible(true);

      // Moving the caret to the end after each insert keeps the newest output in view.
      final Document doc = d_textPane.getStyledDocument();
      doc.addDocumentListener(new DocumentListener(){
         public void changedUpdate(DocumentEvent e) {
         }
         public void removeUpdate(DocumentEvent e) {
         }
         public void insertUpdate(DocumentEvent e) {
            d_textPane.setCaretPosition(doc.getLength());
         }
      });

      d_isRunning = true;

      // Registered only while the process runs, so the JVM does not exit leaving the simulation
      // alive; the waiter thread removes it after waitFor returns.
      final Thread destroyer = new Thread() {
         @Override
         public void run() {
            stopSimulation();
         }
      };
      Runtime.getRuntime().addShutdownHook(destroyer);

      d_infernoProcess = infernoProcess;
      // Shared by both monitors so that inserts from stdout and stderr never overlap in the
      // document.
      Object lock = new Object();
      d_outMonitor = new TextMonitor(lock, doc, infernoProcess.getInputStream(), Color.BLUE);
      d_errMonitor = new TextMonitor(lock, doc, infernoProcess.getErrorStream(), Color.RED);
      d_outMonitor.setPriority(Thread.MIN_PRIORITY);
      d_errMonitor.setPriority(Thread.MIN_PRIORITY);
      d_outMonitor.startMonitoring();
      d_errMonitor.startMonitoring();

      // Waits in the background so the constructor returns while the process runs; this thread is
      // the only place the running flag is cleared.
      new Thread() {
         @Override
         public void run() {
            try {
               d_infernoProcess.waitFor();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
            d_stopBtn.setEnabled(false);
            d_isRunning = false;
            Runtime.getRuntime().removeShutdownHook(destroyer);
         }
      }.start();
   }

   public boolean isRunning() {
      return d_isRunning;
   }

   @Override
   public boolean close() {
      // If the user does not confirm, close returns false and the window and process are left as
      // they are.
      if (isRunning()) {
         String msg = Intl.intl("Are you sure you want to close and terminate the simulation?");
         String title = Intl.intl("Simulation in Progress");
         int options = JOptionPane.OK_CANCEL_OPTION;
         if (JOptionPane.showConfirmDialog(this, msg, title, options) != JOptionPane.YES_OPTION) {
            return false;
         }
      }
      stopSimulation();
      return super.close();
   }

   /**
    * Clears both monitor flags and then destroys the process; the reader loops check their flags
    * only between lines.
    */
   private void stopSimulation() {
      d_outMonitor.stopMonitoring();
      d_errMonitor.stopMonitoring();
      d_infernoProcess.destroy();
   }

   private void saveLog() {
      guiFileChooser chooser = new guiFileChooser("log", Intl.intl("Log Files"));
      chooser.setAcceptAllFileFilterUsed(true);

      int option = chooser.showSaveDialog(this);

      if (option == JFileChooser.APPROVE_OPTION) {
         File saveFile = chooser.getSelectedFile();

         try {
            PrintWriter writer = new PrintWriter(new FileOutputStream(saveFile));
            // Writes the pane's plain text, without the colours; any exception during the write is
            // reported in one error dialog.
            d_textPane.write(writer);
            writer.close();
         } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
               Intl.intl("An error occurred writing the log file."),
               Intl.intl("Error Writing File"),
               JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   private static class TextMonitor extends Thread {
      /**
       * The platform line separator, added after each line read, since readLine removes the line
       * ending.
       */
      private static final String nl;

      static {
         nl = System.getProperty("line.separator");
      }

      private final Document d_document;
      private final InputStream d_stream;
      private final AttributeSet d_textAttrs;
      private volatile boolean d_running;
      private final Object d_lock;

      public TextMonitor(Object lock, Document doc, InputStream stream, Color textColor) {
         d_running = true;
         d_lock = lock;
         d_document = doc;
         d_stream = stream;
         MutableAttributeSet attrs = new SimpleAttributeSet();
         StyleConstants.setForeground(attrs, textColor);
         d_textAttrs = attrs;
      }

      public synchronized void startMonitoring() {
         d_running = true;
         start();
      }

      public synchronized void stopMonitoring() {
         d_running = false;
      }

      @Override
      public void run() {
         BufferedReader read = new BufferedReader(new InputStreamReader(d_stream));

         String line=null;
         try {
            // Stops at the end of the stream or at the first line read after stopMonitoring.
            while (d_running && (line=read.readLine()) != null) {
               println(line);
               Thread.yield();
            }
            read.close();
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            // Cleared on every exit path, including an IOException.
            d_running = false;
         }
      }

      private void println(String text) {
         synchronized (d_lock) {
            try {
               String textln = text+nl;
               d_document.insertString(d_document.getLength(), textln, d_textAttrs);
            } catch (BadLocationException e) {
               // insertString at the current length should not fail; any BadLocationException is
               // dropped, apart from this assert.
               assert(false);
            }
         }
      }
   }
}
