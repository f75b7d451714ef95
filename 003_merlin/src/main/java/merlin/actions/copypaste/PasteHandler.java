/*
 * Contract that Paste drives per clipboard entry: isHandlerFor picks the first accepting handler,
 * getPasteHints runs under the read lock, and pasteApply runs under the write lock with
 * selectAccum and warnings shared across all entries.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.IDomainObject;
import melvotra.util.Warning;

public interface PasteHandler {

	boolean isHandlerFor(IDomainObject obj, String mdRootClassName);
	PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj);
	void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
			Collection<IDomainObject> selectAccum, Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
			Collection<Warning> warnings
	);	
	

}
