/*
 * Shows lines of text in a read-only styled text pane inside a scroll pane, each line appended at
 * the end of the document in a given style. A document listener moves the caret to the end after
 * each insert, so the view follows the newest line. The text pane sits in a WrapFixer panel at its
 * preferred size, so long lines are not wrapped to the viewport width and the pane scrolls
 * instead. writeText copies the whole text out to a stream.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import melvotra.gui.guiPanel;
import melvotra.util.IdentityHashSet;

/**
 * Scrollable, color-able lines of text.
 */
public class ScrollingConsole extends JScrollPane
{
  /**
   * addLine appends this platform separator to any line that does not already end with it.
   */
  private static final String nl = System.getProperty("line.separator");
  public static final AttributeSet STYLE_DEFAULT = new SimpleAttributeSet();
  static
  {
    StyleConstants.setFontFamily((SimpleAttributeSet) STYLE_DEFAULT, "Monospaced");
  }
  /**
   * Built from STYLE_DEFAULT after the static block above has set its monospaced font, so warnings
   * keep that font and only add red.
   */
  public static final AttributeSet STYLE_WARN = new SimpleAttributeSet(STYLE_DEFAULT);
  static
  {
    StyleConstants.setForeground((SimpleAttributeSet) STYLE_WARN, Color.RED);
  }

  private JTextPane d_textPane;
  private Set<Object> d_updaters;
  
  public ScrollingConsole()
  {
    super();
    setAutoscrolls(true);
    d_updaters = new IdentityHashSet();
    d_textPane = new JTextPane();
    d_textPane.setEditable(false);
    setViewportView(new WrapFixer(d_textPane));
    // Matches the viewport to the text pane, so the area below short content looks like part of
    // the console.
    getViewport().setBackground(d_textPane.getBackground());
    
    //automatically scroll down when new lines are added
    final Document doc = d_textPane.getStyledDocument();
    doc.addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent e)
      {
      }
      
      public void removeUpdate(DocumentEvent e)
      {
      }
      
      public void insertUpdate(DocumentEvent e)
      {
        // Moving the caret to the end after every insertion is what scrolls the view to the newest
        // line.
        d_textPane.setCaretPosition(doc.getLength());
      }
    });
  }
  
  public void writeText(PrintStream ps)
  {
    Document doc = d_textPane.getDocument();
    try
    {
      // Reads from 0 to the current length, which is always a valid range, so the catch is not
      // expected to run.
      ps.print(doc.getText(0, doc.getLength()));
    }
    catch (BadLocationException e)
    {
      e.printStackTrace();
    }
  }
  
  public void addLine(AttributeSet style, String line)
  {
    Document doc = d_textPane.getDocument();
    if(!line.endsWith(nl))
      line = line + nl;
    try
    {
      doc.insertString(doc.getLength(), line, style);
    }
    catch (BadLocationException e)
    {
      //impossible
      e.printStackTrace();
    }
  }
  
  public void addLine(String line)
  {
    addLine(STYLE_DEFAULT, line);
  }
  
  /**
   * Holds the text pane at its preferred size inside the viewport instead
   * of letting it track the viewport's width or height.
   */
  private static class WrapFixer extends guiPanel implements Scrollable
  {
    private JTextPane d_text;
    
    public WrapFixer(JTextPane text)
    {
      super(new BorderLayout());
      d_text = text;
      add(d_text, BorderLayout.NORTH);
    }
    
    /**
     * Returning false for both tracking methods lets the viewport size the panel at its preferred
     * size instead of stretching it to fit, which is what keeps lines unwrapped.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
      return getPreferredSize();
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
      int orientation, int direction)
    {
      return d_text.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }

    @Override
    public boolean getScrollableTracksViewportHeight()
    {
      return false;
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
      return false;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
      int orientation, int direction)
    {
      return d_text.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }
  }
}
