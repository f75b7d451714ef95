package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Hears all the keyboard and mouse events of a view.
 */
public interface IDeviceListener extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
}
