/*
 * Toolbar toggle button for one tool, driven by its ToolAction, that can also be pinned as sticky.
 * Its model shows the pinned state by overlaying a pin icon. The tool's accelerator clicks the
 * button from anywhere in the focused window.
 */
package melvotra.gui.tool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiUtil;

public class ToolToggleButton extends JToggleButton
{
    private boolean d_stickyModifiable;
    ToolToggleButton(Tool tool, ToolManager.ToolAction toolAction, boolean stickyModifiable, KeyStroke accelerator)
    {
        super(toolAction);
        setModel(new ToolToggleButtonModel());
        d_stickyModifiable = stickyModifiable;

        // The tool object itself is the key that links the input map entry to the action map
        // entry. WHEN_IN_FOCUSED_WINDOW lets the accelerator work without the button having focus.
        getActionMap().put(tool, new ToggleButtonAction(this));
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, tool);

    }

    public void setSticky(boolean sticky)
    {
        ((ToolToggleButtonModel)getModel()).setSticky(sticky);
    }

    public boolean isSticky()
    {
        return ((ToolToggleButtonModel)getModel()).isSticky();
    }
    
    private class ToolToggleButtonModel extends JToggleButton.ToggleButtonModel
    {
        private boolean d_isSticky = false;

        private final ImageIcon stickyIcon = guiUtil.loadTeciIcon("pin.png");

        @Override
        public void setPressed(boolean isPressed)
        {
            // Releasing an already selected button whose pin may change flips the pin instead of
            // acting as a plain release. The new pin state is then passed on as the pressed state.
            boolean toggleSticky = !isPressed && isSelected() && d_stickyModifiable;
            if (toggleSticky)
            {
                isPressed = !d_isSticky;
                setSticky(isPressed);
                super.setPressed(isPressed);
            }
            else
            {
                super.setPressed(isPressed);
            }
        }

        public void setSticky(boolean sticky)
        {
            d_isSticky = sticky;
            if (d_isSticky)
            {
                // getIcon and setIcon here belong to the enclosing button. The pin is overlaid on
                // the current icon, or used alone when there is no icon.
                Icon newIcon = getIcon() != null ? new DecoratedIcon(getIcon(), stickyIcon, 3) : stickyIcon;
                setIcon(newIcon);
            }
            else
            {
                // Unpinning restores the base icon, or clears the icon if it was only the pin.
                Icon currIcon = getIcon();
                if (currIcon instanceof DecoratedIcon)
                {
                    setIcon(((DecoratedIcon) currIcon).getBase());
                }
                else if (currIcon == stickyIcon)
                {
                    setIcon(null);
                }
            }
        }

        public boolean isSticky()
        {
            return d_isSticky;
        }
    }

    private class ToggleButtonAction extends AbstractAction
    {
        private final ToolToggleButton toolButton;

        ToggleButtonAction(ToolToggleButton toolButton)
        {
            this.toolButton = toolButton;
        }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            toolButton.doClick();
        }
    }
}
