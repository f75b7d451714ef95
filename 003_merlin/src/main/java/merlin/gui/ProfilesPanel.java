/*
 * Edits one occupant profile (OccProfile) in a Swing panel: name, description, 3D model and color
 * sit above five tabs, and each tab is a nested panel that reads and writes its own group of
 * profile properties. init copies a profile into every control under the data read lock. commit
 * writes the controls back inside an undoable write operation, then refreshes every agent whose
 * profile descends from the edited one. getChanges runs the same write path on a clone, so callers
 * learn which properties differ without touching the original. Nested editors adapt generic curve
 * and function editors to profile-level values, and CompRestrictionsPanel, ShapePnl and the
 * spacing dialog handle the structured properties.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.value.IFunction1d;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.AValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.OccEditorPanel;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Property;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

/**
 * Controls are built once and reused. init overwrites them from a profile, and commit or
 * getChanges read them back. No field holds the edited profile between calls, so each call names
 * the profile it works on.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>  {

	/**
	 * The name field is read-only and commitProfile never writes PROP_NAME, so the name shown here
	 * is display only.
	 */
	private final guiTextField d_name = new guiTextField();
	private final guiTextField d_desc = new guiTextField();
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;
	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;
	private final Window d_owner;
	
	public ProfilesPanel(Window owner) {
		super(new GridBagLayout());
		d_owner = owner;
		
		d_name.setEditable(false);
		// Description edits are reported to d_comm. The model, by contrast, reports through
		// setModified, and each tab tracks its own modified flag.
		d_desc.getDocument().addDocumentListener(d_comm);
		d_colorBtn = new ColorButton(1);
		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		// Any change of the chosen 3D model marks this panel modified, so there is something to
		// commit.
		d_model.addValueListener(e -> {
			setModified(true);
		});
		d_propsPnl = new CharPanel();
		d_propsPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_behaviorPnl = new MovementPanel();
		d_behaviorPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_advancedPnl = new AdvancedPanel();
		d_advancedPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_doorChoicePnl = new DoorChoicePanel();
		d_doorChoicePnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		d_outputPnl = new OutputPanel();
		d_outputPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		JTabbedPane tb = new JTabbedPane();
		// Tab order here sets only the visual order. The order in which tabs load and save is
		// fixed separately in init and commitProfile.
		tb.addTab(CharPanel.TITLE, d_propsPnl);
		tb.addTab(MovementPanel.TITLE, d_behaviorPnl);
		tb.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
		tb.addTab(OutputPanel.TITLE, d_outputPnl);
		tb.addTab(AdvancedPanel.TITLE, d_advancedPnl);
		
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("3D Model:"), d_model, 1.0, 0);
		gb.addRow(Intl.intl("Color:"), d_colorBtn);
		gb.addRow(tb, new int[]{0, 0}, new double[]{1.0, 1.0});
		gb.finalizeRows();
	}
	
	/**
	 * Builds a label whose tooltip goes through setTooltip, so multi-line tooltip text keeps its
	 * breaks.
	 */
	private static guiLabel newLbl(String text, String tt) {
		guiLabel result = new guiLabel(text);
		return setTooltip(result, tt);
	}

	// Wraps non-empty tooltip text in HTML so that line breaks are displayed.
	private static <T extends JComponent> T setTooltip(T c, String tt) {
		// Example: "first\nsecond" becomes "<html>first<br>second</html>". An empty string is
		// passed to setToolTipText unchanged. Because of the wrapper, text that already holds tags
		// such as <b> renders them.
		if (!tt.isEmpty()) {
			tt = tt.replace("\n", "<br>");
			tt = "<html>" + tt + "</html>";
		}

		c.setToolTipText(tt);
		return c;
	}

	/**
	 * preview hands back the given object untouched; this editor shows no separate preview state.
	 */
	@Override
	public OccProfile preview(OccProfile previewObj) {
		return previewObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(OccProfile dataObj) {
		// A null profile skips loading, so the controls keep what they showed, but the modified
		// flag is still cleared at the end.
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();

			// All reads happen between beginRead and endRead. The finally block releases the lock
			// even if one tab's init throws.
			md.beginRead();
			try {
				d_name.setText(dataObj.getProperty(OccProfile.PROP_NAME));
				d_desc.setText(dataObj.getProperty(OccProfile.PROP_DESC));
				// PROP_COLOR holds red, green and blue as fractions. The java.awt.Color float
				// constructor scales each by 255 and rounds, and alpha is forced to 1. So (0.5, 0,
				// 1) shows as RGB (128, 0, 255).
				Point3f c3f = dataObj.getProperty(OccProfile.PROP_COLOR);
				d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1f));
				d_model.setValue(Property.of(dataObj.getProperty(OccProfile.PROP_OCCMODEL)));

				// Each tab's init clears its own modified flag, so after this block only later
				// edits mark the tabs.
				d_propsPnl.init(dataObj);
				d_behaviorPnl.init(dataObj);
				d_advancedPnl.init(dataObj);
				d_outputPnl.init(dataObj);
				d_doorChoicePnl.init(dataObj);
			}
			finally {
				md.endRead();
			}
		}
		setModified(false);
	}

	/**
	 * Packages the write as an AMerlinOp and hands it to UIHook.run. The panel's modified flag is
	 * then cleared and the same object returned; with a null profile nothing is run, yet the flag
	 * is still cleared.
	 */
	@Override
	public OccProfile commit(OccProfile dataObj) {
		if (dataObj != null) {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// Undo.begin opens an undo group. The finally block closes it with Undo.end
					// before the write lock is released, so a failure in any step still leaves
					// both balanced.
					Undo.begin(Intl.intl("Edit Profile"));
					md.beginWrite();
					try {
						// The undo entry is inserted before commitProfile changes the profile. Its
						// restore object is therefore obtained from the state before the edit.
						insertUndoOp(md, dataObj);
						commitProfile(dataObj, true);
						// Agents are looked up again after the edit, and each one's updateProps is
						// called so it picks up the new values.
						updateAgents(getAgentsUsing(md, dataObj));
					}
					finally {
						Undo.end(MerlinApp.getApp().getData());
						md.endWrite();
					}
				}
			};

			UIHook.run(this, "ProfilesPanel.commit", op, 2);
		}

		setModified(false);
		return dataObj;
	}

	/**
	 * Copies every control into the profile through setIfNotDefault: description, color and model
	 * first, then each tab in turn. With changeModified false, getChanges can write into a clone
	 * while every tab keeps its modified flag.
	 */
	private void commitProfile(OccProfile profile, boolean changeModified) {
		if (profile == null) {
			return;
		}

		profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
		Color c = d_colorBtn.getColor();
		// Color back to fractions, with alpha dropped: RGB (128, 0, 255) becomes (0.502, 0, 1). A
		// load followed by a commit therefore rounds each channel to a multiple of 1/255.
		Point3f c3f = new Point3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
		profile.setIfNotDefault(OccProfile.PROP_COLOR, c3f);
		// d_model holds its value wrapped, as the Property.of in init shows; get() unwraps the
		// model itself.
		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());

		d_propsPnl.commit(profile, changeModified);
		d_behaviorPnl.commit(profile, changeModified);
		d_advancedPnl.commit(profile, changeModified);
		d_outputPnl.commit(profile, changeModified);
		d_doorChoicePnl.commit(profile, changeModified);
	}
	
	/**
	 * Reports which properties the current controls would change, without modifying origProf. The
	 * panels are committed into a clone with changeModified false, then each property of the clone
	 * is compared with the original by Objects.equals. Only properties that are INamedProp are
	 * returned, and an unchanged form yields an empty collection.
	 */
	public Collection<INamedProp> getChanges(OccProfile origProf){
		// clone to test changes
		OccProfile tempProf = origProf.clone();
		// commit changes to saved profile
		commitProfile(tempProf, false);
		Collection<INamedProp> changes = new ArrayList<INamedProp>();
		// check all properties for changes
		for (Object o : tempProf.getPropTypes(0)) {
			if (o instanceof IPropertySet.Prop<?>) {
				IPropertySet.Prop<?> prop = (IPropertySet.Prop<?>) o;
				// Example: if only the description was edited, only PROP_DESC differs here. A
				// stored color that is not a multiple of 1/255 also shows as changed, because
				// commitProfile rounds it through Color.
				if (!Objects.equals(tempProf.getProperty(prop), origProf.getProperty(prop))) {
					// In runs with assertions enabled, a property that is not named trips the
					// assert; otherwise the instanceof check simply leaves it out.
					assert prop instanceof INamedProp;
					if (prop instanceof INamedProp) {
						changes.add((INamedProp) prop);
					}

				}
			}
		}
		return changes;
	}

	/**
	 * Records an undo entry holding the profile, its restore object, whether it is currently
	 * selected, and the agents that use it. That agent list is refreshed now, and again each time
	 * the entry is performed.
	 */
	private static void insertUndoOp(MerlinData md, OccProfile prof) {
		Collection<EgressAgent> agents = getAgentsUsing(md, prof);
		Op op = new Op(prof, prof.getRestoreObj(), md.selection.isSelected(prof), agents);
		Undo.insertEntry(md, op);
		updateAgents(agents);
	}

	/**
	 * Searches all nested members of md.agents for agents whose profile's getProfParent() is this
	 * exact instance, compared by reference. A distinct but equal profile, such as a clone,
	 * matches none. When no agent uses the profile, the list is empty.
	 */
	private static Collection<EgressAgent> getAgentsUsing(MerlinData md, OccProfile profile) {
		List<EgressAgent> agents = new ArrayList<>();
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			if (agent.getProfile().getProfParent() == profile) {
				agents.add(agent);
			}
		}
		return agents;
	}

	/**
	 * Each agent recomputes its properties through updateProps; an empty collection does nothing.
	 */
	private static void updateAgents(Collection<EgressAgent> agents) {
		for (EgressAgent agent : agents) {
			agent.updateProps();
		}
	}

	/**
	 * Undo entry that refreshes the agents captured at creation, besides restoring the profile.
	 * The agent list is fixed at that moment and is not looked up again on undo or redo.
	 */
	public static class Op extends Undo.RestoreOp {
		private Collection<EgressAgent> d_agentsUsing;

		public Op(OccProfile prof, Object restoreObj, boolean selected, Collection<EgressAgent> agentsUsing) {
			super(prof, restoreObj, selected);
			d_agentsUsing = agentsUsing;
		}

		@Override
		public Undo.RestoreOp perform(MerlinSelectionModel sel) {
			// super.perform restores the stored state and returns the opposite entry. That entry
			// is rewrapped as an Op with the same agent list, so performing it in turn also
			// refreshes those agents.
			Undo.RestoreOp op = super.perform(sel);
			updateAgents(d_agentsUsing);
			return new Op((OccProfile) op.getObj(), op.getMomento(), op.getSelect(), d_agentsUsing);
		}
	}
	/*-----------------------------------------------------------------*
	 * Editors                                                         *
	 *-----------------------------------------------------------------*/
	public static boolean checkReset(Component comp, String valType) {
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(comp),
				String.format("<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>", valType),
				Intl.intl("Confirm Reset"), JOptionPane.YES_NO_OPTION);
		return option == JOptionPane.YES_OPTION;
	}

	/**
	 * Characteristics tab: speed, priority and body shape. Speed is edited as a whole OccProfile
	 * carrying the ten ADVANCED_SPEED_PROPS, so simple and advanced speed settings share one
	 * editor.
	 */
	private static class CharPanel extends guiPanel {

		private static final String TITLE = Intl.intl("Characteristics");
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapePnl d_shapePnl;

		public CharPanel() {
			guiLabel speedLbl = newLbl(Intl.intl("Speed:"), Intl.intl("The occupant's maximum velocity"));
			d_speed = newSpeedEditor();

			guiLabel priorityLbl = newLbl(Intl.intl("Priority Level:"), Intl.intl("The priority of the occupant.  Higher values indicate higher priority."));
			d_priorityFld = new guiIntField(IntVR.above(0, true));
			d_priorityFld.setColumns(6);

			d_shapePnl = new ShapePnl(15);

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!checkReset(CharPanel.this, TITLE)){
						return;
					}
					// init clears the modified flag, so setModified(true) must come after it.
					// Without it, the loaded defaults would not count as edits to commit. Only
					// this tab is reset.
					init(new OccProfile());
					setModified(true);
				}
			});

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow((Object[]) new Object[]{priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL});
			gb.add(speedLbl);
			d_speed.add(gb);
			// ShapePnl.add places the shape-type combo and the card panel into this panel's grid.
			// A Swing component has only one parent, so both move out of the ShapePnl, and this
			// panel becomes the parent for its error dialog.
			d_shapePnl.add(gb, this);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj) {
			assert dataObj != null;

			d_speed.setValue(getSpeedVal(dataObj));
			// The stored priority is an IUrn, and the field shows only UrnUtil.getDominant of it.
			// commit writes back a single-value Urn, so a priority holding several values becomes
			// one value once this tab is committed.
			d_priorityFld.setValue(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
			d_shapePnl.load(dataObj.getProperty(OccProfile.PROP_SHAPE));

			setModified(false);
		}

		/**
		 * Wraps one value in an Urn. The raw Urn constructor makes this an unchecked conversion.
		 */
		private static <T> IUrn<T> toUrn(T value) {
			return new Urn(value);
		}

		public void commit(OccProfile dataObj, boolean changeModified) {
			assert dataObj != null;
			
			// Speed is written by copying every speed property from the editor's profile into
			// dataObj.
			saveSpeed(dataObj, d_speed.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
			dataObj.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());

			if (changeModified){
				setModified(false);
			}
		}

		/**
		 * Builds a fresh profile holding only the speed properties of val, so the speed editor
		 * never sees or alters other settings.
		 */
		private OccProfile getSpeedVal(OccProfile val) {
			OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}

		/**
		 * The reverse direction: the editor's profile is the source and the edited profile is the
		 * target.
		 */
		private void saveSpeed(OccProfile val, OccProfile speed) {
			copyAdvancedVals(speed, val);
		}

		/**
		 * Copies each of ADVANCED_SPEED_PROPS from src to target through setIfNotDefault;
		 * properties outside that list are not touched.
		 */
		private static void copyAdvancedVals(OccProfile src, OccProfile target) {
			for (IPropertySet.Prop prop : ADVANCED_SPEED_PROPS) {
				target.setIfNotDefault(prop, src.getProperty(prop));
			}
		}
		
		 @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if( !super.validateData(showWarn, allowModify) ){
                return false; 
            }
            return d_shapePnl.validateData(showWarn, allowModify);
        }
	}

	/**
	 * Presents one max-velocity curve editor as an editor of whole profiles. Loading reads
	 * PROP_MAXVEL. Saving builds a new profile with only PROP_MAXVEL set and everything else as a
	 * fresh OccProfile has it.
	 */
	private static class ProfileSpeedEditor extends AValEditor<OccProfile> {
		private final IValEditor<? extends ICurve> d_curveEditor;

		public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor) {
			super(OccProfile.class);
			d_curveEditor = curveEditor;
			// Each curve change triggers updateValue, so this wrapper's value and its listeners
			// follow the inner editor.
			d_curveEditor.addValueListener(e -> updateValue());
			add(d_curveEditor.getComponent());
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(d_curveEditor.getComponent(), 1.0);
		}

		/**
		 * The inner editor is typed with a wildcard, so a raw cast is needed to hand it the curve.
		 */
		@Override
		protected void loadValue(OccProfile value) {
			((IValEditor) d_curveEditor).setValue(value.getProperty(OccProfile.PROP_MAXVEL));
		}

		@Override
		protected OccProfile saveValue() {
			OccProfile result = new OccProfile();
			result.setProperty(OccProfile.PROP_MAXVEL, d_curveEditor.getValue());
			return result;
		}
	}

	/**
	 * Builds the speed editor as a MultiValEditor. Each curve kind from
	 * VerboseCurveEditor.getEntries gets one entry, wrapped to work on profiles, and a final
	 * Advanced entry opens AdvancedSpeedEditor in a popup.
	 */
	private static IValEditor<OccProfile> newSpeedEditor() {
		// A profile counts as advanced when any speed property other than PROP_MAXVEL differs from
		// its default. For example, a changed PROP_STAIR_SPEED_UP makes it advanced even if max
		// velocity is a plain curve.
		Predicate<OccProfile> isAdvanced = prof -> ADVANCED_SPEED_PROPS.stream().anyMatch((prop) -> prop != OccProfile.PROP_MAXVEL && !Objects.equals(prof.getProperty(prop), prop.defVal));

		Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> curveEntries = VerboseCurveEditor.getEntries(5, 15, false, UnitDoubleVR.above(0, SIUS.unit(5), true));
		List<MultiValEditor.Entry<OccProfile, ? extends OccProfile>> speedEntries = new ArrayList<>();
		for (MultiValEditor.Entry<ICurve, ? extends ICurve> entry : curveEntries) {
			@SuppressWarnings("unchecked")
			MultiValEditor.Entry<OccProfile, ? extends OccProfile> newEntry = new MultiValEditor.Entry<>(entry.key,
					entry.tooltip, new ProfileSpeedEditor(entry.editor),
					(OccProfile prof) -> {
						// Curve entries refuse null and advanced profiles. They could neither show
						// the stair, ramp and density settings nor keep them when saving a single
						// curve, so such profiles are left to the Advanced entry.
						if (prof == null || isAdvanced.test(prof)) {
							return false;
						}
						ICurve curve = prof.getProperty(OccProfile.PROP_MAXVEL);
						// Otherwise the entry fits when the max-velocity curve has the entry
						// editor's type and passes the entry's filter. The filter is cast because
						// the entry is typed with a wildcard.
						return entry.editor.getType().isInstance(curve) && (((Predicate<ICurve>) entry.filter).test(curve));
					},
					entry.init, (OccProfile prof) -> {
						// Switching into a curve entry converts only the max-velocity curve into a
						// fresh profile. Other speed properties are not carried into the result.
						OccProfile result = new OccProfile();
						ICurve newCurve = entry.converter.apply(prof.getProperty(OccProfile.PROP_MAXVEL));
						result.setProperty(OccProfile.PROP_MAXVEL, newCurve);
						return result;
					});
			speedEntries.add(newEntry);
		}
		// The supplier creates a new AdvancedSpeedEditor whenever the popup asks for one. The
		// button text comes from AdvancedSpeedEditor.format.
		PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(PopupValEditor.Mode.BUTTON,
				OccProfile.class, Intl.intl("Advanced Speed Properties"), () -> new AdvancedSpeedEditor(),
				(OccProfile profile) -> AdvancedSpeedEditor.format(profile));

		// The Advanced entry accepts any non-null profile and returns it unchanged when switched
		// to. Its init step opens the popup through editValue.
		speedEntries.add(new MultiValEditor.Entry<>(Intl.intl("Advanced"), "<html>"
				+ Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."),
				advSpeedEditor, o -> o != null, () -> advSpeedEditor.editValue(), o -> o));

		return new MultiValEditor<>(OccProfile.class, speedEntries, false);
	}

	/**
	 * The ten speed properties. This list decides what getSpeedVal and saveSpeed copy and what
	 * isAdvanced inspects, so a new speed property must be added here to be edited and kept by the
	 * Characteristics tab.
	 */
	private static List<IPropertySet.Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(new IPropertySet.Prop<?>[]{OccProfile.PROP_MAXVEL, OccProfile.PROP_FUNDAMENTAL,
					OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
					OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN
		}
	);

	/**
	 * The label text is the property's description plus a colon. A tooltip is set only when
	 * longDesc is non-null.
	 */
	private static guiLabel newLabel(Function1dProp prop) {
		guiLabel lbl = new guiLabel(prop.desc + ":");
		if (prop.longDesc != null) {
			lbl.setToolTipText(prop.longDesc);
		}
		return lbl;
	}

	/**
	 * Popup editor for all speed properties, split into Level Terrain, Stairs and Ramps tabs. Its
	 * value is a profile holding only these properties.
	 */
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile> {
		private final VerboseCurveEditor d_levelSpeed = registerEd(new VerboseCurveEditor(5, false));
		/**
		 * The level speed-density function. Both sloped editors read its current value through a
		 * supplier.
		 */
		private final IValEditor<IFunction1d> d_levelFundamental = registerEd(Function1dEditorFactory.nonNullable(OccProfile.PROP_FUNDAMENTAL, false, () -> null, 7));
		private final SlopedSpeedEditor d_stairEditor, d_rampEditor;

		public AdvancedSpeedEditor() {
			super(OccProfile.class);

			guiPanel levelPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(newLabel(OccProfile.PROP_FUNDAMENTAL));
			d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();

			// The stair and ramp editors call d_levelFundamental.getValue when they need it. So
			// converting a slope away from From Level Terrain uses whatever the Level tab shows at
			// that moment.
			d_stairEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Stair"), () -> d_levelFundamental.getValue(),
					OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.SFPE_STAIR_FUNCTION));
			d_rampEditor = registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"), () -> d_levelFundamental.getValue(),
					OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.SFPE_RAMP_FUNCTION));

			guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(d_stairEditor);
			gb.finalizeRows();

			guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(d_rampEditor);
			gb.finalizeRows();

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);

			JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			resetButton.addActionListener((e)->{
				if( !checkReset(this, Intl.intl("Speed")) ){
					return;
				}
				// After confirmation, the reset replaces the whole value with a default profile.
				// Unlike the tab panels, no modified flag is set here.
				setValue(new OccProfile());
			});
			

			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>"+ Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
		}

		@Override
		protected void updateValue() {
			super.updateValue();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}

		/**
		 * Loading fills each tab from the profile; each sloped editor picks out its own four
		 * properties.
		 */
		@Override
		protected void loadValue(OccProfile value) {
			d_levelSpeed.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
			d_levelFundamental.setValue(value.getProperty(OccProfile.PROP_FUNDAMENTAL));
			d_stairEditor.load(value);
			d_rampEditor.load(value);
		}

		@Override
		protected OccProfile saveValue() {
			OccProfile adv = new OccProfile();
			adv.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
			adv.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
			d_stairEditor.save(adv);
			d_rampEditor.save(adv);
			return adv;
		}

		/**
		 * Summary text for the popup button. It starts with the formatted speed curve and appends
		 * one phrase for each group that differs from its defaults. Example: a custom stair up
		 * speed, with everything else default, gives "Speed=<curve>; Custom stair speed".
		 */
		public static String format(OccProfile adv) {
			StringBuilder str = new StringBuilder();
			str.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(adv.getProperty(OccProfile.PROP_MAXVEL))));
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL)) {
				str.append("; ");
				str.append(Intl.intl("Custom speed-density profile"));
			}
			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP, OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_SPEED_UP)) {
				str.append("; ");
				str.append(Intl.intl("Custom stair speed"));
			}
			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP, OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_SPEED_UP)) {
				str.append("; ");
				str.append(Intl.intl("Custom ramp speed"));
			}
			return str.toString();
		}

		/**
		 * True as soon as one listed property differs from its default under Objects.equals. False
		 * when all of them match, or when no properties are given.
		 */
		private static boolean isCustom(OccProfile profile, IPropertySet.Prop<?>... props) {
			for (IPropertySet.Prop<?> prop : props) {
				if (!Objects.equals(profile.getProperty(prop), prop.defVal)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Editor for one slope type: up and down speed functions plus up and down speed-density
	 * choices. The caller supplies the property keys, so the same class serves both stairs and
	 * ramps.
	 */
	private static class SlopedSpeedEditor extends guiPanel {
		private final Function1dProp d_upSpeedProp, d_downSpeedProp;
		private final OccProfile.ProfileFunctionProp d_upFundProp, d_downFundProp;
		private final IValEditor<IFunction1d> d_upEditor, d_downEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor, d_downFundEditor;

		public SlopedSpeedEditor(String compDesc, Supplier<IFunction1d> levelFund,
				Function1dProp upSpeedProp, OccProfile.ProfileFunctionProp upFundProp,
				Function1dProp downSpeedProp, OccProfile.ProfileFunctionProp downFundProp,
				IFunction1d sfpeFunc) {
			super();

			d_upSpeedProp = upSpeedProp;
			d_upFundProp = upFundProp;
			d_downSpeedProp = downSpeedProp;
			d_downFundProp = downFundProp;

			d_upEditor = registerEd(Function1dEditorFactory.nonNullable(upSpeedProp, false, () -> null, 7));
			d_upFundEditor = registerEd(newSlopedFundEditor(d_upFundProp, levelFund));
			d_downEditor = registerEd(Function1dEditorFactory.nonNullable(downSpeedProp, false, () -> null, 7));
			d_downFundEditor = registerEd(newSlopedFundEditor(d_downFundProp, levelFund));

			guiLabel fracUp = newLabel(upSpeedProp);
			guiLabel densUp = newLabel(upFundProp.fprop);
			guiLabel fracDown = newLabel(downSpeedProp);
			guiLabel densDown = newLabel(downFundProp.fprop);

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp);
			d_upEditor.add(gb);
			gb.nextRow();
			gb.add(densUp);
			d_upFundEditor.add(gb);
			gb.nextRow();
			gb.add(fracDown);
			d_downEditor.add(gb);
			gb.nextRow();
			gb.add(densDown);
			d_downFundEditor.add(gb);
			gb.nextRow();
			gb.finalizeRows();
		}

		/**
		 * Forwards each inner editor's value events as a "value" property change from this panel,
		 * carrying the inner old and new values. One listener on this panel thus sees edits in any
		 * of the four editors.
		 */
		private <T extends IValEditor<?>> T registerEd(T editor) {
			editor.addValueListener(e -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
			return editor;
		}

		/**
		 * Reads exactly the four properties given to the constructor.
		 */
		public void load(OccProfile profile) {
			d_upEditor.setValue(profile.getProperty(d_upSpeedProp));
			d_upFundEditor.setValue(profile.getProperty(d_upFundProp));
			d_downEditor.setValue(profile.getProperty(d_downSpeedProp));
			d_downFundEditor.setValue(profile.getProperty(d_downFundProp));
		}

		/**
		 * Writes the same four properties back through setIfNotDefault.
		 */
		public void save(OccProfile profile) {
			profile.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
			profile.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
			profile.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
			profile.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
		}

	}

	/**
	 * Builds the speed-density chooser for a slope. A first entry defers to the level-terrain
	 * function; after it comes one entry per function kind from Function1dEditorFactory, each
	 * wrapped to hold a ConstProfileFunction.
	 */
	public static IValEditor<OccProfile.IProfileFunction> newSlopedFundEditor(OccProfile.ProfileFunctionProp prop, Supplier<IFunction1d> levelFund) {
		List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> fentries = Function1dEditorFactory.getEntries(prop.fprop, false, levelFund, 7);
		List<MultiValEditor.Entry<OccProfile.IProfileFunction, ? extends OccProfile.IProfileFunction>> entries = new ArrayList<>(fentries.size() + 1);

		// The From Level Terrain entry holds a fixed value and matches any non-null function.
		// Switching to it turns anything into the shared FromLevelFundamental.INSTANCE.
		entries.add(new MultiValEditor.Entry<OccProfile.IProfileFunction, OccProfile.FromLevelFundamental>(Intl.intl("From Level Terrain"), Intl.intl("Use the same speed-density function as for level terrain."),
				new FixedValEditor<>(OccProfile.FromLevelFundamental.class, OccProfile.FromLevelFundamental.INSTANCE),
				f -> f != null, () -> true, f -> OccProfile.FromLevelFundamental.INSTANCE));

		for (MultiValEditor.Entry<IFunction1d, ? extends IFunction1d> fentry : fentries) {
			// A wrapped entry matches only a ConstProfileFunction whose inner function has the
			// entry editor's type and passes the entry filter.
			@SuppressWarnings("unchecked")
			MultiValEditor.Entry<OccProfile.IProfileFunction, ? extends OccProfile.IProfileFunction> entry = new MultiValEditor.Entry<>(fentry.key, fentry.tooltip, new ProfileFunctionEditor(fentry.editor),
					(OccProfile.ConstProfileFunction f) -> f != null && fentry.editor.getType().isInstance(f.function) && (((Predicate<IFunction1d>) fentry.filter).test(f.function)),
					() -> fentry.init.getAsBoolean(), (OccProfile.IProfileFunction f) -> {
						// Conversion when the user picks this entry. Null converts from null. The
						// level marker converts the function levelFund returns now, so the slope
						// stores its own ConstProfileFunction instead of the marker. A constant
						// function is converted, and kept as it is when the converter returns the
						// same function object.
						if (f == null) {
							return new OccProfile.ConstProfileFunction(fentry.converter.apply(null));
						} else if (f instanceof OccProfile.FromLevelFundamental) {
							return new OccProfile.ConstProfileFunction(fentry.converter.apply(levelFund.get()));
						} else if (f instanceof OccProfile.ConstProfileFunction) {
							OccProfile.ConstProfileFunction pf = (OccProfile.ConstProfileFunction) f;
							IFunction1d cfunc = fentry.converter.apply(pf.function);
							return cfunc == pf.function ? pf : new OccProfile.ConstProfileFunction(cfunc);
						} else {
							// Any other IProfileFunction trips the assertion, and yields null when
							// assertions are off.
							assert false;
							return null;
						}
					});
			entries.add(entry);
		}

		return new MultiValEditor<>(OccProfile.IProfileFunction.class, entries, false);
	}

	/**
	 * Adapts a plain function editor to ConstProfileFunction values. Loading unwraps .function
	 * into the inner editor; saving wraps the inner value in a new ConstProfileFunction each time.
	 */
	public static class ProfileFunctionEditor extends AValEditor<OccProfile.ConstProfileFunction> {

		private final IValEditor<? extends IFunction1d> d_fed;

		public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed) {
			super(OccProfile.ConstProfileFunction.class);
			d_fed = registerEd(fed);

			GridBagHelper gb = new GridBagHelper(this);
			add(gb);
			gb.finalizeRows();
		}

		@Override
		public void add(GridBagHelper gb) {
			d_fed.add(gb);
		}

		@Override
		protected void loadValue(OccProfile.ConstProfileFunction value) {
			((IValEditor) d_fed).setValue(value.function);
		}

		@Override
		protected OccProfile.ConstProfileFunction saveValue() {
			return new OccProfile.ConstProfileFunction(d_fed.getValue());
		}
	}
	
	/**
	 * Not a component itself. It holds seven rows, each a mode combo, an accept/reject combo and
	 * an object chooser, and places them into a caller's grid through addToLayout. init reads an
	 * OccProfile.CompRestrictions into the rows, and commit builds a new one from them.
	 */
	public static class CompRestrictionsPanel {
		private SetChooser<EgressDoor> d_doorChooser;
		private SetChooser<EgressRoom> d_roomChooser;
		private SetChooser<EgressStair> d_stairChooser;
		private SetChooser<EgressStair> d_escalatorChooser;
		private SetChooser<EgressCorridor> d_rampChooser;
		private SetChooser<EgressCorridor> d_movingWalkwayChooser;
		private SetChooser<Elevator> d_elevatorChooser;
		private guiComboBox<String> d_roomModeCB, d_doorModeCB, d_stairModeCB, d_escalatorModeCB, d_rampModeCB, d_movingWalkwayModeCB, d_elevatorModeCB;
		private guiComboBox<String> d_roomCB, d_doorCB, d_stairCB, d_escalatorCB, d_rampCB, d_movingWalkwayCB, d_elevatorCB;
				
		/**
		 * The display strings double as keys: init selects them by mode, and commitRestrictions
		 * maps the selected string back with equals. Each mode therefore needs a distinct string.
		 */
		private static final String FROM_LIST = Intl.intl("From List...");
		private static final String ALL  = Intl.intl("All");
		private static final String NONE = Intl.intl("None");
		private static final String ACCEPT = Intl.intl("Accept");
		private static final String REJECT = Intl.intl("Reject");
		private static final String FROM_BEHAVIOR = Intl.intl("Based on Behavior");
		private static final String UP_ONLY = Intl.intl("Up Only");
		private static final String DOWN_ONLY = Intl.intl("Down Only");
		
		public CompRestrictionsPanel(){
			//-- Options with list boxes
			d_roomModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST);
			d_doorModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST);
			d_stairModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST);
			// Escalators add Up Only and Down Only, and elevators add Based on Behavior. The other
			// kinds offer All, None and From List.
			d_escalatorModeCB = new guiComboBox<String>(ALL, NONE, UP_ONLY, DOWN_ONLY, FROM_LIST);
			d_rampModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST);
			d_movingWalkwayModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST);
			d_elevatorModeCB = new guiComboBox<String>(ALL, NONE, FROM_LIST, FROM_BEHAVIOR);
			
			// Every mode combo takes the elevator combo's preferred size, so all seven are the
			// same size.
			Dimension d = d_elevatorModeCB.getPreferredSize();
			d_roomModeCB.setPreferredSize(d);
			d_doorModeCB.setPreferredSize(d);
			d_stairModeCB.setPreferredSize(d);
			d_escalatorModeCB.setPreferredSize(d);
			d_rampModeCB.setPreferredSize(d);
			d_movingWalkwayModeCB.setPreferredSize(d);

			d_roomModeCB.addItemListener((e)->{updateVisible();});
			d_doorModeCB.addItemListener((e)->{updateVisible();});
			d_stairModeCB.addItemListener((e)->{updateVisible();}); 
			d_escalatorModeCB.addItemListener((e)->{updateVisible();});
			d_rampModeCB.addItemListener((e)->{updateVisible();});
			d_movingWalkwayModeCB.addItemListener((e)->{updateVisible();});
			d_elevatorModeCB.addItemListener((e)->{updateVisible();});
			
			d_roomCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_doorCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_stairCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_escalatorCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_rampCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_movingWalkwayCB = new guiComboBox<String>(ACCEPT,REJECT);
			d_elevatorCB = new guiComboBox<String>(ACCEPT,REJECT);

			MerlinData md = MerlinApp.getApp().getData();
			// The choosers split shared classes by predicate. Stairs exclude escalators, and
			// escalators keep only escalators. Ramps are corridors that are neither stairs nor
			// moving walkways, and moving walkways are the non-stair walkways. Elevators come from
			// md.elevators; everything else comes from md.floors.
			d_doorChooser = new SetChooser<>(md,Intl.intl("Restricted Doors"),Intl.intl("none"),false,true,md.floors,EgressDoor.class,Predicates.alwaysTrue());
			d_roomChooser = new SetChooser<>(md,Intl.intl("Restricted Rooms"),Intl.intl("none"),false,true,md.floors,EgressRoom.class,Predicates.alwaysTrue());
			d_stairChooser = new SetChooser<>(md,Intl.intl("Restricted Stairs"),Intl.intl("none"),false,true,md.floors,EgressStair.class, stair -> !stair.isEscalator());
			d_escalatorChooser = new SetChooser<>(md,Intl.intl("Restricted Escalators"),Intl.intl("none"),false,true,md.floors,EgressStair.class, stair -> stair.isEscalator());
			d_rampChooser = new SetChooser<>(md,Intl.intl("Restricted Ramps"),Intl.intl("none"),false,true,md.floors,EgressCorridor.class, comp -> !(comp instanceof EgressStair) && !comp.isMovingWalkway());
			d_movingWalkwayChooser = new SetChooser<>(md,Intl.intl("Restricted Moving Walkways"),Intl.intl("none"),false,true,md.floors,EgressCorridor.class, comp -> !(comp instanceof EgressStair) && comp.isMovingWalkway());
			d_elevatorChooser = new SetChooser<>(md,Intl.intl("Restricted Elevators"),Intl.intl("none"),false,true,md.elevators,Elevator.class,Predicates.alwaysTrue());
		}
		
		public void init(OccProfile dataObj){
			OccProfile.CompRestrictions compRestrictions =  dataObj.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
			init(compRestrictions);
		}

		/**
		 * A null value sets every mode combo to index -1, with nothing selected. validateData then
		 * fails until a mode is picked in each row, and updateVisible hides all list parts.
		 */
		public void init(OccProfile.CompRestrictions compRestrictions) {
			if (compRestrictions != null) {
				initCompRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, compRestrictions, compRestrictions.doorInfo, EgressDoor.class, null);
				initCompRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, compRestrictions, compRestrictions.roomInfo, EgressRoom.class, null);
				initCompRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, compRestrictions, compRestrictions.stairInfo, EgressStair.class, stair -> !stair.isEscalator());
				initCompRestrictions(d_escalatorModeCB, d_escalatorCB, d_escalatorChooser, compRestrictions, compRestrictions.escalatorInfo, EgressStair.class, stair -> stair.isEscalator());
				initCompRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, compRestrictions, compRestrictions.rampInfo, EgressCorridor.class, comp -> !(comp instanceof EgressStair) && !comp.isMovingWalkway());
				initCompRestrictions(d_movingWalkwayModeCB, d_movingWalkwayCB, d_movingWalkwayChooser, compRestrictions, compRestrictions.movingWalkwayInfo, EgressCorridor.class, comp -> !(comp instanceof EgressStair) && comp.isMovingWalkway());
				initCompRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, compRestrictions, compRestrictions.elevatorInfo, Elevator.class, null);
			} else {
				d_doorModeCB.setSelectedIndex(-1);
				d_roomModeCB.setSelectedIndex(-1);
				d_stairModeCB.setSelectedIndex(-1);
				d_escalatorModeCB.setSelectedIndex(-1);
				d_rampModeCB.setSelectedIndex(-1);
				d_movingWalkwayModeCB.setSelectedIndex(-1);
				d_elevatorModeCB.setSelectedIndex(-1);
			}
			
			updateVisible();
		}
		
		/**
		 * Selects the combo string matching compInfo.mode, sets Accept or Reject from the rejected
		 * flag, and fills the chooser with the restriction's objects of clazz. The filter is
		 * needed because one pool holds every kind: with an escalator E and a stair S in it, both
		 * are EgressStair, and the predicates give S to the stair chooser and E to the escalator
		 * chooser.
		 */
		private <T extends IMerlinObj> void initCompRestrictions(guiComboBox<String> modeCB, guiComboBox<String> compCB, SetChooser<T> chooser, OccProfile.CompRestrictions restrictions, OccProfile.CompRestrictions.CompRestrictionsInfo compInfo, Class<T> clazz, Predicate<T> filter){
			switch (compInfo.mode) {
				case ALL:
					modeCB.setSelectedItem(ALL);
					break;
				case NONE:
					modeCB.setSelectedItem(NONE);
					break;
				case FROM_LIST:
					modeCB.setSelectedItem(FROM_LIST);
					break;
				case FROM_BEHAVIOR:
					modeCB.setSelectedItem(FROM_BEHAVIOR);
					break;
				case UP_ONLY:
					modeCB.setSelectedItem(UP_ONLY);
					break;
				case DOWN_ONLY:
					modeCB.setSelectedItem(DOWN_ONLY);
					break;
			}

			compCB.setSelectedItem(compInfo.rejected ? REJECT : ACCEPT);
			chooser.setObjs(filter != null ? theUtil.filter(restrictions.getObjs(clazz), filter) : restrictions.getObjs(clazz));
		}
		
		/**
		 * A row's accept/reject combo and chooser are shown only while that row's mode is From
		 * List.
		 */
		private void updateVisible(){
			boolean doorVisible = FROM_LIST.equals(d_doorModeCB.getSelectedItem());
			boolean roomVisible = FROM_LIST.equals(d_roomModeCB.getSelectedItem());
			boolean stairVisible = FROM_LIST.equals(d_stairModeCB.getSelectedItem());
			boolean escalatorVisible = FROM_LIST.equals(d_escalatorModeCB.getSelectedItem());
			boolean rampVisible = FROM_LIST.equals(d_rampModeCB.getSelectedItem());
			boolean movingWalkwayVisible = FROM_LIST.equals(d_movingWalkwayModeCB.getSelectedItem());
			boolean elevatorVisible = FROM_LIST.equals(d_elevatorModeCB.getSelectedItem());
			
			d_doorCB.setVisible(doorVisible);
			d_doorChooser.setVisible(doorVisible);

			d_roomCB.setVisible(roomVisible);
			d_roomChooser.setVisible(roomVisible);

			d_stairCB.setVisible(stairVisible);
			d_stairChooser.setVisible(stairVisible);

			d_escalatorCB.setVisible(escalatorVisible);
			d_escalatorChooser.setVisible(escalatorVisible);

			d_rampCB.setVisible(rampVisible);
			d_rampChooser.setVisible(rampVisible);

			d_movingWalkwayCB.setVisible(movingWalkwayVisible);
			d_movingWalkwayChooser.setVisible(movingWalkwayVisible);
		
			d_elevatorCB.setVisible(elevatorVisible);
			d_elevatorChooser.setVisible(elevatorVisible);
		}

		/**
		 * True only when each of the seven mode combos has a selection; commitRestrictions depends
		 * on this.
		 */
		public boolean validateData(){
			return( d_doorModeCB.getSelectedItem() != null &&
					d_roomModeCB.getSelectedItem() != null &&
					d_stairModeCB.getSelectedItem() != null &&
					d_rampModeCB.getSelectedItem() != null &&
					d_movingWalkwayModeCB.getSelectedItem() != null &&
					d_escalatorModeCB.getSelectedItem() != null &&
					d_elevatorModeCB.getSelectedItem() != null
			);
		}

		
		/**
		 * Builds a new restrictions object. Each row sets its own info, and rows in From List mode
		 * add their chosen objects into the one shared pool.
		 */
		public OccProfile.CompRestrictions commit(){
			OccProfile.CompRestrictions restrictions = new OccProfile.CompRestrictions();

			restrictions.doorInfo = commitRestrictions(d_doorModeCB, d_doorCB, d_doorChooser, restrictions);
			restrictions.roomInfo = commitRestrictions(d_roomModeCB, d_roomCB, d_roomChooser, restrictions);
			restrictions.stairInfo = commitRestrictions(d_stairModeCB, d_stairCB, d_stairChooser, restrictions);
			restrictions.escalatorInfo = commitRestrictions(d_escalatorModeCB, d_escalatorCB, d_escalatorChooser, restrictions);
			restrictions.rampInfo = commitRestrictions(d_rampModeCB, d_rampCB, d_rampChooser, restrictions);
			restrictions.movingWalkwayInfo = commitRestrictions(d_movingWalkwayModeCB, d_movingWalkwayCB, d_movingWalkwayChooser, restrictions);
			restrictions.elevatorInfo = commitRestrictions(d_elevatorModeCB, d_elevatorCB, d_elevatorChooser, restrictions);

			return restrictions;
		}

		/**
		 * Maps the selected mode string to a mode and a rejected flag. All gives true and None
		 * gives false. From List takes it from the Accept/Reject combo. Up Only and Down Only give
		 * true. Any other string is treated as Based on Behavior with false. Only From List adds
		 * chooser objects. A null selection throws a NullPointerException at the first comparison.
		 */
		private static OccProfile.CompRestrictions.CompRestrictionsInfo commitRestrictions(guiComboBox<String> modeCB, guiComboBox<String> compCB, SetChooser<? extends IMerlinObj> chooser, OccProfile.CompRestrictions restrictions){
			OccProfile.CompRestrictions.CompRestrictionsInfo info = new OccProfile.CompRestrictions.CompRestrictionsInfo();

			if( ((String)modeCB.getSelectedItem()).equals(ALL) ){
				info.mode = OccProfile.CompRestrictions.Mode.ALL;
				info.rejected = true;
			} else if( ((String)modeCB.getSelectedItem()).equals(NONE) ){
				info.mode = OccProfile.CompRestrictions.Mode.NONE;
				info.rejected = false;
			} else if( ((String)modeCB.getSelectedItem()).equals(FROM_LIST) ){
				info.mode = OccProfile.CompRestrictions.Mode.FROM_LIST;
				restrictions.addAll(chooser.getObjs());
				info.rejected = ((String)compCB.getSelectedItem()).equals(REJECT);
			} else if (((String)modeCB.getSelectedItem()).equals(UP_ONLY) ){
				info.mode = OccProfile.CompRestrictions.Mode.UP_ONLY;
				info.rejected = true;
			} else if (((String)modeCB.getSelectedItem()).equals(DOWN_ONLY) ){
				info.mode = OccProfile.CompRestrictions.Mode.DOWN_ONLY;
				info.rejected = true;
			} else {
				// The assertion checks the remaining case only when assertions are enabled.
				assert ((String) modeCB.getSelectedItem()).equals(FROM_BEHAVIOR);
				info.mode = OccProfile.CompRestrictions.Mode.FROM_BEHAVIOR;
				info.rejected = false;
			}
			
			return info;
		}

		/**
		 * Each row's accept/reject combo and chooser sit in a placeholder with a fixed preferred
		 * size of 220 by 24. So hiding or showing them in updateVisible leaves the row's preferred
		 * size unchanged.
		 */
		public void addToLayout(GridBagHelper gb){
			Dimension d = new Dimension(220, 24);
			guiPanel doorPlaceHolder = new guiPanel();
			guiPanel roomPlaceHolder = new guiPanel();
			guiPanel stairPlaceHolder = new guiPanel();
			guiPanel escalatorPlaceHolder = new guiPanel();
			guiPanel rampPlaceHolder = new guiPanel();
			guiPanel movingWalkwayPlaceHolder = new guiPanel();
			guiPanel elevatorPlaceHolder = new guiPanel();

			doorPlaceHolder.setPreferredSize(d);
			roomPlaceHolder.setPreferredSize(d);
			stairPlaceHolder.setPreferredSize(d);
			escalatorPlaceHolder.setPreferredSize(d);
			rampPlaceHolder.setPreferredSize(d);
			movingWalkwayPlaceHolder.setPreferredSize(d);
			elevatorPlaceHolder.setPreferredSize(d);

			GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
			tempGB.addRow(d_doorCB, d_doorChooser, new double[]{1,0});
			tempGB = new GridBagHelper(roomPlaceHolder);
			tempGB.addRow(d_roomCB, d_roomChooser, new double[]{1,0});
			tempGB = new GridBagHelper(stairPlaceHolder);
			tempGB.addRow(d_stairCB, d_stairChooser, new double[]{1,0});
			tempGB = new GridBagHelper(escalatorPlaceHolder);
			tempGB.addRow(d_escalatorCB, d_escalatorChooser, new double[]{1,0});
			tempGB = new GridBagHelper(rampPlaceHolder);
			tempGB.addRow(d_rampCB, d_rampChooser, new double[]{1,0});
			tempGB = new GridBagHelper(movingWalkwayPlaceHolder);
			tempGB.addRow(d_movingWalkwayCB, d_movingWalkwayChooser, new double[]{1,0});
			tempGB = new GridBagHelper(elevatorPlaceHolder);
			tempGB.addRow(d_elevatorCB, d_elevatorChooser, new double[]{1,0});

			gb.addRow(Intl.intl("Use Doors:"), d_doorModeCB, doorPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Rooms:"), d_roomModeCB, roomPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Stairs:"), d_stairModeCB, stairPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Escalators:"), d_escalatorModeCB, escalatorPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Ramps:"), d_rampModeCB, rampPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Moving Walkways:"), d_movingWalkwayModeCB, movingWalkwayPlaceHolder, new double[]{1,0});
			gb.addRow(Intl.intl("Use Elevators:"), d_elevatorModeCB, elevatorPlaceHolder, new double[]{1,0});
		}
	}

	/**
	 * Movement tab: orientation, the assistance flags, one-way handling, escalator preference and
	 * the restricted-components rows.
	 */
	private static class MovementPanel extends guiPanel {
		private static final String TITLE = Intl.intl("Movement");
		private final JButton d_resetBtn;
		private final guiCheckBox d_assisted;
		private final guiCheckBox d_requiresAssistance;
		private final guiCheckBox d_ignoreOnewayDoors;
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;
		private VerboseCurveEditor d_orient;
		private CompRestrictionsPanel d_compRestrictionsPanel;

		public MovementPanel() {
			guiLabel orientLbl = new guiLabel(Intl.intl("Initial Orientation:"));
			orientLbl.setToolTipText(Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"));
			// The orientation range is unbounded, so angles outside one turn are kept as entered.
			d_orient = new VerboseCurveEditor(7, false, UnitDoubleVR.unbounded());

			d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"),false);
			d_assisted.setToolTipText(Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."));
			
			d_requiresAssistance = new guiCheckBox(Intl.intl("Requires Assistance to Move"), false);
			d_requiresAssistance.setToolTipText(Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."));
			
			d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore One-way Door Restrictions"),true);
			String ignoreOnewayTT = Intl.intl("Controls whether occupants observe directionality of one-way doors,<br>stairs, and ramps. If they ignore it, they will go through in either <br>direction; if not, they will go only in the required direction.");
			ignoreOnewayTT = "<html>" + ignoreOnewayTT + "</html>";
			d_ignoreOnewayDoors.setToolTipText(ignoreOnewayTT);
			
			guiLabel escalatorPrefLabel = new guiLabel("Escalator Preference:");
			d_escalatorPreference = guiUtil.newCombo(val -> new Pair(val.name, null), EscalatorPreference.values());
			String EscPrefTT = Intl.intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand");
			escalatorPrefLabel.setToolTipText(EscPrefTT);
			
			d_compRestrictionsPanel = new CompRestrictionsPanel();

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!checkReset(MovementPanel.this, TITLE)){
						return;
					}
					init(new OccProfile());
					setModified(true);
				}
			});

			GridBagHelper gb = new GridBagHelper(this);
			// The Requires Assistance box is laid out only when MerlinApp.isFP() is true. init and
			// commit still read and write PROP_ASSIST in every case, so the loaded dominant value
			// is written back even while hidden.
			if (MerlinApp.isFP()) {
				gb.addRow(d_assisted,1.0,0);
			}
			gb.addRow(orientLbl, d_orient, 1.0, 0);
			gb.addRow(d_requiresAssistance, 0);
			gb.addRow(d_ignoreOnewayDoors, 0);
			gb.addRow(escalatorPrefLabel, d_escalatorPreference, 0);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Restricted Components")));
			gb.indent();
			d_compRestrictionsPanel.addToLayout(gb);
			gb.unindent();
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);


		}


		public void init(OccProfile dataObj){
			assert dataObj != null;

			d_orient.setValue(dataObj.getProperty(OccProfile.PROP_INIT_ORIENT));
			d_assisted.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ASSIST)));
			d_requiresAssistance.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			// The checkbox is the inverse of PROP_OBEY_ONEWAY_DOORS. A profile that obeys one-way
			// doors shows it unchecked, and commit negates it back.
			d_ignoreOnewayDoors.setSelected(!(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS))));
			d_escalatorPreference.setSelectedItem(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
			d_compRestrictionsPanel.init(dataObj);

			setModified(false);
		}

		public void commit(OccProfile dataObj, boolean changeModified){
			assert dataObj != null;
			
			dataObj.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, toUrn(d_escalatorPreference.getSelectedItem()));
			dataObj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());
			// A new CompRestrictions object is built on every commit; setIfNotDefault decides
			// whether it is stored.
			dataObj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_compRestrictionsPanel.commit());

			if (changeModified){
				setModified(false);
			}
		}
	}

	/**
	 * Wraps one value in an Urn for the tab panels' single-valued settings, the same way as
	 * CharPanel.toUrn.
	 */
	private static <T> IUrn<T> toUrn(T value) {
		return new Urn(value);
	}

	/**
	 * Output tab with a single CSV option, stored as an urn and shown as its dominant value.
	 */
	private static class OutputPanel extends guiPanel {
		private static final String TITLE = Intl.intl("Output");
		private final guiCheckBox d_extraOutput = new guiCheckBox(Intl.intl("Print CSV Data"), false);

		public OutputPanel(){
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_extraOutput, 0);
			gb.finalizeRows();
		}

		public void init(OccProfile dataObj){
			assert dataObj != null;
			
			d_extraOutput.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
			
			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified){
			assert dataObj != null;
			
			dataObj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.isSelected()));
			
			if (changeModified){
				setModified(false);
			}
			
			return dataObj;
		}

		/**
		 * Warns only when the box is marked modified, is now checked, and warnings are requested.
		 * Any answer but Yes fails validation. With showWarn false the option passes without a
		 * prompt.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) ){
				return false; 
			}
			
			if( d_extraOutput.isModified() && d_extraOutput.isSelected() && showWarn ){
				String msg = Intl.intl("WARNING: Enabling CSV output for many occupants may use significant computing\nresources and/or disk space during simulation. Are you sure you want to enable\nthis feature?");
				int opt = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg, Intl.intl("CSV Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if( opt != JOptionPane.YES_OPTION ){
					return false;
				}
			}
			
			return true;
		}
	}

	/**
	 * Door Choice tab: six curve-valued settings, each loaded from and committed to one profile
	 * property.
	 */
	private static class DoorChoicePanel extends guiPanel {
		private static final String TITLE = Intl.intl("Door Choice");
		
		private final IValEditor<ICurve> d_localTime,d_queueTime, d_tailTime, d_elevatorWaitTime, d_currDoorPref, d_doubleDist;
		private final JButton d_resetBtn;

		public DoorChoicePanel(){
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if( !checkReset(DoorChoicePanel.this, TITLE) ){
						return;
					}
					init(new OccProfile());
					setModified(true);
				}
			});

			guiLabel localTimeLbl = newLbl(Intl.intl("Current Room Travel Time:"),
				Intl.intl("This value affects the cost of travelling to a door in the occupant's\ncurrent room.  Higher values increase a door's cost in this category.")
			);
			d_localTime = new VerboseCurveEditor(11, false);

			guiLabel queueLbl = newLbl(Intl.intl("Current Room Queue Time:"),
				Intl.intl("This value affects the cost of waiting in a queue at a door in the\noccupant's current room.  Higher values increase a door's cost in\nthis category.")
			);
			d_queueTime = new VerboseCurveEditor(11, false);

			guiLabel tailLbl = newLbl(Intl.intl("Global Travel Time:"),
				Intl.intl("This value affects the cost of travelling from a door in the occupant's\ncurrent room to an exit or the occupant's next goal. Higher values increase\na door's cost in this category.")
			);
			d_tailTime = new VerboseCurveEditor(11, false);
			
			guiLabel elevatorWaitTimeLbl = newLbl(Intl.intl("Elevator Wait Time:"),
			Intl.intl("This value determines for how long occupants wait for an elevator even if there\nis a faster alternative.\n")
			);
			d_elevatorWaitTime = new VerboseCurveEditor(1,false);

			guiLabel currDoorPrefLbl = newLbl(Intl.intl("Current Door Preference:"),
				Intl.intl("This value is used to help occupants stick to their currently chosen\ndoors, preventing excessive switching.  A value of 100 % will cause\noccupants to never switch doors, and a value of 0 % will allow occupants\nto freely change their selected doors.")
			);
			d_currDoorPref = new VerboseCurveEditor( 10, false);

			// The <b> and <i> tags in this tooltip render because setTooltip wraps it in <html>.
			// The text mixes a literal <br> with newlines, and both end up as line breaks.
			guiLabel doubleLbl = newLbl(Intl.intl("Current Room Distance Penalty:"),
				Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\nThis value is used as a simple way to model fatigue.  The further an occupant\ntravels in a room, the more the occupant prefers shorter distances over shorter\ntimes.<br>More precisely, every time the occupant travels this distance in the current\nroom, the overall travel time cost will have doubled.")
			);
			d_doubleDist = new VerboseCurveEditor(0, false);

			GridBagHelper gb = new GridBagHelper(this);

			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			gb.indent();
			gb.addRow(localTimeLbl, d_localTime, 1.0, 0);
			gb.addRow(queueLbl, d_queueTime, 1.0, 0);
			gb.addRow(tailLbl, d_tailTime, 1.0, 0);
			gb.addRow(elevatorWaitTimeLbl, d_elevatorWaitTime, 1.0, 0);

			gb.unindent();
			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(currDoorPrefLbl, d_currDoorPref, 1.0, 0);
			gb.addRow(doubleLbl, d_doubleDist, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});

			gb.unindent();
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj){
			assert dataObj != null;

			d_localTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			d_queueTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			d_tailTime.setValue(dataObj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
			d_elevatorWaitTime.setValue(dataObj.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
			d_currDoorPref.setValue(dataObj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
			d_doubleDist.setValue(dataObj.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));

			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified){
			assert dataObj != null;

			// Each value goes through setIfNotDefault. With changeModified false, as in
			// getChanges, the tab's flag is left as it was.
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());

			if (changeModified){
				setModified(false);
			}

			return dataObj;
		}
	}
	
	/**
	 * Dialog content for personal spacing: three grouped radio buttons, each paired with a curve
	 * editor. The selected button decides which value becomes the OccProfile.Spacing.
	 */
	private static class SpacingPnl extends guiPanel {

		private final IValEditor<ICurve> d_personalDist, d_queueDensity, d_queueArea;
		private final guiRadioButton d_comfortDistRB, d_queueDensityRB, d_queueAreaRB;

		public SpacingPnl( int curveOpts ){
			
			BiFunction<String, String, guiRadioButton> newRB = (lbl, tt) -> {
				return (guiRadioButton) setTooltip(new guiRadioButton(lbl), tt);
			};
			
			// Builds a constant curve from a number and a unit, used for the preset values below.
			BiFunction<Double, Unit, ConstantCurve> cc = (val, unit) -> {
				return new ConstantCurve(new UnitDouble(val, unit));
			};
			
			d_comfortDistRB = newRB.apply(Intl.intl("Personal Distance:"), Intl.intl("The desired separation distance to maintain with other occupants."));
			d_personalDist = new VerboseCurveEditor(0, false, curveOpts);
			// These presets show until load replaces one of them: 0.08 m personal distance, 4.00
			// in SIUS.unit(3) density and 0.25 in SIUS.unit(2) area. load overwrites only the
			// editor of the loaded type.
			d_personalDist.setValue(cc.apply(0.08, SI.METER));
			LinkStatus.link(d_comfortDistRB, d_personalDist.getComponent());

			d_queueDensityRB = newRB.apply(Intl.intl("From Queue Density:"), Intl.intl("An approximate occupant density to maintain."));
			d_queueDensity = new VerboseCurveEditor(3, false, curveOpts);
			d_queueDensity.setValue(cc.apply(4.00, SIUS.unit(3)));
			LinkStatus.link(d_queueDensityRB, d_queueDensity.getComponent());

			d_queueAreaRB = newRB.apply(Intl.intl("From Queue Area:"), Intl.intl("An approximate amount of area to maintain around the occupant."));
			d_queueArea = new VerboseCurveEditor(2, false, curveOpts);
			d_queueArea.setValue(cc.apply(0.25, SIUS.unit(2)));
			LinkStatus.link(d_queueAreaRB, d_queueArea.getComponent());

			guiUtil.group(d_comfortDistRB, d_queueDensityRB, d_queueAreaRB);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addIdentRow(d_comfortDistRB, d_personalDist, 1.0, 0);
			gb.addIdentRow(d_queueDensityRB, d_queueDensity, 1.0, 0);
			gb.addIdentRow(d_queueAreaRB, d_queueArea, 1.0, 0);
			gb.finalizeRows();
		}

		/**
		 * For a null spacing, setSelected(false) is called on all three buttons. Otherwise the
		 * button for spacing.type is selected and its editor set, while the other two keep their
		 * presets.
		 */
		public void load(OccProfile.Spacing spacing) {
			if (spacing == null) {
				d_queueAreaRB.setSelected(false);
				d_queueDensityRB.setSelected(false);
				d_comfortDistRB.setSelected(false);
			} else {
				switch (spacing.type) {
					case AREA:
						d_queueAreaRB.setSelected(true);
						d_queueArea.setValue(spacing.val);
						break;
					case DENSITY:
						d_queueDensityRB.setSelected(true);
						d_queueDensity.setValue(spacing.val);
						break;
					case COMFORT_DIST:
						d_comfortDistRB.setSelected(true);
						d_personalDist.setValue(spacing.val);
						break;
				}
			}
		}

		/**
		 * Checks personal distance first, then area, then density. It returns null when none is
		 * selected, and PersonalDistanceEditor compares that null like any value, so a null
		 * following a null counts as no change.
		 */
		public OccProfile.Spacing save() {
			final OccProfile.SpacingType type;
			final ICurve val;

			if (d_comfortDistRB.isSelected()) {
				type = OccProfile.SpacingType.COMFORT_DIST;
				val = d_personalDist.getValue();
			} else if (d_queueAreaRB.isSelected()) {
				type = OccProfile.SpacingType.AREA;
				val = d_queueArea.getValue();
			} else if (d_queueDensityRB.isSelected()) {
				type = OccProfile.SpacingType.DENSITY;
				val = d_queueDensity.getValue();
			} else {
				return null;
			}

			return new OccProfile.Spacing(type, val);
		}
		
	}
	
	/**
	 * Body shape editor: a type combo and a CardLayout that switches between a cylinder card and a
	 * polygon card. add places the combo and the card panel into whichever grid it is given, so
	 * the shape editor can sit inside CharPanel or fill a dialog of its own.
	 */
	private static class ShapePnl extends guiPanel{
		private MerlinComboBox<VehicleShape> d_cbVehicleShape;
		private VerboseCurveEditor d_shoulderWidth;
		private VerboseCurveEditor d_height;
		private int d_curveOpts;
		
		private final guiPanel d_cardPanel;
		private final guiComboBox<ShapeTypeEnum> d_cbShapeType;
		private final guiCheckBox d_reduceDiamOccsCyl;
		private final guiCheckBox d_reduceDiamOccsPol;
		private final guiCheckBox d_reduceDiamGeom;
	    private final guiDoubleField d_redFactorOccsCyl;
	    private final guiDoubleField d_redFactorOccsPol;
		private final MerlinUDF d_minDiamGeom;
		
		/**
		 * The container last passed to add; it parents the invalid-diameter error dialog.
		 */
		private Component d_parent;
		
		public ShapePnl(int curveOpts){
			d_curveOpts = curveOpts;
			
			guiLabel shoulderWidthLbl = newLbl(Intl.intl("Diameter:"), 
					Intl.intl("The occupant diameter used when performing collisions with other occupants."));
			d_shoulderWidth = new VerboseCurveEditor(6, false, curveOpts);

			guiLabel heightLbl = newLbl(Intl.intl("Height:"), 
					Intl.intl("The height used when performing collisions with other occupants."));
			d_height = new VerboseCurveEditor(0, false, curveOpts);
			// With curve options 1, the curve-kind combos for diameter and height are disabled,
			// leaving only their values editable.
			if( curveOpts == 1 )
			{
				d_shoulderWidth.getComboBox().setEnabled(false);
				d_height.getComboBox().setEnabled(false);
			}
			
			guiLabel vehicleShapeLbl = newLbl(Intl.intl("Vehicle Shape:"),Intl.intl("Shape of the vehicle agent."));
			d_cbVehicleShape = new MerlinComboBox<>(MerlinApp.getApp().getData(), VehicleShape.class);
			d_cbVehicleShape.setPreferredSize(new Dimension(150, d_cbVehicleShape.getPreferredSize().height));
			
			String reduceDiamOccs = Intl.intl("Reduce diameter to resolve congestion");
			guiLabel squeezeLblCyl = newLbl(Intl.intl("Reduction Factor:"), 
					Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
			guiLabel squeezeLblPol = newLbl(Intl.intl("Reduction Factor:"), 
					Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
			guiLabel minDiamLbl = newLbl(Intl.intl("Minimum Diameter:"), 
					Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."));
			
			// Each card has its own reduce-diameter checkbox and factor field. load fills both
			// fields from the same minSqueezeFactor, and save reads the pair on the selected card.
			d_reduceDiamOccsCyl = new guiCheckBox(reduceDiamOccs);
			d_reduceDiamOccsPol = new guiCheckBox(reduceDiamOccs);
			d_reduceDiamGeom = new guiCheckBox(Intl.intl("Reduce diameter to move through narrow geometry"));
			d_reduceDiamGeom.setToolTipText(Intl.intl("Reduced diameter applies only to steering-mode simulations and is not used by SFPE-mode simulations."));
		    // The reduction factors are confined to 0.0 to 1.0 by their value ranges.
		    d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
		    d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			// The minimum diameter for narrow geometry is entered in centimeters.
			d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));

			int prefWidth = 90;
			d_redFactorOccsCyl.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsCyl.getPreferredSize().height));
			d_redFactorOccsPol.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsPol.getPreferredSize().height));
			d_minDiamGeom.setPreferredSize(new Dimension(prefWidth, d_minDiamGeom.getPreferredSize().height));
		    
			HTMLBtn editVehicleShape = new HTMLBtn(Intl.intl("Edit..."));
		    // Opens the vehicle-shape editor with the shape currently chosen in the combo, run
		    // through UIHook like the other data operations.
		    editVehicleShape.addActionListener((e) -> {
			    MerlinOp op = new AMerlinOp() {
				    @Override
				    public void run(MerlinApp app, MerlinData md) {
					    EditProps.editVehicleShapes(MerlinApp.getApp(), MerlinApp.getApp().getData(), Optional.of(d_cbVehicleShape.getSelectedItem()));
				    }
			    };
			    UIHook.run(this, "Edit Vehicle Shapes", op, 0);
			});
		    
			LinkStatus.link(d_reduceDiamOccsCyl, d_redFactorOccsCyl, squeezeLblCyl);
			LinkStatus.link(d_reduceDiamOccsPol, d_redFactorOccsPol, squeezeLblPol);
			LinkStatus.link(d_reduceDiamGeom, d_minDiamGeom, minDiamLbl);
			
			// Cylinder
			guiPanel cylinderPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(cylinderPnl);
			gb.add(shoulderWidthLbl);
			d_shoulderWidth.addTwoComps(gb, false);
			gb.add(heightLbl);
			d_height.addTwoComps(gb, false);
			gb.addRow(d_reduceDiamOccsCyl, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblCyl, 2, d_redFactorOccsCyl);
			gb.addRow(d_reduceDiamGeom, GridBagHelper.REMAINING);
			gb.addIdentRow(minDiamLbl, 2, d_minDiamGeom);
			gb.finalizeRows();
			
			// Polygon
			guiPanel polygonPnl = new guiPanel();
			gb = new GridBagHelper(polygonPnl);
			gb.addRow(vehicleShapeLbl, d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, editVehicleShape);
			gb.addRow(d_reduceDiamOccsPol, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblPol, d_redFactorOccsPol);
			gb.finalizeRows();
			
		    d_cbShapeType = new guiComboBox<>(ShapeTypeEnum.values());
		    d_cbShapeType.setRenderer(new DefaultListCellRenderer(){
		    	@Override
		    	public Component getListCellRendererComponent(
		    		JList<?> list, Object value, int index, boolean isSelected, 
		    		boolean cellHasFocus) {
		    			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		    			ShapeTypeEnum p = (ShapeTypeEnum)value;
		    			setText(p.name);
		    			setToolTipText(p.tt);
		    			return this;
		    		}
		    });
		    
			// Item listeners fire for deselection as well as selection. Reacting only to SELECTED
			// handles each change once; here it updates the combo tooltip.
			d_cbShapeType.addItemListener((e)->{
				if( e.getStateChange() != ItemEvent.SELECTED ){
					return;
				}	
				d_cbShapeType.setToolTipText(((ShapeTypeEnum)d_cbShapeType.getSelectedItem()).tt);
			});
		    
			// Cards are keyed by ShapeTypeEnum.name, the same string the second listener passes to
			// show.
			CardLayout cardLayout = new CardLayout();
			d_cardPanel = new guiPanel(cardLayout);
			d_cardPanel.add(cylinderPnl, ShapeTypeEnum.CYLINDER.name);
			d_cardPanel.add(polygonPnl, ShapeTypeEnum.POLYGON.name);
			
			d_cbShapeType.addItemListener((e)->{
				if( e.getStateChange() != ItemEvent.SELECTED ){
					return;
				}

				ShapeTypeEnum selItem = (ShapeTypeEnum) d_cbShapeType.getSelectedItem();
				cardLayout.show(d_cardPanel, selItem.name);
			});
			
		    gb = new GridBagHelper(this);
		    // The constructor first lays the combo and card panel out in this panel. A later add
		    // into another grid moves both there.
		    add(gb, this);
			
			// loadDefaults ends with Cylinder selected, matching the cylinder card, which
			// CardLayout shows first because it was added first.
			loadDefaults();
		}
		
		public void add(GridBagHelper gb, Component parent){
			gb.addRow(Intl.intl("Shape:"), d_cbShapeType, GridBagHelper.Fill.HORIZONTAL);
			gb.addIdentRow(d_cardPanel, 1.0, 5);
			
			d_parent = parent;
		}
		
		/**
		 * Starts from the defaults, so any field the shape leaves null shows its default; a null
		 * shape gives only the defaults. minSqueezeFactor fills both reduction fields, whatever
		 * the type.
		 */
		public void load(OccProfile.OccShape shape){
			loadDefaults();
			if( shape == null ){
				return;
			}

			if( shape.shoulderWidth != null ){
				d_shoulderWidth.setValue(shape.shoulderWidth);
			}
			if( shape.geomShoulderWidth != null ){
				d_minDiamGeom.setValue(shape.geomShoulderWidth);
			}
			if( shape.height != null ){
				d_height.setValue(shape.height);
			}
			if( shape.minSqueezeFactor != null ){
				d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
				d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
			}
			
			// The checkboxes follow which optional values are present. For example, a cylinder
			// with geomShoulderWidth of 30 cm and no squeeze factor checks the geometry box and
			// clears the occupant box.
			switch (shape.type) {
				case CYLINDER:
					d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
					d_reduceDiamGeom.setSelected(shape.geomShoulderWidth != null);
					d_reduceDiamOccsCyl.setSelected(shape.minSqueezeFactor != null);
					break;
				case POLYGON:
					d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON);
					d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
					d_reduceDiamOccsPol.setSelected(shape.minSqueezeFactor != null);
					break;
			}
		}
		
		/**
		 * Every control gets the profile default. The minimum geometry diameter falls back to 33
		 * cm when PROP_GEOM_DIAMETER has no default, and each reduce checkbox starts checked only
		 * when its default is non-null. The first vehicle shape is preselected.
		 */
		private void loadDefaults(){
			d_shoulderWidth.setValue(OccProfile.PROP_DIAMETER.defVal);
			d_height.setValue(OccProfile.PROP_HEIGHT.defVal);
			d_redFactorOccsCyl.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			d_redFactorOccsPol.setValue(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			d_minDiamGeom.setValue(OccProfile.PROP_GEOM_DIAMETER.defVal != null ? 
					(UnitDouble) OccProfile.PROP_GEOM_DIAMETER.defVal : new UnitDouble(33, SI.CENTI(SI.METER)));
			d_reduceDiamOccsCyl.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamOccsPol.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamGeom.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);
			d_cbVehicleShape.setSelectedIndex(0);
			d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
		}
		
		/**
		 * Reads only the selected card. A cylinder yields diameter and height plus the optional
		 * minimum diameter and squeeze factor, with vehicle shape null. A polygon yields the
		 * vehicle shape and optional squeeze factor, with the curves null. An unchecked box gives
		 * null for its value.
		 */
		public OccProfile.OccShape save(){
			VehicleShape vehicleShape = null;
			ICurve shoulderWidth = null;
			UnitDouble minDiamGeom = null;
			ICurve height = null;
			Double minSqueezeFactor = null;
			
			ShapeTypeEnum selection = (ShapeTypeEnum) d_cbShapeType.getSelectedItem();
			boolean isSelectedCylinder = selection.equals(ShapeTypeEnum.CYLINDER);
			boolean isSelectedPolygon = selection.equals(ShapeTypeEnum.POLYGON);
			
			if(isSelectedCylinder) {
				shoulderWidth = d_shoulderWidth.getValue();
				minDiamGeom = d_reduceDiamGeom.isSelected() ? (UnitDouble)d_minDiamGeom.getValue() : null;
				height = d_height.getValue();
				minSqueezeFactor = d_reduceDiamOccsCyl.isSelected() ? (Double) d_redFactorOccsCyl.getValue() : null;
			}
			else if(isSelectedPolygon) {
				vehicleShape = (VehicleShape) d_cbVehicleShape.getSelectedItem();
				minSqueezeFactor = d_reduceDiamOccsPol.isSelected() ? (Double) d_redFactorOccsPol.getValue() : null;
			}
						
			return new OccProfile.OccShape(vehicleShape, shoulderWidth, minDiamGeom, height, minSqueezeFactor);
		}
		
		 /**
		  * Builds the shape it would save and rejects a cylinder whose minimum geometry diameter
		  * is not below the smallest value of the diameter curve. For example, a diameter minimum
		  * of 0.45 m with a minimum diameter of 45 cm fails, while 33 cm passes. The message
		  * appears only when showWarn is set, but false is returned either way.
		  */
		 @Override
		 public boolean validateData(boolean showWarn, boolean allowModify) {
			 if( !super.validateData(showWarn, allowModify) ){
				return false; 
			 }
			 OccProfile.OccShape shape = save();
				if (shape.type == VehicleShape.ShapeType.CYLINDER
						&& shape.geomShoulderWidth != null
						&& theUtil.ge(shape.geomShoulderWidth.get(SI.METER),
								shape.shoulderWidth.getMin().get(SI.METER),
										0.0)) {
					if (showWarn) {
						String msg = Intl.intl(
								"Minimum diameter for movement through narrow "
								+ "geometry must be smaller than the regular diameter.");
						JOptionPane.showMessageDialog(d_parent, msg, Intl.intl("Invalid Minimum Diameter"), JOptionPane.ERROR_MESSAGE);
					}
					return false;
				}
			 return true;
		 }
	}

	/**
	 * A display name and tooltip for each shape kind. The name is also the CardLayout key, so no
	 * two constants may share one.
	 */
	private static enum ShapeTypeEnum {
		CYLINDER(Intl.intl("Cylinder"),Intl.intl("A shape of a regular occupant.")),
		POLYGON(Intl.intl("Polygon"),Intl.intl("A shape of a vehicle occupant."));
		
		public final String name;
		public final String tt;
		ShapeTypeEnum(String name, String tt){
			this.name = name;
			this.tt = tt;
		}
	}

	/**
	 * Stair or ramp, each with its localized description.
	 */
	public static enum CorridorType {
		STAIR(Intl.intl("Stair")), RAMP(Intl.intl("Ramp"));
		
		public final String desc;
		
		private CorridorType( String desc ){
			this.desc = desc;
		}
	}
	
	/**
	 * Button that edits an OccProfile.Spacing. Its text summarizes the current value, and a click
	 * edits the value in a SpacingPnl dialog. Confirmed changes are reported through the given
	 * Comm.
	 */
	public static class PersonalDistanceEditor extends HTMLBtn implements Modifiable, IValEditor<OccProfile.Spacing> {

		private final melvotra.gui.Comm d_comm;
		private OccProfile.Spacing d_spacing;
		private boolean d_modified;

		public PersonalDistanceEditor(melvotra.gui.Comm comm) {
			// The default options value 15 is passed on to SpacingPnl's curve editors.
			this(comm, 15);
		}

		public PersonalDistanceEditor(melvotra.gui.Comm comm, int options) {
			super("");
			d_comm = comm;
			d_modified = false;

			// A new dialog and panel are built on each click, so unconfirmed edits are discarded.
			// Only when doModal returns 1 and the saved spacing differs is the value stored,
			// marked modified, and d_comm touched with the click event.
			addActionListener((e) -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Personal Distance"), 9);
				final SpacingPnl pnl = new SpacingPnl( options );
				pnl.load(d_spacing);
				dlg.getDialogPane().add(pnl);

				if (dlg.doModal() == 1) {
					OccProfile.Spacing newSpacing = pnl.save();
					if (!Objects.equals(newSpacing, d_spacing)) {
						setValue(newSpacing);
						// setModified(true) must follow setValue, because setValue clears the
						// flag.
						setModified(true);
						d_comm.touch(e);
					}
				}
			});

			update();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}
		
		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<OccProfile.Spacing> getType() {
			return OccProfile.Spacing.class;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		/**
		 * Equal values are ignored, leaving both the text and the modified flag untouched.
		 * Otherwise the text is refreshed and the flag cleared, as for a fresh load.
		 */
		@Override
		public void setValue(OccProfile.Spacing spacing) {
			if (Objects.equals(spacing, d_spacing)) {
				return;
			}
			d_spacing = spacing;

			update();
			setModified(false);
		}

		@Override
		public OccProfile.Spacing getValue() {
			return d_spacing;
		}

		private void update() {
			// A null value shows "<mixed>", written with HTML entities so the angle brackets
			// display as text.
			setText(d_spacing != null ? format(d_spacing) : Intl.intl("&lt;mixed&gt;"));
		}

		/**
		 * Personal distance shows just the curve; the other types prefix their description, as in
		 * "<desc>=<curve>".
		 */
		private static String format(OccProfile.Spacing spacing) {
			if (spacing.type == OccProfile.SpacingType.COMFORT_DIST) {
				return String.format("%s", guiCurveUtil.format((IDistributedVal) spacing.val));
			} else {
				return String.format("%s=%s", spacing.type.desc, guiCurveUtil.format((IDistributedVal) spacing.val));
			}
		}
	}
	
	/**
	 * The same button pattern for OccProfile.OccShape, with a ShapePnl in the dialog. It can also
	 * pass confirmed shapes to an OccEditorPanel.ShapePropConn, and redraw its text when the
	 * display unit changes.
	 */
	public static class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccProfile.OccShape>, UnitUpdatableComponent {

		private final melvotra.gui.Comm d_comm;
		private OccProfile.OccShape d_shape;
		private boolean d_modified;
		private OccEditorPanel.ShapePropConn d_shapePropConn;
		private ShapePnl d_pnl;

		public ShapeEditor(melvotra.gui.Comm comm, int options) {
			super("");
			d_comm = comm;
			d_modified = false;
			// With options 1 the editor registers with UnitUpdator, whose unit changes arrive in
			// update(Unit) and re-render the text.
			if( options == 1 )
			{
				UnitUpdator.addComp(this);
			}

			addActionListener((e) -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), 9);
				dlg.setResizable(true);
				// A new panel is made for each click and kept in d_pnl, replacing the previous
				// one.
				d_pnl = new ShapePnl(options);
				d_pnl.load(d_shape);
				dlg.getDialogPane().add(d_pnl);
				dlg.setResizable(false);
				if (dlg.doModal() == 1) {
					OccProfile.OccShape newShape = d_pnl.save();
					if (!Objects.equals(newShape, d_shape)) {
						setValue(newShape);
						setModified(true);
						d_comm.touch(e);
						// After a confirmed change, the connected ShapePropConn, if one is set,
						// receives the new shape through editModel.
						if( d_shapePropConn != null ){
							d_shapePropConn.editModel(newShape);
						}
					}
				}
			});

			update();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}
		
		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<OccProfile.OccShape> getType() {
			return OccProfile.OccShape.class;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setValue(OccProfile.OccShape shape) {
			if (Objects.equals(shape, d_shape)) {
				return;
			}
			d_shape = shape;

			update();
			setModified(false);
		}

		@Override
		public OccProfile.OccShape getValue() {
			return d_shape;
		}

		public void update() {
			setText(d_shape != null ? format(d_shape) : Intl.intl("&lt;mixed&gt;"));
		}

		/**
		 * Cylinders show their shoulder-width curve; polygons show the vehicle shape's name.
		 */
		public static String format(OccProfile.OccShape shape) {
			if (shape.type == VehicleShape.ShapeType.CYLINDER) {
				return String.format(Intl.intl("Cylinder: shoulder width = %s"),
						guiCurveUtil.format((IDistributedVal) shape.shoulderWidth, 6));
			} else {
				return String.format(Intl.intl("Polygon: %s"), shape.vehicleShape.getName());
			}
		}
		
		public void addConnection(OccEditorPanel.ShapePropConn shapePropConn) {
			d_shapePropConn = shapePropConn;
		}

		@Override
		public void update(Unit newUnit) {
			update();
		}

		/**
		 * Reports centimeters as the unit this button displays in.
		 */
		@Override
		public Unit getDisplayUnit() {
			return SI.CENTI(SI.METER);
		}
	}
	
	/**
	 * Advanced tab: five movement curves, the personal spacing button and social distancing.
	 */
	private static class AdvancedPanel extends guiPanel {
		private static final String TITLE = Intl.intl("Advanced");
		
		private final IValEditor<ICurve> d_persist, d_collResponseTime,
				d_slowFactor, d_accelTime, d_boundaryLayer;

		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final JButton d_resetBtn;

		public AdvancedPanel(){
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if( !checkReset(AdvancedPanel.this, TITLE) ){
						return;
					}
					init(new OccProfile());
					setModified(true);
				}
			});

			guiLabel accelLbl = newLbl(Intl.intl("Acceleration Time:"),
				Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity.")
			);
			d_accelTime = new VerboseCurveEditor(1, false);

			guiLabel persistLbl = newLbl(Intl.intl("Persist Time:"),
				Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made.")
			);
			d_persist = new VerboseCurveEditor(1, false);

			guiLabel collResponseTimeLbl = newLbl(Intl.intl("Collision Response Time:"),
				Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants.")
			);
			d_collResponseTime = new VerboseCurveEditor(1, false);

			guiLabel slowFactorLbl = newLbl(Intl.intl("Slow Factor:"),
				Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\nallowing the occupant to consider more travel directions.")
			);
			d_slowFactor = new VerboseCurveEditor(11, false);

			guiLabel blayerLbl = newLbl(Intl.intl("Wall Boundary Layer:"),
				Intl.intl("The distance the occupant tries to maintain with walls.")
			);
			d_boundaryLayer = new VerboseCurveEditor(0, false);

			guiLabel spacingLbl = newLbl(Intl.intl("Personal Distance:"),
					Intl.intl("Controls the spacing of occupants when queueing or travelling with restricted speed.")
			);
			// The spacing button shares this panel's Comm, so a confirmed spacing change is
			// reported like edits in the other fields.
			d_spacingPnl = new PersonalDistanceEditor(getComm());

			guiLabel socialDistLbl = newLbl(Intl.intl("Social Distancing:"),
				Intl.intl("The preferred distance to other occupants outside the occupant's movement group.")
			);
			d_socialDist = new VerboseCurveEditor(0, false, 31);

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(accelLbl, d_accelTime, 1.0, 0);
			gb.addRow(persistLbl, d_persist, 1.0, 0);
			gb.addRow(collResponseTimeLbl, d_collResponseTime, 1.0, 0);
			gb.addRow(slowFactorLbl, d_slowFactor, 1.0, 0);
			gb.addRow(blayerLbl, d_boundaryLayer, 1.0, 0);
			gb.addRow(spacingLbl, d_spacingPnl, 1.0, 0);
			gb.addRow(socialDistLbl, d_socialDist, 1.0, 0);
			gb.addRow(Box.createGlue(), new double[]{0.0, 1.0});
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj){
			assert dataObj != null;

			d_accelTime.setValue(dataObj.getProperty(OccProfile.PROP_ACCEL_TIME));
			d_collResponseTime.setValue(dataObj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			d_persist.setValue(dataObj.getProperty(OccProfile.PROP_PERSIST_TIME));
			d_slowFactor.setValue(dataObj.getProperty(OccProfile.PROP_SLOW_FACTOR));
			d_boundaryLayer.setValue(dataObj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
			// setValue on the spacing button clears its own modified flag unless the value is
			// unchanged.
			d_spacingPnl.setValue(dataObj.getProperty(OccProfile.PROP_SPACING));
			d_socialDist.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST));

			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified){
			assert dataObj != null;

			// Each value goes through setIfNotDefault. With changeModified false, the tab's flag
			// is left as it was.
			dataObj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());

			if (changeModified){
				setModified(false);
			}

			return dataObj;
		}
	}

	/**
	 * Adds origProp to changes when newProp differs from the profile's stored value under
	 * Objects.equals. Equal values, including two nulls, add nothing.
	 */
	private static <T> void propChanged(OccProfile origProf, INamedProp<T> origProp, T newProp, Collection<INamedProp> changes) {
		if (!Objects.equals(newProp, origProf.getProperty(origProp))) {
			changes.add(origProp);
		}
	}
}
