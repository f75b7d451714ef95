package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Base panel of the editors. It keeps a modified flag, set whenever its Comm is touched, and lets
 * subclasses check their entries with validateData.
 * <p>
 * The panel speaks for its parts: it is modified when one of its Modifiable parts is, its
 * validateData checks its shown and enabled Validateable parts, and setModified(false) and
 * setEnabled reach them all (parts linked by LinkStatus are enabled only while their links allow).
 */
@SuppressWarnings("deprecation")
public class guiPanel extends JPanel implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	protected final Comm d_comm = new Comm();
	private boolean d_modified = false;

	public guiPanel()
	{
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
		d_comm.addObserver(new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				d_modified = true;
			}
		});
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
		return d_modified || isModified(this);
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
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
			if (!part.isVisible() || !part.isEnabled())
				continue;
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
			boolean on = enabled && LinkStatus.allAllow(part);
			part.setEnabled(on);
			if (!(part instanceof guiPanel) && part instanceof Container)
				setEnabled((Container) part, on);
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
		if (group != null)
			group.setVisible(visible);
	}

	public void beginWaitCursor()
	{
		WaitCursorMgr mgr = guiUtil.getWaitMgr(this);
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

	public boolean validateData()
	{
		return validateData(true, true);
	}
}
