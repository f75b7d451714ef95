package prilenor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import merlin.MerlinPrefs;

import melvotra.util.TeciProps;

/**
 * Entry point for the fplanner server.
 * 
 */
public class Run {

	/**
	 * Initializes the properties, sets some defaults from 
	 * system properties, creates the Server objects, and 
	 * hooks them up to the Api for message processing.
	 * @param args Currently, LOAD command is automatically
	 * called if a property file is specified. 
	 */
	public static void main(String[] args) {
		Config cfg = new Config();
		boolean propsLoaded = false;
		// If the first argument is a properties file, its values are loaded over the defaults. A
		// failed load falls back to the defaults and turns off the automatic "load".
		if (0 < args.length) {
			propsLoaded = load(cfg, args[0]);
		}

		/*
		 * TODO: This may crash if unable to find or read
		 * the properties.
		 */
		TeciProps appPrefs = readPreferences();
		MerlinPrefs.installAlternate(appPrefs);

		if (!propsLoaded) {
			System.out.printf("No props file. Using default ports. LOAD command must be issued manually.%n");
		}

		/*
		 * TODO show these somewhere better.
		 * e.g. log file
		 */
		System.out.printf("%s=%d%n", Config.PORT_SYNC, cfg.getInt(Config.PORT_SYNC));
		System.out.printf("%s=%d%n", Config.PORT_ASYNC, cfg.getInt(Config.PORT_ASYNC));
		System.out.printf("%s=%s%n", Config.PTH_FILE, cfg.getString(Config.PTH_FILE));

		IServer tcpSyncServer;
		tcpSyncServer = new ServerTcp(cfg.getInt(Config.PORT_SYNC), "TCP Server - sync");

		IServer tcpAsyncServer;
		tcpAsyncServer = new ServerTcp(cfg.getInt(Config.PORT_ASYNC), "TCP Server - async");

		Api api = new Api(cfg, appPrefs, tcpSyncServer, tcpAsyncServer);

		new CommThread(api, tcpSyncServer, "TCP sync").start();
		new CommThread(api, tcpAsyncServer, "TCP async").start();

		/*
		 * Create the console server. We need to keep track of this thread so that
		 * the process can be closed when this thread stops. The command isn't processed
		 * by the ServerConsole. It's passed to a CommThread, which is where this thread
		 * gets blocked waiting to finish.
		 * 
		 * (ctor starts thread)
		 */
		ServerConsole console = new ServerConsole();
		Thread consoleInput = new CommThread(api, console, "console");
		consoleInput.start();
		// Queued after the CommThread has started, so "load" is the first command processed unless
		// stdin has already queued lines.
		if (propsLoaded) { console.exec("load"); }

		try {
			// The process lives as long as the console CommThread, whose loop never exits.
			consoleInput.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static TeciProps readPreferences() {
		TeciProps props = new TeciProps();
		String filename = getPropertyFilename("Pathfinder");
		try {
			props.load(new FileInputStream(filename));
		} catch (IOException e) {
			System.out.println("Error retrieving preferences from file: " + filename);
			System.out.println("Using defaults.");
		}
		return props;
	}

	public static String getPropertyFilename(String appName) {
		String dirSep = File.separator;
		//TODO this throws when APPDATA isn't set (e.g. on linux).
		String userHome = System.getenv("APPDATA");
		if (userHome == null) {
			// Throws when APPDATA is unset, so startup stops before any server is created.
			throw new NullPointerException("Unable to locate APPDATA folder.");
		}
		String dir = userHome + dirSep + appName + dirSep + appName + ".props";
		System.out.println("Using properties file: " + dir);
		return dir;
	}

	/**
	 * Load properties from the named file
	 * @param propsFn Name of properties file.
	 * @return true if no exceptions were thrown.
	 */
	private static boolean load(Config cfg, String propsFn) {
		boolean result = true;
		Reader r = null;

		try {
			r = new FileReader(propsFn);
			System.out.printf("Loading properties from: %s%n", propsFn);
			cfg.load(r);
		} catch (Throwable t) {
			t.printStackTrace();
			result = false;
		} finally {
			try {
				// Closing is attempted even when loading fails. A close error is only printed and
				// does not change the result.
				if (r != null) { r.close(); }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
