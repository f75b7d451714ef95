/*
 * Dialog that edits the profile and behaviour mix of a set of occupant groups through two
 * distribution editors. load derives the current mix from the groups' agents and stores the
 * groups, which validateData and save read, so it must run first. When the profile distribution
 * was changed, validateData computes the new profile per agent and keeps it, and save then applies
 * it after recording an undo entry. save also hands a changed behaviour distribution to the
 * occupant generator, so validateData must succeed before save is called.
 */
package merlin.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.stat.UrnUtil;

public class EditOccGroupDlg extends guiDialog {
    private final MerlinData d_data;
    private final DistributionEditor<Behavior> d_behaviorDist;
    private final DistributionEditor<OccProfile> d_profileDist;
    private final guiLabel d_customWarningLbl;
    private Collection<? extends EgressAgentComp> d_groups;
    
    public EditOccGroupDlg(Window owner, MerlinData md) {
        super(owner, Intl.intl("Edit Group Distributions"), 9);
        d_data = md;
        d_behaviorDist = new DistributionEditor<>(md, Intl.intl("Behavior"),
                md.behaviors, Behavior.class, null);
        d_profileDist = new DistributionEditor<>(md, Intl.intl("Profile"),
                md.profiles, OccProfile.class, null);
        d_customWarningLbl = new guiLabel("<html>" +
                Intl.intl("NOTE: Custom occupant parameters will not be affected<br>by changing the profile distribution.") +
                "</html>");
        setResizable(true);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[] {Intl.intl("Profile:"), d_profileDist, 0, 1.0});
        gb.addRow(new Object[] {Intl.intl("Behavior:"), d_behaviorDist, 0, 1.0});
        gb.addFilledRow(d_customWarningLbl);
        gb.finalizeRows();        
    }
    
    /**
     * A key not yet present starts at 1.
     */
    private static<T> void incCount(Map<T, Integer> map, T key) {
        Integer existingCount = map.get(key);
        if(existingCount == null) {
            map.put(key, 1);
        } else {
            map.put(key, existingCount + 1);
        }
    }
    
    /**
     * Divides each count by the total, e.g. 3 of 4 agents gives 0.75. An empty count map yields an
     * empty map, so a total of 0 is never divided by.
     */
    private static <T> Map<T,Double> convertToDist(Map<T,Integer> countMap, int total) {
        Map<T,Double> dist = new IdentityHashMap<>();
        for(Map.Entry<T,Integer> entry : countMap.entrySet()) {
            double frac = (double)entry.getValue() / total;
            dist.put(entry.getKey(), frac);
        }
        return dist;
    }
    
    public void load(Collection<? extends EgressAgentComp> groups) {
        d_groups = groups;
        Map<OccProfile,Integer> profilesCount = new IdentityHashMap<>();
        Map<Behavior,Integer> behaviorsCount = new IdentityHashMap<>();
        
        Collection<EgressAgent> agents = MerlinUtil.flatten(groups, EgressAgent.class);
        int total = agents.size();
        for(EgressAgent agent : agents) {
            // Agents are counted by their profile's parent, matched by identity, so agents sharing
            // one parent add to one entry.
            OccProfile prof = agent.getProfile().getProfParent();
            Behavior behavior = agent.getBehavior();
            incCount(profilesCount, prof);
            incCount(behaviorsCount, behavior);
        }
        Map<OccProfile,Double> profDist = convertToDist(profilesCount, total);
        Map<Behavior,Double> behaviorDist = convertToDist(behaviorsCount, total);
        d_profileDist.setValue(UrnUtil.newUrn(profDist));
        d_behaviorDist.setValue(UrnUtil.newUrn(behaviorDist));
        // Marked unmodified so that only later user edits lead to changes in save.
        d_profileDist.setModified(false);
        d_behaviorDist.setModified(false);
        
        boolean customParamsSet = false;
        // The warning shows only when more than one profile exists and at least one agent's
        // profile has local values.
        if(d_data.profiles.getDeepMembers().size() > 1) {
            // check for custom parameters
            for(EgressAgent agent : agents) {
                if(agent.getProfile().getNumLocal() > 0) {
                    customParamsSet = true;
                    break;
                }                
            }
        }
        d_customWarningLbl.setVisible(customParamsSet);
    }
    
    /**
     * Per-agent profile assignment computed by validateData and applied by save; stays null until
     * a modified profile distribution is validated.
     */
    private Map<EgressAgent,OccProfile> d_savedProfiles = null;
    
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if(!super.validateData(showWarn, allowModify))      return false;
        
        if(d_profileDist.isModified()) {
            // verify that valid profiles exist in all rooms
            Collection<EgressAgent> agents = MerlinUtil.flatten(d_groups, EgressAgent.class);
            d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, 
                    agents, d_profileDist.getValue(), false);            
            
            // A null result means some occupants would be placed in invalid rooms; without
            // warnings this fails silently, otherwise the user may accept and the assignment is
            // computed again with the last argument true.
            if(d_savedProfiles == null) {                
                if(!showWarn)       return false;
                
                String msg = Intl.intl("The specified distribution of profiles will cause some occupants\n" +
                        "to be placed in invalid rooms. Would you like to continue?");
                        
                int choice = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), msg,
                        Intl.intl("Invalid Profile Distribution"), JOptionPane.YES_NO_OPTION);
                if(choice != JOptionPane.YES_OPTION)      return false;
                d_savedProfiles = OccGenerator.calcProfileDistribution(d_data, 
                        agents, d_profileDist.getValue(), true);
            }
        }
        
        return true;
    }
    
    public void save() {
        Collection<EgressAgent> agents = MerlinUtil.flatten(d_groups, EgressAgent.class);
        
        if(d_profileDist.isModified()) {
            assert(d_savedProfiles != null);
        
            // The undo entry for the profile parent property is recorded before any agent is
            // changed, so the old parents can be restored.
            Undo.insertUndoEntry_propRestore(d_data, agents, OccProfile.PROP_PROF_PARENT);            
            for(Map.Entry<EgressAgent, OccProfile> entry : d_savedProfiles.entrySet()) {
                entry.getKey().setProfileParent(entry.getValue());
            }            
        }
        
        // Behaviour is redistributed only when its editor was changed.
        if(d_behaviorDist.isModified()) {            
            OccGenerator.distributeBehavior(d_data, agents, d_behaviorDist.getValue(), true);
        }
    }
    
}
