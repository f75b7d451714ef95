/*
 * A menu action, labelled with the translated word for rename, that starts in-place editing on the
 * tree node showing one stored object.
 */
package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import melvotra.gui.guiAction;

public class BeginRename extends guiAction {
	private final TreeView d_treeView;
	private final IMerlinObj d_obj;

	public BeginRename(TreeView treeView, IMerlinObj obj) {
		super(Intl.intl("Rename"));
		d_treeView= treeView;
		d_obj= obj;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		MerlinData data= MerlinApp.getApp().getData();
		// The read lock is held while the model maps the object to a tree path, and it is released
		// in finally. If the object has no path, nothing is edited.
		MerlinApp.getApp().getData().beginRead();
		try {
			Model model= (Model) d_treeView.getModel();
			TreePath path= model.getPath(d_obj);
			if (path!=null) {
				d_treeView.startEditingAtPath(path);
			}
		} finally {
			data.endRead();
		}
	}

}
