/*
 * Base class for a Swing desktop application, with one process-wide instance reachable through the
 * static getApp(). The full constructor runs startup in a fixed order: it starts the output log
 * and logging, then reads preferences (shared file, then per-user file, then -D command-line
 * overrides). It then applies safe mode, shows an optional splash, loads libraries, sets the look
 * and feel, creates the document and main frame, and installs a numpad-decimal key rewriter. The
 * instance keeps a list of open frames, used for wait cursors, close-all and active-frame lookup,
 * and a command array searched by name. Quitting copies the main frame's geometry into the
 * preferences and stores them to the per-user file before exiting.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import melvotra.Intl;
import melvotra.io.TeciLogging;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

// Abstract class, from which all applications should extend.
// Implements the following:
// 1) Behavior needed for most applications.
// 2) Static accessor "getApp()" which can give any object access to the
// application. This goes against OO best practices, but since it is not
// used everywhere, does not over-come GC, and is logically sound, I figure
// it is not so bad. Besides, the alternatives are all more extreme: ex:
// (Singleton - no help 'cause can't override), or passing the app ref to
// every object (bad).
public abstract class Application
{
	/**
	 * Each of these three flags is read from a system property through theUtil on every call;
	 * nothing is cached here.
	 */
	public static boolean isDebug()
	{
		return theUtil.testSystemProp("debug");
	}

	public static boolean isDev()
	{
		return theUtil.testSystemProp("dev");
	}

	public static boolean isVerbose()
	{
		return theUtil.testSystemProp("verbose");
	}

	/**
	 * Default is true; safe mode forces it to false, and the splash also needs an image and no
	 * "nosplash" system property.
	 */
	public static final TypedProp<Boolean> PROP_SHOWSPLASH
		= new TypedProp<>("ShowSplash", true);

	/**
	 * The -1 defaults mean "no saved size": loadFrameProps uses a saved size only when both width
	 * and height are positive.
	 */
	public static final TypedProp<Integer>
		PROP_SIZE_WIDTH  = new TypedProp<>("Application.size.width", -1),
		PROP_SIZE_HEIGHT = new TypedProp<>("Application.size.height", -1);

	/**
	 * The offsets have no default value, so they can read as null; loadFrameProps centers the
	 * frame when either one is missing.
	 */
	public static final TypedProp<Integer>
		PROP_OFFSET_X = new TypedProp<>("Application.offset.x", Integer.class),
		PROP_OFFSET_Y = new TypedProp<>("Application.offset.y", Integer.class),
		PROP_EXTENDED_STATE
			= new TypedProp<>("Application.extendedState", Frame.NORMAL);

	/**
	 * Safe mode is on when this key is present with any value, even the empty string produced by a
	 * bare "-DSafeMode" argument.
	 */
	public static final String
		PROP_SAFEMODE = "SafeMode";

	public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD
		= new CloseAllFramesCmd();

	public static final AppQuitCommand APP_QUIT_CMD
		= new AppQuitCommand();

	public static final OptionsCmd OPTIONS_CMD
		= new OptionsCmd();

	/**
	 * Passed to the frame's setSize(double) whenever no usable saved size exists.
	 */
	public static final double MAIN_FRAME_RATIO
		= 0.7;

	/**
	 * Bit flag for the constructor's options argument, tested with theUtil.testAny.
	 */
	public static final int
		OPT_NATIVE_LOGGING = 1;

	/**
	 * Captured once, when the class is initialized.
	 */
	private static final GraphicsConfiguration s_defGC =
		GraphicsEnvironment.getLocalGraphicsEnvironment()
		.getDefaultScreenDevice()
		.getDefaultConfiguration();

	private static final Logger LOGGER
		= Logger.getLogger(Application.class.getName());

	/**
	 * Every constructor assigns this, so the most recently constructed instance is the one
	 * getApp() returns.
	 */
	private static Application s_theApp;

	// The main frame which contains the toolbar and menu bar.
	private JFrame d_mainFrame;

	protected TeciProps d_props;

	/**
	 * Starts with only the quit command; addEditor and addCommand replace the array with a new one
	 * instead of changing it in place.
	 */
	private		Command[] d_commands						= {APP_QUIT_CMD};
	/**
	 * getWaitMgrs locks this Vector while copying from it.
	 */
	private		Vector<JFrame> d_frameList				= new Vector<>();
	/**
	 * Stays null until getInstallDir searches for the folder, unless the frame-taking constructor
	 * supplies it.
	 */
	private		String d_installDir;
	private		final ResourcePaths d_resourcePaths;
	// The name of the application.
	private		String d_appName;
	// A reference to the current document object which the app is managing.
	protected	Document d_document;
	// A reference to the current document's main view.
	private		View d_activeView;
	/**
	 * Cleared once the main frame first opens.
	 */
	private		SplashScreen d_splash;
	private		final boolean d_safeMode;

	/**
	 * This constructor uses a frame the caller has already built. It skips the preference files,
	 * logging, look and feel and library loading, starts with an empty TeciProps and never enters
	 * safe mode.
	 */
	public Application(String appName, String installDir, JFrame mainFrame)
	{
		s_theApp = this;
		d_installDir = installDir;

		d_mainFrame = mainFrame;
		d_appName = appName;
		d_resourcePaths = new ResourcePaths(this, "lib");
		d_frameList.add(mainFrame);
		d_safeMode = false;
		d_props = new TeciProps();
	}

	/**
	 * Same as the full constructor, without a splash image.
	 */
	public Application(String name, String[] cmdLineArgs, int options)
	{
		this(name, cmdLineArgs, null, options);
	}

	// Constructor is responsible for calling all initialization methods which
	// must take place before the main frame of the application is shown.
	public Application(String name, String[] cmdLineArgs,
		URL splashImg, int options)
	{
		// A shutdown hook is registered only when OutputLog.begin reports true, so OutputLog.end
		// runs at JVM exit.
		if (OutputLog.begin(name))
			Runtime.getRuntime().addShutdownHook(new Thread(OutputLog::end));

		TeciLogging.init();
		s_theApp = this;
		d_appName = name;
		d_installDir = null;

		d_resourcePaths = new ResourcePaths(this, "lib");
		// Preferences must be loaded before updatePreferences writes to d_props, so command-line
		// values override the files.
		readPreferences();
		updatePreferences(cmdLineArgs);
		d_safeMode = d_props.getProperty(PROP_SAFEMODE) != null;
		if (d_safeMode)
		{
			LOGGER.log(Level.INFO, "Starting in SAFE MODE");
			// The key is removed once read; loadSafeModeProps then overrides other settings before
			// the splash decision below uses them.
			d_props.remove(PROP_SAFEMODE);
			loadSafeModeProps(d_props);
		}

		boolean showSplash = splashImg != null
			&& d_props.getBoolean(PROP_SHOWSPLASH)
			&& System.getProperty("nosplash") == null;
		d_splash = showSplash ? new SplashScreen(splashImg) : null;

		// Runs before the frame is built, so libraries are loaded before the program takes any
		// input.
		loadLibraries();
		if (theUtil.testAny(options, OPT_NATIVE_LOGGING))
			TeciLogging.tryInitNative();

		// The Metal theme is set first; it only shows when the chosen look and feel is Metal.
		MetalLookAndFeel.setCurrentTheme(new guiTheme());
		// The "lafpackage" system property overrides the platform look and feel; if setting it
		// fails, the error is logged and startup continues.
		final String lafName = System.getProperty("lafpackage",
			UIManager.getSystemLookAndFeelClassName());
		try
		{
			LOGGER.log(Level.CONFIG, "Using LaF class name: " + lafName);
			UIManager.setLookAndFeel(lafName);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}

		// Create the main frame of the application.
		d_document = createDocument();
		// createDocument runs first so subclasses can have the document ready, and
		// createDefaultFrame replaces d_mainFrame with a new guiFrame.
		createDefaultFrame();

		// One-shot listener: on the main frame's first open it hides the splash and then removes
		// itself.
		d_mainFrame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				if (d_splash != null)
				{
					d_splash.hideSplash();
					d_splash = null;
				}
				d_mainFrame.removeWindowListener(this);
			}
		});

		// Install the decimal replacer.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Installed later on the event thread, so it is in place before key events are
				// handled.
				KeyEventDispatcher dispatcher = new DecimalReplacer();
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.addKeyEventDispatcher(dispatcher);
			}
		});
	}

	// This class listens for the numpad decimal key strokes and converts to the
	// default decimal (ex decimal or comma, whichever the default is for the
	// system). WARNING: no auto-plugin mechanism - remove code if occasionally
	// need to enter a different character for decimal.
	private static class DecimalReplacer
		implements KeyEventDispatcher
	{
		/**
		 * Set when the numpad decimal key is pressed and cleared by any other key press or by
		 * releasing that key; KEY_TYPED events in between get this character. For example, where
		 * the locale's separator is a comma, the numpad key types ",".
		 */
		private Character d_currentChar = null;

		@Override
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			switch (e.getID())
			{
			case KeyEvent.KEY_TYPED:
				if (d_currentChar != null)
					e.setKeyChar(d_currentChar);
				break;
			case KeyEvent.KEY_PRESSED:
				if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
					d_currentChar = getDecimalSep();
				else
					d_currentChar = null;
				break;
			case KeyEvent.KEY_RELEASED:
				if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
					d_currentChar = null;
				break;
			}
			// Returning false lets the event go on through normal dispatch, carrying the replaced
			// character.
			return false;
		}

		/**
		 * Read on each keypress from the current default locale's DecimalFormat symbols, so a
		 * locale change takes effect without a restart.
		 */
		private static char getDecimalSep()
		{
			NumberFormat nf = NumberFormat.getInstance();
			DecimalFormatSymbols symbols
				= ((DecimalFormat) nf).getDecimalFormatSymbols();
			return symbols.getDecimalSeparator();
		}
	}

	public SplashScreen getSplash()
	{
		return d_splash;
	}

	public boolean isSafeMode()
	{
		return d_safeMode;
	}

	/**
	 * Subclasses can override this to add more safe-mode settings; the base version only disables
	 * the splash.
	 */
	protected void loadSafeModeProps(TeciProps props)
	{
		props.set(PROP_SHOWSPLASH, false);
	}

	// Loads external libraries such as native libraries. Called
	// before the default frame is created - generally before the
	// program can read any input.
	protected abstract void loadLibraries();

	/**
	 * System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, in which
	 * case the second log line is not reached.
	 */
	public static void loadLib(String libName)
	{
		LOGGER.log(Level.CONFIG, "loading native library " + libName + "...");
		System.loadLibrary(libName);
		LOGGER.log(Level.CONFIG, libName + " loaded.");
	}

	/**
	 * APP_QUIT_CMD is set as the close command, so closing the main frame quits the application;
	 * saved geometry is applied before the menu bar is attached.
	 */
	private void createDefaultFrame()
	{
		guiFrame mainFrame = new guiFrame();
		d_frameList.add(mainFrame);
		mainFrame.setTitle(d_appName);
		mainFrame.setCloseCommand(APP_QUIT_CMD);
		loadFrameProps(mainFrame);

		mainFrame.setJMenuBar(createMenuBar());
		d_mainFrame = mainFrame;
	}

	/**
	 * Unions the bounds of every configuration of every screen device; for example, two 1920x1080
	 * screens side by side give 3840x1080. If the result has zero width or height, the primary
	 * screen size is used instead.
	 */
	public static Rectangle getVirtualBounds()
	{
		Rectangle virtualBounds = new Rectangle();
		GraphicsEnvironment ge = GraphicsEnvironment.
			getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (GraphicsDevice gd : gs)
		{
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for (GraphicsConfiguration gci : gc)
				virtualBounds = virtualBounds.union(gci.getBounds());
		}
		if (virtualBounds.width == 0 || virtualBounds.height == 0)
		{
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			return new Rectangle(d);
		}
		else
			return virtualBounds;
	}

	/**
	 * A saved size is clamped to the virtual desktop; for example, 5000x900 on a 3840x1080 desktop
	 * becomes 3840x900. Saved offsets are clamped to 0 through desktop size minus frame size; for
	 * example, x=3500 with a 1000-wide frame on 3840 becomes 2840.
	 */
	protected void loadFrameProps(guiFrame frame)
	{
		Integer	offx = d_props.get(PROP_OFFSET_X),
				offy = d_props.get(PROP_OFFSET_Y);
		int		width = d_props.getInt(PROP_SIZE_WIDTH),
				height = d_props.getInt(PROP_SIZE_HEIGHT),
				extendedState = d_props.getInt(PROP_EXTENDED_STATE);

		// Computed lazily and at most once, because both the size step and the location step may
		// need it.
		Rectangle globalBounds = null;

		if (width > 0 && height > 0)
		{
			if (globalBounds == null)
				globalBounds = getVirtualBounds();

			width = Math.min(globalBounds.width, width);
			height = Math.min(globalBounds.height, height);

			// After clamping, a non-positive size falls back to the ratio.
			if (width > 0 && height > 0)
				frame.setSize(width, height);
			else
				frame.setSize(MAIN_FRAME_RATIO);
		}
		else
			frame.setSize(MAIN_FRAME_RATIO);

		if (offx != null && offy != null)
		{
			if (globalBounds == null)
				globalBounds = getVirtualBounds();

			int maxx = globalBounds.width - frame.getSize().width;
			int maxy = globalBounds.height - frame.getSize().height;
			int minx = 0;
			int miny = 0;

			if (offx < minx)
				offx = minx;
			else if (offx > maxx)
				offx = maxx;

			if (offy < miny)
				offy = miny;
			else if (offy > maxy)
				offy = maxy;

			frame.setLocation(offx, offy);
		}
		else
			frame.center();

		// The extended state (default Frame.NORMAL) is applied after size and location.
		frame.setExtendedState(extendedState);
	}

	/**
	 * When the frame reports no last bounds, only the extended state is written, so the previously
	 * saved geometry remains.
	 */
	protected void saveFrameProps(guiFrame frame)
	{
		if (frame == null)
			return;

		guiFrame.FrameProps props = frame.getFrameProps();

		Rectangle bounds = props.lastBounds;

		if (bounds != null)
		{
			d_props.set(PROP_OFFSET_X, bounds.x);
			d_props.set(PROP_OFFSET_Y, bounds.y);
			d_props.set(PROP_SIZE_WIDTH, bounds.width);
			d_props.set(PROP_SIZE_HEIGHT, bounds.height);
		}

		d_props.set(PROP_EXTENDED_STATE, props.lastExtendedState);
	}

	public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}

	public JFrame getMainFrame()
	{
		return d_mainFrame;
	}

	public String getAppName()
	{
		return d_appName;
	}

	@Override
	public String toString()
	{
		return getAppName();
	}

	/**
	 * addFrame copies the main frame's icons, so it needs d_mainFrame to be set.
	 */
	public guiFrame createFrame()
	{
		guiFrame frame = new guiFrame();
		addFrame(frame);
		return frame;
	}

	public void addFrame(JFrame frame)
	{
		frame.setIconImages(d_mainFrame.getIconImages());
		d_frameList.add(frame);
	}

	public void addEditor(Editor ed)
	{
		Command[] commands = ed.getCommands();
		// The editor's commands are combined with the current array through Command.merge.
		d_commands = Command.merge(d_commands, commands);
	}

	/**
	 * Duplicates are not checked; a command with an existing name is still appended.
	 */
	public void addCommand(Command c)
	{
		List<Command> v = new ArrayList<>(Arrays.asList(d_commands));
		v.add(c);
		d_commands = (Command[]) v.toArray(new Command[v.size()]);
	}

	public void loadMenu(String menuFile)
	{
	}

	public void loadToolbar(String menuFile)
	{
	}

	public void setActiveView(View view)
	{
		d_activeView = view;
	}

	public View getActiveView()
	{
		return d_activeView;
	}

	/**
	 * The scan does not stop at the first match, so when names repeat the last match wins; returns
	 * null when no command has the name.
	 */
	public Command getCommand(String name)
	{
		Command cmd = null;
		for (int i = 0; i < d_commands.length; i++)
		{
			if (d_commands[i].name().equals(name))
				cmd = d_commands[i];
		}
		return cmd;
	}

	public void createView(Document doc)
	{
	}

	public Document createDocument()
	{
		return null;
	}

	public Document getDocument()
	{
		return d_document;
	}

	// Displays a message window with text info about the occurrence
	// of an error.
	public void error(String message)
	{
		error(getAppName(), message);
	}

	// Displays a message window with text info about the occurrence
	// of an error.
	public void error(guiError error)
	{
		error(getAppName(), error);
	}

	/**
	 * Wraps the plain message in an anonymous guiError so that all overloads share the dialog code
	 * below.
	 */
	public void error(String title, String message)
	{
		error(title, new guiError()
		{
			@Override
			public String getMessage()
			{
				return message;
			}
		});
	}

	/**
	 * The dialog is shown on the event thread; from other threads, invokeAndWait blocks the caller
	 * until the modal dialog is dismissed.
	 */
	public void error(final String title, final guiError error)
	{
		Runnable showMessage = new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane.showMessageDialog(d_mainFrame,
					error.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			}
		};

		try
		{
			if (SwingUtilities.isEventDispatchThread())
				showMessage.run();
			else
				SwingUtilities.invokeAndWait(showMessage);
		}
		catch (Exception ex)
		{
		}
	}

	public void error(int errorNum)
	{
	}

	public final void quit() throws Exception
	{
		throw new Exception("This method is gone. Use the other quit() method now.");
	}

	// Saves preferences and keyboard accelerators, then exits the application.
	public void quit(boolean allowCancel)
	{
		assert EventQueue.isDispatchThread();

		savePreferences();
		saveKeyboardAccelerators();
		System.exit(0);
	}

	public static Application getApp()
	{
		return s_theApp;
	}

	public static GraphicsConfiguration getDefaultGraphicsConfiguration()
	{
		return s_defGC;
	}

	/**
	 * The copy is made while holding the Vector's own lock, which blocks concurrent add and
	 * remove; frames without a manager are skipped. performWaitOp then applies its operation to
	 * the copy outside the lock.
	 */
	public List<WaitCursorMgr> getWaitMgrs()
	{
		List<WaitCursorMgr> mgrs;
		synchronized (d_frameList)
		{
			mgrs = new ArrayList<>(d_frameList.size());
			for (JFrame frame : d_frameList)
			{
				WaitCursorMgr mgr = guiUtil.getWaitMgr(frame);
				if (mgr != null)
					mgrs.add(mgr);
			}
		}
		return mgrs;
	}

	public void performWaitOp(Consumer<WaitCursorMgr> op)
	{
		getWaitMgrs().stream().forEach(op);
	}

	public void beginWaitCursor()
	{
		performWaitOp(mgr -> mgr.beginWaitCursor());
	}

	public void beginWaitCursor(boolean delay)
	{
		performWaitOp(mgr -> mgr.beginWaitCursor(delay));
	}

	public void beginWaitCursor(int delay)
	{
		performWaitOp(mgr -> mgr.beginWaitCursor(delay));
	}

	public boolean isInputBlocking(Component c)
	{
		WaitCursorMgr mgr = guiUtil.getWaitMgr(c);
		// A component with no wait manager is treated as not blocked.
		return mgr != null ? mgr.isInputBlocked() : false;
	}

	public void endWaitCursor()
	{
		performWaitOp(mgr -> mgr.endWaitCursor());
	}

	public void removeFrame(JFrame frame)
	{
		d_frameList.remove(frame);
	}

	/**
	 * Returns the first guiFrame showing the active view, or the main frame if there is none. When
	 * no view is active, a guiFrame whose view is null matches.
	 */
	public JFrame getActiveFrame()
	{
		for (JFrame frame : d_frameList)
		{
			if (frame instanceof guiFrame
					&& ((guiFrame) frame).getView() == d_activeView)
				return frame;
		}
		return d_mainFrame;
	}

	public void saveKeyboardAccelerators()
	{
	}

	/**
	 * The main frame's geometry is copied into d_props first so that it is stored. The target is
	 * the per-user file, and its folder is created if missing; an IOException is logged instead of
	 * being raised.
	 */
	public void savePreferences()
	{
		if (d_mainFrame instanceof guiFrame)
			saveFrameProps((guiFrame) d_mainFrame);

		String filename = getPropertyFilename();
		try
		{
			File f = new File(filename);
			File parent = f.getParentFile();
			if (parent.exists() == false)
			{
				boolean madeDirs = parent.mkdirs();
				if (madeDirs == false)
					throw new FileNotFoundException("Unable to create folder: " + parent);
			}
			OrderedProperties orderedProps = new OrderedProperties(d_props);
			orderedProps.store(new FileOutputStream(filename), null);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Error saving preferences to file: "
				+ filename);
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
	}

	/**
	 * Any IOException, including the one raised when neither preference file exists, leaves an
	 * empty TeciProps with no defaults.
	 */
	public void readPreferences()
	{
		try
		{
			d_props = loadPreferences(d_appName);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.INFO, "Error retrieving preferences: "
				+ e.getMessage());
			// Use defaults for all preferences.
			LOGGER.log(Level.INFO, "Using default preferences.");
			d_props = new TeciProps(null);
		}
	}

	/**
	 * The shared file under PROGRAMDATA is loaded into the defaults object and the per-user file
	 * into the object returned, so local values take precedence. An IOException is raised only
	 * when neither file exists.
	 */
	protected static TeciProps loadPreferences(String appName)
		throws IOException
	{
		// The shared preferences serve as defaults for the local ones.
		TeciProps sharedProps = new TeciProps(null);
		String sharedPropsFilename = getPrefsProgramDataFilename(appName);
		File sharedPropsFile = new File(sharedPropsFilename);
		if (sharedPropsFile.exists())
			sharedProps.load(new FileInputStream(sharedPropsFile));
		TeciProps localProps = new TeciProps(sharedProps);

		String localPropsFilename = getPrefsFilename(appName);
		File localPropsFile = new File(localPropsFilename);
		if (localPropsFile.exists())
			localProps.load(new FileInputStream(localPropsFile));

		if (!localPropsFile.exists() && !sharedPropsFile.exists())
			throw new IOException();
		return localProps;
	}

	/**
	 * Only "-D" arguments are used. "-Dname=value" sets a value and "-Dname" sets an empty string;
	 * "-Da=b=c" splits into three parts and is ignored.
	 */
	public void updatePreferences(String[] cmdLineArgs)
	{
		for (int i = 0; i < cmdLineArgs.length; i++)
		{
			String arg = cmdLineArgs[i];
			if (arg.startsWith("-D"))
			{
				String[] props = arg.substring(2).split("=");
				if (props.length == 1)
					d_props.setProperty(props[0], "");
				else if (props.length == 2)
					d_props.setProperty(props[0], props[1]);
			}
		}
	}

	public String getPreference(String name)
	{
		return d_props.getProperty(name);
	}

	/**
	 * Returns null both for a missing preference and for one that does not parse as an int.
	 */
	public Integer getIntPreference(String name)
	{
		String pref = getPreference(name);
		if (pref == null)
			return null;

		try
		{
			int value = Integer.parseInt(pref);
			return value;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean getBooleanPreference(String name)
	{
		// Boolean.valueOf gives true only for "true", ignoring case, and false for null or any
		// other text.
		return Boolean.valueOf(getPreference(name));
	}

	public TeciProps getPrefs()
	{
		return d_props;
	}

	public void setPreference(String name, String value)
	{
		d_props.setProperty(name, value);
	}

	public void setBooleanPreference(String name, boolean value)
	{
		setPreference(name, Boolean.valueOf(value).toString());
	}

	public String getWorkingDir()
	{
		return getPreference("WorkingDir");
	}

	public void setWorkingDir(String dir)
	{
		setPreference("WorkingDir", dir);
	}

	/**
	 * Walks the frame list backward, so removing later entries during the loop does not shift the
	 * indices still to visit. The main frame is skipped; the first frame that refuses to close
	 * stops the loop and sets d_breakCommandChain.
	 */
	public static class CloseAllFramesCmd
		extends AbstractCommand
	{
		public CloseAllFramesCmd()
		{
			super("Close all windows", "");
		}

		@Override
		public void execute()
		{
			super.execute();
			Application app = Application.getApp();
			int max = app.d_frameList.size();
			for (int i = max - 1; i >= 0; i--)
			{
				JFrame frame = (JFrame) app.d_frameList.get(i);
				if (frame != app.d_mainFrame && frame instanceof guiFrame
					&& !((guiFrame) frame).close())
				{
					d_breakCommandChain = true;
					break;
				}
			}
		}
	}

	/**
	 * Runs quit(true) on the shared application instance.
	 */
	public static class AppQuitCommand
		extends CommandAction
	{
		public AppQuitCommand()
		{
			super(Intl.intl("Exit"), "");
			putValue(SHORT_DESCRIPTION, "Exit");
			putValue(LONG_DESCRIPTION, "Exit the application.");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			Application.getApp().quit(true);
		}
	}

	/**
	 * Always reports itself disabled, and execute does nothing.
	 */
	public static class OptionsCmd
		extends AbstractCommand
	{
		public OptionsCmd()
		{
			super("Options...", "graphics/Preferences16.gif");
		}

		@Override
		public void execute()
		{
		}

		@Override
		public boolean isEnabled()
		{
			return false;
		}

		@Override
		public String helpText()
		{
			return "Edit application options.";
		}
	}

	public String getResourceFile(String relativeFile)
	{
		return d_resourcePaths.get(relativeFile);
	}

	public ResourcePaths getResourcePaths()
	{
		return d_resourcePaths;
	}

	/**
	 * The per-user file name is built from the APPDATA directory and logged on each call.
	 */
	protected String getPropertyFilename()
	{
		String dir = getPrefsFilename(getAppDataDir(), getAppName());
		LOGGER.log(Level.INFO, "Using properties file: " + dir);
		return dir;
	}

	/**
	 * The directory must end with a separator, as getEnvDir's results do; for example,
	 * "<APPDATA>\App\" and "App" give "<APPDATA>\App\App.props".
	 */
	public static String getPrefsFilename(String appDataDir, String appName)
	{
		return appDataDir + appName + ".props";
	}

	public static String getPrefsFilename(String appName)
	{
		return getPrefsFilename(getAppDataDir(appName), appName);
	}

	public static String getPrefsProgramDataFilename(String appName)
	{
		// The shared preference file lives under PROGRAMDATA, in a folder named after the
		// application.
		return getPrefsFilename(getEnvDir(appName, "PROGRAMDATA"), appName);
	}

	public String getAppDataDir()
	{
		return getAppDataDir(getAppName());
	}

	public static String getAppDataDir(String appName)
	{
		return getEnvDir(appName, "APPDATA");
	}

	public String getProgramDataDir()
	{
		return getProgramDataDir(getAppName());
	}

	/**
	 * Builds ALLUSERSPROFILE + "Application Data" + appName, with a trailing separator.
	 */
	public String getProgramDataDir(String appName)
	{
		return getEnvDir("Application Data" + File.separator + appName,
			"ALLUSERSPROFILE");
	}

	/**
	 * Returns the variable's value, the appName segment and a trailing separator. An unset
	 * variable throws NullPointerException, which readPreferences does not catch, since it handles
	 * only IOException.
	 */
	private static String getEnvDir(String appName, String envKey)
	{
		final String dirSep = File.separator;
		String env = System.getenv(envKey);
		if (env == null)
			throw new NullPointerException("Unable to locate APPDATA folder.");
		return env + dirSep + appName + dirSep;
	}

	public abstract boolean isInstallFolder(File dir);

	/**
	 * The code-source path is URL-decoded (for example "%20" becomes a space). For a jar, the
	 * search starts in the jar's folder; otherwise it starts in the class's package folder, such
	 * as install/classes/melvotra/gui. It then walks up through each parent until isInstallFolder
	 * accepts one, returning null if none does.
	 */
	private String findInstallFolder()
	{
		String applicationDir = getClass().getProtectionDomain()
			.getCodeSource().getLocation().getPath();

		LOGGER.log(Level.INFO, "Code Source: " + applicationDir);
		try
		{
			applicationDir = URLDecoder.decode(applicationDir, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}

		if (applicationDir.endsWith(".jar"))
		{
			applicationDir = new File(applicationDir).getParent();
		}
		else
		{
			// In an IDE or unpacked; should match following structure:
			// install\classes\
			// install\lib\
			applicationDir = applicationDir
				+ getClass().getName().replace('.', '/');
			applicationDir = new File(applicationDir).getParent();
		}

		File currentDir = new File(applicationDir);
		while (currentDir != null)
		{
			if (isInstallFolder(currentDir))
				return currentDir.getPath();
			currentDir = currentDir.getParentFile();
		}
		return null;
	}

	/**
	 * The result is cached; a null result is not, so every later call searches again.
	 */
	public String getInstallDir()
	{
		if (d_installDir == null)
		{
			d_installDir = findInstallFolder();
			LOGGER.log(Level.INFO, "Install Folder: " + d_installDir);
		}
		return d_installDir;
	}
}
