/*
 * Reads and writes saved model files. It also defines the numbered file-format versions that the
 * reader compares against. writeModel is static and streams a model through MerlinOOS. openModel
 * is per instance: it checks the file's version, asks the user before reading a file from a newer
 * version and reads the model. It records whether a topology reset is needed, which
 * isTopologyResetNeeded then reports. Failures come back as IOException, CancelledException, or
 * BadVersionException, whose tooNew flag tells an old file from a newer one.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import melvotra.util.CancelledException;
import melvotra.util.IWarning;
import melvotra.util.TaskProgress;
import melvotra.util.WarningReport;

public class MerlinIO
{
    public static final int FS_OPTIONS = 0x03;
    /** Format version written into the file header */
    public static final int TECI_VERSION = 17;
    /**
     * Formal versions of the saved model file format. The number is parsed
     * from the constant name unless given explicitly; some values carry an
     * additional release label.
     */
    public static enum Version
    {
        /**
         * The name has no trailing digits, so the number is given explicitly; without it parseNum
         * would throw, and an exception from an enum constant's constructor makes class
         * initialization fail.
         */
        VER_ALPHA(0),
        VER_0001,
        VER_0002,
        VER_0003,
        VER_0004,
        VER_0005,
        VER_0006,
        VER_0007,
        VER_0008,
        /**
         * The string argument is only a label stored in version; the number still comes from the
         * name.
         */
        VER_0009("2009.1.0408"),
        VER_0010,
        VER_0011,
        VER_0012("2009.2.1018"),
        VER_0013("Internal"),
        VER_0014("Internal"),
        VER_0015,
        VER_0016("up to 2011.0.0214 (Beta)"),
        VER_0017,
        VER_0018("up through 2011.0.0419 (Beta)"),
        VER_0019,
        VER_0020,
        VER_0021,
        VER_0022,
        VER_0023,
        VER_0024,
        VER_0025,
        VER_0026("2012.1.0802"),
        VER_0027,
        VER_0028,
        VER_0029,
        VER_0030("2013.1.0730"),
        VER_0031,
        VER_0032("2013.1.1011"),
        VER_0033,
        /**
         * Numbers come from the names, so they jump from 33 to 100; getVersion returns null for
         * any value from 34 to 99.
         */
        VER_0100,
        VER_0101,
        VER_0102,
        VER_0103,
        VER_0104,
        VER_0105,
        VER_0106,
        VER_0107,
        VER_0108,
        VER_0109,
        VER_0110,
        VER_0111,
        VER_0112,
        VER_0113,
        VER_0114,
        VER_0115,
        VER_0116,
        VER_0117,
        VER_0118,
        VER_0119,
        VER_0120,
        VER_0121,
        VER_0122,
        VER_0123,
        VER_0124,
        VER_0125,
        VER_0126,
        VER_0127,
        VER_0128,
        VER_0129,
        VER_0130,
        VER_0131,
        VER_0132,
        VER_0133,
        VER_0134,
        VER_0135,
        VER_0136,
        VER_0137,
        VER_0138,
        VER_0139,
        /**
         * curr() returns the last declared constant, so a new version must be appended here to
         * become current.
         */
        VER_0140;
        
        public final String version;
        public final int num;
        
        private Version() throws InvalidParameterException
        {
            this(null,null);
        }
        
        private Version(Integer num)
        {
            this(null,num);
        }
        
        private Version(String version) throws InvalidParameterException
        {
            this(version,null);
        }
        
        private Version(String version, Integer num)
        {
            this.version = version;
            // An explicit number wins; otherwise the trailing digits of the constant name are
            // used, for example VER_0026 gives 26.
            this.num = num != null ? num : parseNum(name());
        }
        
        private static int parseNum(String name) throws InvalidParameterException
        {
            // Scans backwards over trailing digits. For "VER_0009" (length 8), indexes 7 down to 4
            // are digits and index 3 is '_', so idBegin becomes 4 and "0009" parses to 9.
            int idBegin = name.length();
            for (int m = idBegin - 1; m >= 0; --m)
            {
                if (Character.isDigit(name.charAt(m)))
                    continue;
                idBegin = m + 1;
                break;
            }
            // A name that ends in a non-digit leaves idBegin at the length, meaning there are no
            // digits to parse.
            if (idBegin >= name.length())
                throw new InvalidParameterException();
            return Integer.parseInt(name.substring(idBegin));
        }
        
        public static Version curr()
        {
            // Depends on declaration order, not on the largest num.
            return values()[values().length - 1];
        }
        
        public boolean isPrior(Version version)
        {
            // All comparisons use num rather than ordinal, so the gap between 33 and 100 does not
            // affect ordering.
            return this.num < version.num;
        }
        
        public boolean isPrior(int version)
        {
            return this.num < version;
        }
        
        public boolean isVersion(Version version)
        {
            return this.num == version.num;
        }
        
        public boolean isVersion(int version)
        {
            return this.num == version;
        }        
        
        public boolean isLater(Version version)
        {
            return this.num > version.num;
        }
        
        public boolean isLater(int version)
        {
            return this.num > version;
        }
        
        public static Version getVersion(int num)
        {
            // Linear search over all constants; an unknown number gives null, so callers must
            // check the result.
            for (Version ver : values())
                if (ver.num == num) return ver;
            return null;
        }
    }

    /**
     * Set by openModel once a model has been read; it is false until a read on this instance
     * succeeds.
     */
    private boolean d_topologyResetNeeded = false;
    
    public boolean isTopologyResetNeeded()
    {
        return d_topologyResetNeeded;
    }

    public static void writeModel(String filename, MerlinData md) throws IOException
    {
        // Try-with-resources closes the whole stream chain, which flushes buffered output; the
        // MerlinOOS constructor has already written the header before the model.
        try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename))))
        {
            oos.writeModel(md);
        }
    }
    
    public static class OpenResult
    {
        public final MerlinData data;
        /**
         * Warnings collected by the reader while loading the model.
         */
        public final WarningReport<? extends IWarning> warnings;
        
        public OpenResult(MerlinData data,
            WarningReport<? extends IWarning> warnings)
        {
            this.data = data;
            this.warnings = warnings;
        }
    }
    
    public static class BadVersionException extends Exception
    {
        /**
         * True when the file looks newer than this program, false when it is too old.
         */
        public final boolean tooNew;
        
        public BadVersionException(String msg, boolean tooNew)
        {
            super(msg);
            this.tooNew = tooNew;
        }
    }
    
    public OpenResult openModel(Component parent, String filename,
        Consumer<TaskProgress> showSkippableProgress,
        MerlinOIS.DecisionMaker decisions)
        throws IOException, CancelledException, BadVersionException
    {
        // Declared outside the try so that the catch and finally blocks can see it; it stays null
        // if opening the stream fails.
        MerlinOIS ois = null;
        try
        {            
            // Try to open the file
            FileInputStream fis = new FileInputStream(filename);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ois = new MerlinOIS(bis, showSkippableProgress);
            // Ensure the file was created by a compatible version of the program.
            if (!ois.canOpenVersion())
            {
                String msg = String.format(
                    Intl.intl("The file was made with an old version of %s."),
                    "Pathfinder");
                // tooNew is false; the catch block below rethrows this exception unchanged.
                throw new BadVersionException(msg, false);
            }
            // If the file was created by a newer version, notify the user and ask
            // for permission to continue.
            if (ois.isNewer())
            {
                int option = JOptionPane.showConfirmDialog(parent,
                    String.format(Intl.intl(
                        "This file was created with %s, which is newer\n"
                        + "than this version.  Would you like to try to open it anyway?\n"
                        + "NOTE: Some newer features may be lost if the file is resaved."),
                        "Pathfinder " + ois.getRevision()),
                    String.format(Intl.intl("Newer %s File"),
                        "Pathfinder"),
                    JOptionPane.YES_NO_OPTION);
                // Any answer except Yes, including closing the dialog, becomes a
                // CancellationException, which the first catch turns into CancelledException.
                if (option != JOptionPane.YES_OPTION)
                    throw new CancellationException();
            }
            // Read the model from the input stream
            MerlinData md = ois.readModel(decisions);
            // Read only after readModel, so the flag reflects this file.
            d_topologyResetNeeded = ois.isTopologyResetNeeded();
            // Return the model and its warnings
            return new OpenResult(md, ois.getWarnings());
        }
        catch (CancellationException e)
        {
            // Report cancellation as the program's own cancel exception
            throw new CancelledException();
        }
        catch (Throwable t)
        {
            // An old-version rejection is passed on as is
            if (t instanceof BadVersionException)
                throw (BadVersionException)t;
            // If an exception occurs while we're trying to open a file that was
            // written by a newer version of the program, assume the 
            // exception was due to attempting to open a newer file version.
            if ((ois != null) && ois.isNewer())
            {
                // This branch handles any failure once the header has marked the file as newer,
                // including errors inside readModel. The original exception is replaced by this
                // message and is not attached as a cause.
                String msg = String.format(
                    Intl.intl("The file was made with a newer version of %s."),
                    "Pathfinder");
                throw new BadVersionException(msg, true);
            }
            // All other exceptions couldn't be handled in some way specific to
            // attempting to open files of newer versions, so just rethrow
            // original exceptions or add exception to IOException.
            if (t instanceof IOException)
                throw (IOException)t;
            else
                throw new IOException(t);
        }
        finally
        {
            // Close input stream
            if (ois != null)
                try
                {
                    // A failure to close is printed and swallowed, so it cannot replace the
                    // returned result or the exception already in flight.
                    ois.close();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
        }
    }
}
