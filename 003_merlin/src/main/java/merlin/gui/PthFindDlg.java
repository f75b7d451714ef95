package merlin.gui;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.StringTokenizer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;

import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.util.Filters;

/**
 * <code>PthFindDlg</code>s are used by the user to find model elements
 * by name or by triangle count.
 */
public class PthFindDlg extends AFindDlg<ICompElement, MerlinData>
{
    /**
     * Constructs a <code>PthFindDlg</code>.
     * 
     * @param owner the owner.
     * @param md the data.
     */
    public PthFindDlg(Window owner, MerlinData md)
    {
        super(owner, md);
    }

    @Override
    public void perform(final guiComboBox<String> findFld, final guiLabel message, final ActionAfterQuery action)
    {
        UIHook.run(this, "Find", new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                PthFindDlg.this.run(findFld, message, action);
            }
        }, 0);
    }
    
    @Override
    protected Collection<ICompElement> find(String query)
    {
        // A blank query returns no matches instead of matching every name through the empty
        // substring.
        if (query.trim().isEmpty()) return Collections.emptySet();
        
        Deque<ICompElement> matches = new ArrayDeque<>();
        Predicate<ICompElement> filter = getObjFilter(query);
        
        MerlinData md = getDomain();
        // Only top-level children that are composites are searched; their deep members are
        // gathered, so a member reachable from two composites can appear twice.
        for (Object child : EntryPointFactory.get(md).tvEntryPoint.getChildren(md, md)) {
            if (child instanceof Composite) {
                matches.addAll(find(filter, (Composite<?>)child));
            }
        }
        
        return matches;
    }
    
    @Override
    protected void selectNext()
    {
        if (!getIterator().hasNext()) return;
        
        // The selection is changed inside a write section; the finally block ends it even if
        // setting the selection throws.
        getDomain().beginWrite();
        try {
            getDomain().selection.set(new Object[] {getIterator().next()});
        }
        finally {
            getDomain().endWrite();
        }
        
        showSelectionInTree();
    }
    
    @Override
    protected void selectAll()
    {
        getDomain().beginWrite();
        try {
            getDomain().selection.set(getSelection());
        }
        finally {
            getDomain().endWrite();
        }
        
        showSelectionInTree();
    }
    
    /**
     * Searches a composite object for its children which satisfy the filter and
     * returns them.
     * @param filter      The filter.
     * @param composite   The composite object.
     * @return            The found children.
     */
    private static Collection<ICompElement> find(Predicate<ICompElement> filter, Composite<? extends ICompElement> composite)
    {
        return composite.getDeepMembers()
                .stream()
                .filter(filter)
                .collect(Collectors.toList());
    }
    
    /**
     * Returns an object filter that accepts objects matching the query either
     * by name or by triangle count.
     * @param query       The query.
     * @return            The object filter.
     */
    private static Predicate<ICompElement> getObjFilter(String query)
    {
        // Starting from reject-all and or-ing in each filter means an element matches if its name
        // contains the query or its triangle count satisfies the condition.
        Predicate<ICompElement> filter = Filters.rejectAll();
        
        filter = Filters.or(filter, getNameFilter(query));
        filter = Filters.or(filter, getNumTrisFilter(query));
        
        return filter;
    }
    
    /**
     * Returns an object filter that will search objects by name.
     * @param query       The query, i.e. the name.
     * @return            The object filter.
     */
    private static Predicate<ICompElement> getNameFilter(String query)
    {
        final String lcQuery = query.toLowerCase();
        return elem -> elem.getName().toLowerCase().contains(lcQuery);
    }
    
    /**
     * Returns an object filter that will search objects that implement IMerlinGeomSrc
     * for those which satisfy "numtris {>,>=,<,<=,==} n" where n is a parameter present in the query.
     * @param query       The query.
     * @return            The object filter.
     */
    private static Predicate<ICompElement> getNumTrisFilter(String query)
    {
        // Only queries beginning with "numtris" (any case) are counted; everything else falls back
        // to name matching alone.
        if (!query.toLowerCase().startsWith("numtris")) return Filters.rejectAll();
        
        StringTokenizer toks = new StringTokenizer(query, " ");
        
        // Exactly three space-separated tokens are required, e.g. "numtris > 500"; "numtris>500"
        // or extra words reject all.
        if (toks.countTokens() != 3) return Filters.rejectAll();
        
        toks.nextToken();
        String compStr = toks.nextToken();
        String numStr = toks.nextToken();
        
        IntPredicate comparator;
        switch (compStr)
        {
        case ">":
            comparator = n -> n > 0;
            break;
        case ">=":
            comparator = n -> n >= 0;
            break;
        case "<":
            comparator = n -> n < 0;
            break;
        case "<=":
            comparator = n -> n <= 0;
            break;
        case "==":
            comparator = n -> n == 0;
            break;
        default:
            return Filters.rejectAll();
        }
        
        final int count;
        
        try {
            count = Integer.parseInt(numStr.trim());
        }
        catch (Throwable t) {
            return Filters.rejectAll();
        }
        
        return elem -> 
        {
            if (!(elem instanceof IMerlinGeomSrc)) return false;
            IMerlinGeomSrc geom = (IMerlinGeomSrc) elem;
            // primitive kind 1: triangles
            int numPrims = geom.getGeom().getNumPrims(1);
            // Comparisons are made against the difference, so "numtris >= 100" tests numPrims -
            // 100 >= 0; for very large operands the subtraction can wrap past the int range.
            return comparator.test(numPrims - count);
        };
    }
    
    private static void showSelectionInTree()
    {
        // Tree updating is deferred to the event thread, and skipped when no application instance
        // exists.
        EventQueue.invokeLater(() ->
        {
            MerlinApp app = MerlinApp.getApp();
            if (app != null) app.getTreeView().showCurrentSelection();
        });
    }
}
