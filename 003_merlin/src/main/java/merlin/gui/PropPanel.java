package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Map;

import melvotra.gui.Validateable;
import melvotra.gui.guiPanel;
import melvotra.util.LinkedIdentityHashMap;

/** 
 * The <b>PropPanel</b> is a scrollable holder that shows one property editor at a time.
 * When no editor is set, an empty placeholder editor is shown.
 */
public class PropPanel extends PanPane implements Validateable
{
    /** Border size */
    public static final int BORDER_SIZE = 3;
    
    /** The containing panel for this panel's contents. */
    private final guiPanel d_holder;
    /** Map of all added editors to their associated panel names. */
    private final Map<IPropEditor, String> d_panelNames;
    /** The current editor. */
    private IPropEditor d_editor;
    /** The maximum size. */
    private Dimension d_maxPreferredSize;
    /** The null editor. */
    private final IPropEditor d_nullEditor;
    
    /** Constructs a <b>PropPanel</b>. */
    public PropPanel()
    {
        setBorder(null);
        
        d_holder = new guiPanel(new BorderLayout());
        d_panelNames = new LinkedIdentityHashMap<>();
        
        d_nullEditor = new NullEditor();
        
        // Set viewport
        setViewportView(d_holder);
    }

    /**
     * Adds a new property panel.
     * @param theEditor the property editor.
     */
    public void addEditor(IPropEditor theEditor)
    {
        // A null editor is stored as the shared placeholder, so repeated null calls register it
        // once.
        if (theEditor == null) theEditor = d_nullEditor;
        // Keys are compared by identity, so an editor already added keeps its existing name.
        if (d_panelNames.containsKey(theEditor)) return;

        // pick the lowest numeric name not yet in use
        int i = 0;
        String name = Integer.toString(i);
        while (findEditor(name) != null) {
            i++;
            name = Integer.toString(i);
        }

        d_panelNames.put(theEditor, name);
    }
    
    /**
     * Looks for an editor with the specified name.  Returns the editor if found, otherwise null.
     * @param name name to search for.
     * @return the editor. 
     */
    private IPropEditor findEditor(String name)
    {
        for (Map.Entry<IPropEditor, String> entry : d_panelNames.entrySet()) {
            if (entry.getValue().equals(name)) return entry.getKey();
        }
        return null;
    }
    
    /** Returns the preferred size, keeping the largest height seen so far. */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension prefSize = super.getPreferredSize();
        
        // The first size seen is kept as the baseline width; later calls only ever grow the
        // height, so the panel never shrinks when a shorter editor is shown.
        if (d_maxPreferredSize == null)
            d_maxPreferredSize = prefSize;
        else if (prefSize.height > d_maxPreferredSize.height)
            d_maxPreferredSize = new Dimension(d_maxPreferredSize.width, prefSize.height);
        return d_maxPreferredSize;
    }
    
    /**
     * Listener attached to the current editor's component; resize events are ignored.
     */
    private final ComponentListener d_scrollListener = new ComponentAdapter()
    {
        @Override
        public void componentResized(ComponentEvent ce)
        {
        }
    };
    
    /**
     * Sets the current editor.
     * @param theEditor the new editor.
     */
    public void setEditor(IPropEditor theEditor)
    {
        if (theEditor == null) theEditor = d_nullEditor;
        // Identity check; reselecting the current editor does no component work and keeps the
        // scroll position.
        if (d_editor == theEditor) return;

        String name = d_panelNames.get(theEditor);

        // An editor set without being added first is registered here so every shown editor has a
        // name.
        if (name == null) {
            addEditor(theEditor);
            name = d_panelNames.get(theEditor);
        }

        // The old component is detached and its listener removed before the new one is added, so
        // the holder shows one editor and the listener is attached to at most the current
        // component.
        if (d_editor != null) {
            d_holder.remove(d_editor.getComponent());
            d_editor.getComponent().removeComponentListener(d_scrollListener);
        }

        if (theEditor != null) {
            d_holder.add(theEditor.getComponent());
            theEditor.getComponent().addComponentListener(d_scrollListener);
            scroll(ScrollDir.LEFT);
        }

        // Revalidate and repaint are needed after swapping children of a visible container, or the
        // old editor can stay on screen.
        d_holder.revalidate();
        d_holder.repaint();
        
        d_editor = theEditor;
    }
    
    /**
     * Returns the current editor.
     * @return the current editor.
     */
    public IPropEditor getEditor()
    {
        return d_editor;
    }
    
    /**
     * Commits the current editor.
     */
    public void commit()
    {
        IPropEditor pp = getEditor();
        // Only the placeholder or a set editor can be current; before the first setEditor call
        // there is nothing to commit.
        if (pp == null) return;
        pp.commit();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        IPropEditor ed = getEditor();
        // With no editor set there is no data to check, so validation passes.
        if (ed == null) return true;
        return ed.validateData(showWarn, allowModify);
    }
    
    private static class NullEditor extends guiPanel implements IPropEditor
    {
        @Override
        public void commit()
        {
            // do nothing (cannot edit)
        }

        @Override
        public Component getComponent()
        {
            return this;
        }
    }
}
