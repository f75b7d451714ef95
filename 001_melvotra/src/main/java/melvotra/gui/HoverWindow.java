/*
 * Shows a small bordered window in tooltip colours that follows the mouse over one component,
 * appearing while the pointer is inside it and hiding when it leaves. attach registers one
 * listener for both mouse and motion events, and detach removes it and hides the window. Each
 * pointer event updates the stored position, moves the window above and to the right of the
 * cursor, and shows or hides it. Showing is refused while the component's window is not focused,
 * unless forced.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class HoverWindow extends JWindow{
  private final Component d_parent;
  private final MouseAdapter d_mouseListener;
  /**
   * (-1,-1) marks the pointer as outside the component, which hides the window.
   */
  private Point d_mousePos;
  
  public HoverWindow(Component parent){
    this((Window)SwingUtilities.getAncestorOfClass(Window.class, parent), parent);
  }
  
  public HoverWindow(Window window, Component parent){
    super(window);
    
    d_parent = parent;

    Border border = BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.BLACK),
      BorderFactory.createEmptyBorder(2,2,2,2));
    getRootPane().setBorder(border);
    Color color = (Color)UIManager.get("ToolTip.background");
    getContentPane().setBackground(color);
    
    d_mouseListener = new MouseAdapter(){
      @Override
      public void mouseMoved(MouseEvent e) {
        setCursorLocation(e.getLocationOnScreen());
      }
      
      @Override
      public void mouseDragged(MouseEvent e) {
        setCursorLocation(e.getLocationOnScreen());
      }
      
      @Override
      public void mouseExited(MouseEvent e) {
        setCursorLocation(new Point(-1,-1));
      }
      
      @Override
      public void mouseEntered(MouseEvent e) {
        setCursorLocation(e.getLocationOnScreen());
      }
    };
    d_mousePos = new Point(-1,-1);
  }
  
  public Component getAttachedComponent(){
    return d_parent;
  }
  
  public void attach(){
    d_parent.addMouseMotionListener(d_mouseListener);
    d_parent.addMouseListener(d_mouseListener);
  }
  
  public void detach(){
    d_parent.removeMouseListener(d_mouseListener);
    d_parent.removeMouseMotionListener(d_mouseListener);
    setCursorLocation(new Point(-1,-1));
  }
  
  /**
   * With force true, bypasses the focus check in the override below and calls JWindow's setVisible
   * directly.
   */
  public void setVisible(boolean isVisible, boolean force){
    if(force)
      super.setVisible(isVisible);
    else
      this.setVisible(isVisible);
  }
  
  @Override
  public void setVisible(boolean isVisible){
    // Only showing is blocked, and hiding always proceeds; a component with no window ancestor is
    // never blocked.
    if(isVisible){
      Window window = SwingUtilities.getWindowAncestor(d_parent);
      if( (window != null && !window.isFocused()) )
        return;
    }
      
    super.setVisible(isVisible);
  }
  
  protected void setCursorLocation(Point p){
    d_mousePos = p;
    updateLocation();
    
    setVisible(p.x >= 0 && p.y >= 0);
  }
  
  protected void updateLocation(){
    
    Point p = d_mousePos;
    int padding = 5;
    
    // Places the window's bottom-left corner 5 pixels right of and above the cursor; e.g. a cursor
    // at (100,200) with height 30 gives (105,165).
    setLocation(p.x + padding, p.y - padding - getHeight());
    
  }
  
  @Override
  public void pack(){
    super.pack();
    updateLocation();
  }

}
