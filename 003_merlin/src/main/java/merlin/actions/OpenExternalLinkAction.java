/*
 * Opens the first of several fallback targets, files or URLs, that the desktop can handle. Targets
 * are tried in the order given and the loop stops at the first success. If every attempt fails,
 * the first exception is shown in an error dialog through md.ui. An empty target list attempts
 * nothing and reports nothing.
 */
package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class OpenExternalLinkAction extends AMerlinOp
{
    public static enum Type
    {
        URL,
        FILE
    }
    
    private final Type d_type;
    private final Collection<String> d_targets;

    public OpenExternalLinkAction(Type type, String... target)
    {
        d_type = type;
        // Arrays.asList returns a fixed-size list backed by the varargs array.
        d_targets = Arrays.asList(target);
    }
    
    public Collection<String> getTargets()
    {
        return d_targets;
    }
    
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // A one-element array, so the anonymous Runnable below can read the stored exception.
        Exception[] caughtException = new Exception[] { null };

        for (String target : d_targets)
        {
            try
            {
                if (d_type == Type.FILE)
                {
                    Desktop.getDesktop().open(new File(target));
                }
                else
                {
                    Desktop.getDesktop().browse(URI.create(target));
                }

                System.out.println("Opened " + target);
                // Clearing on success means a working later target suppresses the error from an
                // earlier failed one.
                caughtException[0] = null;
                break;
            }
            catch (Exception e)
            {
                // Only the first failure is kept for the message.
                if (caughtException[0] == null)
                    caughtException[0] = e; // but continue to try to open other targets
            }
        }
        
        if (caughtException[0] != null)
        {
            Runnable showError = new Runnable()
            {
                @Override
                public void run()
                {
                    JFrame mainFrame = app.getMainFrame();
                    caughtException[0].printStackTrace();

                    JOptionPane.showMessageDialog(mainFrame,
                            caughtException[0].getLocalizedMessage(),
                            Intl.intl("Error Opening Link"), JOptionPane.ERROR_MESSAGE);
                }
            };

            // The dialog is shown only when every target failed.
            md.ui(showError);
        }
    }
}
