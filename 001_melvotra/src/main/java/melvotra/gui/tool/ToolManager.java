/*
 * Keeps the tools that can drive one target component and decides which of them gets its input.
 * Each added tool gets one selectable action that is shared by a toolbar toggle button and a radio
 * menu item. Selecting that action makes the tool current through setCurrentTool. The current tool
 * sits on top of a stack: temporary tools are pushed over the tool they interrupt, and toolEnded
 * pops back to it unless the button is pinned. Mouse, key and wheel events from the target pass
 * through an EventDispatcher, which first updates the keyboard and mouse device state and then
 * hands them to an optional intercept and the tool.
 */
package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EventListener;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.guiUtil;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class ToolManager implements IToolListener
{
    private final Component d_target;
    /**
     * Whenever this is not null after a switch, it is also the head of d_toolStack.
     */
    private Tool d_currentTool;
    private final ToolPropsAction d_propsAction;
    private final ButtonGroup d_toolbarGroup;
    private final ButtonGroup d_menuGroup;
    /**
     * Keyed by identity, so two distinct tool objects that are equal still get separate entries.
     */
    private final Map<Tool, ToolProps> d_tools;
    private final ToolActivatedListener d_toolListener;
    private final DefaultDeviceMgr d_devices;
    private final EventDispatcher d_eventDispatcher;
    private final FocusListener d_focusListener;
    /**
     * The head is the current tool, and push and pop work at the head. The last element is the
     * root that getRootTool returns.
     */
    private final Deque<Tool> d_toolStack;
    private final Set<ToolChangeListener> d_toolChangeListeners;

    public ToolManager(Component target)
    {
        d_target = target;
        d_tools = new IdentityHashMap<>();
        d_propsAction = new ToolPropsAction();
        d_toolbarGroup = new ButtonGroup();
        d_menuGroup = new ButtonGroup();
        d_toolListener = new ToolActivatedListener();
        d_devices = new DefaultDeviceMgr(new SwingKeyboard(), new SwingMouse());
        d_eventDispatcher = new EventDispatcher(d_devices);
        d_toolChangeListeners = new LinkedIdentityHashSet<>();
        d_toolStack = new ArrayDeque<>();
        d_focusListener = new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // Key releases that happen while the target lacks focus never reach it, so both
                // pressed-key sets are emptied. Otherwise the next press of a key still marked as
                // down would be dropped by the dispatcher's duplicate check.
                getDevices().getKeyboard().clearPressedKeys();
                d_eventDispatcher.clearPressedKeys();
            }
        };
    }

    public IDeviceManager getDevices()
    {
        return d_devices;
    }

    public void addToolChangeListener(ToolChangeListener listener)
    {
        d_toolChangeListeners.add(listener);
    }

    public void removeToolChangeListener(ToolChangeListener listener)
    {
        d_toolChangeListeners.remove(listener);
    }

    public void addTool(Tool tool, String name, String toolTip, Icon icon, boolean modal, Object customData)
    {
        // Key code 0 with no modifiers is passed as the accelerator, which the button binds in its
        // input map.
        addTool(tool, name, toolTip, icon, modal, customData, KeyStroke.getKeyStroke(0, 0));
    }

    public void addTool(Tool tool, String name, String toolTip, Icon icon)
    {
        // Not modal and without custom data, so this tool's button cannot be pinned by the user.
        addTool(tool, name, toolTip, icon, false, null);
    }

    /**
     * If the same tool is added again, its map entry is replaced, but the earlier button and menu
     * item stay in their button groups.
     */
    public void addTool(Tool tool, String name, String toolTip, Icon icon, boolean modal, Object customData, KeyStroke accelerator)
    {
        ToolAction toolAction = new ToolAction(tool, name, toolTip, icon);
        toolAction.addPropertyChangeListener(d_toolListener);
        // The modal flag becomes the button's permission to toggle its pinned state.
        ToolToggleButton button = createToolbarBtn(tool, toolAction, accelerator, modal);
        JMenuItem menuItem = createRadioItem(tool, toolAction);
        ToolProps toolProps = new ToolProps(toolAction, button, menuItem, modal, customData);
        d_tools.put(tool, toolProps);
    }

    public Collection<Tool> getTools()
    {
        // This is a live view of the map keys, so its order does not follow the order of addTool
        // calls.
        return d_tools.keySet();
    }

    public void removeTool(Tool tool)
    {
        // Switching to null first cancels the whole stack and deactivates the tool, so it is
        // unhooked from the target before its entry disappears.
        if (tool == d_currentTool)
        {
            setCurrentTool(null);
        }
        ToolProps data = d_tools.remove(tool);
        if (data != null)
        {
            if (data.menuItem != null)
            {
                d_menuGroup.remove(data.menuItem);
            }
            if (data.toolbarBtn != null)
            {
                d_toolbarGroup.remove(data.toolbarBtn);
            }
        }
    }

    private ToolToggleButton createToolbarBtn(Tool tool, ToolAction toolAction, KeyStroke accelerator, boolean modal)
    {
        ToolToggleButton toolBtn = new ToolToggleButton(tool, toolAction, modal, accelerator);
        if (toolAction.getIcon() != null)
        {
            toolBtn.setText("");
        }
        d_toolbarGroup.add(toolBtn);
        toolBtn.addPropertyChangeListener(toolAction);
        return toolBtn;
    }

    private JRadioButtonMenuItem createRadioItem(Tool tool, ToolAction toolAction)
    {
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(toolAction);
        d_menuGroup.add(menuItem);
        menuItem.addPropertyChangeListener(toolAction);
        return menuItem;
    }

    /**
     * Like the two getters below, this returns null for a tool that was never added or has been
     * removed.
     */
    public ToolAction getToolAction(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.action;
        }
        return null;
    }

    public ToolToggleButton getToolbarButton(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.toolbarBtn; 
        }
        return null;
    }

    public JMenuItem getMenuItem(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.menuItem;
        }
        return null;
    }

    public void setCurrentTool(Tool tool)
    {
        setCurrentTool(tool, false);
    }
    
    /**
     * A temporary tool is pushed over the current one and leaves the stack alone, so when it ends
     * toolEnded returns to the tool below. A non-temporary tool first cancels the stacked tools.
     */
    public void setCurrentTool(Tool tool, boolean temporary)
    {
        setCurrentTool(tool, true, false, !temporary);
    }

    public void repaintTarget()
    {
        d_target.repaint();
    }

    public Tool getCurrentTool()
    {
        return d_currentTool;
    }
    
    public Tool getRootTool()
    {
        // The stack is empty only when no tool is current, so this fallback then yields null.
        return d_toolStack.isEmpty() ? d_currentTool : d_toolStack.getLast();
    }

    public Action getToolPropsAction()
    {
        return d_propsAction;
    }

    /**
     * The selected state is stored with putValue under SELECTED_KEY, the value whose change
     * ToolActivatedListener watches.
     */
    public class ToolAction extends BooleanAction
    {
        private Tool d_tool;
        private Icon d_icon;

        public ToolAction(Tool tool, String name, String toolTip, Icon icon)
        {
            super(name, false, icon);
            d_icon = icon;
            d_tool = tool;
            putValue(BooleanAction.SHORT_DESCRIPTION, toolTip);
        }

        @Override
        public Icon getIcon()
        {
            return d_icon;
        }

        @Override
        public boolean isSelected()
        {
            return (Boolean) getValue(BooleanAction.SELECTED_KEY);
        }

        @Override
        public void setSelected(boolean selected)
        {
            putValue(BooleanAction.SELECTED_KEY, selected);
        }

        public Tool getTool()
        {
            return d_tool;
        }
    }

    public class ToolPropsAction extends AbstractAction
    {
        public ToolPropsAction()
        {
            super(Intl.intl("Tool Properties"), guiUtil.loadTeciIcon("Preferences16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Tool Properties"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Does nothing unless the current tool implements PropertyEditor. setCurrentTool keeps
            // this action disabled in that case.
            if (d_currentTool instanceof PropertyEditor)
            {
                ((PropertyEditor) d_currentTool).editProperties();
            }
        }
    }

    private class ToolActivatedListener implements PropertyChangeListener
    {
        public ToolActivatedListener()
        {
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only a change to true counts, so the deselection of the old tool that setCurrentTool
            // performs is ignored.
            if (evt.getPropertyName().equals(BooleanAction.SELECTED_KEY) && evt.getNewValue().equals(Boolean.TRUE))
            {
                ToolAction action = (ToolAction)evt.getSource();
                Tool tool = action.getTool();
                // notifyAction is false because the action is already selected, and cancelStack is
                // true so a user's pick replaces any temporary tools. When setCurrentTool itself
                // selects an action, d_currentTool is already set, so the call triggered here
                // returns at the identity check.
                setCurrentTool(tool, false, false, true);
            }
        }
    }

    /**
     * notifyAction selects the new tool's action, forceSticky sets the pin on its button, and
     * cancelStack cancels the tools stacked earlier. The stack is settled and the listeners are
     * told before the old tool is unhooked and deactivated. The new tool is activated before it is
     * wired to the target.
     */
    protected void setCurrentTool(Tool newTool, boolean notifyAction, boolean forceSticky, boolean cancelStack)
    {
        if (newTool == d_currentTool)
        {
            return;
        }

        Tool oldTool = d_currentTool;
        d_currentTool = newTool;
        // The new tool must have been added, because its props are read here without a null check.
        boolean toolModal = d_currentTool != null ? getProps(d_currentTool).modal : false;

        if (cancelStack)
        {
            // A modal tool keeps the bottom entry, the root, beneath it, while any other tool
            // empties the stack. Example: with stack [C, B, A], where A is at the bottom, and a
            // modal D, C and B are cancelled, leaving [A], and D is then pushed, giving [D, A].
            int minStackSize = toolModal ? 1 : 0;
            while(d_toolStack.size() > minStackSize)
            {
                Tool tool = d_toolStack.pop();
                // The manager stops listening before cancel, so a toolEnded raised by the cancel
                // cannot pop the stack while it is being emptied. Listening resumes right after.
                tool.removeToolListener(this);
                tool.cancel();
                tool.addToolListener(this);
                getToolbarButton(tool).setSticky(false);
            }
        }

        if (d_currentTool != null)
        {
            getToolbarButton(d_currentTool).setSticky(forceSticky);
            // The push happens even when cancelStack is false, which is how a temporary tool ends
            // up above the tool it interrupts.
            d_toolStack.push(d_currentTool);
        }

        // Listeners are told before the old tool is deactivated and before the new one is
        // activated.
        for (ToolChangeListener listener : d_toolChangeListeners)
        {
            listener.toolWillChanged(oldTool, d_currentTool);
        }
        if (oldTool != null)
        {
            oldTool.removeToolListener(this);
            if (d_target != null)
            {
                // The dispatcher is removed from the target before its tool is cleared, so no
                // target event reaches it in between.
                d_target.removeMouseMotionListener(d_eventDispatcher);
                d_target.removeMouseListener(d_eventDispatcher);
                d_target.removeKeyListener(d_eventDispatcher);
                d_target.removeMouseWheelListener(d_eventDispatcher);
                d_target.removeFocusListener(d_focusListener);
                d_eventDispatcher.setTool(null);
            }
            oldTool.deactivate();
            // This deselection fires a change with the value false, which ToolActivatedListener
            // ignores.
            getToolAction(oldTool).setSelected(false);
        }
        d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);
        if (d_currentTool != null)
        {
            d_currentTool.activate();
            if (notifyAction)
            {
                // Skipped when the change came from the action, since it is already selected.
                getToolAction(d_currentTool).setSelected(true);
            }
            if (d_target != null)
            {
                // setTool also empties the dispatcher's pressed key and button sets, so presses
                // made under the old tool are not paired with releases under the new one.
                d_eventDispatcher.setTool(d_currentTool);
                d_target.addMouseMotionListener(d_eventDispatcher);
                d_target.addMouseListener(d_eventDispatcher);
                d_target.addKeyListener(d_eventDispatcher);
                d_target.addMouseWheelListener(d_eventDispatcher);
                d_target.addFocusListener(d_focusListener);
            }
            d_currentTool.addToolListener(this);
            d_currentTool.repaintSurface();
        }

    }


    /**
     * Returns null for a tool that is not registered.
     */
    public ToolProps getProps(Tool tool)
    {
        return d_tools.get(tool);
    }

    /**
     * One record per added tool. modal is the flag given to addTool, and meta holds its customData
     * as passed.
     */
    public static class ToolProps
    {
        public final ToolAction action;
        public final ToolToggleButton toolbarBtn;
        public final JMenuItem menuItem;
        public final boolean modal;
        public final Object meta;

        public ToolProps(ToolAction action, ToolToggleButton toolbarBtn, JMenuItem menuItem, boolean modal, Object meta)
        {
            this.action = action;
            this.toolbarBtn = toolbarBtn;
            this.menuItem = menuItem;
            this.modal = modal;
            this.meta = meta;
        }
    }

    @Override
    public void toolEnded(Tool tool, boolean cancelled)
    {
        // Nothing happens while only one tool is stacked. A normal end is ignored while the
        // current button is pinned, so a pinned temporary tool stays active for repeated use, but
        // a cancel always returns to the tool below.
        if (d_toolStack.size() > 1 && (cancelled || !getToolbarButton(d_toolStack.peek()).isSticky()))
        {
            Tool finishedTool = d_toolStack.pop();
            assert (finishedTool == tool);
            getToolbarButton(finishedTool).setSticky(false);

            // The previous tool is popped as well because setCurrentTool pushes it again. Its pin
            // is read first and handed back as forceSticky so that it survives the switch.
            // Example: with stack [Move, Select] and Select pinned, Move ends, Select is popped,
            // and setCurrentTool(Select, true, true, false) pushes it back pinned, giving
            // [Select].
            Tool nextTool = d_toolStack.pop();
            boolean nextToolSticky = getToolbarButton(nextTool).isSticky();
            getToolbarButton(nextTool).setSticky(false);
            setCurrentTool(nextTool, true, nextToolSticky, false);
            return;
        }
    }

    public void enableTool(Tool tool, boolean enable)
    {
        // Disabling the current tool switches to the root with the stack cancelled, and the
        // assertion expects the current tool to be on the stack.
        getToolAction(tool).setEnabled(enable);
        if (!enable && getCurrentTool() == tool)
        {
            assert (!d_toolStack.isEmpty());
            setCurrentTool(d_toolStack.getLast(), false);
        }
    }

    public void cancelCurrentTool()
    {
        Tool tool = getCurrentTool();
        if (tool != null)
        {
            // This touches no stack state itself. Any return to an earlier tool comes through
            // toolEnded if the tool reports the cancel.
            tool.cancel();
        }
    }

    private static final ImageIcon s_stickyIcon = guiUtil.loadTeciIcon("pin.png");

    /**
     * The intercept sees every enabled event before the current tool does. Passing null routes
     * events to the tool alone.
     */
    public void setDeviceIntercept(IDeviceListener ilistener)
    {
        d_eventDispatcher.setIntercept(ilistener);
    }

    public static interface ToolChangeListener
    {
        public void toolWillChanged(Tool oldTool, Tool newTool);
    }

    /**
     * Device listeners always get an event, so the keyboard and mouse state stays current. The
     * intercept and tool get it only when the application does not block input to the event's
     * component. Presses are deduplicated per key code and per button, so auto-repeat reaches the
     * tool once and releases only match presses seen earlier.
     */
    protected static class EventDispatcher implements IDeviceListener
    {
        private final IDeviceManager d_devcMgr;
        private final Set<Integer> d_pressedKeys;
        private final Set<Integer> d_pressedBtns;
        private IDeviceListener d_intercept;
        private Tool d_tool;
        private IDeviceListener d_eventListener;
        /**
         * Both chains are rebuilt by updateListener whenever the tool or the intercept changes.
         */
        private IDeviceListener d_devicesListener;

        private EventDispatcher(IDeviceManager devcMgr)
        {
            d_devcMgr = devcMgr;
            d_pressedKeys = new HashSet<>();
            d_pressedBtns = new HashSet<>();
        }

        private static boolean isEnabled(ComponentEvent e)
        {
            Application app = Application.getApp();
            if (app == null)
            {
                return true;
            }
            return !app.isInputBlocking(e.getComponent());
        }

        public void setIntercept(IDeviceListener intercept)
        {
            d_intercept = intercept;
            updateListener();
        }

        public void setTool(Tool tool)
        {
            d_tool = tool;
            updateListener();
            d_pressedKeys.clear();
            d_pressedBtns.clear();
        }

        private void updateListener()
        {
            // Keyboard and mouse join the device chain only if they are AWT event listeners
            // themselves. The event chain puts the intercept first and the tool last. With no
            // intercept, the tool is used directly, so d_eventListener is null while no tool is
            // set.
            List<EventListener> eventListeners = new ArrayList<>();
            List<EventListener> deviceListeners = new ArrayList<>();
            BiConsumer<Object, List<EventListener>> add = (o, l) -> {
                if (o instanceof EventListener)
                {
                    l.add((EventListener)o);
                }
            };
            add.accept(d_devcMgr.getKeyboard(), deviceListeners);
            add.accept(d_devcMgr.getMouse(), deviceListeners);
            d_devicesListener = new ChainedDeviceListener(deviceListeners);
            add.accept(d_intercept, eventListeners);
            eventListeners.add(d_tool);
            if (eventListeners.size() == 1)
            {
                d_eventListener = d_tool;
            }
            else
            {
                d_eventListener = new ChainedDeviceListener(eventListeners);
            }
        }
        
        @Override
        public void keyPressed(KeyEvent e)
        {
            // add returns false for a key that is already down, so auto-repeated presses are
            // dropped until the key is released.
            if (d_pressedKeys.add(e.getKeyCode()))
            {
                d_devicesListener.keyPressed(e);
                
                if (isEnabled(e))
                {
                    d_eventListener.keyPressed(e);
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            // A release without a recorded press, such as for a key held down before the tool was
            // set, is dropped.
            if (d_pressedKeys.remove(e.getKeyCode()))
            {
                d_devicesListener.keyReleased(e);
                
                if (isEnabled(e))
                {
                    d_eventListener.keyReleased(e);
                }
            }
        }
        
        @Override
        public void keyTyped(KeyEvent e)
        {
            // Typed events carry no press state, so they are forwarded without filtering.
            d_devicesListener.keyTyped(e);

            if (isEnabled(e))
            {
                d_eventListener.keyTyped(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Buttons are deduplicated the same way as keys: a second press of a button already
            // down is dropped.
            if (d_pressedBtns.add(e.getButton()))
            {
                d_devicesListener.mousePressed(e);

                if (isEnabled(e))
                {
                    d_eventListener.mousePressed(e);
                }
            }
        }

        /**
         * True only when every bit of bit is set in mask. With a one-bit mask such as
         * BUTTON1_DOWN_MASK, this tests a single button.
         */
        private static boolean testBit(int mask, int bit)
        {
            return (mask & bit) == bit;
        }
    
        @Override
        public void mouseDragged(MouseEvent e)
        {
            int modifiers = e.getModifiersEx();
            boolean btn1 = testBit(modifiers, InputEvent.BUTTON1_DOWN_MASK);
            boolean btn2 = testBit(modifiers, InputEvent.BUTTON2_DOWN_MASK);
            boolean btn3 = testBit(modifiers, InputEvent.BUTTON3_DOWN_MASK);
            // A drag is forwarded only if a button marked down in its modifiers also had its press
            // seen here. A drag begun under a previous tool, whose press was cleared by setTool,
            // is ignored.
            if (
                    (btn1 && d_pressedBtns.contains(MouseEvent.BUTTON1)) ||
                    (btn2 && d_pressedBtns.contains(MouseEvent.BUTTON2)) ||
                    (btn3 && d_pressedBtns.contains(MouseEvent.BUTTON3))
            )
            {
                d_devicesListener.mouseDragged(e);

                if (isEnabled(e))
                {
                    d_eventListener.mouseDragged(e);
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (d_pressedBtns.remove(e.getButton()))
            {
                d_devicesListener.mouseReleased(e);

                if (isEnabled(e))
                {
                    d_eventListener.mouseReleased(e);
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            d_devicesListener.mouseClicked(e);

            if (isEnabled(e))
            {
                d_eventListener.mouseClicked(e);
            }
        }
        
        @Override
        public void mouseEntered(MouseEvent e)
        {
            d_devicesListener.mouseEntered(e);

            if (isEnabled(e))
            {
                d_eventListener.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            d_devicesListener.mouseExited(e);

            if (isEnabled(e))
            {
                d_eventListener.mouseExited(e);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            d_devicesListener.mouseMoved(e);

            if (isEnabled(e))
            {
                d_eventListener.mouseMoved(e);
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            d_devicesListener.mouseWheelMoved(e);

            if (isEnabled(e))
            {
                d_eventListener.mouseWheelMoved(e);
            }
        }

        /**
         * Called when focus is lost; recorded buttons are left as they are.
         */
        public void clearPressedKeys()
        {
            d_pressedKeys.clear();
        }
    }

    /**
     * Sends one device callback to its listeners in list order, calling those that theUtil.filter
     * returns for the AWT listener interface that declares the callback.
     */
    private static class ChainedDeviceListener implements IDeviceListener
    {
        private final List<EventListener> d_listeners;

        public ChainedDeviceListener(EventListener ... listeners)
        {
            this(Arrays.asList(listeners));
        }

        public ChainedDeviceListener(List<EventListener> listeners)
        {
            // The list is kept as given; updateListener builds a fresh list for each chain.
            d_listeners = listeners;
        }

        private <T> Collection<T> filter(Class<T> type)
        {
            return theUtil.filter(d_listeners, type);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            for (MouseMotionListener listener : filter(MouseMotionListener.class))
            {
                listener.mouseDragged(e);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            for (MouseMotionListener listener : filter(MouseMotionListener.class))
            {
                listener.mouseMoved(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            for (MouseListener listener : filter(MouseListener.class))
            {
                listener.mouseClicked(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            for (MouseListener listener : filter(MouseListener.class))
            {
                listener.mousePressed(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            for (MouseListener listener : filter(MouseListener.class))
            {
                listener.mouseReleased(e);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            for (MouseListener listener : filter(MouseListener.class))
            {
                listener.mouseEntered(e);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            for (MouseListener listener : filter(MouseListener.class))
            {
                listener.mouseExited(e);
            }
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
            for (KeyListener listener : filter(KeyListener.class))
            {
                listener.keyTyped(e);
            }
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
            for (KeyListener listener : filter(KeyListener.class))
            {
                listener.keyPressed(e);
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            for (KeyListener listener : filter(KeyListener.class))
            {
                listener.keyReleased(e);
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            for (MouseWheelListener listener : filter(MouseWheelListener.class))
            {
                listener.mouseWheelMoved(e);
            }
        }
    }
}
