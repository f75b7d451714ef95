/*
 * Builds the editor for placing one new agent: a profile and behavior selector, a location editor
 * and a Create button, stacked with separators. Each section is its own APropEditPanel bound to
 * the same AgentDropper, so setProps passes the dropper to the outer panel and to all three
 * sections. The Create section is built with the location and profile change events. It enables
 * its button from the dropper's canCreate, and on a click it validates before asking the dropper
 * to create the agent.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinComboBox;

import melvotra.gui.GridBagHelper;

/**
 * Displays properties for new agents from static panels.
 */
public class NewAgentPanel extends APropEditPanel<AgentDropper> {
	
	private MerlinData d_data;
	
	private APropEditPanel<AgentDropper> d_createPanel;
	private APropEditPanel<AgentDropper> d_locPanel;
	private APropEditPanel<AgentDropper> d_propsPanel;
	
	public NewAgentPanel(MerlinData data) {
		super();
		d_data = data;
		
		d_propsPanel = new PropsPanel(d_data);
		d_locPanel = new LocPanel();
		d_createPanel = new CreateBtPanel();
		
		addSection(d_propsPanel);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}
	
	// we need to wire the props to all the sub-panels
	@Override
	public void setProps(AgentDropper props) {
		super.setProps(props);
		d_createPanel.setProps(props);
		d_locPanel.setProps(props);
		d_propsPanel.setProps(props);
	}
	
	private static class CreateBtPanel extends APropEditPanel<AgentDropper> {
		private JButton d_createBtn = initButton(new JButton(Intl.intl("Create")), 
				new IPropEditCommand() {
			@Override
			public void updateProp(Component c, boolean hardValidate) {
				// hardValidate is passed as both arguments. If validation fails, the method
				// returns and no agent is created.
				if (!validateData(hardValidate, hardValidate) )
						return;
				
				// The clicked component is handed to the dropper along with the create request.
				props().createAndAddAgent(c);
			}
		});
		
		public CreateBtPanel() {
			super(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED);
			add(d_createBtn);
		}

		@Override
		protected void updateFromProps(AgentDropper props) {
			// The button is enabled only while the dropper reports that it can create an agent.
			d_createBtn.setEnabled(props.canCreate());
		}

		@Override
		protected void updateToProps(AgentDropper props) {
		}
	}
	
	private static class PropsPanel extends APropEditPanel<AgentDropper> {
		private final MerlinData d_md;
		private final MerlinComboBox<OccProfile> d_profileCB;
		private final MerlinComboBox<Behavior> d_behaviorCB;
		/**
		 * This is a one-permit semaphore used as a non-blocking guard. While either update method
		 * holds it, tryAcquire fails in the other and that call returns at once instead of
		 * nesting. This keeps a copy in one direction from starting a copy in the other.
		 */
		private final Semaphore d_lock = new Semaphore(1);
		
		public PropsPanel(MerlinData md) {
			super(AgentDropper.PROFILE_CHANGED, AgentDropper.BEHAVIOR_CHANGED);
			d_md = md;
			
			d_profileCB = initComboBox(new MerlinComboBox<OccProfile>(d_md, OccProfile.class));
			d_behaviorCB = initComboBox(new MerlinComboBox<Behavior>(d_md, Behavior.class));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {Intl.intl("Profile:"), d_profileCB, 1.0});
			gb.addRow(new Object[] {Intl.intl("Behavior:"), d_behaviorCB, 1.0});
		}

		@Override
		protected void updateFromProps(AgentDropper props) {
			if (!d_lock.tryAcquire())
				return;
			d_profileCB.setSelectedItem(props.getProfile());
			d_behaviorCB.setSelectedItem(props.getBehavior());
			d_lock.release();
		}

		@Override
		protected void updateToProps(AgentDropper props) {
			if (!d_lock.tryAcquire())
				return;
			// The profile and behavior are both set between pause and resume on the dropper, so
			// the two changes are grouped.
			props.pause();
			props.setProfile((OccProfile)d_profileCB.getSelectedItem());
			props.setBehavior((Behavior)d_behaviorCB.getSelectedItem());
			props.resume();
			d_lock.release();
		}
	}
	
	private static class LocPanel extends LocationPanel<AgentDropper> {

		public LocPanel() {
			super(6, AgentDropper.LOC_CHANGED);
		}

		@Override
		protected void updateToProps(AgentDropper props) {
			props().setLocation(getValue());
		}

		@Override
		protected void updateFromProps(AgentDropper props) {
			setValue(props.getLocation());
		}
	}
}
