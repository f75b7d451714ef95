/*
 * Builds the editors for occupant-source properties and groups them into three panels that callers
 * obtain from getPanels. The first holds the flow rate and its enforce switch, the second holds
 * the profile, behavior and component choices, and the third holds the movement group template.
 * Each control is tied to one OccSourceObj property by a connection registered on its panel. A
 * connection's initFromProp reads the property over the selected elements, shows a blank or
 * non-uniform state when they disagree, and clears the modified flag. A user change on the control
 * calls onControlChanged, and setProp then writes the new value to the selected elements through
 * setPropRecursive with an undo label.
 */
package merlin.mv.gui;

import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.IFunction1d;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.mv.gui.SelectionEditorPanel.APropConnection;
import merlin.mv.gui.SelectionEditorPanel.DistributionConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import melvotra.util.Property;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Predicates;
import melvotra.util.TypeFilter;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;

public class OccSourcePanel {
	/**
	 * Holds only the flow rate editor; the whole panel is placed as one cell in the first master
	 * panel.
	 */
	private EditorPanel						d_flowRatePnl		= new EditorPanel();
	private EditorPanel						d_profilesDistPnl;
	private EditorPanel						d_behaviorsDistPnl;
	/**
	 * These three panels are the ones getPanels returns and the ones that own the connections.
	 */
	private EditorPanel						d_masterPanel1, d_masterPanel2, d_masterPanel3;

	private CompPanel						d_componentPanel;

	public OccSourcePanel(MerlinData md) {
		GridBagHelper gb = new GridBagHelper(d_flowRatePnl);
		// The editor allows an empty value and is given a supplier of the property's default
		// value.
		IValEditor<IFunction1d> flowRate = Function1dEditorFactory.nullable(OccSourceObj.PROP_FLOW_RATE, false, "", null, () -> (IFunction1d) OccSourceObj.PROP_FLOW_RATE.defVal, 3);
		gb.addRow(new Object[] { flowRate });

		d_profilesDistPnl = new EditorPanel();
		// The profile and behavior editors draw their choices from the model's profile and
		// behavior collections.
		DistributionEditor<OccProfile> profilesDistEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
		gb = new GridBagHelper(d_profilesDistPnl);
		gb.addRow(new Object[] { profilesDistEd, 1.0, 2 });

		d_behaviorsDistPnl = new EditorPanel();
		DistributionEditor<Behavior> behaviorsDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
		gb = new GridBagHelper(d_behaviorsDistPnl);
		gb.addRow(new Object[] { behaviorsDistEd, 1.0, 2 });

		final String yes = Intl.intl("Yes"), no = Intl.intl("No");
		guiComboBox<String> cbEnforceFlowRate = new guiComboBox<>(Arrays.asList(yes, no));
		Dimension d = cbEnforceFlowRate.getPreferredSize();
		// The combo box is widened by 5 pixels beyond its preferred width.
		cbEnforceFlowRate.setPreferredSize(new Dimension(d.width + 5, d.height));

		guiLabel enforceFlowrateLbl = new guiLabel(Intl.intl("Enforce Flow Rate:"));
		enforceFlowrateLbl.setToolTipText(Intl.intl("If true occupants will be created even if there is not enough free space"));
		guiLabel componentLabel = new guiLabel(Intl.intl("Component:"));
		d_componentPanel = new CompPanel(md, componentLabel);

		guiLabel groupTemplateLbl = new guiLabel(Intl.intl("Movement Group Template:"));
		DistributionEditor<OccGroupTypeObj> groupTemplateDistEd = new DistributionEditor<>(md, Intl.intl("Movement Group Template"), md.occGroupTypes, OccGroupTypeObj.class, null);
		d_masterPanel1 = new EditorPanel();
		d_masterPanel2 = new EditorPanel();
		d_masterPanel3 = new EditorPanel();

		gb = new GridBagHelper(d_masterPanel1);
		gb.addRow(new Object[] { Intl.intl("Flow Rate:"), d_flowRatePnl });
		gb.addRow(new Object[] { enforceFlowrateLbl, cbEnforceFlowRate });

		gb = new GridBagHelper(d_masterPanel2);
		// Row spacing is set before any row is added, so it applies to all three rows of this
		// panel.
		gb.d_rowSpace = 1;
		gb.addRow(new Object[] { Intl.intl("Profile:"), d_profilesDistPnl });
		gb.addRow(new Object[] { Intl.intl("Behavior:"), d_behaviorsDistPnl });
		gb.addRow(new Object[] { componentLabel, d_componentPanel });
		gb.finalizeRows();

		gb = new GridBagHelper(d_masterPanel3);
		gb.addRow(new Object[] { groupTemplateLbl, groupTemplateDistEd });

		// The component from the nullable factory is cast to MultiValEditor, which is the control
		// type the flow rate connection works with.
		d_masterPanel1.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>) flowRate.getComponent()));
		// The yes and no strings passed here must equal the combo box items, because BoolConn
		// compares the selection against them.
		d_masterPanel1.addConnection(new BoolConn(new DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE), cbEnforceFlowRate, yes, no, Intl.intl("Set Enforce Flow Rate")));
		d_masterPanel2.addConnection(new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_PROFILE_DIST), profilesDistEd, Intl.intl("Set Occupant Source Profile Distribution")));
		d_masterPanel2.addConnection(new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_BEHAVIOR_DIST), behaviorsDistEd, Intl.intl("Set Occupant Source Behavior Distribution")));
		d_masterPanel2.addConnection(new OccSourceCompConn(new DefProp<>(OccSourceObj.PROP_COMPONENT), d_componentPanel));

		// Adds the no-group entry as an extra choice next to the model's group types.
		groupTemplateDistEd.setExtraObjs(data -> Collections.singleton(data.occGroupTypes.NO_GROUP_TYPE));
		d_masterPanel3.addConnection(new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_GROUP_TEMPLATE_DIST), groupTemplateDistEd, Intl.intl("Set Occupant Source Movement Group Template Distribution")));
	}

	public List<EditorPanel> getPanels() {
		// The order is fixed: the flow rate panel, then the distributions and component panel,
		// then the group template panel.
		return Arrays.asList(d_masterPanel1, d_masterPanel2, d_masterPanel3);
	}

	/** Component Panel, which can be made invisible */
	private static class CompPanel extends guiPanel {
		/**
		 * The chooser over egress components; it is the only child added to this panel.
		 */
		private final DiscreteChooser<IEgressComp>	componentChooser;
		private guiLabel							componentLabel;

		public CompPanel(MerlinData md, guiLabel componentLabel) {
			this.componentLabel = componentLabel;
			Predicate<IEgressComp> filter = new TypeFilter<>(EgressDoor.class);
			filter = Predicates.or(filter, OccSourceObj.occsAllowedFilter());
			componentChooser = new DiscreteChooser<>(md, Intl.intl("Select Component"), IEgressComp.class, null);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { componentChooser });
		}

		public IEgressComp getValue() {
			return componentChooser.getObj();
		}

		public void setValue(Property<IEgressComp> property) {
			componentChooser.setObj(property);
		}

		// shows or hides the chooser together with its label
		private void setCompVisible(boolean visible) {
			setVisible(visible);
			componentLabel.setVisible(visible);
		}
	}

	private static class OccSourceCompConn extends APropConnection<CompPanel> {
		public OccSourceCompConn(Object prop, CompPanel control) {
			super(prop, control);
			// The chooser's commit action is what drives onControlChanged for this connection.
			Runnable action = () -> onControlChanged();
			control.componentChooser.addCommitAction(action);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, CompPanel comp) {
			IEgressComp val = comp.getValue();
			// The component returned by the chooser is written to the selected elements under one
			// undo label.
			setPropRecursive(Intl.intl("Set Occupant Source Component"), (IObjectProp<ICompElement, IEgressComp>) prop, objs, val);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompPanel comp) {
			Property<IEgressComp> property;
			Object val = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
			// When the selected sources disagree, the chooser is given a non-uniform property
			// instead of a single component.
			if (Objects.equals(val, ICompElement.NON_UNIFORM)) {
				property = Property.nonUniform();
			} else {
				IEgressComp component = (IEgressComp) val;
				property = Property.of(component);
			}
			// The chooser is disabled as soon as any selected element is an occupant source of
			// type REGION. For example, a selection with one non-region source and one region
			// source leaves it disabled.
			boolean enable = true;
			for (ICompElement obj : objs) {
				if (obj instanceof OccSourceObj && (((OccSourceObj) obj).getType()).equals(OccSourceObj.OccSourceType.REGION)) {
					enable = false;
					break;
				}
			}
			comp.setValue(property);
			comp.setEnabled(enable);
			// Clearing the modified flag after loading means the state just loaded counts as
			// unedited.
			comp.setModified(false);
		}
	}

	private static class OccSourceFlowrateConn extends APropConnection<MultiValEditor<IFunction1d>> {
		public OccSourceFlowrateConn(MultiValEditor<IFunction1d> comp) {
			super(new DefProp<>(OccSourceObj.PROP_FLOW_RATE), comp);
			// Every value event from the editor leads to onControlChanged.
			comp.addValueListener(e -> onControlChanged());
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) {
			IFunction1d sourceFlowrate = comp.getValue();
			// An empty editor, as initFromProp leaves it for non-uniform or unsupported values,
			// writes nothing. Mixed flow rates are therefore kept until a concrete function is
			// entered.
			if (sourceFlowrate == null) {
				return;
			}
			setPropRecursive(Intl.intl("Set Occ Source Flowrate"), (IObjectProp<ICompElement, IFunction1d>) prop, objs, sourceFlowrate);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) {
			Object val = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
			// A value that is neither a function nor one of the two markers leaves the editor
			// showing its previous value.
			if (val instanceof IFunction1d) {
				comp.setValue((IFunction1d) val);
			} else if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED) {
				comp.setValue(null);
			}
			comp.setModified(false);
		}
	}

	private static class BoolConn extends APropConnection<guiComboBox<String>> {
		private String	yes, no, undoStr;

		public BoolConn(Object prop, guiComboBox<String> control, String yes, String no, String undoStr) {
			super(prop, control);
			this.yes = yes;
			this.no = no;
			this.undoStr = undoStr;
			control.addActionListener(e -> onControlChanged());
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<String> comp) {
			// Any selection other than the yes string, including no, is stored as false. The
			// boolean is wrapped in an Urn because the property is written as an IUrn.
			String val = (String) comp.getSelectedItem();
			IUrn<?> urn;
			if (val.equals(yes)) {
				urn = new Urn<>(true);
			} else {
				urn = new Urn<>(false);
			}
			setPropRecursive(undoStr, (IObjectProp<ICompElement, IUrn<?>>) prop, objs, urn);
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<String> comp) {
			Object val = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
			// Disagreeing or unsupported values clear the combo box selection.
			if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED) {
				comp.setSelectedItem(null);
			} else if (val instanceof IUrn) {
				// The shown value is drawn from the urn with a new Random and cast to Boolean, so
				// the stored urn must yield Boolean values.
				Boolean value = (Boolean) ((IUrn<?>) val).getValue(new Random());
				if (value) {
					comp.setSelectedItem(yes);
				} else {
					comp.setSelectedItem(no);
				}
			}
			// Reset in every branch, including values that match neither case.
			comp.setModified(false);
		}
	}
}
