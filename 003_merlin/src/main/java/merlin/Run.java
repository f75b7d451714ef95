/*
 * Starts the application on the Swing event thread. It builds a plain MerlinApp, or the results
 * test subclass when the iresults system property is set.
 */
package merlin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

public class Run
{
	private static final boolean DEBUG_RESULTS = System.getProperty("iresults") != null;

	public static void main (String[] args)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				if (DEBUG_RESULTS) {
					try {
						// The test class is loaded and constructed by name through reflection, and
						// connect is invoked only after the frame is shown; any failure is just
						// printed.
						Class<?> clazz = Class.forName("merlin.MerlinAppResultsTest");
						Constructor<?> constructor = clazz.getConstructor(String[].class);
						MerlinApp app = (MerlinApp) constructor.newInstance(new Object[] {args});
						app.getMainFrame().setVisible(true);
						Method connectMethod = clazz.getMethod("connect");
						connectMethod.invoke(app);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					MerlinApp app = new MerlinApp(args);
					app.getMainFrame().setVisible(true);
				}
			}
		});
	}
}
