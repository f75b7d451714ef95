package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import melvotra.Intl;

/**
 * The dialog of the editors: a dialog pane that the subclass fills, over a row of buttons chosen
 * by bit flags (OK, APPLY, HELP, CANCEL, CLOSE, RESET).
 * <p>
 * OK and Apply first check the entries with validateData(true, true); OK then closes the dialog.
 * A closing button hides the window; doModal then disposes of it, and a modeless dialog is disposed
 * of at once (so its listeners hear windowClosed), unless setDisposeAfterModal(false) turned that off.
 * doModal shows the dialog and returns the flag of the button that closed it (CANCEL when the
 * window was closed or Escape pressed). The DlgListeners hear every button.
 */
public class guiDialog extends JDialog implements Validateable
{
	private static final long serialVersionUID = 1L;

	public static final int
		OK = 1,
		APPLY = 2,
		HELP = 4,
		CANCEL = 8,
		CLOSE = 16,
		RESET = 32;

	private static final int[] BUTTON_ORDER = {OK, APPLY, RESET, CANCEL, CLOSE, HELP};

	/** The flag of the button that last closed the dialog. */
	protected int d_status = CANCEL;
	/** Cancels the dialog when its window is closed. */
	protected WindowListener d_cancelListener;

	private final guiPanel d_dialogPane;
	private final guiPanel d_actionPanel;
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private final List<DlgListener> d_listeners = new ArrayList<>();
	private WaitCursorMgr d_waitMgr;
	private boolean d_disposeAfterModal = true;
	private boolean d_minimumSizeEnabled = false;
	private boolean d_sizeLoaded = false;

	public guiDialog(Window owner, String title)
	{
		this(owner, title, OK | CANCEL);
	}

	public guiDialog(Window owner, String title, int buttons)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		d_dialogPane = new guiPanel();
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		content.add(d_dialogPane, BorderLayout.CENTER);

		d_actionPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT));
		d_actionPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
		content.add(d_actionPanel, BorderLayout.SOUTH);

		for (int flag : BUTTON_ORDER)
		{
			if ((buttons & flag) != 0)
			{
				JButton b = createButton(flag);
				d_buttons.put(flag, b);
				d_actionPanel.add(b);
			}
		}
		if (d_buttons.containsKey(OK))
			getRootPane().setDefaultButton(d_buttons.get(OK));

		d_cancelListener = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Cancel hides the dialog (or a subclass refuses): the window is not hidden again
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				buttonPressed(CANCEL);
			}
		};
		addWindowListener(d_cancelListener);

		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(e -> buttonPressed(CANCEL), esc,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private JButton createButton(int flag)
	{
		switch (flag)
		{
		case OK:
			return new OkBtn(this);
		case APPLY:
			return new ApplyBtn(this);
		default:
			return new DlgBtn(this, flag, buttonText(flag));
		}
	}

	private static String buttonText(int flag)
	{
		switch (flag)
		{
		case OK:
			return Intl.intl("OK");
		case APPLY:
			return Intl.intl("Apply");
		case HELP:
			return Intl.intl("Help");
		case CANCEL:
			return Intl.intl("Cancel");
		case CLOSE:
			return Intl.intl("Close");
		case RESET:
			return Intl.intl("Reset");
		default:
			return "";
		}
	}

	/** The panel that the subclass fills. */
	public guiPanel getDialogPane()
	{
		return d_dialogPane;
	}

	/** Makes c the whole content of the dialog pane. */
	public void setDialogComponent(Component c)
	{
		d_dialogPane.removeAll();
		d_dialogPane.setLayout(new BorderLayout());
		d_dialogPane.add(c, BorderLayout.CENTER);
	}

	/** True when the dialog pane (or a part of it) holds edits. */
	public boolean isModified()
	{
		return d_dialogPane.isModified();
	}

	/** The panel holding the buttons. */
	public guiPanel getActionPanel()
	{
		return d_actionPanel;
	}

	/** The panel holding the buttons (same as getActionPanel). */
	public guiPanel getButtonPanel()
	{
		return d_actionPanel;
	}

	/** The button of the given flag, or null when the dialog has none. */
	public JButton getButton(int flag)
	{
		return d_buttons.get(flag);
	}

	/** Adds a button before the dialog's own buttons. */
	public void addButton(JButton button)
	{
		d_actionPanel.add(button, 0);
		d_actionPanel.revalidate();
	}

	/** Closes the dialog, doModal returning status. */
	public void endModal(int status)
	{
		d_status = status;
		setVisible(false);
	}

	/** Replaces the buttons shown with the given ones. */
	public void setButtons(JComponent... buttons)
	{
		d_actionPanel.removeAll();
		for (JComponent b : buttons)
			d_actionPanel.add(b);
		d_actionPanel.revalidate();
	}

	public void addDlgListener(DlgListener l)
	{
		d_listeners.add(l);
	}

	/** Shows the dialog and waits until it is closed; returns the flag of the closing button. */
	public int doModal()
	{
		d_status = CANCEL;
		setModalityType(ModalityType.APPLICATION_MODAL);
		if (!d_sizeLoaded)
			pack();
		if (d_minimumSizeEnabled)
			setMinimumSize(getPreferredSize());
		setLocationRelativeTo(getOwner());
		setVisible(true);
		if (d_disposeAfterModal)
			dispose();
		return d_status;
	}

	/** Disposes of the dialog when doModal returns or a modeless dialog is closed (on by default). */
	public void setDisposeAfterModal(boolean dispose)
	{
		d_disposeAfterModal = dispose;
	}

	/** Keeps the user from making the dialog smaller than its preferred size. */
	public void setMinimumSizeEnabled(boolean enabled)
	{
		d_minimumSizeEnabled = enabled;
	}

	/** Sizes the dialog as the user last left it (sizes kept in the application's preferences). */
	public void loadPreferredSize(String widthPref, String heightPref)
	{
		Application app = Application.getApp();
		if (app == null)
			return;
		Integer w = app.getIntPreference(widthPref), h = app.getIntPreference(heightPref);
		pack();
		if (w != null && h != null && w > 0 && h > 0)
		{
			setSize(Math.max(w, getMinimumSize().width), Math.max(h, getMinimumSize().height));
			d_sizeLoaded = true;
		}
	}

	/** Keeps the dialog's size in the application's preferences. */
	public void savePreferredSize(String widthPref, String heightPref)
	{
		Application app = Application.getApp();
		if (app == null)
			return;
		app.setPreference(widthPref, Integer.toString(getWidth()));
		app.setPreference(heightPref, Integer.toString(getHeight()));
	}

	public void setModified(boolean modified)
	{
		d_dialogPane.setModified(modified);
	}

	public void beginWaitCursor()
	{
		getWaitCursorMgr().beginWaitCursor();
	}

	public void endWaitCursor()
	{
		getWaitCursorMgr().endWaitCursor();
	}

	/** Tells the user that an entry is wrong. */
	protected void showMessageBox(String msg)
	{
		showInvalidEntryMessage(this, msg);
	}

	/** Gives the focus back to the focused field once the message box is gone. */
	protected void requestFocusHack()
	{
		Component c = getMostRecentFocusOwner();
		if (c != null)
			javax.swing.SwingUtilities.invokeLater(c::requestFocusInWindow);
	}

	/** Shows the dialog without waiting. */
	public boolean doModeless()
	{
		setModalityType(ModalityType.MODELESS);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return true;
	}

	/** Checks the entries of the dialog pane; subclasses add their own checks. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return d_dialogPane.validateData(showWarn, allowModify);
	}

	/** Does what the button of the given flag does. */
	public void buttonPressed(int flag)
	{
		switch (flag)
		{
		case OK:
			if (!validateData(true, true))
				return;
			d_status = OK;
			fireButtonPressed(OK);
			close();
			break;
		case APPLY:
			if (!validateData(true, true))
				return;
			fireButtonPressed(APPLY);
			break;
		case CANCEL:
			d_status = CANCEL;
			fireButtonPressed(CANCEL);
			close();
			break;
		case CLOSE:
			d_status = CLOSE;
			fireButtonPressed(CLOSE);
			close();
			break;
		default:
			fireButtonPressed(flag);
			break;
		}
	}

	/**
	 * Hides the dialog; a modeless one, which no doModal disposes of, is disposed of here, unless
	 * it stayed visible (a subclass's setVisible(false) may refuse to hide it).
	 */
	private void close()
	{
		setVisible(false);
		if (d_disposeAfterModal && !isModal() && !isVisible())
			dispose();
	}

	/** Tells the listeners that the button of the given flag was pressed. */
	protected void fireButtonPressed(int flag)
	{
		for (DlgListener l : new ArrayList<>(d_listeners))
		{
			switch (flag)
			{
			case OK:
				l.okPressed();
				break;
			case APPLY:
				l.applyPressed();
				break;
			case HELP:
				l.helpPressed();
				break;
			case CANCEL:
				l.cancelPressed();
				break;
			case CLOSE:
				l.closePressed();
				break;
			case RESET:
				l.resetPressed();
				break;
			}
		}
	}

	public WaitCursorMgr getWaitCursorMgr()
	{
		if (d_waitMgr == null)
			d_waitMgr = new WaitCursorMgr(this);
		return d_waitMgr;
	}

	/** The group of the dialog pane made with GridBagHelper.beginGroup(key). */
	public ComponentGroup2<Component> getGroup(Object key)
	{
		return GridBagHelper.getGroup(d_dialogPane, key);
	}

	public void setGroupVisible(Object key, boolean visible)
	{
		ComponentGroup2<Component> group = getGroup(key);
		if (group != null)
			group.setVisible(visible);
	}

	/**
	 * Reports a wrong entry: with showWarn the message is shown and the field gets the focus.
	 * Always false, so validateData can return it.
	 */
	public boolean invalidateFld(boolean showWarn, boolean allowModify, Component field, String msg)
	{
		if (showWarn)
		{
			showInvalidEntryMessage(this, msg);
			field.requestFocusInWindow();
			if (field instanceof javax.swing.text.JTextComponent)
				((javax.swing.text.JTextComponent) field).selectAll();
		}
		return false;
	}

	/** invalidateFld for a formatted field (a value field). */
	public boolean invalidateFormattedFld(boolean showWarn, boolean allowModify,
		javax.swing.JFormattedTextField field, String msg)
	{
		return invalidateFld(showWarn, allowModify, field, msg);
	}

	/** Tells the user that an entry is not valid. */
	public static void showInvalidEntryMessage(Component parent, String msg)
	{
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"),
			JOptionPane.WARNING_MESSAGE);
	}

	/** A button of a guiDialog that does what its flag says. */
	public static class DlgBtn extends JButton
	{
		private static final long serialVersionUID = 1L;

		public DlgBtn(guiDialog dlg, int flag, String text)
		{
			super(new AbstractAction(text)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					dlg.buttonPressed(flag);
				}
			});
		}
	}

	public static class OkBtn extends DlgBtn
	{
		private static final long serialVersionUID = 1L;

		public OkBtn(guiDialog dlg)
		{
			super(dlg, OK, buttonText(OK));
		}
	}

	public static class ApplyBtn extends DlgBtn
	{
		private static final long serialVersionUID = 1L;

		public ApplyBtn(guiDialog dlg)
		{
			super(dlg, APPLY, buttonText(APPLY));
		}
	}
}
