package merlin.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Select components that are connected to the selected components.
 * There is some ambiguity in the definition of "connected", so the op asks
 * the user for which components to select.
 */
public class SelectConnectedComps extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectConnectedComps(),
			Intl.intl("Select Connected Components")
			);

	private final static String ADJACENT = Intl.intl("Immediately adjacent");
	private final static String ALL = Intl.intl("Entire graph");

	/**
	 * Remembers the last chosen option for use as the next default.
	 */
	private String d_defOption = ADJACENT;

	public SelectConnectedComps()  {
		SelectionObserver.add(this, IEgressComp.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;
		setEnabled(!sel.isDeepEmpty(IEgressComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		String[] optionsList = new String[2];
		optionsList[0] = ADJACENT;
		optionsList[1] = ALL;

		Object selectedOption = JOptionPane.showInputDialog(
				app.getActiveFrame(),
				Intl.intl("Which connected components should be selected?"), 
				Intl.intl("Select Connected Components"),
				JOptionPane.QUESTION_MESSAGE, 
				null,
				optionsList, 
				d_defOption);
				
		Set<IEgressComp> comps = md.selection.getDeepSelected(IEgressComp.class);
		Set<IEgressComp> connected;

		// Identity comparison works because the dialog returns one of the same string instances
		// passed in optionsList.
		if (selectedOption == ADJACENT) {
			
			connected = getAdjacentComps(md, comps);

		} else if (selectedOption == ALL) {
			connected = getConnectedComps(md, comps);
		} else {
			// A null result means the dialog was cancelled.
			return;
		}
		
		// Remember the last option
		d_defOption = (String)selectedOption;
		
		// Adds to the existing selection instead of replacing it.
		md.selection.selectAll(connected);
	}

	/**
	 * Get all components that are immediately adjacent to the given set of nodes.
	 */
	public static Set<IEgressComp> getAdjacentComps(MerlinData md, Collection<? extends IEgressComp> nodes) {
		// Only direct neighbors are returned, and non-component connections are skipped; start
		// nodes appear only if connected to one another.
		Set<IEgressComp> connected = new LinkedIdentityHashSet();
		for (IEgressComp comp : nodes) {
			Collection<? extends IEgressObj> x = comp.getConnections();
			for (IEgressObj y : x) {
				if (y instanceof IEgressComp)
					connected.add((IEgressComp)y);
			}
		}
		return connected;
	}


	/**
	 * Compute the closed over transitive closure of all nodes reachable from the starting
	 * set of {@code nodes}, using the current graph.  
	 * 
	 * @param md		Model data
	 * @param nodes		Nodes to begin iterating from
	 * @return			A collection of nodes reachable from {@code nodes} in the current graph
	 */
	public static Set<IEgressComp> getConnectedComps(MerlinData md, Collection<? extends IEgressComp> nodes) {

		// Start nodes are pre-marked as visited, so they are always in the result and are never
		// queued twice.
		Set<IEgressComp> closed = new LinkedIdentityHashSet(nodes);

		Deque<IEgressComp> open = new ArrayDeque<>(nodes);
		while (!open.isEmpty()) {
			IEgressComp elem = open.pop();

			for (IEgressObj conn : elem.getConnections()) {
				if ((conn instanceof IEgressComp)
						&& closed.add((IEgressComp)conn)) {
					open.push((IEgressComp)conn);
				}
			}

		}

		return closed;

	}

}
