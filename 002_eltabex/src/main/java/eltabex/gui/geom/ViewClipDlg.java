/*
 * Dialog for editing up to four clipping planes of a view, one row per slot, each a checkbox that
 * enables a plane editor. load() fills slots in the set's iteration order and clears the rest;
 * taskSave() wraps save() in a one-time task so the view changes only when the task runs. On save
 * each slot compares the ClipPlane it loaded with its current state to update, remove or add one,
 * so load() must come before save() for existing planes to be matched.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.View;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

public class ViewClipDlg extends guiDialog {

	private static final long serialVersionUID = -5392202711233254665L;

	/**
	 * Fixed number of slots; load() asserts the view has no more planes than this.
	 */
	private final List<ClipPlaneEditor> d_editors = new ArrayList<ClipPlaneEditor>(4);

	public ViewClipDlg(final Window owner){
		super(owner, Intl.intl("Edit Clipping Planes"), 9);

		// create ClipPlane editors
		for(int m=0;m<4;m++)
			d_editors.add(new ClipPlaneEditor(m));

		final guiLabel help = new guiLabel("<html><b>"+
			Intl.intl("NOTE: Geometry on the positive side of the planes is clipped from view."));

		final GridBagHelper gb = new GridBagHelper(getDialogPane());

		for(final ClipPlaneEditor editor : d_editors)
			editor.add(gb);

		gb.addFilledRow(help);
		gb.finalizeRows();
	}

	public void load(final View view){
		final Set<ClipPlane> planes = view.getClipPlanes();
		assert(planes.size() <= 4);
		int ix = 0;
		// Slots beyond the view's plane count are loaded with null so they start unchecked and
		// empty.
		for(final ClipPlane plane : planes)
			d_editors.get(ix++).load(view, plane);
		// clear the remaining editors
		for(int m=ix;m<4;m++)
			d_editors.get(m).load(view, null);
	}

	/**
	 * The returned task calls save(view) when run, not now.
	 */
	public Task taskSave(final View view){
		return new AOneTimeTask(){
			@Override
			public void run(){save(view);}
		};
	}

	private void save(final View view){
		for(final ClipPlaneEditor editor : d_editors)
			editor.save(view);
	}

	private static class ClipPlaneEditor{

		private final PlaneEditor d_editor = new PlaneEditor();
		private final guiCheckBox d_enabledCB;
		// Only set when load() is called. When save() is called, the target
		//  ClipPlane is changed by setPlane().
		private ClipPlane d_plane;

		public ClipPlaneEditor(final int ix){
			// The label is one-based: slot 0 reads Plane 1.
			d_enabledCB=new guiCheckBox(String.format(Intl.intl("Plane %d:"), ix+1));
			LinkStatus.link(d_enabledCB, new Component[]{d_editor});
		}

		public void add(final GridBagHelper gb){
			gb.addRow(d_enabledCB, d_editor, 1.0, 0);
		}

		public void load(final View view, final ClipPlane plane){
			d_plane=plane;
			d_enabledCB.setSelected(plane != null);
			if(plane != null)
				d_editor.setPlane(plane.getPlane());
			else
				d_editor.setPlane(null);
		}

		/**
		 * Loaded and still enabled with a plane updates that ClipPlane in place; loaded but
		 * unchecked or without a plane removes it; new and enabled with a plane adds one;
		 * otherwise nothing changes.
		 */
		public void save(final View view){
			final IPlane newPlane = (d_enabledCB.isSelected())? d_editor.getPlane() : null;
			if(d_plane != null && newPlane != null)
				d_plane.setPlane(newPlane);
			else if(d_plane != null)
				view.removeClipPlane(d_plane);
			else if(newPlane != null){
				final ClipPlane plane=new ClipPlane(newPlane);
				view.addClipPlane(plane);
			}
		}
	}

	private static class PlaneEditor extends guiPanel{

		private static final long serialVersionUID = -1943465494986451072L;
		private final HTMLBtn d_label=new HTMLBtn("");
		private IPlane d_plane;

		public PlaneEditor(){
			d_label.addActionListener(e->{
				final PlaneDialog dlg = new PlaneDialog(SwingUtilities.getWindowAncestor(this));
				// Constructing a new AAPlane for the PlaneDialog to edit if none already exists. This way the dialog can open
				//  with something to load.
				final IPlane plane= d_plane != null? d_plane : new AAPlane(AAPlane.Axis.X, 0, true);
				dlg.load(plane);
				// Only a doModal() result of 1 applies the edit; any other result leaves the plane
				// as it was.
				if(dlg.doModal() != 1)
					return;
				setPlane(dlg.save());
				// setPlane clears the modified flag, so it is set again afterwards to mark the
				// user's edit.
				setModified(true);
			});
			updateLbl();
			final GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(d_label);
			gb.finalizeRows();
		}

		public IPlane getPlane() {
			return d_plane;
		}

		public void setPlane(final IPlane plane){
			d_plane=plane;
			setModified(false);
			updateLbl();
		}

		private void updateLbl(){
			final String text;
			if(d_plane==null)
				text=String.format("&lt;%s&gt;", Intl.intl("edit"));
			else
				text=d_plane.toString(EltaBex.getApp().getUnitSystem().getLengthUnit());

			d_label.setText(text);
		}
	}
}
