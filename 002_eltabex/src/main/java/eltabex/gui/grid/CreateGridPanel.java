/*
 * Shows one of several input panels, picked from a combo box of method names, by stacking the
 * panels as CardLayout cards keyed by those names. A subclass builds its panels and calls
 * setPanels once; after that, choosing an entry in the combo box shows the card with the same
 * name. The starting entry comes from a static index that every instance shares.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;

public class CreateGridPanel extends guiPanel
{
	private static final long serialVersionUID = 2571043800936058834L;

	private guiComboBox d_methodBox;
	private guiPanel d_cardPanel;
	private CardLayout d_cardLayout;
	private String[] d_methodNames;
	private guiPanel[] d_inputPanels;
	
	protected guiComboBox<String> d_methodSelector;
	protected int d_methodType;
	
	/**
	 * Static, so every instance reads the same value; setPanels selects this index as its last
	 * step, so it must be a valid index into the names passed there.
	 */
	private static int s_activePanel=0;


	public CreateGridPanel()
	{
		super(new GridBagLayout());
	}


	/**
	 * panels and names must line up index by index, and names must be unique. Each name is both
	 * the combo box entry and the card key, so the listener finds panels[i] through names[i].
	 */
	protected void setPanels(guiPanel[] panels,
	                         guiPanel header,
	                         String[] names)
	{
		d_methodNames = names;
		d_methodBox = new guiComboBox(d_methodNames);
		d_cardLayout = new CardLayout();
		d_cardPanel = new guiPanel(d_cardLayout);

		d_methodBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int index = d_methodBox.getSelectedIndex();
				d_cardLayout.show(d_cardPanel, d_methodNames[index]);
			}
		});

		// Add Panels:
		if (header != null)
			GridBagUtil.add(this, header, 0, 0, 2, 1, 12, 12, 0, 12);

		// With a single panel there is nothing to choose, so the label, combo box and separator
		// are left out; the card panel still goes on row 3 either way.
		if (panels.length > 1)
		{
			GridBagUtil.add(this, new guiLabel(Intl.intl("Division Method") + ":"), 0, 1, 1, 1, 0, 12, 12, 12, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_methodBox, 1, 1, 1, 1, 0, 0, 11, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, new guiSeparator(), 0, 2, 3, 1, 0, 12, 12, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		}

		for (int i=0 ; i < panels.length ; ++i)
			d_cardPanel.add(panels[i], names[i]);

		GridBagUtil.add(this, d_cardPanel, 0, 3, 3, 1, 0, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
		// This runs after the listener is attached, so a change of selection here shows the
		// matching card.
		d_methodBox.setSelectedIndex(s_activePanel);
	}

	/**
	 * The index is also the position of the shown panel in the arrays given to setPanels.
	 */
	public int getSelection()
	{
		return d_methodBox.getSelectedIndex();
	}

	public void setSelection(int select)
	{
		d_methodBox.setSelectedIndex(select);
	}
}
