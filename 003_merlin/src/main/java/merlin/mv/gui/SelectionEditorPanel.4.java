package merlin.mv.gui;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.ElevatorChooser;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.stat.CompactCurvePnl;
import merlin.gui.value.IValEditor;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import melvotra.gui.DropDownButton;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Modifiable;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.Predicates;
import melvotra.util.stat.IDistributedVal;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
		{
			super(prop, (guiValueField) control, UnitDouble.class);
		}
	}
	
	public static class NamePropConnection extends TextPropConnection
	{
		public NamePropConnection(guiTextField control)
		{
			super(NamedMerlinObj.NAME, control);
		}
		
		/**
		 * Names are changed through the rename action, not by setting the property directly.
		 */
		protected void setProp(MerlinData md, Object prop, Collection<ICompElement> objs, String newText)
		{
			RenameAction.rename(md, objs, newText);
		}		
	}
	
	public static class EditorPanel extends guiPanel implements IPropConnection
	{
		private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
		/**
		 * Starts empty, so getObjects never returns null before the first bind.
		 */
		private Collection<ICompElement> d_objs = Collections.emptyList();
		
		/** Updates all controls from the bound object(s). */
		@Override
		public void update(Events events) 
		{
			for (IPropConnection conn : d_conns)
				conn.update(events);
		}
		
		@Override
		public void commit()
		{
			for (IPropConnection conn : d_conns)
				conn.commit();
		}
		
		protected void addConnection(IPropConnection conn)
		{ d_conns.add(conn); }
	
		/**
		 * The objects are kept and passed on to every connection in the order they were added.
		 */
		public void bind(Collection<ICompElement> objs)
		{
			d_objs = objs;
			for (IPropConnection conn : d_conns)
				conn.bind(objs);
		}
		
		public void release()
		{
			for (IPropConnection conn : d_conns)
				conn.release();
			// After release, the panel reports no objects again.
			d_objs = Collections.emptyList();
		}

		public Collection<ICompElement> getObjects() { return d_objs; }
	}
	
	private static class BehaviorSect extends ABehaviorSect
	{
		private final guiLabel d_actionLbl;
		private final guiTextField d_behaviorFld  = new guiTextField();
		private final guiTextField d_actionFld;
		private final JButton d_leftBtn;
		private final JButton d_rightBtn;
		private final NamePropConnection d_behaviorConn;
		private final NamePropConnection d_actionConn;
		
		public BehaviorSect()
		{
			super();
			
			// Both name fields share a fixed width of 150 pixels at the text field's natural
			// height, so they line up in the grid.
			Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
			d_behaviorFld.setPreferredSize(dim);
			d_behaviorConn = new NamePropConnection(d_behaviorFld);
			addConnection(d_behaviorConn);
			
			d_actionFld = new guiTextField();
			d_actionFld.setPreferredSize(dim);
			// The action name is shown for reference only; it is not edited from this field.
			d_actionFld.setEditable(false);
			d_actionConn = new NamePropConnection(d_actionFld);
			addConnection(d_actionConn);
			
			d_actionLbl = new guiLabel(Intl.intl("Action:"));
	
			// scrollArrows
			d_leftBtn = new BasicArrowButton(BasicArrowButton.WEST);
			d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			// Each arrow moves the selection one action back or forward within the current
			// behavior.
			d_leftBtn.addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(+1));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			gb.addRow(Intl.intl("Behavior:"), d_behaviorFld, 2);
			gb.addRow(d_actionLbl, d_actionFld, btnPnl);
		}
		
		private class ChangeAction implements ActionListener
		{
			private final int direction;
			public ChangeAction(int direction)
			{	this.direction = direction; }

			public void actionPerformed(ActionEvent e)
			{
				// The action is located by identity, not equality, so it must be the very instance
				// held by the behavior.
				int currix = getActionIndex();
				int nextix = currix + direction;
				// Stops at either end of the member list; for example, with 3 members and the
				// current index 2, a step of +1 gives 3 and does nothing.
				if (nextix < 0 || nextix >= getBehavior().getMembers().size())
					return;
				
				IBehaviorAction nextAction = getAction(nextix);
				// Moving the selection rebinds the whole panel, which refreshes these fields and
				// the arrow states.
				if (nextAction != null)
					MerlinApp.getApp().getData().selection.set(nextAction);
				
			}
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			// Both connections are rebound here, after the superclass has refreshed the behavior
			// and action lists they depend on.
			d_actionConn.bind((Collection)d_actions);
			d_behaviorConn.bind((Collection)d_behaviors);
			
			// The behavior name can only be edited when no action is selected; with an action
			// selected, the field shows the owning behavior.
			d_behaviorFld.setEditable(d_actions.isEmpty());

			d_actionFld.setVisible(!d_actions.isEmpty());
			d_actionLbl.setVisible(!d_actions.isEmpty());

			// Scrolling is only meaningful with a single behavior holding two or more actions and
			// exactly one of its actions selected.
			boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1
					&& d_actions.size() == 1;
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			if (scrollEnabled)
			{
				int actionix = getActionIndex();
				// A negative index means the selected action was not found among the behavior's
				// members, so the buttons keep their previous enabled state.
				if (actionix >= 0)
				{
					d_leftBtn.setEnabled(actionix > 0);
					d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size()-1);
				}
			}
		}
		
		/**
		 * Returns the position of the selected action among the behavior's actions, or -1 when it
		 * is not one of them.
		 */
		private int getActionIndex()
		{
			int ix = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class))
			{
				if (action == getAction())
					return ix;
				++ix;
			}
			return -1;
		}
		
		/**
		 * Returns the action at position ix, or null when ix is past the end.
		 */
		private IBehaviorAction getAction(int ix)
		{
			int m = 0;
			for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class))
			{
				if (m == ix)
					return action;
				++m;
			}
			return null;
		}
	}
	
	/**
	 * Turns a flow rate into display text, using the field only as a formatter; this call replaces
	 * the field's current value.
	 */
	private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld)
	{
		if (value == null)
			return "";
		else if (value instanceof IEgressFlowrate.FromDensity)
			return Intl.intl("<from density>");
		
		// Any value that is neither null nor from-density is assumed to be a limited rate, so a
		// new kind of rate would fail on this cast.
		IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited)value;
		// An infinite maximum means no limit, so it is shown as a word rather than a number.
		if (Double.isInfinite(limited.maxVal.getValueNoUnit()))
			return Intl.intl("<unlimited>");
		else
		{
			flowFld.setValue(limited.maxVal);
			return flowFld.getText();
		}
	}
	
	private static class SetPropConnection<T extends IMerlinObj> extends APropConnection<SetChooser<T>>
	{
		public SetPropConnection(Object prop, SetChooser<T> control)
		{
			super(prop, control);
			
			// detect when the control's value changes
			control.getComm().addObserver(new Observer() {
				public void update(Observable o, Object arg)
				{ onControlChanged(); }});
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
		{
			// a value that is not a set leaves the chooser without objects
			Object choice = Composite.getProperty(prop, objs);
			// A mixed value over several objects, or any other non-set value, leaves the chooser
			// with no objects.
			Set<T> objSet = choice instanceof Set ? (Set<T>)choice : null;
			
			comp.setObjs(objSet);
			// The chooser is marked unmodified after loading so that only real user edits get
			// committed.
			comp.setModified(false);
		}

		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
		{
			// A null set means nothing was chosen, so the objects are left unchanged.
			Set<T> objSet = comp.getObjs();
			if (objSet == null)
				// no set chosen -- leave the objects unchanged
				return;
			
			MerlinData md = MerlinApp.getApp().getData();
			assert md != null;
			// The property's previous value is recorded before it is set, so the whole change is
			// undone as one step named "Edit Property".
			Undo.begin(Intl.intl("Edit Property"));
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			setProp(prop, objs, objSet);
			Undo.end(md);
		}
		
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			Composite.setProperty(prop, val, objs);
		}
	}
	
	/**
	 * This flag marks an action as terminal, meaning it ends a behavior; it defaults to false.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop("BEHAVIOR_TOOL", false);
	
	private static class BehaviorPropSect extends ABehaviorSect
	{
		public BehaviorPropSect()
		{
			super();
			
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactCurvePnl(Intl.intl("Initial Delay"), 1);
			addConnection(new CurveConn<IDistributedVal<UnitDouble>>(Behavior.PROP_INI_DELAY, delayPnl));
			
			ColorComp color = new ColorComp(null, new ColorButton());
			addConnection(new ColorConn(color.btn));
			
			GridBagHelper bg = new GridBagHelper(this);
			bg.d_rowSpace = 1;
			bg.addRow(Intl.intl("Initial Delay:"), delayPnl, 1.0);
			bg.addRow(Intl.intl("Color:"), color.btn, 1.0);
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			// Behavior properties can only be edited while no action is selected.
			setEnabled(d_actions.isEmpty());
		}
	}
	
	private class BehaviorActionSect extends ABehaviorSect
	{
		private final guiAction[] d_availActions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		private final Map<guiAction, String> d_shortDescs;
		
		public BehaviorActionSect(guiAction... actions)
		{
			super();
			d_availActions = actions;
			d_button = new DropDownButton(actions);
			// The original tooltips are kept so they can be restored once a blocking terminal
			// action is deleted, since the tooltip is overwritten with an explanation while
			// blocked.
			d_shortDescs = new HashMap<>(actions.length);
			for (guiAction action : actions)
				d_shortDescs.put(action, (String)action.getValue(Action.SHORT_DESCRIPTION));

			GridBagHelper gb = new GridBagHelper(this);
			gb.d_rowSpace = 1;
			d_addLbl = new guiLabel(Intl.intl("Add Action:"));
			gb.addRow(d_addLbl, d_button);
		}

		@Override
		protected void updateBinding(Collection<ICompElement> objs)
		{
			super.updateBinding(objs);
			
			// Adding is allowed only with exactly one behavior and at most one action selected,
			// because a new action is inserted after the current action or appended to that one
			// behavior.
			setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);	

			if (isEnabled())
			{
				IBehaviorAction existingTerminalAction = null;
				// Even when no single action is selected, every action reachable from the selected
				// behaviors is searched, so a terminal action anywhere in the behavior blocks
				// adding another terminal action.
				if (!d_actions.isEmpty() || !d_behaviors.isEmpty())
					existingTerminalAction = d_behaviors.stream().flatMap(b -> b.flatten(IBehaviorAction.class).stream())
							.filter(IBehaviorAction::isTerminal).findAny().orElse(null);
				
				if (existingTerminalAction == null)
					// restore the default short description, and ready to use
					Stream.of(d_availActions).forEach(a -> 
					{
						a.setEnabled(true); 
						a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));
					});
				else
				{
					for (guiAction taction : d_availActions)
					{
						// Each available action must carry this property as a Boolean; an action
						// built without it would fail when unboxed here.
						boolean terminal = (Boolean)taction.get(PROP_BEHAVIOR_ACTION_TERMINAL);
						taction.setEnabled(!terminal);
						if (terminal)
						{
							String problem = String.format(Intl.intl("Cannot add. Delete \"%s\" first."), existingTerminalAction.getName());
							taction.putValue(Action.SHORT_DESCRIPTION, problem);
						}
						else
							taction.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(taction));
					}
					
					// If the action currently shown on the drop-down has just been disabled,
					// switch to the first enabled one so the button still offers a usable action;
					// if none are enabled, the selection is left as it is.
					Action selAction = d_button.getSelectedAction();
					if (!selAction.isEnabled())
						Stream.of(d_availActions).filter(AbstractAction::isEnabled).findFirst().ifPresent(a -> d_button.setAction(a));
				}
			}

			// The label's tooltip tells whether a new action will be appended or inserted after
			// the selected one.
			if (d_actions.isEmpty())
				d_addLbl.setToolTipText(Intl.intl("Add a new action."));
			else
				d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
		}
	}
	
	private static class ColorComp extends JPanel implements Modifiable
	{
		public final guiMultiStateCheckBox checkBox;
		public final ColorButton btn;
		
		public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb)
		{ checkBox = colorCB; btn = cb; }
		
		/**
		 * Modified if either part was changed; the check box is optional and may be null.
		 */
		public boolean isModified()
		{ return (checkBox != null && checkBox.isModified()) || btn.isModified(); }
		
		public void setModified(boolean modified)
		{
			if (checkBox != null) checkBox.setModified(modified);
			btn.setModified(modified);
		}
	}
	
	private static class WaitUntilSect extends EditorPanel
	{
		public WaitUntilSect()
		{
			IValEditor<IWaitUntilSrc> waitPnl = new WaitUntilSrcPnl(Intl.intl("Wait Until Time:"));
			addConnection(new WaitConn<IWaitUntilSrc>(WaitUntil.TIME_SOURCE, waitPnl));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Wait Until Time:"), waitPnl);
		}
	}
	
	private static class WaitSect extends EditorPanel
	{
		public WaitSect()
		{
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactCurvePnl(Intl.intl("Wait Time:"), 1);
			addConnection(new CurveConn<IDistributedVal<UnitDouble>>(Wait.TIME, delayPnl));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Wait Time:"), delayPnl, 1.0, 0);
		}
	}
	
	private static class GotoElevatorsSect extends EditorPanel
	{
		public GotoElevatorsSect()
		{
			ElevatorChooser chooser = new ElevatorChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Elevators:"), chooser);
		}
	}
	
	private static class GotoRoomsPropConn extends SetPropConnection<IEgressOccupiable>
	{
		public GotoRoomsPropConn(RoomChooser chooser)
		{ super(GotoRooms.PROP_ROOMS, chooser); }
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<IEgressOccupiable> comp)
		{
			super.initFromProp(prop, objs, comp);
			Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();
			// The filters of all selected objects are combined, so the chooser offers only rooms
			// that every selected object accepts; with no objects the filter accepts all rooms.
			for (GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class))
				filter = Predicates.and(filter, room.getFilter());
			comp.setFilter(filter);
			comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
		}
	}
	
	private static class GotoRoomsSect extends EditorPanel
	{
		public GotoRoomsSect()
		{
			RoomChooser chooser = new RoomChooser(MerlinApp.getApp().getData());
			addConnection(new GotoRoomsPropConn(chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Rooms:"), chooser);
		}
	}
	
	private static class GotoExitsSect extends EditorPanel
	{
		public GotoExitsSect()
		{
			ExitChooser chooser = new ExitChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Exits:"), chooser);
		}
	}
	
	private static class GotoWaypointSect extends EditorPanel
	{
		public GotoWaypointSect()
		{
			MerlinUDF arriveRadFld = new MerlinUDF(0);
			addConnection(new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Arrival Radius:"), arriveRadFld);
		}
	}
	
	private static class JoinOccGroupSect extends EditorPanel
	{
		public JoinOccGroupSect()
		{
			guiComboBox<OccGroupObj> groupChooser = new MerlinComboBox<OccGroupObj>(
					MerlinApp.getApp().getData(), OccGroupObj.class);
			addConnection(new ComboPropConn<OccGroupObj>(
					new CompElementActions.DefProp(JoinOccGroup.PROP_GROUP), groupChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Group:"));
			lbl.setToolTipText(Intl.intl("The group that the occupant will join."));
			gb.addRow(lbl, groupChooser, 1.0, 0);
		}
	}
	
	private static class AssistSect extends EditorPanel
	{
		public AssistSect()
		{
			guiComboBox<AssistedEvacTeam> teamChooser = new MerlinComboBox<AssistedEvacTeam>(
					MerlinApp.getApp().getData(), AssistedEvacTeam.class);
			addConnection(new ComboPropConn<AssistedEvacTeam>(
					new CompElementActions.DefProp(AssistOccupants.TEAM), teamChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Team:"));
			lbl.setToolTipText(Intl.intl("The team on which the occupant will assist."));
			gb.addRow(lbl, teamChooser, 1.0, 0);
		}
	}
	
	private static class WaitForAssistanceSect extends EditorPanel
	{
		public WaitForAssistanceSect()
		{
			AETeamsChooser chooser = new AETeamsChooser(MerlinApp.getApp().getData());
			addConnection(new SetPropConnection<>(WaitForAssistance.TEAMS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
			lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
			gb.addRow(lbl, chooser, 1.0, 0);
		}
	}
	
	
	private static class ChangeProfileSect extends EditorPanel
	{
		public ChangeProfileSect(MerlinData md)
		{
			DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<OccProfile>(
					md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);
			// The no-change profile is offered alongside the real profiles, so a distribution can
			// leave some occupants on their current profile.
			profileDistEd.setExtraObjs(data -> Collections.singleton(data.profiles.NO_CHANGE));
			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeProfile.PROP_PROFILE_DIST), 
						profileDistEd, Intl.intl("Set Profile Distribution")));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Profiles:"), profileDistEd);
		}
	}
	
	private static class ChangeBehaviorSect extends EditorPanel
	{
		public ChangeBehaviorSect(MerlinData md)
		{
			DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<Behavior>(
					md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);
			// The no-change behavior is offered alongside the real behaviors, so a distribution
			// can leave some occupants on their current behavior.
			behaviorDistEd.setExtraObjs(data -> Collections.singleton(data.behaviors.NO_CHANGE));
			addConnection(new DistributionConn<>(new CompElementActions.DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), 
						behaviorDistEd, Intl.intl("Set Behavior Distribution")));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Target Behaviors:"), behaviorDistEd);
		}
	}
}
