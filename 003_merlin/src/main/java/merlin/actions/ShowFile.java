/*
 * Opens a file derived from the current model's file name with the program that the operating
 * system associates with its extension. Each of the three hooks builds a ShowFile around a
 * different IFilename that maps the model's folder and root name to a summary, performance or PDF
 * report file. When the model has no file name or the derived file does not exist, a message asks
 * whether the simulation has been run.
 */
package merlin.actions;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.Win32;

public class ShowFile extends AMerlinOp {
    /**
     * Maps the model file's parent folder and root name to the file to open.
     */
    private static interface IFilename {
        File get( File parentFile, String rootFn );
    }

    public static final UIHook SHOW_SUMMARY_HOOK
        = new UIHook( new ShowFile( new IFilename() {
                    public File get( File parentFile, String rootFn ) {
                        return FileUtil.getSummaryFn( parentFile, rootFn );
                    }
            } ),
            Intl.intl( "Show Summary File" ) );

    public static final UIHook SHOW_PERFORMANCE_HOOK
            = new UIHook( new ShowFile( new IFilename() {
                public File get( File parentFile, String rootFn ) {
                    return FileUtil.getPerformanceFn( parentFile, rootFn );
                }
            } ),
            Intl.intl( "Show Performance File" ) );

    public static final UIHook SHOW_REPORT_HOOK
            = new UIHook( new ShowFile( new IFilename() {
                public File get( File parentFile, String rootFn ) {
                    return FileUtil.getReportFn( parentFile, rootFn );
                }
            } ),
            Intl.intl( "Show PDF Report" ),
            1 );

    private final IFilename d_filename;

    public ShowFile(IFilename fn) {
        super();
        d_filename = fn;
    }

    /**
     * Returns null while the model has never been given a file name, which run treats the same as
     * a missing file.
     */
    private File getDefaultFile( MerlinData md ) {
        if( md.filename != null ) {
            File f = new File( md.filename );
            String rootFn = InfernoUtil.rootFn( f.getPath() );
            return d_filename.get( f.getParentFile(), rootFn );
        } else {
            return null;
        }
    }

    @Override
    public void run( MerlinApp app, MerlinData md ) {
        final File file = getDefaultFile( md );
        if( ( file != null ) && file.exists() ) {
            try {
                Win32.launchViaExtension( file );
            } catch (IOException e) {
                // Launch failures are only printed to the error stream; the user sees no message.
                e.printStackTrace();
            }
        } else {
            final String msg = Intl.intl( "Unable to locate file. Have you run the simulation?" );
            JOptionPane.showMessageDialog( app.getMainFrame(), msg );
        }
    }
}
