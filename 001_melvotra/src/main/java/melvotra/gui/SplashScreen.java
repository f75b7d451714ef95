package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The start-up picture, shown in the middle of the screen until the main window opens.
 */
public class SplashScreen
{
	private JWindow d_window;

	public SplashScreen(URL image)
	{
		// With no display, no window is made, and hideSplash does nothing.
		if (GraphicsEnvironment.isHeadless())
			return;
		d_window = new JWindow();
		d_window.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		d_window.pack();
		d_window.setLocationRelativeTo(null);
		d_window.setVisible(true);
	}

	/** The window of the splash, or null once hidden (or when there is no display). */
	public JWindow getWindow()
	{
		return d_window;
	}

	public void hideSplash()
	{
		if (d_window == null)
			return;
		JWindow w = d_window;
		// Cleared at once so that a second call does nothing. The window itself is closed later,
		// on the Swing thread.
		d_window = null;
		SwingUtilities.invokeLater(() -> {
			w.setVisible(false);
			w.dispose();
		});
	}
}
