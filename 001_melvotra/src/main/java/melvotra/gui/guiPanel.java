package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import melvotra.gui.colorscheme.ColorButton;

/**
 * Base panel of the editors. It keeps a modified flag, set whenever its Comm is touched, and lets
 * subclasses check their entries with validateData.
 * <p>
 * The panel speaks for its parts: it is modified when one of its Modifiable parts is, its
 * validateData checks its shown and enabled Validateable parts, and setModified(false) and
 * setEnabled reach them all (parts linked by LinkStatus are enabled only while their links allow).
 * Its observers also hear the edits of its parts, which leave the panel's own flag alone (the
 * parts answer for their own modified state).
 */
@SuppressWarnings("deprecation")
public class guiPanel extends JPanel implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	protected final Comm d_comm = new Comm();
	private boolean d_modified = false;
	/** Hears the parts and passes their edits on to the observers of this panel. */
	private final PartListener d_parts = new PartListener();
	/** Set while an edit of a part is passed on: the part answers for its own modified state. */
	private boolean d_passing = false;

	public guiPanel()
	{
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
		// Touching the Comm marks the panel itself modified, except while an edit of a part is
		// passed on.
		d_comm.addObserver(new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				if (!d_passing)
					d_modified = true;
			}
		});
		// Parts are heard from the moment they are added, and no longer once removed.
		addContainerListener(d_parts);
	}

	/** The channel that parts of this panel touch when their value changes. */
	public Comm getComm()
	{
		return d_comm;
	}

	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	@Override
	public boolean isModified()
	{
		// The own flag alone is not enough: a part may be modified while the panel's flag is
		// clear.
		return d_modified || isModified(this);
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
		// Setting true marks only the panel; clearing also clears every part.
		if (!modified)
			clearModified(this);
	}

	/** Checks the entries of the parts; editors add their own checks. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return validateData(this, showWarn, allowModify);
	}

	/** Enables or disables the panel with its parts. */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setEnabled(this, enabled);
	}

	// The parts of a container are searched through the plain containers (scroll panes, tabs)
	// down to the Modifiable and Validateable ones, which answer for what they hold.

	private static boolean isModified(Container c)
	{
		for (Component part : c.getComponents())
		{
			// A Modifiable part answers for all it holds, so the search does not go inside it.
			if (part instanceof Modifiable ? ((Modifiable) part).isModified()
				: part instanceof Container && isModified((Container) part))
				return true;
		}
		return false;
	}

	private static void clearModified(Container c)
	{
		for (Component part : c.getComponents())
		{
			if (part instanceof Modifiable)
				((Modifiable) part).setModified(false);
			else if (part instanceof Container)
				clearModified((Container) part);
		}
	}

	private static boolean validateData(Container c, boolean showWarn, boolean allowModify)
	{
		for (Component part : c.getComponents())
		{
			// A hidden or disabled part is skipped with all it holds.
			if (!part.isVisible() || !part.isEnabled())
				continue;
			// The check stops at the first failing part, so at most one warning is shown.
			if (part instanceof Validateable ? !((Validateable) part).validateData(showWarn, allowModify)
				: part instanceof Container && !validateData((Container) part, showWarn, allowModify))
				return false;
		}
		return true;
	}

	private static void setEnabled(Container c, boolean enabled)
	{
		for (Component part : c.getComponents())
		{
			// A part held off by LinkStatus stays disabled, and so does all it holds, since on is
			// passed down.
			boolean on = enabled && LinkStatus.allAllow(part);
			part.setEnabled(on);
			// A nested guiPanel reaches its own parts through its own setEnabled.
			if (!(part instanceof guiPanel) && part instanceof Container)
				setEnabled((Container) part, on);
		}
	}

	// Each part is heard where it marks itself modified: a panel, field or colour button through its
	// Comm, a formatted field at each change of its value, a check box, radio button or combo box
	// at each choice; the text fields also at each edit of their text. Plain containers (scroll
	// panes, tabs) are searched, and followed as parts are added to them or removed.

	private void listen(Component part, boolean on)
	{
		// Each listener is removed before it is added, so hearing a part twice never doubles its
		// events.
		if (part instanceof guiPanel)
			observe(((guiPanel) part).getComm(), on);
		else if (part instanceof ColorButton)
		{
			((ColorButton) part).removeObserver(d_parts);
			if (on)
				((ColorButton) part).addObserver(d_parts);
		}
		else if (part instanceof guiField || part instanceof guiFormattedFld)
		{
			((JTextComponent) part).getDocument().removeDocumentListener(d_parts);
			part.removePropertyChangeListener("value", d_parts);
			if (on)
				((JTextComponent) part).getDocument().addDocumentListener(d_parts);
			// A guiField is heard through its Comm, a formatted field through its value property;
			// both also at each text edit.
			if (part instanceof guiField)
				observe(((guiField) part).getComm(), on);
			else if (on)
				part.addPropertyChangeListener("value", d_parts);
		}
		else if (part instanceof Modifiable && part instanceof JToggleButton)
		{
			((JToggleButton) part).removeActionListener(d_parts);
			if (on)
				((JToggleButton) part).addActionListener(d_parts);
		}
		else if (part instanceof Modifiable && part instanceof JComboBox)
		{
			((JComboBox<?>) part).removeActionListener(d_parts);
			if (on)
				((JComboBox<?>) part).addActionListener(d_parts);
		}
		else if (part instanceof Container && !(part instanceof Modifiable))
		{
			((Container) part).removeContainerListener(d_parts);
			if (on)
				((Container) part).addContainerListener(d_parts);
			for (Component child : ((Container) part).getComponents())
				listen(child, on);
		}
	}

	private void observe(Comm comm, boolean on)
	{
		if (on)
			comm.addObserver(d_parts);
		else
			comm.deleteObserver(d_parts);
	}

	private class PartListener implements Observer, PropertyChangeListener, ActionListener,
		DocumentListener, ContainerListener
	{
		private void pass(Object arg)
		{
			// The earlier flag is restored rather than cleared, so a pass made inside another pass
			// leaves the outer one in force.
			boolean passing = d_passing;
			d_passing = true;
			try
			{
				d_comm.touch(arg);
			}
			finally
			{
				d_passing = passing;
			}
		}

		@Override
		public void update(Observable o, Object arg)
		{
			pass(arg);
		}

		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			pass(e.getSource());
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			pass(e.getSource());
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			pass(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			pass(e);
		}

		/**
		 * Attribute changes are not edits of the text.
		 */
		@Override
		public void changedUpdate(DocumentEvent e)
		{
		}

		@Override
		public void componentAdded(ContainerEvent e)
		{
			listen(e.getChild(), true);
		}

		@Override
		public void componentRemoved(ContainerEvent e)
		{
			listen(e.getChild(), false);
		}
	}

	/** The group of this panel made with GridBagHelper.beginGroup(key). */
	public ComponentGroup2<java.awt.Component> getGroup(Object key)
	{
		return GridBagHelper.getGroup(this, key);
	}

	/** Shows or hides the group of this panel made with GridBagHelper.beginGroup(key). */
	public void setGroupVisible(Object key, boolean visible)
	{
		ComponentGroup2<java.awt.Component> group = getGroup(key);
		// An unknown key does nothing.
		if (group != null)
			group.setVisible(visible);
	}

	public void beginWaitCursor()
	{
		WaitCursorMgr mgr = guiUtil.getWaitMgr(this);
		// Without a wait manager the cursor stays as it is.
		if (mgr != null)
			mgr.beginWaitCursor();
	}

	public void endWaitCursor()
	{
		WaitCursorMgr mgr = guiUtil.getWaitMgr(this);
		if (mgr != null)
			mgr.endWaitCursor();
	}

	/** Tells the user that an entry is wrong. */
	protected void showMessageBox(String msg)
	{
		guiDialog.showInvalidEntryMessage(this, msg);
	}

	/**
	 * Shows warnings and allows entries to be modified.
	 */
	public boolean validateData()
	{
		return validateData(true, true);
	}
}
