package merlin.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import melvotra.gui.IDomainObject;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Predicates;

/**
 * Copies the current selection to the system clipboard. It watches selection changes so the action
 * is enabled only when something copyable is selected.
 */
public class Copy extends AMerlinOp implements IEventObserver {
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Copy16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Copy(), //
            Intl.intl("&Copy...,C,Copy selected objects"), ICON);

    public Copy() {
        super();

        SelectionObserver.add(this, Object.class);
        // Sets the enabled state right away instead of waiting for the first selection event.
        update(null);
    }

    /**
     * Determines if the current selection is able to be copied.
     * 
     * @param md
     *            application data
     * @return {@code true} if the selection contains at least one element that
     *         may be copied; {@code false} otherwise
     */
    public static boolean canCopy(MerlinData md) {
        // Non-empty selection that is not made up only of unsupported objects.
        Map<IDomainObject, String> objMap = getPasteMap(md);
        // Enabled only when at least one selected object is not marked unsupported by Paste; a
        // selection made entirely of unsupported objects cannot be copied.
        return !objMap.isEmpty()
                && !objMap.entrySet().stream().allMatch(entry -> Paste.isUnsupported(entry.getKey(), entry.getValue()));
    }

    /**
     * Calculates the mapping of the current selection to the tree roots that
     * the selection refers to.
     * 
     * Outputs a map of top level, copied objects to the name of the type that is
     * its tree root. If the user selects roots of the tree then we do not include
     * the roots in the map and instead use their children. Additionally, if the
     * top level object is not reachable from the application data it is
     * considered erroneous and skipped.
     * 
     * @param md
     *                   the application data
     * @return the map of minimal selection elements for a given subtree
     */
    public static Map<IDomainObject, String> getPasteMap(MerlinData md) {
        Map<IDomainObject, String> objMap = new LinkedHashMap<>();
        Collection<IDomainObject> rawObjs = md.selection.get(IDomainObject.class, Predicates.alwaysTrue());
        for (IDomainObject obj : rawObjs) {
            // path[0] is expected to be the MerlinData and path[1] the tree root that holds the
            // object. Objects that sit under a different root are logged and dropped.
            Object[] pathToObj = md.hierarchy.getPath(obj);
            if (pathToObj[0] != md) {
                System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n", //
                        obj.getClass().getName(), obj.toString());
                continue;
            }

            assert pathToObj.length > 1 && pathToObj[0] == md;
            // A path of length 1 (the MerlinData itself) adds nothing to the map.
            String mdRootClassName = "";
            if (pathToObj.length > 1) {
                mdRootClassName = pathToObj[1].getClass().getName();
                objMap.put(obj, mdRootClassName);
            }

            // Special case where top-level object is a MerlinData root, assumed
            // to be the whole tree, so copy children.
            if (pathToObj.length == 2) {
                objMap.remove(obj);
                Composite<ICompElement> mdRoot = (Composite<ICompElement>) pathToObj[1];
                for (IDomainObject childObj : mdRoot.getChildren()) {
                    objMap.put(childObj, mdRootClassName);
                }
            }
        }
        return objMap;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        Clipboard systemClipboard = defaultToolkit.getSystemClipboard();
        // The paste map is built and handed to the clipboard while holding the read lock, so the
        // snapshot is consistent.
        md.beginRead();
        try {
            Map<IDomainObject, String> objMap = getPasteMap(md);
            PthCopyDataContainer data = new PthCopyDataContainer(objMap);
            systemClipboard.setContents(data, null);
        } finally {
            md.endRead();
        }
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(canCopy(md));
    }
}
