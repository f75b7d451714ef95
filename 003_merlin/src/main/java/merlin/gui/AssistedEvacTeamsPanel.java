/*
 * Edits one assisted-evacuation team. init reads the team's description and client order, then
 * scans every egress agent to find which ones ask this team for help and which ones assist it, and
 * fills four list editors with them. commit writes the description and order back inside one
 * undoable write. Each guiListEditor wraps a FilteredListModel that keeps every loaded agent in a
 * backing list but shows only those that pass the current filter. The priority combo box switches
 * a card between an empty distance panel and the ordered list; the Add command opens AddOccDlg,
 * which reuses the all-agents editor to append new agents to that ordered list.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;

import melvotra.gui.AbstractCommand;
import melvotra.gui.CmdButton;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

@SuppressWarnings("serial")
public class AssistedEvacTeamsPanel extends guiPanel implements IEditor<AssistedEvacTeam>
{
    /**
     * The two ways a team can order its clients; each constant carries the localized display text
     * and tooltip that the combo box shows.
     */
    private static enum Priority
    {
        LIST(Intl.intl("Specified in the list below"),
             "<html>"+Intl.intl("Listed clients are assisted in the listed order.<br>"+
                                "Unlisted clients are assisted afterward based on distance.")),
        DISTANCE(Intl.intl("Distance to assistants"),
                          Intl.intl("Clients closest to assistants are assisted first."));
        
        /**
         * Also used as the CardLayout key for the matching card, so two constants must not share
         * the same localized text.
         */
        public final String name;
        public final String tt;
        Priority(String name, String tt)
        {
            this.name = name;
            this.tt = tt;
        }
    };

    private final JFrame d_owner;
    private final guiTextField d_name;
    private final guiTextField d_desc;
    private final MerlinData d_md;
    private final guiComboBox<Priority> d_cbOccsOrder;
    /**
     * Displayed entries are saved as the team's assistance order on commit; reordering and
     * Add/Remove act on this list.
     */
    private final guiListEditor d_agentOrderList;  //used to save order
    /**
     * Never placed in the main layout; AddOccDlg embeds it as its dialog content for picking
     * agents.
     */
    private final guiListEditor d_allAgentsList;   //used for adds
    private final guiListEditor d_assistants;
    private final guiListEditor d_clients;
    /**
     * Set only by init when given a non-null team; the Add dialog receives it.
     */
    private AssistedEvacTeam d_dataObj;
    

    public AssistedEvacTeamsPanel(JFrame owner)
    {
    	super();
    	setLayout(new GridBagLayout());

    	d_md = MerlinApp.getApp().getData();
    	d_owner = owner;

        d_name = new guiTextField();
        d_name.setEditable(false);
        d_desc = new guiTextField();
        // d_comm is inherited from guiPanel; registering it on the description document presumably
        // lets typing count toward super.isModified().
        d_desc.getDocument().addDocumentListener(d_comm);
        // Flags are (upDownButton, addRemoveButton, filterCheckBox): only the order list gets move
        // and add/remove buttons, and only the all-agents list gets the request filter checkbox.
        d_agentOrderList = new guiListEditor(Intl.intl("Client Priority"), true, true, false);
        d_allAgentsList = new guiListEditor(Intl.intl("Select occupants to be added"), false, false, true);
        d_clients = new guiListEditor(Intl.intl("Occupants requesting assistance from this team"), false, false, false);
        d_assistants = new guiListEditor(Intl.intl("Occupants assisting this team"), false, false, false);
        
        d_cbOccsOrder = new guiComboBox<>(Priority.values());
        d_cbOccsOrder.setRenderer(new DefaultListCellRenderer()
        {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Priority p = ((Priority)value);
				setText(p.name);
				setToolTipText(p.tt);
				return this;
			}
        });
        // Reacts only to SELECTED events, so the DESELECTED event for the previous item leaves the
        // tooltip alone.
        d_cbOccsOrder.addItemListener(new ItemListener()
        {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() != ItemEvent.SELECTED)
					return;
				d_cbOccsOrder.setToolTipText(((Priority)d_cbOccsOrder.getSelectedItem()).tt);
			}
        });
        
        guiPanel priorityDistPnl = new guiPanel(new GridBagLayout());
        guiPanel priorityListPnl = new guiPanel(new BorderLayout());
        priorityListPnl.add(d_agentOrderList, BorderLayout.CENTER);
        
        CardLayout cardLayout = new CardLayout();
        guiPanel cardPanel = new guiPanel(cardLayout);
        // Cards are keyed by the localized names, matching the cardLayout.show call in the
        // selection listener below.
        cardPanel.add(priorityDistPnl, Priority.DISTANCE.name);
        cardPanel.add(priorityListPnl, Priority.LIST.name);
        
        JTabbedPane tb = new JTabbedPane();
        
        // Builds a label with a tooltip for grid rows that need one.
        BiFunction<String, String, guiLabel> lbl = (desc, tt)->
        {
        	guiLabel label = new guiLabel(desc);
        	label.setToolTipText(tt);
        	return label;
        };
        
        guiPanel priorityPnl = new guiPanel(new GridBagLayout());
        
        GridBagHelper gb = new GridBagHelper(priorityPnl);
        gb.addRow(new Object[]{lbl.apply(Intl.intl("Client Priority:"),
			                             Intl.intl("Determines the order of assistance")),
			                   d_cbOccsOrder, 0});
		gb.addFilledRow(new guiSeparator());
		gb.addRow(new Object[]{cardPanel, new double[]{1.0,1.0}, new int[]{0,0}});
		
		priorityPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

        // Wraps a list editor in a padded panel whose single cell takes all extra space, so each
        // tab's list stretches to fill the tab.
        Function<guiListEditor, guiPanel> newListPanel = (list)->
        {
        	guiPanel pnl = new guiPanel(new GridBagLayout());
        	GridBagHelper gb2 = new GridBagHelper(pnl);
        	gb2.addRow(new Object[]{list, new double[]{1.0,1.0}, 0});
        	pnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        	return pnl;
        };
        
        tb.addTab(Intl.intl("Priority"), priorityPnl);
        tb.addTab(Intl.intl("Assistants"), newListPanel.apply(d_assistants));
        tb.addTab(Intl.intl("Clients"), newListPanel.apply(d_clients));
        
        gb = new GridBagHelper(this);
        gb.addRow(new Object[]{Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING});
        gb.addRow(new Object[]{Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING});
        gb.addRow(new Object[]{tb, new int[]{0,0}, new double[]{1.0,1.0}});
        
        // Registered after the layout is built, because it switches cards in cardPanel; it also
        // marks the panel modified on every new selection, including the one made by init.
        d_cbOccsOrder.addItemListener(new ItemListener()
        {
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() != ItemEvent.SELECTED)
					return;
				Priority selItem = (Priority)d_cbOccsOrder.getSelectedItem();
				cardLayout.show(cardPanel, selItem.name);
				d_isModified = true;
			}
        });
        // Selects the default card; if this changes the selection, the listener above also sets
        // d_isModified, which stays set until init or commit calls setModified(false).
        d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
    }

	@Override
	public void init(AssistedEvacTeam dataObj)
	{
		if(dataObj != null)
		{
			MerlinData md = MerlinApp.getApp().getData();
			// All reads of the team and the agent tree happen under the data read lock, released
			// in finally even if loading throws.
			md.beginRead();
			try
			{
				d_name.setText(dataObj.getProperty(AssistedEvacTeam.PROP_NAME));
				d_desc.setText(dataObj.getProperty(AssistedEvacTeam.PROP_DESC));
				List<EgressAgent> order = dataObj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
				// An empty stored order means distance priority, matching commit, which stores an
				// empty list for DISTANCE; any non-empty order selects LIST. The selection fires
				// the listener that sets d_isModified, so setModified(false) below must run
				// afterward.
				if(order.isEmpty())
					d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
				else
					d_cbOccsOrder.setSelectedItem(Priority.LIST);
				// Flattened once and shared by both loaders, so each one scans the same snapshot
				// of agents.
				Collection<EgressAgent> allAgents = md.agents.flatten(EgressAgent.class);
				loadClients(allAgents, order, dataObj);
				loadAssistants(allAgents, dataObj);
				// Assigned only after the lists load successfully, so the Add dialog sees the team
				// whose lists are shown.
				d_dataObj = dataObj;
			}
			finally
			{
				md.endRead();
			}
		}
		setModified(false);
	}

	@Override
	public AssistedEvacTeam commit(AssistedEvacTeam dataObj)
	{
		if(dataObj != null)
		{
			// The edit runs as an AMerlinOp handed to UIHook.run, which receives the panel, an
			// identifying string and a mode value.
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					Undo.begin(Intl.intl("Edit Assisted Evacuation Team"));
					md.beginWrite();
					try
					{
						// Records the team's current state before any property changes, so undo
						// can restore it; Undo.begin/Undo.end bracket the step under one label.
						Undo.insertUndoEntry_restore(md, dataObj);
						dataObj.setProperty(AssistedEvacTeam.PROP_DESC, d_desc.getText());
						// DISTANCE stores an empty order, which init later reads back as DISTANCE;
						// LIST stores the displayed entries of the order list, in their on-screen
						// order.
						if(d_cbOccsOrder.getSelectedItem() == Priority.DISTANCE)
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<>()); //deletes order list
						else
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, d_agentOrderList.save());
					}
					finally
					{
						// Undo.end runs before the write lock is released, and both run even if a
						// setProperty call throws.
						Undo.end(MerlinApp.getApp().getData());
						md.endWrite();
					}
				}
			};
			UIHook.run(this, "AssistedEvacTeamsPanel.commit", op, 2);
		}
		// Runs right after UIHook.run returns, whether or not the op has run by then.
		setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	/**
	 * Tracks changes that the base panel cannot see: combo selection, row moves, adds and removes.
	 */
	private boolean d_isModified = false;
	@Override
	public boolean isModified()
	{
		// Either flag reports the editor as dirty; a description edit is reported through the base
		// class.
		return d_isModified || super.isModified();
	}
	
	@Override
	public void setModified(boolean isModified)
	{
		// Clears or sets both flags together so the two sources stay consistent.
		d_isModified = isModified;
		super.setModified(isModified);
	}
    
    /**
     * Finds every agent whose behavior contains a WaitForAssistance step whose team filter accepts
     * this team; it also loads the stored order and the full agent list into their editors.
     */
    public void loadClients(Collection<EgressAgent> allAgents,
    		                List<EgressAgent> agentOrder,
                           AssistedEvacTeam team)
    {
        ArrayList<EgressAgent> clients = new ArrayList<>();
        // Memoizes the answer per Behavior object by identity. For example, if three agents share
        // one Behavior instance, isTeamClient runs once for all three and the cached Boolean is
        // reused.
        Map<Behavior, Boolean> behaviors = new IdentityHashMap<>();
        Function<Behavior, Boolean> isTeamClient = (behavior)->
        {
        	for(WaitForAssistance ao : behavior.flatten(WaitForAssistance.class))
        	{
        		if(ao.getTeamFilter().test(team))
        			return true;
        	}
        	return false;
        };
        allAgents.forEach((agent)->
        {
        	// computeIfAbsent stores the returned Boolean, so false results are cached too and
        	// never recomputed.
        	boolean client = behaviors.computeIfAbsent(agent.getBehavior(), isTeamClient);
        	if(client)
        		clients.add(agent);
        });
        d_clients.load(clients, team);
        
        // The stored order is shown as given, with no check that its agents still appear in
        // allAgents.
        d_agentOrderList.load(agentOrder, team);
        d_allAgentsList.load(allAgents, team);
    }

    /**
     * Collects agents whose behavior has an AssistOccupants step pointing at this exact team
     * object; the == comparison means an equal but distinct team object does not match.
     */
    private void loadAssistants(Collection<EgressAgent> allAgents, AssistedEvacTeam team)
    {
        ArrayList<EgressAgent> assistants = new ArrayList<>();
        // Same identity-keyed memo as in loadClients, so agents that share a Behavior instance are
        // tested once.
        Map<Behavior, Boolean> behaviors = new IdentityHashMap<>();
        Function<Behavior, Boolean> joinsTeam = (behavior)->
        {
        	for(AssistOccupants ao : behavior.flatten(AssistOccupants.class))
        	{
        		if(ao.get(AssistOccupants.TEAM) == team)
        			return true;
        	}
        	return false;
        };
        allAgents.forEach((agent)->
        {
        	boolean teamPlayer = behaviors.computeIfAbsent(agent.getBehavior(), joinsTeam);
        	if(teamPlayer)
        		assistants.add(agent);
        });
        d_assistants.load(assistants, team);
    }

    /**
     * A list model with two layers: d_allElements holds every added item in insertion order, and
     * the inherited DefaultListModel contents hold the visible subset that passes d_filter.
     * Index-based mutators are blocked, so items enter and leave only through addElement and
     * removeElement, which keep both layers in step.
     */
    public static class FilteredListModel<T> extends DefaultListModel
    {
    	private final Class<T> d_clazz;
    	private final List<T> d_allElements = new ArrayList<>();
    	private Predicate<T> d_filter;  //set of objects to include
    	
    	public FilteredListModel(Class<T> clazz, Predicate<T> filter)
    	{
    		d_clazz = clazz;
    		d_filter = filter;
    	}
    	
    	/**
    	 * Returns the live backing list, including items hidden by the filter; callers see later
    	 * changes to it.
    	 */
    	public List<T> getAllItems()
    	{
    		return d_allElements;
    	}
    	
    	public void setFilter(Predicate<T> filter)
    	{
    		// Skips the rebuild when handed the same predicate instance; a new but equivalent
    		// predicate still triggers one.
    		if(filter == d_filter)
    			return;
    		d_filter = filter;
    		syncFilter();
    	}

    	/**
    	 * Rebuilds the visible layer from scratch in d_allElements order. Any reordering made
    	 * directly on the visible layer through set() is therefore not kept across a rebuild.
    	 */
    	private void syncFilter()
    	{
    		super.removeAllElements();
    		for(T element : theUtil.filter(d_allElements, d_filter))
    			super.addElement(element);
    	}
    	
    	public void showAll()
    	{
    		setFilter(Predicates.alwaysTrue());
    	}

		/**
		 * Blocked because an insertion index into the visible layer has no matching position in
		 * the backing list.
		 */
		@Override
		public void add(int index, Object element)
		{
			assert(false);
			throw new UnsupportedOperationException();
		}

		@Override
		public Object remove(int index)
		{
			assert(false);
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeElementAt(int index)
		{
			assert(false);
			throw new UnsupportedOperationException();
		}

		@Override
		public void removeRange(int fromIndex, int toIndex)
		{
			assert(false);
			throw new UnsupportedOperationException();
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean removeElement(Object obj)
		{
			// Removes the first occurrence from the backing list; the visible copy is removed only
			// if the current filter would have shown it.
			boolean removed = d_allElements.remove((T)obj);
			if(d_filter.test((T)obj))
				super.removeElement(obj);
			return removed;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void addElement(Object element)
		{
			// Always appended to the backing list; shown only when the current filter accepts it,
			// at the end of the visible layer.
			d_allElements.add((T)element);
			if(d_filter.test((T)element))
				super.addElement(element);
		}

		@Override
		public void clear()
		{
			// Routed through removeAllElements so that clear also empties the backing list.
			removeAllElements();
		}

		@Override
		public void removeAllElements()
		{
			super.removeAllElements();
			d_allElements.clear();
		}
    }
    
    /**
     * A titled list of egress agents with optional move-up/down buttons, add/remove buttons and a
     * request filter checkbox. The shown entries come from two filters combined with AND: an agent
     * filter tied to the team, active only while the checkbox is ticked, and an extra filter set
     * by callers.
     */
    public class guiListEditor extends guiPanel
    {
        private final FilteredListModel<EgressAgent> d_listModel;  //object used to update the JList
        private JList<EgressAgent> d_list;  //JList object
        private CmdButton d_rowUp;
        private CmdButton d_rowDown;
        private CmdButton d_removeBtn;
        private JButton d_addBtn;
        private guiCheckBox d_ckFilterToRequests;  //filter to occupants requesting assistance from this team
        private boolean d_filterEnabled;           //whether the filter checkbox is shown and active
        /**
         * Replaced on every load with a test for agents that request help from the loaded team.
         */
        private Predicate<EgressAgent> d_agentFilter = Predicates.alwaysTrue();  //filter that selects only relevant clients
                                                                           //for this assisted evac team
        private Predicate<EgressAgent> d_additionalFilter = Predicates.alwaysTrue(); //used to make exclusions
        
        /**
         * The upDownButton and addRemoveButton flags choose which buttons createActions adds;
         * filterCheckBox decides whether the checkbox is shown and listened to.
         */
        public guiListEditor(String title, boolean upDownButton, boolean addRemoveButton,
                             boolean filterCheckBox)
        {
        	d_filterEnabled = filterCheckBox;
            
            d_listModel = new FilteredListModel<>(EgressAgent.class, Predicates.alwaysTrue());
            d_list = new JList<>(d_listModel);
            d_list.setCellRenderer(new JLabelWithColor());
            // Always created, even when hidden, because syncFilter reads its state; when not shown
            // it is never ticked by load.
            d_ckFilterToRequests = new guiCheckBox("<html>"+
                                               Intl.intl("Only show occupants who request assistance<br>"+
                                                         "from this team"));
            if(d_filterEnabled)
            {
	            d_ckFilterToRequests.addItemListener(new ItemListener()
	            {
					@Override
					public void itemStateChanged(ItemEvent e)
					{
						syncFilter();
					}
	            });
            }

            // add the list to a scrollpane since we don't know how many items there are.
            JScrollPane listScroller = new JScrollPane(d_list);
            listScroller.setPreferredSize(new Dimension(150, 150));
 
            setLayout(new GridBagLayout());

            int nextRow = 0;

            // Title in row 0 and the scroller in row 1; the buttons from createActions go in
            // column 1 starting at row 1, next to the list.
            GridBagUtil.add(this, new guiLabel(title), 0, 
                    nextRow++, 1,1,0,0,0,0,
                    GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.NORTH);
            
            GridBagUtil.add(this, listScroller, 0, 
                    nextRow++, 1,4,0,0,0,0,
                    GridBagConstraints.BOTH, 1.0,1.0, GridBagConstraints.NORTH);
            
            // Skips the rows that sit beside the list, so the checkbox lands below the button
            // column.
            nextRow +=4;
            if(d_filterEnabled)
            {
                GridBagUtil.add(this, d_ckFilterToRequests, 0, 
                        nextRow++, 1,1,0,0,0,0,
                        GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.NORTH);
            }
            
            createActions(upDownButton, addRemoveButton);
        }

        public Predicate<EgressAgent> getFilter()
        {
        	return d_additionalFilter;
        }

        public void setFilter(Predicate<EgressAgent> filter)
        {
        	// Same identity shortcut as in the model: re-setting the same predicate does nothing.
        	if(d_additionalFilter == filter)
        		return;
        	d_additionalFilter = filter;
        	syncFilter();
        }
        
        public void load(Collection<EgressAgent> input, AssistedEvacTeam dataObj)
        {
        	// A null input leaves the previous contents and filters untouched.
        	if(input == null)
        		return;

        	// The request test is applied per Behavior, wrapped with Filters.cache, and rebuilt
        	// for each load so it tests against the team passed in.
        	Predicate<Behavior> behaviorFilter = Filters.cache((behavior)->
        	{
        		for(WaitForAssistance wfa : behavior.flatten(WaitForAssistance.class))
        		{
        			if(wfa.getTeamFilter().test(dataObj))
        				return true;
        		}
        		return false;
        	});
        	
			// Must be assigned before the checkbox is ticked below, because ticking it can fire
			// the listener that calls syncFilter.
			d_agentFilter = (agent)->
			{
				return behaviorFilter.test(agent.getBehavior());
			};            	

        	// load them into the listModel object.
        	d_listModel.clear(); //remove all of the items currently in the list
        	// Loading always turns the request filter back on for lists that show the checkbox,
        	// discarding the user's last choice.
        	if(d_filterEnabled)
        		d_ckFilterToRequests.setSelected(true);

        	input.forEach((a)->d_listModel.addElement(a));
        	// Ensures the visible layer matches the filters even when ticking the checkbox changed
        	// nothing and so fired no listener.
        	syncFilter();
        }
        
        private void syncFilter()
        {
        	// With the checkbox ticked, only requesting agents pass; unticked, every agent passes.
        	// The caller's extra filter is ANDed on in both cases.
        	Predicate<EgressAgent> filter = d_ckFilterToRequests.isSelected() ?
                                            d_agentFilter : Predicates.alwaysTrue();
            filter = Predicates.and(filter, d_additionalFilter);
            d_listModel.setFilter(filter);
        }
                
        public List<EgressAgent> save()
        {
            // Reads the visible layer, not the backing list, so hidden agents are left out and the
            // on-screen order is what gets saved.
            Object[] wrapedAgents = d_listModel.toArray();
            return Stream.of(wrapedAgents).map(o->(EgressAgent)o).collect(Collectors.toList());
        }
    
        public List<EgressAgent> getSelectedItems()
        {
            // Values, not indices, so callers can remove items without index shifts.
            return d_list.getSelectedValuesList();
        }
        
        public List<EgressAgent> getAllItems()
        {
        	return d_listModel.getAllItems();
        }

        public Object[] getAllItemsArray()
        {
        	return d_listModel.toArray();
        }

        public void addItem(EgressAgent item)
        {
            d_listModel.addElement(item);
        }

        /**
         * Up to four buttons stack in column 1 from row 1: Add and Remove first when requested,
         * then Move Up and Move Down.
         */
        private void createActions(boolean upDownButton, boolean removeButton)
        {
            int nextRow = 1;
            // add Row-Up, Row-Down, Add, and Remove buttons.
            if(removeButton)
            {
                d_addBtn = new CmdButton(new Add());
                d_removeBtn = new CmdButton(new Remove());
                GridBagUtil.add(this, d_addBtn, 1, nextRow++, 1,1,5,11,0,0,
                        GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.NORTH);
                GridBagUtil.add(this, d_removeBtn, 1, nextRow++, 1,1,5,11,0,0,
                        GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.NORTH);
            }

            if(upDownButton)
            {
                d_rowUp = new CmdButton(new MoveRowUp(d_list, d_listModel));
                d_rowDown = new CmdButton(new MoveRowDown(d_list, d_listModel));
                GridBagUtil.add(this, d_rowUp, 1, nextRow++, 1,1,5,11,0,0,
                        GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.NORTH);
                GridBagUtil.add(this, d_rowDown, 1, nextRow++, 1,1,5,11,0,0,
                        GridBagConstraints.HORIZONTAL, 0.0,0.0, GridBagConstraints.NORTH);
            }

        }
        
        /**
         * Swaps the selected visible entry with the one above it and keeps it selected. For
         * example, with index 2 selected it swaps entries 2 and 1 and selects 1; with index 0 or
         * no selection it does nothing.
         */
        public class MoveRowUp extends AbstractCommand
        {
            private DefaultListModel<Object> d_model;
            private JList<?> d_list;
            
            public MoveRowUp(JList<?> list, DefaultListModel<Object> model)
            {
                super(Intl.intl("Move Up"),"graphics/Up16.gif");
                d_list = list;
                d_model = model;
            }
            
            @Override
            public void execute()
            {
                super.execute();
                int moveIdx = d_list.getSelectedIndex();
                if(moveIdx == -1)
                    return;
                if(moveIdx > 0)
                {
                    int from = moveIdx;
                    int to = moveIdx -1;
                    Object aObject = d_model.getElementAt(from);
                    Object bObject = d_model.getElementAt(to);
                    // set is not overridden by FilteredListModel, so the swap changes only the
                    // visible layer; save reads that layer.
                    d_model.set(from, bObject);
                    d_model.set(to, aObject);
    
                    d_list.setSelectedIndex(moveIdx-1);
                    d_list.ensureIndexIsVisible(moveIdx-1);
                    // Marked modified only when a swap actually happened.
                    AssistedEvacTeamsPanel.this.d_isModified = true;
                }
            }
        }

        /**
         * Mirror of MoveRowUp. With five shown entries and index 4 selected, moveIdx < 4 fails and
         * nothing moves; with index 1 it swaps 1 and 2 and selects 2.
         */
        public class MoveRowDown extends AbstractCommand
        {
            private DefaultListModel<Object> d_model;
            private JList<?> d_list;
            
            public MoveRowDown(JList<?> list, DefaultListModel<Object> model)
            {
                super(Intl.intl("Move Down"),"graphics/Down16.gif");
                d_list = list;
                d_model = model;
            }
            
            @Override
            public void execute()
            {
                super.execute();
                int moveIdx = d_list.getSelectedIndex();
                if(moveIdx == -1)
                    return;
                // Bounds check uses the enclosing editor's model, which is the same object passed
                // in as d_model.
                if(moveIdx < d_listModel.getSize() - 1)
                {
                    int from = moveIdx;
                    int to = moveIdx + 1;

                    Object aObject = d_model.getElementAt(from);
                    Object bObject = d_model.getElementAt(to);
                    d_model.set(from, bObject);
                    d_model.set(to, aObject);
    
                    d_list.setSelectedIndex(moveIdx+1);
                    d_list.ensureIndexIsVisible(moveIdx+1);
                    AssistedEvacTeamsPanel.this.d_isModified = true;
                }
            }
        }

        /**
         * Removes every selected agent from both layers of the model.
         */
        public class Remove extends AbstractCommand
        {
            public Remove()
            {
                super(Intl.intl("Remove"),"");
            }
            
            @Override
            public void execute()
            {
                super.execute();
                List<EgressAgent> selItems = guiListEditor.this.getSelectedItems();
                // Works on a snapshot of the selection, so the list changing during removal does
                // not affect the iteration.
                selItems.forEach(eaw->guiListEditor.this.d_listModel.removeElement(eaw));
                // Set even when nothing was selected.
                AssistedEvacTeamsPanel.this.d_isModified = true;
            }
        }

        /**
         * Opens the picker dialog over the panel's owner frame; the dialog itself appends the
         * chosen agents to the order list.
         */
        public class Add extends AbstractCommand
        {
            public Add()
            {
                super(Intl.intl("Add..."),"");
            }
            
            @Override
            public void execute()
            {
                super.execute();
                AddOccDlg dlg = new AddOccDlg(AssistedEvacTeamsPanel.this.d_owner, Intl.intl("Add occupants to be assisted"), AssistedEvacTeamsPanel.this.d_dataObj);
                if(dlg.doModal() == 1)
                {
                    AssistedEvacTeamsPanel.this.d_isModified = true;
                }
            }
        }
        
        public class JLabelWithColor extends DefaultListCellRenderer 
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) 
            {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Styling is delegated to guiUtil using the current data set; the returned
                // component is this renderer.
                guiUtil.decorateCellRenderer(d_md, value, this, isSelected, cellHasFocus);
                return c;
            }
        }
    }
    
    /**
     * Replaces any requested selection range with (-1, -1), so selections requested through
     * setSelectionInterval never select an item.
     */
    private class DisabledItemSelectionModel extends DefaultListSelectionModel
    {
        @Override
        public void setSelectionInterval(int index0, int index1) {
            super.setSelectionInterval(-1, -1);
        }
    }
    
    /**
     * Shows the shared all-agents editor as a modal picker. The constructor ticks its request
     * filter and hides agents already in the order list; doModal copies the confirmed selection
     * into the order list.
     */
    public class AddOccDlg extends guiDialog
    {
        public AddOccDlg(Window owner, String title, AssistedEvacTeam dataObj)
        {
            super(owner, title, 9);
            
            // set the GUI properties.
            AssistedEvacTeamsPanel.this.d_allAgentsList.d_ckFilterToRequests.setSelected(true);
            setDialogComponent(AssistedEvacTeamsPanel.this.d_allAgentsList);
            setResizable(true);
            
            // Built from the order list's backing items, so agents hidden by that list's filter
            // are excluded from the picker too; identity membership matches how agents are
            // compared elsewhere.
            Set<EgressAgent> currSel = new IdentityHashSet<>(AssistedEvacTeamsPanel.this.d_agentOrderList.getAllItems());
        	AssistedEvacTeamsPanel.this.d_allAgentsList.setFilter(Filters.reject(currSel)); //do not list items in the order list
        }
        
        /**
         * Adds the occupants selected in the dialog to the order list.
         */
        @Override
        public int doModal()
        {
            int result = super.doModal();
            // Only a result of 1 adds agents; any other result leaves the order list unchanged.
            if(result == 1)
            {
                // get the selected occupants from the list of all occupants
            	List<EgressAgent> selectedAgents = AssistedEvacTeamsPanel.this.d_allAgentsList.getSelectedItems();
                selectedAgents.forEach((eaw)->
                {
                	// addItem appends to the end, so newly added clients go after the existing
                	// priority order.
                	AssistedEvacTeamsPanel.this.d_agentOrderList.addItem(eaw);
                    AssistedEvacTeamsPanel.this.d_isModified = true;
                });
            }
        	// Runs whatever the dialog result, before returning it to the Add command.
        	AssistedEvacTeamsPanel.this.d_agentOrderList.setFilter(Predicates.alwaysTrue()); //restore filter
            
            return result;
        }
    }
}
