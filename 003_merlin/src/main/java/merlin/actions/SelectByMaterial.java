/*
 * Selects every object that references a material used by the current selection, and reports how
 * many were selected. The action is enabled only while imported geometry is deeply selected,
 * rechecked through the selection observer registered in the constructor. run makes two reference
 * scans under a read lock. The first finds the materials referenced by selected objects. If there
 * are several, a dialog asks whether to match any of them or one picked from a combo box. The
 * second scan collects the sources referencing the chosen materials, which then replace the
 * selection under a write lock as one undo step.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.Dependencies;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.Sets;

/**
 * Select all objects that use any of the selected materials
 */
public class SelectByMaterial extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectByMaterial(),
			Intl.intl("Select All by Material...")
			);

	public SelectByMaterial() {
		// recompute enabled when imported geometry is selected/deselected
		SelectionObserver.add(this, ImportedGeom.class);
		// Called once here so the enabled state is set before any selection event arrives.
		update(null);
	}
	
	protected Collection<ImportedGeom> getObjs(MerlinData md) {
		return md.selection.getDeepSelected(ImportedGeom.class);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		Set<Material> selMats = new LinkedIdentityHashSet();
		Set<IMerlinObj> selObjects = new LinkedIdentityHashSet();

		md.beginRead();
		
		try {
			
			// First pass: for each material reference whose source object is selected, record the
			// referenced material.
			Dependencies.getObjReferences(md, Material.class, Predicates.alwaysTrue(), (source, target) -> {
				if (md.selection.isSelected(source)) selMats.add(target);
			});

			// Material selection is more complicated.  If only one material is selected,
			// just use that.  If multiple materials are selected, display a dialog asking
			// the user to which material they want to match.
			if (selMats.isEmpty()) {
				// This dialog, like the one below, is shown while the read lock is still held.
				JOptionPane.showMessageDialog(app.getActiveFrame(),
						Intl.intl("There are no materials in the selection."),
						Intl.intl("No Materials in Selection"),
						JOptionPane.INFORMATION_MESSAGE);
				// Returning inside the try still releases the read lock through the finally block,
				// and the selection stays unchanged.
				return;
			} 

			Set<Material> matchMats;
			if (selMats.size() == 1) {
				matchMats = selMats;
				
			} else {
				guiRadioButton anyBtn = new guiRadioButton(Intl.intl("Any"));
				guiRadioButton oneBtn = new guiRadioButton("");
				new guiButtonGroup(new AbstractButton[] {anyBtn, oneBtn});
				// The combo box offers only the materials found in the first pass.
				MerlinComboBox<Material> matsCB = new MerlinComboBox<>(md, Material.class, Filters.accept(selMats));
				LinkStatus.link(oneBtn, new Component[] {matsCB});

				guiPanel matsPnl = new guiPanel();
				GridBagHelper gb = new GridBagHelper(matsPnl);
				gb.addRow(Intl.intl("The selection contains multiple materials.  Which one should be matched?"),
						0);
				gb.indent();
				gb.addRow(anyBtn, 0);
				gb.addRow(oneBtn, matsCB, 0);
				gb.finalizeRows();

				// Any is preselected, so pressing OK without changing anything matches every
				// selected material.
				anyBtn.setSelected(true);
				
				int sel = JOptionPane.showConfirmDialog(app.getActiveFrame(), matsPnl, 
						Intl.intl("Which Material?"), JOptionPane.OK_CANCEL_OPTION);

				// Cancel or closing the dialog leaves the selection unchanged.
				if (sel != JOptionPane.OK_OPTION) return;
				
				if (anyBtn.isSelected()) {
					matchMats = selMats;
				} else {
					matchMats = Sets.fromArrayIHS(new Material[] {(Material)matsCB.getSelectedItem()});
				}
				
			}
			
			// Second pass: collect every source referencing a matched material, whether or not it
			// was selected.
			Dependencies.getObjReferences(md, Material.class, Filters.accept(matchMats), (src,target)-> {
				selObjects.add(src);
			});

		} finally {
			md.endRead();
		}
		
		// Each matched material was found through a selected source, so that source is collected
		// again and the set cannot be empty here.
		if (selObjects.isEmpty()) {
			// this shouldn't happen
			assert false;
			return;
		}
		
		md.beginWrite();
		try {
			// Bracketing set with Undo.begin and Undo.end records the selection change as a single
			// undoable step.
			Undo.begin(Intl.intl("Select All by Material"));
			md.selection.set(selObjects);
			Undo.end(md);
			
		} finally {
			md.endWrite();
		}
		
		// The count is shown after the write lock is released.
		JOptionPane.showMessageDialog(app.getActiveFrame(), 
				String.format(Intl.intl("%d objects selected."), selObjects.size()),
				Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
		
	}
	

}
