/*
 * Renames the item selected in the owning ManagerDlg's list. It first needs the owner's preSave to
 * succeed, then prompts for a name, checks it against the domain, and runs a SetNameTask through
 * the domain's task manager before refreshing the owner's item and list. init must supply the
 * manager first, since actionPerformed reads the domain from it.
 */
package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import melvotra.gui.guiAction;

public class RenameAction<T extends INamed, MgrT extends Composite<T>>
	extends guiAction {
	private static final long serialVersionUID = -3997701728956750319L;
	private final ManagerDlg<T,MgrT> d_owner;
	private MgrT d_mgr;
	private final String d_desc;
	
	public RenameAction(ManagerDlg<T,MgrT> owner, String objDesc) {
		super(Intl.intl("Rename") + "...");
		d_owner = owner;
		d_desc = objDesc;
	}

	public void init(MgrT mgr)
	{
		d_mgr = mgr;
	}

	public void actionPerformed(ActionEvent e) {
		if (!d_owner.preSave()) {
			return;
		}
        PyroMod domain = d_mgr.getDomain();
		int selIx = d_owner.getList().getSelectedIx();
		T rec = (T) d_owner.getList().getItem(selIx);
		// Loops so that a rejected name reopens the prompt with the item's current name. Cancel
		// (null) leaves without any change.
		while (true) {
			String newName = JOptionPane.showInputDialog(d_owner,
					Intl.intl("Name") + ": ", rec.getName());
			if (newName == null)
				return;
	
			try {
				newName = Util.validateName(domain, rec, newName);
			} catch (Exception exc) {
				JOptionPane.showMessageDialog(d_owner, exc
						.getLocalizedMessage(), 
						Intl.intl("Invalid Entry"),
                        JOptionPane.ERROR_MESSAGE);
				
				continue;
			}
	
			domain.getTaskManager().exec(
					new SetNameTask(rec,
					newName), Intl.intl("Rename"));
			
			d_owner.initItem(rec);
			d_owner.getList().updateModelView(d_mgr);
			break;
		}
	}
}
