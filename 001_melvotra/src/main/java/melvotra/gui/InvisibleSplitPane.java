package melvotra.gui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane that draws neither its own border nor its divider: the two sides sit next to each
 * other and the divider is only seen through the resize cursor.
 */
public class InvisibleSplitPane extends JSplitPane
{
	public InvisibleSplitPane(int orientation, boolean continuousLayout, Component left, Component right)
	{
		super(orientation, continuousLayout, left, right);
		setBorder(null);
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// updateUI runs on every look-and-feel change, which puts in a new divider and border, so
		// both are taken off again each time.
		if (getUI() instanceof BasicSplitPaneUI)
		{
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI) getUI()).getDivider();
			if (divider != null)
				divider.setBorder(BorderFactory.createEmptyBorder());
		}
		setBorder(null);
	}
}
