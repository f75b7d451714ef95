/*
 * Sets up java.util.logging so that records below one level threshold go to one print stream and
 * records at or above it go to another. Both handlers flush after each record and drop
 * FINE-or-lower records from AWT, Swing and sun loggers. Configuring the root or global logger
 * records its lowest level, which tryInitNative later maps to a native severity ordinal. If
 * tryInitNative runs before any init call, that level is still ALL.
 */
package melvotra.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import melvotra.gui.Application;

public class TeciLogging {

    /**
     * These are logger-name prefixes, so "sun" also matches any name that begins with those
     * letters.
     */
    private static final List<String> DISABLE = Arrays.asList("java.awt", "javax.swing", "sun");
    private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());
    private static Level s_minLoggingLevel = Level.ALL;
    
    private static class StreamHandlerWithAutoFlush extends StreamHandler {
        
        public StreamHandlerWithAutoFlush() {
            super();
        }
        
        public StreamHandlerWithAutoFlush(OutputStream out, Formatter formatter) {
            super(out, formatter);
        }
        
        @Override
        public void publish(LogRecord lr) {
            // filter fine messages that match the blacklist
            if (lr.getLevel().intValue() <= Level.FINE.intValue()) {
                // If the logger name is null, the source class name is used instead, so unnamed
                // records can still be matched against the prefixes.
                String name = lr.getLoggerName();
                if (name == null) {
                    name = lr.getSourceClassName();
                }
                if (name != null) {
                    for (String s : DISABLE) {
                        if (name.startsWith(s)) {
                            return;
                        }
                    }
                }
            }
            super.publish(lr);
            // StreamHandler buffers its output, so without this flush, lines could appear late or
            // out of step between the two streams.
            flush(); // Ensure messages are displayed in a timely fashion!
        }
    }
    
    public static void init() {
        init(Application.isVerbose());
    }
    
    public static void init(boolean fine) {
        // The error split stays at WARNING either way, so only the lower bound changes: FINE when
        // the flag is true, CONFIG otherwise.
        init(fine ? Level.FINE : Level.CONFIG);
    }

    public static void init(Level lowestLevel) {
        initToSplitHandler(Logger.getLogger(""), 
                           lowestLevel, 
                           Level.WARNING,
                           getDefaultLogFormat(),
                           System.out,
                           System.err);
    }
    
    public static void initToSplitHandler(final Logger logger, 
                                          final Level errLevelA,
                                          final Level errLevelB,
                                          final Formatter fmt,
                                          final PrintStream out,
                                          final PrintStream err) {

        // 1. Setup limited handlers:
        final Handler outHandler = new StreamHandlerWithAutoFlush(out, fmt);
        outHandler.setLevel(errLevelA);
        // Together with the level, this gives the range errLevelA up to, but not including,
        // errLevelB. With CONFIG and WARNING, an INFO record (800) goes to out, while WARNING
        // (900) fails the filter and appears only on err, so no record prints twice.
        outHandler.setFilter((final LogRecord logRecord) -> logRecord.getLevel().intValue() < errLevelB.intValue());
        
        // Records at errLevelB and above go to the error stream
        final Handler errHandler = new StreamHandlerWithAutoFlush(err, fmt);

        // 2. Error handler only takes records at errLevelB and above:
        errHandler.setLevel(errLevelB);
        
        // 3. Clear the existing handlers to prevent duplicate output:
        for (final Handler logHandler : logger.getHandlers()) {
            // Removing every existing handler means a repeated call replaces the earlier handlers
            // instead of adding more beside them.
            logger.removeHandler(logHandler);
        }

        // The logger's own level discards lower records before they reach the handlers. Child
        // loggers without a level of their own inherit it and pass their records up to these
        // handlers.
        logger.setLevel(errLevelA);
        logger.addHandler(outHandler);
        logger.addHandler(errHandler);
        // Logger.getLogger("") has the empty name, so setting up the root logger takes this
        // branch.
        if (logger.getName() == null || logger.getName().isEmpty() || logger.getName().equals("global")) {
            s_minLoggingLevel = errLevelA;
        }
    }
    
    public static boolean tryInitNative() {
        try {
            // The catch also covers a native method with no loaded implementation, such as an
            // UnsatisfiedLinkError; the cause is logged and false is returned.
            setNativeLevel(toNative(s_minLoggingLevel).ordinal());
            return true;
        } catch (Throwable t) {
            log(LOGGER, t);
            return false;
        }
    }
    
    public static void log(Logger logger, String msg, Throwable err) {
        // The message and the stack trace are logged as two separate SEVERE records.
        logger.log(Level.SEVERE, msg);
        log(logger, err);
    }

    public static void log(Logger logger, Throwable err) {
        //NOTE: Log as severe so it is logged when showing minimum log level
        log(logger, Level.SEVERE, err);
    }
    
    public static void log(Logger logger, Level level, Throwable err) {
        final StringWriter strWriter = new StringWriter();
        final PrintWriter writer = new PrintWriter(strWriter, false);
        // The whole trace, including causes, is written into one string, so it becomes a single
        // log record.
        err.printStackTrace(writer);
        writer.flush();
        logger.log(level, strWriter.toString());
    }   
    
    public static Formatter getDefaultLogFormat() {
        return new SimpleFormatter() {
            private static final String format = "%s %n";

            @Override
            public synchronized String format(final LogRecord lr)
            {
                // Only the raw message and a line separator are printed, with no timestamp, level
                // or logger name.
                return String.format(format, lr.getMessage());
            }
        };
    }

    public static void main(final String[] args) {
        // With FINE and WARNING, FINEST and FINER are dropped, FINE through INFO print to stdout,
        // and WARNING and SEVERE print to stderr. logger2 inherits the root level and matches no
        // disabled prefix, so it prints the same five lines.
        initToSplitHandler(Logger.getLogger(""), Level.FINE, Level.WARNING, getDefaultLogFormat(), System.out, System.err);
        final Logger logger = Logger.getLogger("");
        logger.log(Level.FINEST, "finest");
        logger.log(Level.FINER, "finer");
        logger.log(Level.FINE, "fine");
        logger.log(Level.CONFIG, "config");
        logger.log(Level.INFO, "info");
        logger.log(Level.WARNING, "warning");
        logger.log(Level.SEVERE, "severe");
        
        final Logger logger2 = Logger.getLogger("foo.bar.baz");
        logger2.log(Level.FINEST, "finest");
        logger2.log(Level.FINER, "finer");
        logger2.log(Level.FINE, "fine");
        logger2.log(Level.CONFIG, "config");
        logger2.log(Level.INFO, "info");
        logger2.log(Level.WARNING, "warning");
        logger2.log(Level.SEVERE, "severe");
    }
    
    private enum NativeLevel {
        /**
         * The ordinal is what goes to the native side, so reordering these constants changes the
         * numbers it receives.
         */
        TRACE, DEBUG, INFO, WARNING, ERROR, CRITICAL, OFF;
    }
    
    private static native void setNativeLevel(final int level);
    private static NativeLevel toNative(final Level level) {
        // OFF is checked first by identity because its intValue is the largest, which would
        // otherwise fall into the SEVERE branch.
        if (level == Level.OFF) {
            return NativeLevel.OFF;
        } else if (level.intValue() >= Level.SEVERE.intValue()) {
            return NativeLevel.ERROR;
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            return NativeLevel.WARNING;
        } else if (level.intValue() >= Level.CONFIG.intValue()) {
            return NativeLevel.INFO;
        } else if (level.intValue() >= Level.FINER.intValue()) {
            // FINE (500) and FINER (400) become DEBUG. FINEST (300) and ALL, the starting value of
            // s_minLoggingLevel, fall through to TRACE.
            return NativeLevel.DEBUG;
        } else {
            return NativeLevel.TRACE;
        }
    }
}
