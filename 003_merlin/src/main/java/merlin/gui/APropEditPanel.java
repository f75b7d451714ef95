package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import merlin.gui.value.IValEditor;
import merlin.util.MerlinProps;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

/**
 * Base for property editor panels laid out as one grid row of sections, keeping the edited props
 * weakly and pushing edits back through one shared update command.
 */
public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel implements Observer, IPropEditor {

    /**
     * keeps the props
     */
    private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<>(this);

    private int d_col = 0;
    // keeps track of how many sections we have
    int d_numSections = 0;
    private final Object[] d_interestingChanges;

    private final IPropEditCommand d_updateToCommand;

    /**
     * updates the given properties with the editors input.
     * @param p the properties to update
     */
    protected void updateToProps(PropType p) {
    }

    protected void updateFromProps(PropType p) {
    }

    @Override
    public void update(Observable o, Object arg) {

        // Changes this panel made itself while editing are tagged with it as source and skipped
        // here, so typing is not overwritten by its own echo.
        if (props() == null || props().wasSource(this))
            return;

        // With no interesting changes declared, the empty list is passed on, so whether anything
        // refreshes rests on aPropChanged.
        if (aPropChanged(d_interestingChanges)) {
            updateFromProps(props());
        }
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void commit() { }

    /**
     * children who care just about a specific set of props should declare those here & observed
     * changes to them will update the panel accordingly.
     * 
     * @param interestingChanges the set of relevant changes, which will cause an update when observed
     */
    public APropEditPanel(Object ... interestingChanges) {
        super(new GridBagLayout());
        d_interestingChanges = interestingChanges;
        d_updateToCommand = new IPropEditCommand() {
            @Override public void updateProp(Component c, boolean hardValidate) {
                if (props() == null) {
                    return;
                }

                // Both validate flags follow hardValidate, so key-release edits validate softly
                // and focus loss, buttons and combo boxes validate hard.
                if (!validateData(hardValidate, hardValidate)) {
                    return;
                }

                /*
                 * A hard validation corresponds to some kind of final 'commit' to the data,
                 * so we do not want to ignore any observances.
                 * 
                 * When making edits, however, we want to indicate we are the source of the 
                 * change so that the update call can be ignored.
                 */
                Object source = hardValidate ? null : APropEditPanel.this;

                // hold back notifications until the update is done
                props().pause(source);
                // The update runs between pause and resume so observers see a single change; an
                // exception here would skip resume.
                updateToProps(props());
                props().resume();
            }
        };
        setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
    }

    protected IPropEditCommand getUpdateToCommand() {
        return d_updateToCommand;
    }

    /**
     * set the given properties into the panel or sub-panels
     */
    public void setProps(PropType props) {
        // The props are stored and handed to child panels even when null, so children drop their
        // old props too before the early return.
        d_props.set(props);
        // pass along the properties to "children" panels
        setChildProps(this, props);
        if (props == null)
            return;
        updateFromProps(props);
    }

    @SuppressWarnings("unchecked")
    private static <T extends MerlinProps> void setChildProps(Container c, T props) {
        for (int i = 0, n = c.getComponentCount(); i < n; i++) {
            Component child = c.getComponent(i);
            // Recursion stops at a nested APropEditPanel, because that panel's own setProps passes
            // the props further down.
            if (child instanceof APropEditPanel) {
                ((APropEditPanel<T>) child).setProps(props);
            }
            else if (child instanceof Container) {
                setChildProps((Container) child, props);
            }
        }
    }

    /**
     * retrieve the remembered properties
     * @return retrieve the properties set on this object
     */
    public PropType props() {
        return d_props.val();
    }

    /**
     * @param p the property to check
     * @return true if the property has changed since the last Merlin command
     */
    protected boolean propChanged(Object p) {
        // Assumes props are set; calling this with none set throws a NullPointerException.
        return props().propChanged(p);
    }

    /**
     * @param p the properties to check
     * @return if any of the properties specified have changed
     */
    protected boolean aPropChanged(Object ... p) {
        return props().aPropChanged(p);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        // Counters are reset so the next addSection adds the leading spacer again and uses the
        // wider first margin.
        d_numSections = 0;
        d_col = 0;
    }

    /**
     * add a component in this grid panel at the specified location
     */
    protected void add(guiPanel p, JComponent comp, int r, int c, int up, int left, int down, int right) {
    	GridBagUtil.add(p, comp, r, c, 1, 1, up, left, down, right, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    }
    
    /**
     * add a new section on the right. it is expected header defines the margins around edges
     * @param cont
     */
    protected void addSection(Component cont) {
    	// Sections give their own vertical padding, so the panel's default 3-pixel border is
    	// removed once sections or separators are added.
    	setBorder(null);
    	
        // Plain components get the same 3-pixel padding a panel would have; nested edit panels
        // keep their own.
        if( !(cont instanceof APropEditPanel) && cont instanceof JComponent )
            ((JComponent)cont).setBorder( BorderFactory.createEmptyBorder(3, 0, 3, 0) );
        
        // add a spacer before the first one...
        if (d_col == 0) {
        	Component spacer = Box.createHorizontalStrut(1);
        	GridBagUtil.add(this, spacer, d_col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);
        }

        // The first section sits 12 pixels from the spacer and later ones 6 pixels from the
        // previous column.
        final int leftSep = d_numSections == 0 ? 12 : 6;
        addComponent(cont, leftSep);
        ++d_numSections;
    }

    protected JSeparator addSeparator() {
    	setBorder(null);

        // don't add separators unless we need to
        if (d_numSections > 0) {
            // add a separator
            JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
            // A separator takes a grid column like a section but does not raise d_numSections, so
            // two calls in a row add two separators.
            addComponent(sep, 6);
            return sep;
        }

        return null;
    }

    private void addComponent(Component c, int leftSep) {
    	// Each call takes the next column, with vertical fill and a row weight of 1.0 so
    	// separators stretch to the full row height.
    	GridBagUtil.add(this, c, d_col++, 0, 1, 1, 0, leftSep, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.CENTER);
        // add a rider component so that the glue always appears on the far right
        GridBagUtil.addHorizontalGlue(this);
    }

    /* commonly useful default actions */
    /**
     * adds 'updateTo' to the given componentes
     * @param comps
     */
    protected void addDefaultTFAction(JTextField ... comps) {
        addDefaultTFAction(true, comps);
    }
    protected void addDefaultTFAction(boolean resondToKeys, JTextField ... comps) {
        for (JTextField comp : comps)
            addTFAction(comp, resondToKeys, d_updateToCommand);
    }

    protected void addTFActions(JTextField comp, boolean respondToKeys, IPropEditCommand ... actions) {
        for (IPropEditCommand a : actions) {
            addTFAction(comp, respondToKeys, a);
        }
        // Custom actions are registered first and the panel's own update last, so listeners run in
        // that order.
        addTFAction(comp, respondToKeys, d_updateToCommand);
    }

    /* boilerplate to react to key releases and focus loss on a text field */
    protected void addTFAction(final JTextField comp, boolean respondToKeys, final IPropEditCommand a) {
        if (respondToKeys) {
           comp.addKeyListener( new KeyAdapter() { @Override public void keyReleased( KeyEvent e ) { a.updateProp(comp, false); } });
        }
        // this way we're insensitive to window alt-Tab behavior, but still respond to clicking off the component
        comp.addFocusListener( new FocusAdapter()  {
            @Override public void focusLost(FocusEvent e) {
                // we don't want to trigger editing when temporarily losing focus
                if (e.isTemporary())
                    return;
                // Permanent focus loss counts as a hard commit; key releases above only make a
                // soft, self-sourced update.
                a.updateProp(comp, true);
            } });
    }

    /**
     * init a standard text field to handle editing in the standard pathfinder way, updating after a key is pushed any time it loses focus.
     * @param field the field to init
     * @param actions the actions to perform on update
     * @return the field
     */
    protected <T extends JTextField> T initValueField(T field, IPropEditCommand ... actions) {
        return initValueField(field, true, actions); 
    }

    /**
     * init a standard text field to handle editing in the standard pathfinder way, updating after a key is pushed any time it loses focus.
     * @param field the field to init
     * @param actions the actions to perform on update
     * @return the field
     */
    protected <T extends JTextField> T initValueField(T field, boolean respondToKeys, IPropEditCommand ... actions) {
        // don't allow the field to squish so much...
        Dimension ps = field.getPreferredSize();
        // Preferred height is cut by 2 pixels to make rows more compact; setColumns then fixes the
        // width at 10 columns.
        ps.height -= 2;
        field.setPreferredSize(ps);
        field.setColumns(10);
        addTFActions(field, respondToKeys, actions);
        return field;
    }

    // boilerplate for updating when a button is pressed
    protected void addDefaultListener(AbstractButton ... btns) {
        for (AbstractButton b : btns)
            addActionListener(b, d_updateToCommand);
    }
    protected void addActionListeners(AbstractButton b, IPropEditCommand ... cmds) {
        for (IPropEditCommand cmd : cmds)
            addActionListener(b, cmd);
        addActionListener(b, d_updateToCommand);
    }
    protected void addActionListener(final AbstractButton btn, final IPropEditCommand cmd) {
        btn.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { cmd.updateProp(btn, true); }   });
    }

    protected void addDefaultListener(IValEditor<?> ... editors) {
        for (IValEditor<?> ed : editors) {
            ed.addValueListener(e -> {
               d_updateToCommand.updateProp( ed.getComponent(), true);
            });
        }
    }

    protected <T extends JComboBox<?>> T initComboBox(final T cb) {
        Dimension ps = cb.getPreferredSize();
        ps.height -= 2;
        cb.setPreferredSize(ps);
        cb.addItemListener( new ItemListener() {
            @Override public void itemStateChanged(ItemEvent e) {
                // Only selection events commit, so the deselect event sent with each selection
                // change does not cause a second update.
                if( e.getStateChange() == ItemEvent.SELECTED )
                    d_updateToCommand.updateProp(cb, true);
            }   
        } );
        return cb;
    }

    /**
     * init a button to perform the given actions in the order provided, and the update
     * to command provided by the implementations of the panel itself.
     * @param btn the button to init
     * @param actions the actions to perform when pressed
     * @return the button
     */
    protected <T extends AbstractButton> T initButton(final T btn, IPropEditCommand ... actions) {
        if (btn instanceof JButton) {
            Dimension ps = btn.getPreferredSize();
            // Only JButton is shortened by 4 pixels; check boxes and other buttons keep their
            // preferred size.
            ps.height -= 4;
            btn.setPreferredSize(ps);
        }
        addActionListeners(btn, actions);
        return btn;
    }
}
