/*
 * Replaces the selection with the objects that reference it. The action is enabled only when the
 * selection passes isExclusive for the types of all Dependencies.Type constants. run builds a flag
 * mask from the types present in the deep selection. It then scans references of those types whose
 * target is selected and selects their sources.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Dependencies;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Find all other objects that reference the selected object(s)
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver {


    public final static UIHook UI_HOOK = new UIHook(
		    new SelectReferencing(),
		    Intl.intl("Select Referencing Objects")
	);
    

    public SelectReferencing() {
		SelectionObserver.add(this, IMerlinObj.class);
		update(null);
	}
    
	@Override
	public void update(Events events) {
		
		MerlinData md = MerlinApp.getApp().getData();
				
		// consider only objects that can be used to reference selected objects
		List<Class<?>> types = new ArrayList<>();
		for (Dependencies.Type type : Dependencies.Type.values()) {
			types.add(type.mtype);
		}
		
		// The types list is converted to a Class array because isExclusive takes an array.
		setEnabled(md.selection.isExclusive(theUtil.toArray(types, Class.class)));
	}
    
	@Override
	public void run(MerlinApp app, MerlinData md) {
		md.beginWrite();
		try {
			// Each type with at least one deeply selected object ORs its flag into the mask. For
			// example, present types with flags 1 and 4 give 5.
			int types = 0;
			for (Dependencies.Type type : Dependencies.Type.values()) {
				if (!md.selection.isDeepEmpty(type.mtype)) {
					types |= type.flag;
				}
			}
			
			Set<IMerlinObj> referencing = new LinkedIdentityHashSet();
			
			// The predicate keeps references whose target is selected, and the consumer records
			// each such source once in the linked set.
			Dependencies.getObjReferences(md, types, 
					(obj)->md.selection.isSelected(obj), (src, target)-> referencing.add(src));
			
			
			md.selection.set(referencing);	
		
		
		} finally {
			md.endWrite();
		}

	}


}
