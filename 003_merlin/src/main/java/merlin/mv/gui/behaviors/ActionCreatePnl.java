/*
 * Supplies the last section of each new-action form: a Create button that commits the builder and
 * a Cancel button that cancels it. The panel refreshes on validity notifications from the builder
 * and enables Create only while the builder reports itself valid.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

import melvotra.gui.GridBagHelper;

public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private final JButton d_createBtn = new JButton(Intl.intl("Create"));
	public ActionCreatePnl()
	{
		super(ABehaviorActionBuilder.VALIDITY);

		d_createBtn.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e)
			{
				// Commit goes through props(), so it acts on whichever builder the panel is bound
				// to when the click happens.
				props().commit(d_createBtn);
			}
		});
		JButton cancelBtn = new JButton(Intl.intl("Cancel"));
		cancelBtn.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e)
			{
				props().cancel();
			}
		});

		GridBagHelper gb = new GridBagHelper(this,false);
		gb.addRow(new Object[] { d_createBtn });
		gb.addRow(new Object[] { cancelBtn });
	}

	@Override protected void updateFromProps(T props)
	{
		// Runs on validity notifications, so Create follows the builder's validity as it changes.
		d_createBtn.setEnabled(props.isValid());
	}
}
