/*
 * Edits one occupant movement group object through a Swing form. init copies the object's
 * properties into the fields under a data read lock. commit writes them back inside an undoable
 * operation under a write lock. When built as a group-type editor, the form adds creation
 * settings: either one overall member count, edited in a dialog opened from a summary button, or
 * per-profile counts in a scrolling list. It also adds a leader profile choice, enabled only while
 * both Follow Leader and per-profile mode are selected. validateData checks the member minimums
 * before a caller commits, and the modified state merges this panel's own flag with the superclass
 * flag.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.IValEditor;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.CmdButton;
import melvotra.gui.Comm;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Pair;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;

/**
 * Editor for occupant movement group templates.
 * 
 */
public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupObj> {

    /** Owning frame of this panel. */
	final private JFrame d_owner;
    /** Read-only group name. */ 
    final private guiTextField d_name;
    /** Short description of the group. */
    final private guiTextField d_desc;

    /** Reference to the active scenario document (MERLIN's data hierarchy). */
	final private MerlinData d_md;
    /** Object corresponding to group being edited. */	
    private OccGroupObj d_dataObj;
	/**
	 * Own modified flag, OR-ed with the superclass flag in isModified. init, commit and
	 * setModified(false) clear it.
	 */
	private boolean d_isModified = false;
	
	private guiPanel d_allAgentsPnl;
	private CmdButton d_addBtn;
	private CmdButton d_removeBtn;

    /**
     * Written to PROP_MAX_DISTANCE on commit.
     */
    private ValueField<UnitDouble> d_maxDistanceFld;
    /**
     * Slowdown time in seconds, limited by its validator to values above zero.
     */
    private guiUnitDoubleField d_slowdownTimeFld;
    private guiCheckBox d_socialDistInGroup;
    private guiCheckBox d_cbFollowLeader;
    
    /**
     * Fixed at construction. When false, the creation widgets below stay null, so every use of
     * them is guarded by this flag.
     */
    private boolean d_isGroupType;

    private VerboseCurveEditor d_minNumberOfMembers;
    private VerboseCurveEditor d_prefNumberOfMembers;
    private guiCheckBox d_cbAllowSmaller;
    private guiLabel d_lMinNumberOfMembers;
    
    /**
     * Per-profile creation editors; they exist only in group-type mode.
     */
    private ProfileConstraintsPanel d_profileConstraintsPanel;
    /**
     * Paired with d_specifyProfiles through guiUtil.group. init selects exactly one of the two
     * from PROP_SPECIFY_PROFILES.
     */
    private guiRadioButton d_specifyOverallCount;
    private guiRadioButton d_specifyProfiles;
    
    /**
     * Overall-count editor, tied to d_specifyOverallCount through LinkStatus.link2.
     */
    private GroupCreationEditor d_groupCreationEditor;
    
    /**
     * Leader profile choice with an "[Any]" empty entry. validateData applies its leader check
     * only when the selection is a non-null profile.
     */
    private MerlinComboBox.MerlinComboBoxWithEmptyOption<OccProfile> d_cbLeaderProfile;
    private guiLabel d_lLeaderProfile;
    
    /**
     * Loaded and committed only in group-type mode, although PROP_COLOR belongs to OccGroupObj.
     */
    private ColorButton d_colorBtn;
    
    /**
     * Shared by both member-count checks in validateData.
     */
    public final static String MIN_WARNING = Intl.intl("Total number of members must be at least 1.");

    /**
     * Constructor.
     * 
     * @param owner frame that this panel belongs to
     * @param isGroupType whether group creation settings are edited as well
     */
    public OccGroupsPanel( JFrame owner, boolean isGroupType )
    {
        
        // Set first because enableLeadersProfileListener reads it, and that listener is attached a
        // few lines below.
        d_isGroupType = isGroupType;

        setLayout( new GridBagLayout() );
                
        d_md = MerlinApp.getApp().getData();
        
        d_owner = owner;
        
        d_name = new guiTextField();
        // The name is shown only; commit never writes it back.
        d_name.setEditable( false );
        
        d_desc = new guiTextField();
        d_desc.setColumns( 25 );
        // Typing in the description is reported through d_comm, like the other edits.
        d_desc.getDocument().addDocumentListener( d_comm );
        
        String followLeaderLbl = Intl.intl("Follow Leader");
        d_cbFollowLeader = new guiCheckBox(followLeaderLbl);
        // Toggling Follow Leader recomputes whether the leader profile row is enabled. In
        // non-group mode the listener does nothing.
        d_cbFollowLeader.addActionListener(enableLeadersProfileListener);
        d_cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
        
        d_socialDistInGroup = new guiCheckBox( SOCIAL_DIST_IN_GROUP_LBL.v1 );
        d_socialDistInGroup.setToolTipText( SOCIAL_DIST_IN_GROUP_LBL.v2 );
        
        d_maxDistanceFld = MerlinValueFields.udFld( 0 );
        d_slowdownTimeFld = new guiUnitDoubleField( SI.SECOND, UnitDoubleVR.above( 0.0, SI.SECOND, true ) );

        d_colorBtn = new ColorButton( 1 );
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
        
        GridBagHelper gb = new GridBagHelper( this );
        
        gb.addRow( Intl.intl("Name:") , d_name, 1.0, GridBagHelper.REMAINING );
        gb.addRow( Intl.intl("Description:") , d_desc, 1.0, GridBagHelper.REMAINING );
        gb.addRow( Intl.intl("Color:"), d_colorBtn);
        
        gb.addFilledRow( new TitleSeparator( Intl.intl("Movement") ) );
        
        guiLabel lMaxDist = new guiLabel( MAX_DIST_LBL.v1 );
        lMaxDist.setToolTipText( MAX_DIST_LBL.v2 );
        gb.addIdentRow( lMaxDist, d_maxDistanceFld, 1.0, GridBagHelper.REMAINING );
        
        guiLabel lSlowDown = new guiLabel( Intl.intl("Slowdown Time:") );
        lSlowDown.setToolTipText( Intl.intl("Time interval during which the group will keep slowing down after it is disconnected.") );
        gb.addIdentRow( lSlowDown, d_slowdownTimeFld, 1.0, GridBagHelper.REMAINING );
        
        gb.addIdentRow( d_cbFollowLeader, 1.0, GridBagHelper.REMAINING );
        gb.addIdentRow( d_socialDistInGroup, 1.0, GridBagHelper.REMAINING );
        
        // The Creation section is built only for group types, so d_groupCreationEditor, the
        // radios, the profile panel and the leader combo are all created here or not at all.
        if (isGroupType) {
            d_groupCreationEditor = new GroupCreationEditor(getComm(), false);
            
            gb.addFilledRow( new TitleSeparator(Intl.intl("Creation")));
            gb.indent();
            d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
            d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
            String specNumMembersProfLbl = Intl.intl("Specify Number of Members per Profile");
            d_specifyProfiles = new guiRadioButton(specNumMembersProfLbl);
            d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));
            guiUtil.group(d_specifyProfiles, d_specifyOverallCount);
            // The overall-count editor's status follows the overall-count radio button.
            LinkStatus.link2(d_specifyOverallCount, d_groupCreationEditor);
            d_specifyOverallCount.addActionListener(enableLeadersProfileListener);
            d_specifyProfiles.addActionListener(enableLeadersProfileListener);
            
            d_profileConstraintsPanel = new ProfileConstraintsPanel();
            d_cbLeaderProfile = new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(d_md, OccProfile.class, Intl.intl("[Any]"));
            // Starts disabled; init recomputes the state from the loaded selections.
            d_cbLeaderProfile.setEnabled(false);
            d_lLeaderProfile = new guiLabel(Intl.intl("Leader's Profile:"));
            d_lLeaderProfile.setToolTipText("<html>" +
                    String.format(Intl.intl("Profile of the groups' leader. This option is enabled only if <b>%s</b> and <b>%s</b> are selected."), followLeaderLbl, specNumMembersProfLbl)
                    + "</html>");
            // The leader combo and label are linked to both the per-profile radio and Follow
            // Leader. The explicit listener also sets them from the AND of both, so the row is
            // enabled only when both are selected.
            LinkStatus.link2(d_specifyProfiles, d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile);
            LinkStatus.link2(d_cbFollowLeader, d_cbLeaderProfile, d_lLeaderProfile);
            
            gb.addRow( d_specifyOverallCount, GridBagHelper.REMAINING );
            gb.indent();
            gb.addFilledRow( d_groupCreationEditor );
            gb.unindent();
            
            gb.addRow( d_specifyProfiles, GridBagHelper.REMAINING );
            gb.addIdentRow( d_profileConstraintsPanel, new double[]{1.0, 1.0}, GridBagHelper.REMAINING );
            gb.addIdentRow( d_lLeaderProfile, d_cbLeaderProfile, new double[]{1.0, 0.0}, GridBagHelper.REMAINING );
            gb.unindent();
            
        }

        // A freshly built form counts as unmodified.
        setModified( false );
    }

    /**
     * Initializes editor contents from the <code>dataObj</code> object.
     * 
     * @param dataObj object which will be edited
     */
    @Override
	public void init( OccGroupObj dataObj )
    {

		// With a null object the fields keep their old contents, but the modified flag is still
		// cleared at the end.
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			// The read lock covers every getProperty call and is released in finally, even if a
			// setter throws.
			md.beginRead();
			try {
			    d_name.setText( dataObj.getProperty( OccGroupObj.PROP_NAME ) );
			    d_desc.setText( dataObj.getProperty( OccGroupObj.PROP_DESC ) );

                d_maxDistanceFld.setValue( dataObj.getProperty(OccGroupObj.PROP_MAX_DISTANCE ) );
                d_slowdownTimeFld.setValue( dataObj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME ) );
                
                d_cbFollowLeader.setSelected( dataObj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER ) );
                
                d_socialDistInGroup.setSelected( dataObj.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP ) );

                if (d_isGroupType) {
                    // In group-type mode the object must be an OccGroupTypeObj; otherwise this
                    // cast throws ClassCastException.
                    d_groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj((OccGroupTypeObj) dataObj));
                    d_specifyProfiles.setSelected(dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
                    // Both radios come from the same property, so exactly one ends up selected.
                    d_specifyOverallCount.setSelected(!dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
                    d_profileConstraintsPanel.init( dataObj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
                    // Same rule as enableLeadersProfileListener, applied directly to the freshly
                    // loaded selections.
                    d_cbLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
                    d_cbLeaderProfile.setSelectedItem(dataObj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE));
                    
                    d_colorBtn.setColor( dataObj.getProperty(OccGroupObj.PROP_COLOR));
                    
                }

			 d_dataObj = dataObj;
			} finally {
				md.endRead();
			}
		}

        // Loading values counts as an unmodified state.
        setModified( false );
    }

    /**
     * Updates <code>dataObj</code> with editor data.
     * 
     * @param dataObj object to update
     * @return the passed-in dataObj, updated
     */
	@Override
	public OccGroupObj commit( final OccGroupObj dataObj )
    {

		// A null object skips the write entirely; the flag is still cleared and null is returned.
		if ( dataObj != null ) {
			// Field values are read inside run, so they are taken at the moment the operation
			// executes.
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {

					// Opens an undo group before the write lock is taken. The entry recorded next
					// restores dataObj's state as it was before these setProperty calls.
					Undo.begin(Intl.intl("Edit Movement Group Templates"));
					md.beginWrite();
					try {
						Undo.insertUndoEntry_restore(md, dataObj);

						// only the following settings are overridable by user
						dataObj.setProperty(OccGroupObj.PROP_DESC, d_desc.getText());
						// The name is not among the written properties, matching its read-only
						// field.
						dataObj.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.isSelected());
						
						dataObj.setProperty( OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.isSelected() );

						dataObj.setProperty(OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue());
						dataObj.setProperty(OccGroupObj.PROP_SLOWDOWN_TIME, d_slowdownTimeFld.getValue());
						if(d_isGroupType) {
						    // The overall counts come from the editor's current value object,
						    // which the dialog replaces as a whole on each accepted edit.
						    OccGroupTypeObj.GroupCreationDataObj data = d_groupCreationEditor.getValue();
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, data.minNumberOfMembers);
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, data.prefNumberOfMembers);
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, data.allowSmallerGroups);
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected());
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit());
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupTypeObj.PROP_LEADER_PROFILE, d_cbLeaderProfile.getSelectedItem());
	                        ((OccGroupTypeObj)dataObj).setProperty(OccGroupObj.PROP_COLOR, d_colorBtn.getColor());
						}
					} finally {
						// Both calls sit in finally, so the undo group is closed and the write
						// lock released even if a setProperty throws.
						Undo.end(MerlinApp.getApp().getData());
						md.endWrite();
					}

				}
			};
			// The operation is handed to UIHook.run under the label "OccGroupsPanel.commit"; it
			// does not run inline here.
			UIHook.run(this, "OccGroupsPanel.commit", op, 2);
        }
		
		// Cleared whether or not dataObj was null.
		setModified( false );
        return dataObj;
    }

	
	/**
	 * Return <code>this</code>.
	 * 
	 * @return <code>this</code>.
	 */
    @Override
	public guiPanel getEditorPanel()
    {
        return this;
    }

	
	/**
	 * Returns <code>true</code> if values in this panel have been modified.
	 * 
	 * @return
	 * 		<code>true</code> if values in this panel have been modified,
	 * 		<code>false</code> otherwise
	 */
	@Override
	public boolean isModified()
	{
		// Changes tracked by the superclass also count as modifications.
		return d_isModified || super.isModified();
	}
	
	
	/**
	 * Set value indicating whether this editor's content has changed since this method was last called.
	 * 
	 * @param isModified
	 * 		<code>true</code> indicates that this editor's data has been modified
	 */
	@Override
	public void setModified( boolean isModified )
	{
		// Keeps this panel's flag and the superclass flag in step.
		d_isModified = isModified;
		super.setModified( isModified );
	}
	
	
	@Override
	public void setEnabled( boolean enable )
	{
		// Disabling the panel blanks only the name field; other fields keep their values.
		if (!enable) 
			clear();

		super.setEnabled( enable );
	}
	
	
	public void clear()
	{
		d_name.setText("");
	}

    @Override
	public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // All checks here apply only in group-type mode; otherwise only the superclass validation
        // runs.
        if(d_isGroupType) {
            if(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected()) {
                // A leader profile needs checking only when Follow Leader and per-profile mode are
                // both on and a specific profile is chosen.
                OccProfile leaderProf = (OccProfile) d_cbLeaderProfile.getSelectedItem();
                if(leaderProf != null) {
                    // This is the min curve when smaller groups are allowed for that profile,
                    // otherwise the preferred curve. Its minimum must be nonzero, so the leader's
                    // profile always supplies a member.
                    ICurve minConstraints = d_profileConstraintsPanel.getMinConstraints(leaderProf);
                    // The leader's profile must always provide at least one member
                    if(minConstraints.getMin().getValue(Unit.ONE) == 0) {
                        String msg = Intl.intl("Leader's Profile must have minimum number of members set to at least 1.");
                        JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
            // Overall mode: the smallest value of the preferred-count curve must be at least 1.
            // For example, a constant curve of 0 fails and shows MIN_WARNING.
            if (d_specifyOverallCount.isSelected()) {
                double minPrefNumberOfMembers = d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
                if (minPrefNumberOfMembers < 1) {
                    String msg = MIN_WARNING;
                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } if (d_specifyProfiles.isSelected()) {
                // Running sum, ending early once it reaches 1. For example, minimums 0, 0.5 and 1
                // give 0, 0.5, then 1.5 and the loop stops. All-zero rows leave 0 and fail.
                double totalMin = 0;
                for (OccProfile prof : d_profileConstraintsPanel.profMap.keySet()) {
                    totalMin += d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
                    if (totalMin >= 1.0) {
                        break;
                    }
                }
                if (totalMin < 1.0) {
                    String msg = MIN_WARNING;
                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        
        // The group checks return false before the superclass validation runs.
        return super.validateData(showWarn, allowModify);
    }
    /**
     * Enables the leader combo and its label only when both boxes are selected. The d_isGroupType
     * guard matters because the Follow Leader box gets this listener in both modes, while the
     * combo exists only for group types.
     */
    private ActionListener enableLeadersProfileListener = e -> {
        if(d_isGroupType) {
            d_cbLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
            d_lLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
        }
    };

    /**
     * v1 is the checkbox label and v2 its HTML tooltip.
     */
    public final static Pair< String, String> SOCIAL_DIST_IN_GROUP_LBL = new Pair<>( Intl.intl("Enforce social distancing between group members"
            ),
            "<html>" + Intl.intl("Whether an occupant in the group should try to separate with other<br>"
                    + "group members if the <b>Social Distance</b> property is enabled<br>"
                    + "in the occupant's profile. Enabling this option expands the group's<br>"
                    + "<b>Maximum Distance</b> to include the maximum social distance of<br>"
                    + "the group members."));

    /**
     * v1 is the label text and v2 its HTML tooltip, with the same pairing as above.
     */
    public final static Pair< String, String> MAX_DIST_LBL = new Pair<>( Intl.intl("Maximum Distance:"),
            "<html>" + Intl.intl("Maximum distance from any group member to the closest other group member.<br>"
                    + "Enforcing social distancing in the group will cause this value to be <br>"
                    + "expanded by the maximum social distance of the group members."));

    // Group creation settings for each occupant profile
    private static class ProfileConstraintsPanel extends guiPanel {
        /**
         * Insertion-ordered, so init, commit and the rows all follow the name-sorted profile
         * order.
         */
        private Map<OccProfile, GroupCreationEditor> profMap;

        public ProfileConstraintsPanel() {
            MerlinData md = MerlinApp.getApp().getData();

            // Rows are built once, from the profiles present when the panel is constructed.
            ArrayList<OccProfile> allProfiles =
                    new ArrayList<>(md.profiles.flatten(OccProfile.class));
            // Sorted by name with String.compareTo, which is case-sensitive.
            allProfiles.sort((p1, p2) -> p1.getName().compareTo(p2.getName()));

            final int rowHeight = 30;
            // Thirty pixels per row plus 10, capped at 150. Three profiles give 100; five give
            // 160, which is capped at 150, and the list then scrolls.
            int height = Math.min(allProfiles.size() * rowHeight + 10, 150);
            JPanel panel = new JPanel();
            JScrollPane sp = new JScrollPane(panel);
            sp.setBorder(BorderFactory.createEmptyBorder());
            sp.getVerticalScrollBar().setUnitIncrement(6);
            setLayout(new BorderLayout());
            add(sp, BorderLayout.CENTER);


            GridBagHelper gb = new GridBagHelper(panel, false, 12, 3);
            profMap = new LinkedHashMap<>();
            final int maxNameLength = 15;

            for(OccProfile prof : allProfiles) {
                // allowZero is true, so a profile may contribute zero members.
                GroupCreationEditor groupCreationEditor = new GroupCreationEditor(getComm(), true);
                groupCreationEditor.setWrapEnabled(false);
                // Each row starts at zero preferred and zero minimum until init supplies real
                // data.
                groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj(new ConstantCurve(new UnitDouble(0, Unit.ONE)), false, new ConstantCurve(new UnitDouble(0, Unit.ONE))));
                profMap.put(prof, groupCreationEditor);
                String name = prof.getName();
                guiLabel lbl;
                // Names longer than 15 characters are cut to 15 and given "..." plus a tooltip
                // with the full name. A 20-character name shows its first 15 characters followed
                // by "...".
                if(name.length() > maxNameLength) {
                    name = name.substring(0, maxNameLength);
                    name = name + "...";
                    lbl = new guiLabel(name);
                    lbl.setToolTipText(prof.getName());
                }
                else {
                    lbl = new guiLabel(name);
                }
                gb.addRow(lbl, groupCreationEditor, new double[]{1.0, 0.0}, GridBagHelper.REMAINING, GridBagHelper.Anchor.LEFT);
            }

            gb.finalizeRows();
            // Only the height is derived from the row count; the width is fixed at 100.
            sp.setPreferredSize(new Dimension(100, height));
        }
        
        /**
         * Only profiles that have a row are updated; extra map keys are ignored. A profile missing
         * from the map gets GroupCreationDataObj(prof) as its default.
         */
        public void init(Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map) {
            for(OccProfile prof : profMap.keySet()) {
                profMap.get(prof).setValue(map.getOrDefault(prof, new OccGroupTypeObj.GroupCreationDataObj(prof)));
            }
        }

        /**
         * Returns a new map on each call, keyed by every row's profile, holding each editor's
         * current value object.
         */
        public Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> commit() {
            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profileConstraints = new LinkedHashMap<>();
            for(OccProfile prof : profMap.keySet()) {
                GroupCreationEditor editor = profMap.get(prof);
                profileConstraints.put(prof, editor.getValue());
            }

            return profileConstraints;
        }

        /**
         * Builds the full map on each call and returns null for a profile that has no row.
         * Otherwise it returns the min curve when smaller groups are allowed, else the preferred
         * curve.
         */
        public ICurve getMinConstraints(OccProfile profile) {
            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map = commit();
            if(!map.containsKey(profile)) {
                return null;
            }

            OccGroupTypeObj.GroupCreationDataObj data = map.get(profile);
            return data.allowSmallerGroups ? data.minNumberOfMembers : data.prefNumberOfMembers;
        }
    }

    /**
     * Shows the creation data as summary text on a button. Clicking opens a modal dialog, and an
     * accepted, changed result replaces the value and notifies the shared Comm.
     */
    public static class GroupCreationEditor extends HTMLBtn implements Modifiable, IValEditor<OccGroupTypeObj.GroupCreationDataObj>, UnitUpdatableComponent {
        private final Comm d_comm;
        private OccGroupTypeObj.GroupCreationDataObj d_groupCreationData;
        private boolean d_modified;
        private GroupCreationPanel d_pnl;

        /**
         * allowZero is passed on to each dialog panel's value limits.
         */
        public GroupCreationEditor(Comm comm, boolean allowZero) {
            super("");
            d_comm = comm;
            d_modified = false;
            addActionListener(e -> {
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"), 9);

                // A fresh panel is built on each click and loaded from the current value.
                d_pnl = new GroupCreationPanel(allowZero);
                d_pnl.load(d_groupCreationData);
                dlg.getDialogPane().add(d_pnl);
                // The dialog's data is used only when doModal returns 1.
                if(dlg.doModal() == 1) {
                    OccGroupTypeObj.GroupCreationDataObj newData = d_pnl.save();
                    // Prevent unnecessary modifications (avoid updating a bunch of stuff).
                    if(Objects.equals(newData, d_groupCreationData)) {
                        return;
                    }
                    // setValue clears the modified flag, so the flag must be set after it, not
                    // before.
                    setValue(newData);
                    setModified(true);
                    // Notifies the owner's Comm with the click event.
                    d_comm.touch(e);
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
        public Class<OccGroupTypeObj.GroupCreationDataObj> getType() {
            return OccGroupTypeObj.GroupCreationDataObj.class;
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
        public void setValue(OccGroupTypeObj.GroupCreationDataObj newType) {
            // An equal value leaves the text and the modified flag unchanged.
            if (Objects.equals(newType, d_groupCreationData))
                return;
            d_groupCreationData = newType;
            update();
            // A value set from code counts as unmodified; only accepted dialog edits set the flag.
            setModified( false );
        }

        @Override
        public OccGroupTypeObj.GroupCreationDataObj getValue() {
            return d_groupCreationData;
        }

        /**
         * A null value shows the escaped text "<mixed>", because the button renders HTML.
         */
        public void update() {
            setText(d_groupCreationData != null ? format(d_groupCreationData) :
                    Intl.intl("&lt;mixed&gt;"));
        }

        /**
         * Example: with smaller groups not allowed, only the preferred curve appears. With them
         * allowed, the formatted preferred curve is followed by the formatted minimum curve.
         */
        public static String format(OccGroupTypeObj.GroupCreationDataObj groupType) {
            // minNumberOfMembers is only relevant when smaller groups are allowed.
            if(!groupType.allowSmallerGroups) {
                return String.format(Intl.intl("Number of Members: %s"),
                        guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers));
            }
            else {
                return String.format(Intl.intl("Number of Members: %s, Min: %s"),
                        guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers),
                        guiCurveUtil.format((IDistributedVal) groupType.minNumberOfMembers));
            }
        }

        /**
         * The text has no units, so a unit change simply re-renders it.
         */
        @Override
        public void update(Unit newUnit) {
            // this btn isn't units-dependent.
            update();
        }

        @Override
        public Unit getDisplayUnit() {
            // Member counts are dimensionless.
            return Unit.ONE;
        }
    }

    public static class GroupCreationPanel extends guiPanel {
        private VerboseCurveEditor minNumberOfMembers;
        private VerboseCurveEditor prefNumberOfMembers;
        private guiCheckBox cbAllowSmaller;
        private guiLabel lMinNumberOfMembers;
        private OccGroupTypeObj groupType;

        public GroupCreationPanel(boolean allowZero) {
            // Both curve editors are bounded below by 0, with allowZero handed to
            // UnitDoubleVR.above.
            minNumberOfMembers = new VerboseCurveEditor(11,
                    false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
            prefNumberOfMembers = new VerboseCurveEditor(11,
                    false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));

            cbAllowSmaller = new guiCheckBox(Intl.intl("Allow Smaller Groups"));
            lMinNumberOfMembers = new guiLabel(Intl.intl("Min Number of Members:"));

            // The minimum editor and its label follow the Allow Smaller Groups checkbox.
            LinkStatus.link2( cbAllowSmaller, minNumberOfMembers, lMinNumberOfMembers );

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Number of Members:"), prefNumberOfMembers, 1.0, GridBagHelper.REMAINING );
            gb.addRow(cbAllowSmaller, 1.0, GridBagHelper.REMAINING );
            gb.addIdentRow(lMinNumberOfMembers, minNumberOfMembers, 1.0, GridBagHelper.REMAINING);
        }

        public void load(OccGroupTypeObj.GroupCreationDataObj groupCreationData) {
            boolean allowSmaller = groupCreationData.allowSmallerGroups;
            cbAllowSmaller.setSelected(allowSmaller);

            // A null minimum is shown as a constant 0.
            ICurve min = groupCreationData.minNumberOfMembers != null ? groupCreationData.minNumberOfMembers : new ConstantCurve(new UnitDouble(0, Unit.ONE));
            minNumberOfMembers.setValue(min);

            prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
        }
        /**
         * When smaller groups are not allowed, the minimum is saved as null. The next load then
         * shows it as 0.
         */
        public OccGroupTypeObj.GroupCreationDataObj save() {
            OccGroupTypeObj.GroupCreationDataObj data = new OccGroupTypeObj.GroupCreationDataObj(
                    prefNumberOfMembers.getValue(),
                    cbAllowSmaller.isSelected(),
                    cbAllowSmaller.isSelected() ?
                    minNumberOfMembers.getValue() :
                    null);

            return data;
        }
    }
}
