package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActionErrorDialog;
import merlin.gui.PropPanel;

import melvotra.gui.CrashCatcher;
import melvotra.gui.WaitCursorMgr;
import melvotra.gui.guiUtil;

/**
 * Client data, to be mapped to user interface components.
 */
public class UIHook extends AbstractAction implements PropertyChangeListener {

	/**
	 * Is the current op an UI event that will go modal (vs just resetting the UI event queue)
	 */
	public static final int EVENT_OP = 0x01;

	/**
	 * Is the event is an op that requires waiting?
	 */
	public static final int WAIT_FOR_OP = 0x02;

	/**
	 * Do we want to retain all non-modal operations (and not cancel them). This
	 * is true for programmatically start operations.
	 */
	public static final int RETAIN_MODELESS_OPS = 0x04;

	/**
	 * If the name passed to the UIHook constructor looks like a special format
	 * (PELT ops, for example), we can avoid parsing it by doing this.
	 */
	public static final int SKIP_NAME_PARSE = 0x08;

	/**
	 * Do not commit pending property panel changes.
	 */
	public static final int SKIP_PROP_COMMIT = 0x10;

	/**
	 * If this is the current op is pending, then reject additional ops spawned by this UIHook.
	 */
	public static final int SKIPPABLE = 0x20;

	/**
	 * Run this task in the background.  For example, this task shouldn't cancel existing modeless operations.
	 */
	public static final int BACKGROUND = 0x40;

	/**
	 * Static storage for the op executor and mutex
	 */
	private static final Executor s_executor = new Executor();

	/**
	 * Pre operations. These run before every operation (unless it sets the BACKGROUND condition)
	 */
	private static final List<MerlinOp> s_preOps = Collections.synchronizedList(new ArrayList<MerlinOp>());

	/**
	 * Bitmask describing options for the operation.
	 * @see #EVENT_OP
	 * @see #WAIT_FOR_OP
	 * @see #RETAIN_MODELESS_OPS
	 * @see #SKIP_NAME_PARSE
	 * @see #SKIP_PROP_COMMIT
	 * @see #SKIPPABLE
	 * @see #BACKGROUND 
	 */
	private final int d_options;

	/**
	 * Callback
	 */
	private final MerlinOp d_callback;

	/**
	 * Mnemonic register key
	 */
	private int mnemonicKey = -1;

	/**
	 * Collection of user interface components to which this was mapped. Used
	 * when modifying the accelerator key so that we can do the appropriate
	 * input=>action mapping in the correct inputmap for each of the components.
	 */
	private final Collection<JComponent> d_uiElements = new HashSet<>();

	/**
	 *
	 * @see #EVENT_OP
	 * @see #WAIT_FOR_OP
	 * @see #RETAIN_MODELESS_OPS
	 * @see #SKIP_NAME_PARSE
	 * @see #SKIP_PROP_COMMIT
	 * @see #SKIPPABLE
	 */
	public UIHook(MerlinOp callback, String name) {
		this(callback, name, null);
	}

	/**
	 *
	 * @see #EVENT_OP
	 * @see #WAIT_FOR_OP
	 * @see #RETAIN_MODELESS_OPS
	 * @see #SKIP_NAME_PARSE
	 * @see #SKIP_PROP_COMMIT
	 * @see #SKIPPABLE
	 */
	public UIHook(MerlinOp callback, String name, int options) {
		this(callback, name, null, options);
	}

	/**
	 * Constructor with an icon and no options.
	 *
	 * @param callback the callback which will actually do the operation
	 * @param name the description of the action for use in gui labels,
	 * accelerators, and descriptions
	 * @param ico icon to use
	 *
	 * @see #EVENT_OP
	 * @see #WAIT_FOR_OP
	 * @see #RETAIN_MODELESS_OPS
	 * @see #SKIP_NAME_PARSE
	 * @see #SKIP_PROP_COMMIT
	 * @see #SKIPPABLE
	 */
	public UIHook(MerlinOp callback, String name, Icon ico) {
		this(callback, name, ico, 0);
	}

	/**
	 * Full constructor.
	 *
	 * @param callback the callback which will actually do the operation
	 * @param name the description of the action for use in gui labels,
	 * accelerators, and descriptions
	 * @param ico icon to use
	 * @param options
	 *
	 * @see #EVENT_OP
	 * @see #WAIT_FOR_OP
	 * @see #RETAIN_MODELESS_OPS
	 * @see #SKIP_NAME_PARSE
	 * @see #SKIP_PROP_COMMIT
	 * @see #SKIPPABLE
	 */
	public UIHook(MerlinOp callback, String name, Icon ico, int options) {
		super(name, ico);
		if (test(options, SKIP_NAME_PARSE)) {
			putValue(NAME, name);
		} else {
			initFromName(this, name);
		}
		d_callback = callback;
		d_options = options;
		// The initial state is copied from the callback. Later changes arrive through
		// propertyChange.
		super.setEnabled(d_callback.isEnabled());
		d_callback.addPropertyChangeListener(this);
	}

	/**
	 * Run when the {@code d_callback} call back fires an "ENABLED_CHANGED"
	 * property change. Mirrors the callback's enabled state onto this action
	 * to provide visual feedback to the user.
	 *
	 * @param evt {@inheritDoc }
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("ENABLED_CHANGED")) {
			//Use the parent class's setEnabled() so the change isn't pushed back to the callback.
			super.setEnabled((boolean) evt.getNewValue());
		}
	}

	/**
	 * Set the localized name of this menu item.
	 */
	public void setName(String name) {
		putValue(NAME, name);
	}

	/**
	 * Set the short description of this menu item.
	 */
	public void setShortDesc(String desc) {
		putValue(SHORT_DESCRIPTION, desc);
	}

	/**
	 * Set the long description of this menu item.
	 */
	public void setLongDesc(String desc) {
		putValue(LONG_DESCRIPTION, desc);
	}

	/**
	 * Set the status of this button.
	 *
	 * @param newValue true if this button is enabled, and false, if it isn't
	 */
	@Override
	public void setEnabled(boolean newValue) {
		// The override pushes the state to the callback as well. propertyChange uses
		// super.setEnabled to avoid echoing it back.
		super.setEnabled(newValue);
		d_callback.setEnabled(newValue);
	}

	/**
	 * Create a new gui component for this context.
	 *
	 * @return a menu item augmented to point to this context
	 */
	public JMenuItem getMenuItem() {
		JMenuItem jmi = new JMenuItem(this);
		registerUIComponent(jmi);
		return jmi;
	}

	/**
	 * This registers a UI component with this class for easy manipulation of
	 * properties: the mnemonic and all accelerator keys are mapped into the
	 * component's action and input maps.
	 *
	 * @param comp UIComponent to register
	 */
	public void registerUIComponent(JComponent comp) {
		if (comp instanceof JMenuItem && mnemonicKey != -1) {
			((JMenuItem) comp).setMnemonic(mnemonicKey);
		}

		List<KeyStroke> accelerators = new ArrayList<>();
		KeyStroke ksRoot = (KeyStroke) getValue(ACCELERATOR_KEY);
		if (ksRoot != null) {
			accelerators.add(ksRoot);

			//Scan for multiple accelerator keys.
			int ix = 1;
			while (true) {
				// Extra accelerators are read from keys ACCELERATOR_KEY + "1", "2", and so on,
				// until the first gap. They are only looked for when the base key is set.
				KeyStroke ksIter = (KeyStroke) getValue(ACCELERATOR_KEY + ix);
				if (ksIter == null) {
					break;
				} else {
					ix++;
					accelerators.add(ksIter);
				}
			}

			// The action itself serves as the ActionMap key, so each InputMap entry resolves
			// straight to this hook.
			comp.getActionMap().put(UIHook.this, UIHook.this);
			InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			for (KeyStroke ks : accelerators) {
				im.put(ks, UIHook.this);
			}

		}
		d_uiElements.add(comp);
	}

	/**
	 * Set a new accelerator keystroke for all interested components. This first
	 * clears out any old entries.
	 *
	 * @param newKS new keystroke
	 */
	public void setKeyStroke(KeyStroke newKS) {
		KeyStroke oldKS = (KeyStroke) getValue(ACCELERATOR_KEY);

		//Search through the input map, remove this accel key and replace with the new key.
		String noneID = "none";
		for (JComponent comp : d_uiElements) {

			if (oldKS != null) {
				// Binding the old stroke to "none" hides any parent binding as well, so it is not
				// restored. Only the base accelerator is replaced; numbered extras stay.
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(oldKS, noneID);
			}
			if (newKS != null) {
				comp.getActionMap().put(UIHook.this, UIHook.this);
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(newKS, UIHook.this);
			}

		}

		// set the key in the action metadata
		putValue(ACCELERATOR_KEY, newKS);
	}

	/**
	 *
	 * @return the callback operation
	 */
	public MerlinOp getMerOp() {
		return d_callback;
	}

	/**
	 * Load an icon through guiUtil.
	 *
	 * @param icoFile name of icon file
	 * @return the icon read in
	 */
	public static Icon loadIcon(String icoFile) {
		return guiUtil.loadIcon(icoFile);
	}

	/**
	 * Helper method. Parse a comma separated string in the following sequential
	 * format (bits in square brackets are optional, "-" skips a field).
	 * <pre>
	 * 01: name (an '&amp;' marks the mnemonic character)
	 * 02: [keyboard accelerator character, used with Ctrl]
	 * 03: [short descriptor (tooltip string)]
	 * 04: [long descriptor]
	 * </pre>
	 *
	 * @param act the action to fill in
	 * @param name the string to parse
	 */
	public void initFromName(AbstractAction act, String name) {
		String[] toks = name.split(",");
		for (int i = 0; i < toks.length; i++) {
			toks[i] = toks[i].trim();
		}

		//name
		String title = toks[0];
		int ixAmp = title.indexOf('&');

		//If the ixAmp is valid, also do a mnemonic!
		if (ixAmp >= 0) {
			// A trailing '&' with no following character throws StringIndexOutOfBoundsException.
			char mnemonicChar = title.charAt(ixAmp + 1);
			//Remove the ampersand...
			title = title.replaceFirst("&", "");
			//Our mnemonic key is equal to the char following this symbol
			mnemonicKey = Character.toUpperCase(mnemonicChar);
		}
		act.putValue(NAME, title);

		//keyboard accelerator
		if ((toks.length >= 2) && !toks[1].equals("-")) {
			// Only the first character is used, upper-cased so it matches the VK_ code for letters
			// and digits.
			int keyCode = Character.toUpperCase(toks[1].charAt(0));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_MASK));
		}

		//short descriptor
		if ((toks.length >= 3) && !toks[2].equals("-")) {
			putValue(SHORT_DESCRIPTION, toks[2]);
			// The long description defaults to the tooltip text, and the fourth field overrides
			// it.
			putValue(LONG_DESCRIPTION, toks[2]);
		}

		//long descriptor
		if ((toks.length >= 4) && !toks[3].equals("-")) {
			putValue(LONG_DESCRIPTION, toks[3]);
		}
	}

	/**
	 * When a menu is selected, run the {@link #run(java.awt.Component)} method,
	 * unless the keyboard shortcut wrapper says the currently focused component
	 * should block this accelerator.
	 *
	 * @param e ActionEvent to interpret
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println(formatForActionLog(UIHook.this));
		FocusManager fm = FocusManager.getCurrentManager();
		if (guiUtil.keyboardShortcutWrapperNeeded((KeyStroke) getValue(ACCELERATOR_KEY)) && guiUtil.keyboardShortcutWrapperShouldBlock(fm)) {
			return;
		}

		run(getComponent(e));
	}

	/**
	 * Returns the first non-empty of the short description, long description
	 * and name of the action.
	 *
	 * @param action
	 * @return the text to log, or null if none is set
	 */
	public static String formatForActionLog(Action action) {
		final String[] preferredKeys = new String[]{Action.SHORT_DESCRIPTION, Action.LONG_DESCRIPTION, Action.NAME};
		for (String key : preferredKeys) {
			String value = (String) action.getValue(key);
			if (value != null && !value.isEmpty()) {
				return value;
			}
		}
		return null;
	}

	/**
	 *
	 * @param e
	 * @return the event source if it is a component, null otherwise
	 */
	public static Component getComponent(EventObject e) {
		return (e.getSource() instanceof Component) ? (Component) e.getSource() : null;
	}

	/**
	 * Run the operation specified by this {@link UIHook} with its options.
	 */
	public void run(Component c) {
		run(c, formatForActionLog(this), d_callback, d_options);
	}

	/**
	 * Single-element array used as a lock object and a mutable counter. It counts run() calls from
	 * entry until their finalize step has run on the executor, and it gates SKIPPABLE ops.
	 */
	private static final int[] s_queuedCount = new int[]{0};
	
	/**
	 * Collects the application's wait cursor managers plus the one of the component, if any.
	 *
	 * @param app
	 * @param c
	 */
	private static List<WaitCursorMgr> getWaitMgrs(MerlinApp app, Component c) {
		List<WaitCursorMgr> waitMgrs = app.getWaitMgrs();
		WaitCursorMgr compWaitMgr = guiUtil.getWaitMgr(c);

		//See if we can find a wait-mgr associated with the input component. If one exists,
		//append it to  our list of things to grab the wait cursor.
		if (compWaitMgr != null && !waitMgrs.contains(compWaitMgr)) {
			waitMgrs.add(compWaitMgr);
		}

		return waitMgrs;
	}

	public static void addPreOp(MerlinOp op) {
		s_preOps.add(op);
	}

	/**
	 * Execution method.
	 *
	 * @param c
	 * @param actionName
	 * @param op
	 * @param options
	 */
	public static void run(Component c, String actionName, MerlinOp op, int options) {

		//Reject skippable ops while others are still queued.
		synchronized (s_queuedCount) {
			// A SKIPPABLE op is dropped while any earlier run() is still pending, including
			// non-skippable ones. The counter is incremented only when the op is accepted, so a
			// rejected op never needs a matching decrement.
			if (test(options, SKIPPABLE) && s_queuedCount[0] > 0) {
				System.err.printf("Rejected action: %s%n",actionName);
				return;
			}
			
			s_queuedCount[0]++;
		}

		//I have to wait my turn to add stuff to the lists. It's much like a critical section...
		//But a lock that they can wait on...
		if (!s_executor.lock()) {
			// If the thread is interrupted here, s_queuedCount was already incremented but no
			// finalize step is queued, so the count stays raised and later SKIPPABLE ops are
			// rejected.
			return;
		}

		//Provide a potentially useful message for debugging...
		if (actionName != null && !actionName.isEmpty()) {
			CrashCatcher.logAction(actionName);
		}

		MerlinApp app = MerlinApp.getApp();
		List<WaitCursorMgr> waitMgrs = getWaitMgrs(app, c);
		// Wait cursors begin on the calling thread now, and end only inside finalizeOp on the
		// executor. This keeps the cursor up for the whole queued sequence.
		waitMgrs.stream().forEach((mgr) -> {
			mgr.beginWaitCursor(true);
		});

		//Perform a commit unless we've set the dontcommit flag!
		if (!test(options, SKIP_PROP_COMMIT) && app.getModelView() != null) {
			AMerlinOp propCommitOp = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					boolean valid = (boolean) md.ui(() -> {
						PropPanel validPanel = app.getModelView().getToolPropsPanel();
						return validPanel.validateData(false, true);
					});

					//Commit the property panel inside an undo step if its data is valid.
					if (valid) {
						md.beginWrite();
						Undo.begin(Intl.intl("Commit Property"));
						try {
							PropPanel propsPanel = app.getModelView().getToolPropsPanel();
							propsPanel.commit();
						} finally {
							// Undo.end and endWrite sit in finally so that a throwing commit
							// cannot leave the write lock held or the undo step open.
							Undo.end(md);
							md.endWrite();
						}

					}
				}
			};
			invoke(app, propCommitOp, false);
		}

		//Cancel any active tool unless we say to keep modeless ops
		if (!test(options, RETAIN_MODELESS_OPS) && !test(options, BACKGROUND)) {
			AMerlinOp cancelToolOp = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					if (app.getModelView() != null) {
						app.getModelView().getTools().cancelCurrentTool();
					}
				}
			};
			// Passed true so cancelCurrentTool runs on the event dispatch thread through
			// invokeAndWait.
			invoke(app, cancelToolOp, true);
		}

		//Run the pre-ops, please.
		if (!test(options, BACKGROUND)) {
			List<MerlinOp> preOps;
			// The list is copied and cleared under its own lock, so each pre-op runs once, before
			// the next non-BACKGROUND op. A pre-op added during this run waits for the following
			// one.
			synchronized (s_preOps) {
				preOps = (new ArrayList<MerlinOp>(s_preOps));
				s_preOps.clear();
			}
			for (MerlinOp preOp : preOps) {
				invoke(app, preOp, false);
			}	
		}

		//Regardless, run the actual operation that uid represents..
		invoke(app, op, test(options, EVENT_OP));

		//Some cleanup....
		Runnable finalizeOp = () -> {

			//Finish out the wait cursor...
			waitMgrs.stream().forEach((mgr) -> {
				mgr.endWaitCursor();
			});

			//Release the queued slot so skippable ops are accepted again.
			synchronized (s_queuedCount) {
				s_queuedCount[0]--;
			}
		};
		// Queued after the main op, and the worker is a single thread, so this runs only after
		// every step above has finished or thrown. Failures are caught in invoke and never skip
		// it.
		invoke(app, finalizeOp, false);

		//If we want to wait for the operation to be completed, block in a
		//secondary event loop until the executor has run everything queued above.
		if (test(options, WAIT_FOR_OP)) {
			EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
			final SecondaryLoop waitLoop = eq.createSecondaryLoop();

			//Insert a trap in the executor that will end our secondary loop once it is reached.
			final Runnable wakeupOp = () -> {
				waitLoop.exit();
			};
			// Queued last, so exit() fires only after finalizeOp. SecondaryLoop tolerates exit()
			// being called before enter().
			invoke(app, wakeupOp, false);

			//Give up the lock so other op run requests can perform their functions...
			s_executor.release();

			//Run my secondary loop until the wakeup op exits it.
			waitLoop.enter();
		} else {
			//If we're done, then give up the mutex!
			s_executor.release();
		}

	}

	/**
	 *
	 * @param app the merlin application
	 * @param op op to perform
	 * @param event true if it is a UI event (runs on the event dispatch thread)
	 */
	private static void invoke(MerlinApp app, MerlinOp op, boolean event) {
		// Data is fetched when the step runs, not when it is queued.
		invoke(app, () -> {
			op.run(app, app.getData());
		}, event);
	}

	/**
	 *
	 * @param app the merlin application
	 * @param r op to perform
	 * @param event true if it is a UI event (runs on the event dispatch thread)
	 */
	private static void invoke(MerlinApp app, Runnable r, boolean event) {
		// For event steps the worker thread blocks in invokeAndWait, so later queued steps do not
		// start until the EDT step ends. A throw inside it arrives wrapped as an
		// InvocationTargetException.
		if (event) {
			final Runnable eworker = r;
			r = () -> {
				try {
					SwingUtilities.invokeAndWait(eworker);
				} catch (Throwable t) {
					// Crash reporting is posted to the EDT so the worker thread keeps draining the
					// queue after a failure.
					SwingUtilities.invokeLater(() -> {
						MerlinApp.crash(t);
					});
				}
			};
		} else {
			final Runnable worker = r;
			r = () -> {
				try {
					worker.run();
				} catch (Throwable t) {
					SwingUtilities.invokeLater(() -> {
						MerlinApp.crash(t);
					});
				}
			};

		}
		s_executor.push(r);
	}

	/**
	 *
	 * @param options
	 * @param option
	 * @return true if all bits of option are set in options
	 */
	private static boolean test(int options, int option) {
		// Requires every bit of option to be set; with option 0 this is always true.
		return (options & option) == option;
	}

	/**
	 * Shows an error message to the user in an ActionErrorDialog.
	 *
	 * @param frame the owner frame
	 * @param mop the operation that generated the error
	 * @param t the throwable that was generated
	 */
	public static void showErrorMsg(JFrame frame, MerlinOp mop, Throwable t) {
		ActionErrorDialog dlg = new ActionErrorDialog(frame);

		//Build the descriptive error text.
		StringBuffer msg = new StringBuffer();

		msg.append(mop.getClass().getName() + "\n");
		msg.append("\n");
		msg.append(t.getLocalizedMessage() + "\n");

		int tracedepth = 8;
		// Prints at most 8 frames. When exactly 9 exist, the ninth is printed instead of a "1 more
		// elements" line. For example, 20 frames give 8 lines and then "... (12 more elements)".
		for(int i=0;i<tracedepth && i < t.getStackTrace().length;i++) {
			msg.append("     "+t.getStackTrace()[i].toString());
			if(i < t.getStackTrace().length - 1)
				msg.append("\n");
		}
		if(t.getStackTrace().length - tracedepth > 1) {
			msg.append("     ... (" + (t.getStackTrace().length - tracedepth) + " more elements)");
		} else if (t.getStackTrace().length - tracedepth == 1) {
			msg.append("     " +t.getStackTrace()[tracedepth].toString());
		}

		dlg.setMsg(msg.toString());
		dlg.doModal();
	}

	/**
	 * Private executor class
	 */
	private static class Executor {

		/**
		 * Only push, cancelWorkerOps and shutdownWorkers touch this field. cancelWorkerOps
		 * replaces it after shutdownNow, so tasks already queued are dropped and later pushes go
		 * to a fresh thread.
		 */
		private transient ExecutorService d_workerExecutor = null;
		private final Semaphore d_lock = new Semaphore(1);

		public Executor() {
			resetWorkerExecutor();
		}

		/**
		 * Lock the op queue for exclusive access. This waits until it acquires
		 * a lock. On success, it returns true, false otherwise. Since we're
		 * using this lock to serialize ops, there's no reason for us to ever
		 * interrupt (abort) an operation...
		 *
		 * @return true on success.
		 */
		public boolean lock() {
			try {
				d_lock.acquire();
			} catch (InterruptedException e) {
				return false;
			}
			return true;
		}

		/**
		 * Release the op queue so someone else can modify it.
		 */
		public void release() {
			d_lock.release();
		}

		/**
		 * This is a utility method that creates a new worker executor for this
		 * executor type.
		 */
		private void resetWorkerExecutor() {
			ThreadFactory factory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// Minimum priority keeps the worker from competing with the event dispatch
					// thread.
					t.setPriority(Thread.MIN_PRIORITY);
					return t;
				}
			};
			d_workerExecutor = Executors.newSingleThreadExecutor(factory);
		}

		/**
		 * If the worker executor has been shut down, reset it to a good
		 * working state.
		 */
		private void checkWorkerExecutor() {
			// Recreating the executor lets push() keep working after an outside shutdown. Tasks
			// queued to the old executor are not carried over.
			if (d_workerExecutor.isShutdown()) {
				System.err.println("Worker executor was shutdown for some reason.  Restarting...");
				resetWorkerExecutor();
			}
		}

		/**
		 * Push an action onto the worker executor. If the executor is
		 * shut down, reset it first.
		 *
		 * @param worker
		 */
		public void push(Runnable worker) {
			checkWorkerExecutor();
			d_workerExecutor.submit(worker);
		}

		/**
		 * If there are pending operations, then stop them pronto.
		 */
		public void cancelWorkerOps() {
			System.out.println("cancelling...");
			d_workerExecutor.shutdownNow();
			System.out.println("cancelled");
			resetWorkerExecutor();
		}

		/**
		 * Turn off the executor, and wait for any jobs to finish.
		 *
		 * @param wait true if we should await for the pending jobs to finish
		 */
		public void shutdownWorkers(boolean wait) {
			d_workerExecutor.shutdown();
			// Integer.MAX_VALUE days acts as an unbounded wait. Zero returns at once after
			// starting the orderly shutdown.
			final long waitTime = wait ? Integer.MAX_VALUE : 0L;
			try {
				d_workerExecutor.awaitTermination(waitTime, TimeUnit.DAYS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
