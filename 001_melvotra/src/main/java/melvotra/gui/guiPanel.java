package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Base panel of the editors. It keeps a modified flag, set whenever its Comm is touched, and lets
 * subclasses check their entries with validateData.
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
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	/** Plain panels hold no entries to check; editors override this. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return true;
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
