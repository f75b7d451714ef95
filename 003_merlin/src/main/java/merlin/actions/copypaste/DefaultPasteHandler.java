package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.camera.CameraList;

import melvotra.gui.IDomainObject;
import melvotra.util.Warning;

/**
 * Paste handler for objects copied from the camera list. The pasted object is
 * placed in the best matching target composite and renamed to avoid name
 * collisions with its new siblings; if no valid target exists the object is
 * skipped with a warning.
 */
public class DefaultPasteHandler implements PasteHandler {
    /**
     * Handles only objects whose tree root is the camera list; it never asks for a transform
     * prompt.
     */
    public DefaultPasteHandler() {
        super();
    }

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
        return CameraList.class.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
        return new PasteHints();
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
            Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<IDomainObject> selectAccum,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Collection<Warning> warnings) {
        IDomainObject pasteObj = pasteEntry.getKey();

        // general case: attempt to insert object in reasonable location ; if
        // not possible, just omit object
        Composite<ICompElement> defaultRoot = PasteHandlerUtil.getDefaultRoot(md, pasteEntry);
        // A null target means no composite can accept the object. The object is skipped with a
        // warning and no changes are made.
        Composite<ICompElement> insertRoot = PasteHandlerUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
        if (insertRoot == null) {
            warnings.add(new Warning(pasteObj.getClass().getSimpleName(), //
                    Intl.intl("Object is ignored when generating model elements.")));
            System.err.printf("[WARN] [%s] unable to find valid insert location: %s%n", getClass().getName(),
                    pasteObj);
            return;
        }

        // begin paste operation
        Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
        // Renaming happens before insertion so that the name is unique among the target's named
        // members.
        PasteHandlerUtil.renamePasteObj(nameSibs, pasteObj);

        PasteHandlerUtil.pasteInto(md, insertRoot, pasteEntry);

        selectAccum.add(pasteObj);
    }
}
