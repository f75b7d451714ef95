package eltabex.mv.tools;

/**
 * What the model view records about a registered tool: whether activating it
 * clears the selection, and the kind of object it creates (null for none).
 */
public class ToolMeta {
    public final boolean clearSelection;
    public final DrawProps.ObjType objCreateType;

    /**
     * Both fields are final and set only here.
     */
    public ToolMeta(boolean clearSelection, DrawProps.ObjType objCreateType) {
        this.clearSelection = clearSelection;
        this.objCreateType = objCreateType;
    }
}
