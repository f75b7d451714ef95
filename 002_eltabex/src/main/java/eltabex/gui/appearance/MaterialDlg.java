/*
 * Shows a resizable dialog with the materials of a MaterialDB on the left, an editor for the
 * chosen one on the right, and Import and Remove buttons below. The left side is an IconsPanel
 * that switches, through a CardLayout and a stored preference, between a JList view and a grid of
 * toggle buttons. Both views report picks as SELECTED item events, and the dialog routes these
 * through setChoice, which updates d_choice, the Remove button, the view selection and the
 * EditorPnl fields. Before leaving a modified material, the dialog asks whether to save it. Saving
 * applies the editor's fields to the material and writes it through a task manager task, while a
 * cloned copy drives the live previews. While shown, the dialog observes application events so
 * that added or removed materials keep the list in sync.
 */
package eltabex.gui.appearance;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.DlgListener;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IListenerStripper;
import melvotra.gui.ImageBtn;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUtil;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.FilenameManager;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.AOneTimeTask;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * An dialog editor for editing an material entry.
 *
 *
 */
public class MaterialDlg extends guiDialog
	implements IEventObserver, DlgListener
{
    private static final long serialVersionUID = 2884804570534305967L;
    
    /** Preference key for choice of material list view style. */
    public static final String MATERIAL_DLG_VIEW = "MaterialDlg.View";
    
    /** Key for preference option for listing materials as a list. */
    public final static String LIST_OPTION = "list option";

    /** Key for preference option for showing materials as icons. */
    public final static String ICONS_OPTION = "icons option";
	
	// model
	private List<Material> d_materials;
	/**
	 * Material loaded in the editor; null when nothing or the null entry is chosen.
	 */
	private Material d_choice;
	/**
	 * Database the list is built from and that Import and Remove act on.
	 */
	private final MaterialDB d_texDB;
	
	// GUI controls
	private final EditorPnl d_editor;
	private final IconsPanel d_iconsPanel;
	private final JButton d_removeBtn;
	
    /**
     * Constructs the dialog GUI.
     * 
     * @param parent	GUI component that owns this dialog.
     * @param title		title to use for dialog (already localized).
     * @param db		{@link MaterialDB} of entries to edit.
     * @param init		initial object selection, may be null if no selection yet
     * 					made.
     * @param includeNull	true if null option should be included o the list of
     * 					entries, false if not.
     */
	public MaterialDlg(
			JFrame parent, String title, MaterialDB db, Material init,
			boolean includeNull)
	{
		super(parent, title, 11);
		
		super.setResizable(true);
		
		// init model
		d_choice = null;
		d_texDB = db;
		
		// init gui controls
		d_editor = new EditorPnl();
		// Both actions read d_choice when they run, so they act on whichever material is loaded at
		// that moment.
		d_removeBtn = new JButton(new RemoveAction());
		JButton importBtn = new JButton(new ImportAction());
		// The editor is handed to the views as their change-tracking panel, so they can mark the
		// selected entry while it holds unsaved edits.
		d_iconsPanel = new IconsPanel(d_editor);
		
		// layout
		d_iconsPanel.setPreferredSize(new Dimension(200, 400));
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				d_iconsPanel, d_editor);
		Container content = super.getDialogPane();
		content.setLayout(new GridBagLayout());
		GridBagUtil.add(content, splitPane, 0, 0, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0);
		GridBagUtil.add(content, importBtn, 0, 1, 1, 1, 12, 12, 0, 0, 0, 0.0, 0.0);
		GridBagUtil.add(content, d_removeBtn, 1, 1, 1, 1, 12, 6, 0, 0, 0, 0.0, 0.0);
		
		// register listeners
		addDlgListener(this);
		
		// One CloseListener handles both Escape and the window close box, so both take the same
		// close path in place of the inherited d_cancelListener.
		CloseListener closeLis = new CloseListener();
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Any existing Escape binding on the root pane is removed first, so only closeLis answers
		// the key.
		getRootPane().unregisterKeyboardAction(ks);
		getRootPane().registerKeyboardAction(
				closeLis,
				ks,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		// DO_NOTHING_ON_CLOSE stops Swing from hiding the window by itself; closing is left to
		// closeLis.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		removeWindowListener(d_cancelListener);
		addWindowListener(closeLis);
		
		d_iconsPanel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Deselection events are ignored; only the newly selected material matters.
				if (e.getStateChange() != ItemEvent.SELECTED) {
					return;
				}
				
				Material newMat = (Material) e.getItem();
				// Reselecting the loaded material does nothing. With no material loaded or no
				// unsaved edits, the new pick is loaded without a prompt.
				if (newMat == d_choice) {
					return;
				} else if (d_choice == null || !d_editor.isModified()) {
					setChoice(newMat);
					return;
				}
				
				// With unsaved edits: YES saves them and stays on the old material if validation
				// fails. NO drops them, because setChoice reloads the editor from newMat. CANCEL
				// or a closed prompt puts the view's selection back on the old material.
				switch (showConfirm()) {
				case JOptionPane.YES_OPTION:
					if (!handleYes()) {
						setChoice(d_choice);
						return;
					}
					break;
					
				case JOptionPane.NO_OPTION:
					break;
					
				case JOptionPane.CANCEL_OPTION:
				default:
					setChoice(d_choice);
					return;
				}
				
				// Reached only after a successful save or a NO answer.
				setChoice(newMat);
			}
		});
		
		// init list model
		updateMaterialsList(includeNull);
		// The list is filled first so that setChoice can find init among the view's entries; init
		// may be null.
		setChoice(init);
	}
	
    @Override
	public int doModal() {
		// Events are observed only for the span of super.doModal(), so update(Events) keeps the
		// list current only while the dialog is in use.
		EltaBex.getApp().getMediator().getEvents().addObserver(this);
		int result = super.doModal();
		EltaBex.getApp().getMediator().getEvents().removeObserver(this);
		return result;
	}
    
    @Override
    public boolean doModeless() {
        // In modeless use the observer stays registered after this returns; dispose() removes it.
        EltaBex.getApp().getMediator().getEvents().addObserver(this);
        boolean result = super.doModeless();
        return result;
    }
    
    @Override
    public void dispose() {
        EltaBex.getApp().getMediator().getEvents().removeObserver(this);
        super.dispose();
    }
	
	/**
	 * Save the editor's changes before moving on to list (in case dialog gets
	 * closed).
	 */
	protected final boolean preSave() {
		// Returns true when there are no edits, when they are discarded (NO reloads the editor
		// from d_choice) or when they are saved. Returns false on cancel or failed validation, so
		// the caller stays where it is.
		if (d_editor.isModified()) {
			int opt = showConfirm();
			if (opt == JOptionPane.NO_OPTION) {
				d_editor.init(d_choice);
			} else if (opt == JOptionPane.YES_OPTION) {
				if (!handleYes()) {
					return false;
				}
			} else {
				return false;
			}
		}
        
        return true;
	}
	
	public int showConfirm()
	{
		// Uses the loaded material's name, so d_choice must be non-null here; init disables the
		// editor whenever no material is loaded.
		Material edObj = d_choice;
		String msg = String.format(Intl.intl("Save changes to: %s?"), edObj.getName());
		// With default options the prompt offers YES, NO and CANCEL. Closing it yields
		// CLOSED_OPTION, which the callers treat like cancel.
		return JOptionPane.showConfirmDialog(this, msg);
	}
	
	protected boolean handleYes()
	{
		// On failed validation, setChoice(d_choice) reloads the editor from the stored material,
		// so the edits are discarded and false tells the caller not to move on.
		if (!d_editor.validateData(true, true)) {
			setChoice(d_choice);
			return false;
		}
		
		// A non-preview commit applies the fields to d_choice and saves it through a task manager
		// task.
		d_editor.commit(d_choice, false);
		return true;
	}
	
	private class CloseListener extends WindowAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			close();
		}
		
		public void windowClosing(WindowEvent e)
		{
			close();
		}
		
		private void close()
		{
			// Records 16 as the dialog status and reports the same code through fireButtonPressed;
			// both Escape and the close box end here.
			d_status = 16;
			fireButtonPressed(16);
		}
	}
	
	@Override
    public void okPressed() {
	    // OK acts exactly like Apply and does not hide the dialog itself.
	    applyPressed();
	}
	
	@Override
    public void applyPressed() {
	    // An unmodified editor skips the commit. Invalid data leaves the edits and the modified
	    // flag in place so the user can correct them.
	    if (d_editor.isModified()) {
	        if (!d_editor.validateData(true, true)) {
	            return;
	        }
	        d_editor.commit(d_choice, false);
	        // Cleared so the editor no longer counts as modified; the icons panel is repainted so
	        // its entries reflect the committed values.
	        d_editor.setModified(false);
	        d_iconsPanel.repaint();
	    }
	}

	@Override
    public void cancelPressed() {
	}

	@Override
    public void helpPressed() {
	}

	@Override
    public void resetPressed() {
	}

	@Override
    public void closePressed() {
	    // Each branch calls setChoice(d_choice), which reloads the editor from the stored
	    // material. The dialog hides only after a successful save or a NO answer.
	    if (d_editor.isModified()) {
	        switch (showConfirm()) {
	        case JOptionPane.YES_OPTION:
	            if (handleYes()) {
	                setChoice(d_choice);
	                setVisible(false);
	            } else {
	                setChoice(d_choice);
	            }
	            break;
	            
	        case JOptionPane.NO_OPTION:
                setChoice(d_choice);
                setVisible(false);
	            break;
	            
	        case JOptionPane.CANCEL_OPTION:
	        default:
	            setChoice(d_choice);
	        }
	    } else {
	        setVisible(false);
	    }
	}
	
	/**
	 * May be null when no material or the null entry is chosen.
	 */
	public Material getSelectedEntry()
	{
		return d_choice;
	}
	
	/**
	 * Makes choice the loaded material: Remove is enabled only for a non-null material, the
	 * current view selects it, and the editor is reloaded from it, which clears the modified flag.
	 * Calling it with the current d_choice therefore discards unsaved edits.
	 */
	private void setChoice(Material choice)
	{
		d_choice = choice;
		d_removeBtn.setEnabled(d_choice != null);
		d_iconsPanel.setSelectedItem(choice);
		d_editor.init(choice);
	}
	
	/**
	 * Card panel holding the list and icon views, with one radio button per view; it forwards item
	 * listeners to both views and carries the selection over when the view changes.
	 */
	private static class IconsPanel extends guiPanel implements ItemSelectable
	{
        private static final long serialVersionUID = 3019442386619546185L;
        
        private final CardLayout d_cards;
        private final guiPanel d_cardPanel;
        private final List<MaterialDlg.IconsPanel.View> d_views;
        private View d_currView;
        /**
         * Last list passed to update; kept so a view can be refilled with it when it is shown.
         */
        private List<Material> d_materials;
		
        /**
         * Pairs a view with its radio button and the preference value saved when that view is
         * shown.
         */
        private class View
        {
            public final guiRadioButton btn;
            public final IconView iv;
            public final String pref;
            
            public View(String desc, IconView iv, String pref) {
                btn = new guiRadioButton(desc);
                this.iv = iv;
                this.pref = pref;
            }
        }
        
		public IconsPanel(guiPanel changeTrackPnl)
		{
            // Starts empty so selectedPanel can run before the dialog supplies the materials.
            d_materials = Collections.emptyList();
            
            d_views = Arrays.asList(
                
                new View(Intl.intl("List"), new ListPanel(changeTrackPnl),
                    LIST_OPTION),
                
                new View(Intl.intl("Icons"), new FlowPanel(changeTrackPnl),
                    ICONS_OPTION)
                );
            
            d_cards = new CardLayout(0, 0);
            d_cardPanel = new guiPanel(d_cards);
			setLayout(new GridBagLayout());
            
            ButtonGroup bg = new ButtonGroup();
            
            int col = 0;
            // Each radio button joins one ButtonGroup and switches to its view when selected; the
            // view's wrapper goes into the card panel under its preference key.
            for (final View view : d_views) {
                bg.add(view.btn);
                
                view.btn.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            selectedPanel(view);
                        }
                    }
                });
                // getPanel wraps the view in a new scroll pane; the card shown under view.pref is
                // that wrapper, not the view itself.
                JComponent comp = view.iv.getPanel();
                d_cardPanel.add(comp, view.pref);
                d_cards.addLayoutComponent(comp, view.pref);
                
                GridBagUtil.add(this, view.btn, col++, 0, 1, 1,
                    6, 6, 0, 0, 0, 0.0, 0.0);
            }
            GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 1,
                12, 6, 6, 6, 1, 1.0, 1.0);
            
            // pick initial panel from preferences
            d_currView = d_views.get(0);
            // If the stored preference matches a view, selecting its radio button fires the
            // listener above, which calls selectedPanel for that view. Otherwise no button is
            // selected and the first view stays current.
            String viewPref = Application.getApp().getPreference(MATERIAL_DLG_VIEW);
            for (final View view : d_views) {
                if (view.pref.equals(viewPref)) {
                    view.btn.setSelected(true);
                    break;
                }
            }
            // Fills and shows d_currView's card even when no listener fired during the preference
            // check.
            selectedPanel(d_currView);
		}
		
        @Override
        public void addItemListener(ItemListener l) {
            // Registers the listener with every view, not only the visible one, so switching cards
            // needs no re-registration.
            for (final View view : d_views) {
                view.iv.addItemListener(l);
            }
        }
        
        @Override
        public void removeItemListener(ItemListener l) {
            for (final View view : d_views) {
                view.iv.removeItemListener(l);
            }
        }
        
        @Override
        public Object[] getSelectedObjects() {
            // Both views return a one-element array whose entry is null when nothing is selected.
            return d_currView.iv.getSelectedObjects();
        }
        
        private void selectedPanel(final View view) {
            // Reads the old view's selection before switching so it can be carried over. The new
            // view is refilled first, because updateSel only selects entries it already holds.
            Object[] sel = (d_currView != null) ? d_currView.iv.getSelectedObjects() : new Object[] {null};
            d_currView = view;
            update(d_materials);
            
            // Keep current selection.
            setSelectedItem((Material)sel[0]);
            
            d_cards.show(d_cardPanel, d_currView.pref);
            // Stores the choice so the next dialog opens on the same view.
            Application.getApp().setPreference(MATERIAL_DLG_VIEW, d_currView.pref);
        }
        
		public void update(List<Material> materials) {
			d_materials = materials;
            d_currView.iv.update(d_materials);
		}
		
		public void setSelectedItem(Material mat) {
			d_currView.iv.updateSel(mat);
		}
	}

    /**
     * IconView over a single-selection JList whose rows show a name and a 32x32 icon; the null
     * entry shows as a bold placeholder.
     */
    private static class ListPanel extends guiPanel implements IconView
    {
        private static final long serialVersionUID = 299773869766294421L;
        
        private final guiPanel d_changeTrackPnl;
        private final JList d_selList;
        
        public ListPanel(guiPanel changeTrackPnl)
        {
            super(new GridBagLayout());
            
            d_changeTrackPnl = changeTrackPnl;
            // Repaints when the editor signals a change, so the renderer can italicize the
            // selected row while edits are unsaved.
            d_changeTrackPnl.getComm().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    repaint();
                }
            });
            d_selList = new JList();
        }
        
        @Override
        public Object[] getSelectedObjects() {
            return new Object[] {d_selList.getSelectedValue()};
        }
        
        @Override
        public JComponent getPanel() {
            // Each call builds a new scroll pane around this panel; IconsPanel calls it once per
            // view.
            return new JScrollPane(this);
        }
        
        @Override
        public void addItemListener(ItemListener listener) {
            // Wraps the ItemListener in a SelListener so that removeItemListener can find it later
            // through the wrapped listener.
            d_selList.addListSelectionListener(new SelListener(listener));
        }
        
        @Override
        public void removeItemListener(ItemListener listener) {
            // Removes only the first wrapper whose ilistener is the very same object as listener.
            for (ListSelectionListener llistener : d_selList.getListSelectionListeners()) {
                if (llistener instanceof SelListener && ((SelListener)llistener).ilistener == listener) {
                    d_selList.removeListSelectionListener(llistener);
                    break;
                }
            }
        }
        
        @Override
        public void update(List<Material> materials) {
            // The JList is removed and added again on each update, so it appears exactly once. Its
            // data, single selection mode and renderer are reset along with it.
            remove(d_selList);
            
            d_selList.setListData(new Vector<Material>(materials));
            d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_selList.setCellRenderer(new MaterialListCellRenderer());
            
            GridBagUtil.add(this, d_selList, 0, 0, 1, 1,
                0, 0, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
        }
        
        @Override
        public void updateSel(Material choice) {
            // The selection is changed between PyroGuiUtil.stripListeners and restore.
            IListenerStripper listeners = PyroGuiUtil.stripListeners(d_selList);
            
            // A null choice selects row 0 when that row holds the null entry, which sortMaterials
            // puts first. Otherwise setSelectedValue selects choice and scrolls to it, and clears
            // the selection if choice is null or absent.
            if (choice == null && d_selList.getModel().getSize() > 0 &&
                    d_selList.getModel().getElementAt(0) == null) {
                d_selList.setSelectedIndex(0);
            }
            else {
                d_selList.setSelectedValue(choice, true);
            }
            
            listeners.restore();
        }
        
        private class SelListener implements ListSelectionListener
        {
            public final ItemListener ilistener;
            
            public SelListener(ItemListener listener) {
                ilistener = listener;
            }

            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                if (d_selList.isSelectionEmpty()) {
                    return;
                }
                Material mat = (Material) d_selList.getSelectedValue();
                
                // Every list selection change to a row is reported as SELECTED; a cleared
                // selection is not reported.
                ItemEvent evt = new ItemEvent(ListPanel.this, ItemEvent.ITEM_STATE_CHANGED,
                    mat, ItemEvent.SELECTED);
                
                ilistener.itemStateChanged(evt);
            }
        }
        
        private class MaterialListCellRenderer extends DefaultListCellRenderer
        {
			private static final long serialVersionUID = -213431178399783403L;

			@Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                // The superclass call sets colours and border for the selection state; the text,
                // font and icon are then overwritten.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        
                Material mat = (Material) value;
                Font font = getFont();
                String text;
                
                if (mat == null) {
                    font = font.deriveFont(Font.BOLD);
                    text = Intl.intl("<No Material>");
                } else {
                    text = mat.getName();
                }
        
                // Italic marks the selected row while the editor reports unsaved edits.
                if (d_changeTrackPnl.isModified() && isSelected) {
                    font = font.deriveFont(Font.ITALIC);
                }
				
				// Only the first of the returned icons is used, at 32x32.
				Icon[] icon = PyroGuiUtil.getIcons((Material)value, 32, 32, 0,
					guiUtil.ImageFilter.NORMAL);
                
				setIcon(icon[0]);
                setFont(font);
                setText(text);
                
                return this;
            }
        }
    }
    
	/**
	 * IconView that lays out one toggle button per material in a left-aligned flow and passes
	 * button selections on to its own listeners, with the material as the item.
	 */
	private static class FlowPanel extends guiPanel
		implements IconView, ItemListener
	{
        private static final long serialVersionUID = 7909428469657713465L;
        
        private final guiPanel d_changeTrackPnl;
		private final List<ItemListener> d_listeners;
		
		public FlowPanel(guiPanel changeTrackPnl)
		{
		    super(new FlowLayout(FlowLayout.LEFT));
		    
		    d_changeTrackPnl = changeTrackPnl;
            // Editor changes refresh the italic marker on the selected button.
            d_changeTrackPnl.getComm().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    updateModified();
                }
            });
            
			// Takes the look and feel's list background colour.
			setBackground(UIManager.getDefaults().getColor("List.background"));
			
			d_listeners = new ArrayList<ItemListener>();
		}
        
        private void updateModified() {
            for (MaterialButton btn : getButtons()) {
                // Only the selected button is italic, and only while the editor is modified.
                btn.setModified(btn.isSelected() && d_changeTrackPnl.isModified());
            }
        }
        
		public Object[] getSelectedObjects() {
			MaterialButton tb = getSelectedButton().v1;
			// A selected button contributes its material. With none selected the array still has
			// one null entry, which IconsPanel.selectedPanel reads as sel[0].
			return tb != null ? new Object[] {tb.d_ti} : new Object[] {null};
		}
		
		@Override
        public void addItemListener(ItemListener listener) {
			d_listeners.add(listener);
		}
		
		@Override
        public void removeItemListener(ItemListener listener) {
			d_listeners.remove(listener);
		}
        
        @Override
        public JComponent getPanel() {
            // The scroll pane recomputes this panel's preferred size on every resize, so the
            // buttons wrap into as many columns as fit the width and the rows scroll vertically.
            JScrollPane comp = new JScrollPane(this) {
                private static final long serialVersionUID = -8464848771729576789L;

                @Override
				public void setBounds(int x, int y, int width, int height)
				{
					super.setBounds(x, y, width, height);
					
					// Determine how many columns to have.
					int numButtons = getButtons().size();
					int hGap = ((FlowLayout)FlowPanel.this.getLayout()).getHgap();
					int vGap = ((FlowLayout)FlowPanel.this.getLayout()).getVgap();
					// For updating the preferred size.
					int flowPanelMaxWidth = width;
					// Determine a child button's size.
					int buttonWidth = 0;
					int buttonHeight = 0;
					// Every button is taken to be the size of the first one; with no buttons both
					// sizes stay 0.
					if (FlowPanel.this.getComponentCount() != 0) {
						Component c = FlowPanel.this.getComponent(0);
						Dimension d = c.getPreferredSize();
						buttonWidth = (int) d.getWidth();
						buttonHeight = (int) d.getHeight();
					}
					// Example: width 300, both gaps 5, 50x50 buttons, 12 buttons. Then cols =
					// (300-5)/55 = 5, rows = 12/5 = 2 rounded up to 3, height = 3*50 + 4*5 = 170,
					// and width = 5*50 + 6*5 = 280.
					int cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
					// At least one column, even when a button is wider than the viewport.
					if (cols < 1) {
						cols = 1;
					}
					int rows = numButtons / cols;
					if (rows * cols != numButtons) {
						++rows;
					}
					int flowPanelHeight = rows * buttonHeight + (rows + 1) * vGap;
					
					// If the rows are taller than the visible height, the vertical scroll bar
					// takes up width, so columns and rows are recomputed for the narrower space.
					if (flowPanelHeight > height) {
						// Vertical scroll bar required.
						flowPanelMaxWidth = width - this.getVerticalScrollBar().
							getPreferredSize().width;
						cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
						if (cols < 1) {
							cols = 1;
						}
						rows = numButtons / cols;
						if (rows * cols != numButtons) {
							++rows;
						}
						flowPanelHeight = rows * buttonHeight + (rows + 1) * vGap;
					}

					int flowPanelWidth = cols * buttonWidth + (cols + 1) * hGap;

					// Update this FlowLayout's preferred size.
					FlowPanel.this.setPreferredSize(new Dimension(flowPanelWidth,
						flowPanelHeight));
				}				
			};
			// No horizontal scroll bar; the width is always fitted by the column count computed
			// above.
			comp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            return comp;
        }
        
        @Override
        public void update(List<Material> materials) {
			// Buttons are rebuilt from scratch. A fresh ButtonGroup makes them mutually exclusive,
			// and each one reports to this panel's itemStateChanged.
			removeAll();
            ButtonGroup bg = new ButtonGroup();
			
            for (Material mat : materials) {
				MaterialButton button = new MaterialButton(mat);
				button.addItemListener(this);
				add(button);
                bg.add(button);
			}
		}
		
		@Override
        public void updateSel(Material choice) {
			// Selects the first button whose material matches choice under theUtil.equal; if none
			// matches, the current selection is left as it is.
			for (final MaterialButton tb : getButtons()) {
				if (!theUtil.equal(tb.d_ti, choice)) {
					continue;
				}
                
                // The button is selected between PyroGuiUtil.stripListeners and restore.
                IListenerStripper listeners = PyroGuiUtil.stripListeners(tb);
				tb.setSelected(true);
                listeners.restore();
                
				// need to scroll to selected button
				Rectangle bounds = tb.getBounds();
				// Scrolls so the selected button, whose bounds are in this panel's coordinates,
				// becomes visible.
				scrollRectToVisible(bounds);
				
				break;
			}
		}
		
		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events are passed on; the deselection of the group's previous button
			// is dropped.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			
			MaterialButton tb = (MaterialButton) e.getItem();
			
			Object item = (tb != null) ? tb.d_ti : null;
			// Reissued with this panel as the source and the material, not the button, as the
			// item, matching what ListPanel sends.
			ItemEvent evt = new ItemEvent(this, e.getID(), item, e.getStateChange());
			for (ItemListener listener : d_listeners) {
				listener.itemStateChanged(evt);
			}
		}
		
		/** Get the selected button and its index. */
		private Pair<MaterialButton, Integer> getSelectedButton()
		{
			// Returns (null, -1) when no button is selected; callers here use only the button.
			int ix = 0;
			for (MaterialButton btn : getButtons()) {
				if (btn.isSelected()) {
					return new Pair<MaterialButton, Integer>(btn, ix);
				}
				++ix;
			}
			return new Pair<MaterialButton, Integer>(null, -1);
		}
        
		/** Get a list of the material buttons in this panel. */
		private List<MaterialButton> getButtons()
		{
			// Non-button children are skipped, so the list holds only MaterialButtons, in layout
			// order.
			List<MaterialButton> buttons = new ArrayList<MaterialButton>();
			
			for (int m=0; m < getComponentCount(); ++m) {
				Component c = getComponent(m);
				if (!(c instanceof MaterialButton)) {
					continue;
				}
				MaterialButton tb = (MaterialButton) c;
				buttons.add(tb);
			}
			return buttons;
		}
		
		private static class MaterialButton extends JToggleButton
		{
            private static final long serialVersionUID = -8285533984506071661L;
            
            /**
             * Material shown by this button; null for the no-material entry.
             */
            private final Material d_ti;
			
			public MaterialButton(Material ti)
            {
				d_ti = ti;
				
                PyroGuiUtil.initButton(this, ti, 32, 32);
			}
            
            public void setModified(boolean modified) {
                if (modified) {
                    // deriveFont(int) sets the whole style, so the font returns to plain when the
                    // flag clears.
                    setFont(getFont().deriveFont(Font.ITALIC));
                } else {
                    setFont(getFont().deriveFont(Font.PLAIN));
                }
            }
		}
	}
	
	/**
	 * Edit form for one material: name, diffuse colour or texture image with width and height, and
	 * opacity, plus Image and Tiled previews of a working clone.
	 */
	private static class EditorPnl extends guiPanel implements Observer
	{
        private static final long serialVersionUID = -2568401929296596028L;
        
        private final guiLabel d_title;
        private final guiRadioButton d_colorRB;
        private final guiRadioButton d_imgRB;
        private final ColorButton d_colorBtn;
        private final ImageBtn d_imgBtn;
        private final ImageBtnListener d_imgBtnLnr;
        private final ValueField<UnitDouble> d_opacityFld;
        private final ValueField<UnitDouble> d_wid;
        private final ValueField<UnitDouble> d_ht;
		private final ImagePanel d_preview = new ImagePanel(MatChannel.DIFFUSE);
		private final TiledPanel d_tiled;
		/**
		 * Clone of the loaded material that the previews draw; live edits are applied to it and
		 * not to the stored material.
		 */
		private Material d_previewObj;
		
		public EditorPnl()
		{
			d_preview.setPreferredSize(new Dimension(400, 300));
			d_tiled = new TiledPanel(MatChannel.DIFFUSE);
			d_tiled.setPreferredSize(new Dimension(400, 300));
			
			d_title = new guiLabel();
			d_title.setFont(new Font("Sans Serif", Font.BOLD, 11));
            d_colorRB = new guiRadioButton(Intl.intl("Color:"));
            d_imgRB = new guiRadioButton(Intl.intl("Texture Image:"));
			// Choosing the texture option asks for an image if none is set yet; if none is chosen,
			// the colour option is selected again.
			d_imgRB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!chooseImage()) {
                        d_colorRB.setSelected(true);
                    }
				}
			});
			new guiButtonGroup(d_colorRB, d_imgRB);
			d_colorBtn = new ColorButton(1);
			// Any colour or image change marks the editor modified.
			d_colorBtn.addObserver(new Observer() {
                @Override
				public void update(Observable o, Object arg) {
					setModified(true);
				}
			});
			d_imgBtn = new ImageBtn();
			d_imgBtn.addObserver(new IObserver() {
                @Override
				public void update(IObservable source, Object arg) {
                    setModified(true);
                }
            }, false);
			d_imgBtnLnr = new ImageBtnListener();
			d_imgBtn.addActionListener(d_imgBtnLnr);
            
            IUnitSrc ltype = UnitSystem.getSource(0);
            guiLabel widLbl = new guiLabel(Intl.intl("Width:"));
            d_wid = ValueFields.udFld(ltype);
            guiLabel htLbl = new guiLabel(Intl.intl("Height:"));
            d_ht = ValueFields.udFld(ltype);
            
            // The minimum size is pinned to the preferred size so the grid bag layout does not
            // shrink the fields when space is short.
            d_wid.setMinimumSize(d_wid.getPreferredSize());
            d_ht.setMinimumSize(d_ht.getPreferredSize());
            
            IUnitSrc ptype = UnitSystem.getSource(84);
            // Opacity is restricted to the 0 to 100 percent range.
            d_opacityFld = ValueFields.udFld(ptype,
                UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            
            LinkStatus.link(d_colorRB, new Component[] {d_colorBtn});
            LinkStatus.link(d_imgRB,   new Component[] {d_imgBtn, d_wid, d_ht, widLbl, htLbl});
            
            // Add image and tiled views for materials
            JTabbedPane jtp = new JTabbedPane();
            jtp.setTabPlacement(JTabbedPane.BOTTOM);
            
            jtp.add(Intl.intl("Image"), d_preview);
            jtp.add(Intl.intl("Tiled"), d_tiled);
            
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("Name:"), d_title, 0);
            gb.addRow(d_colorRB, d_colorBtn, 0);
            gb.addRow(d_imgRB, d_imgBtn, 0);
            gb.indent();
            gb.addRow(widLbl, d_wid, 0);
            gb.addRow(htLbl, d_ht, 0);
            gb.unindent();
            gb.addRow(Intl.intl("Opacity:"), d_opacityFld, 0);
            gb.addFilledRow(new TitleSeparator(Intl.intl("Preview")));
            gb.addIdentRow(jtp, new double[] {1.0, 1.0}, new int[] {0, 0});
            gb.finalizeRows();

            // The panel observes its own d_comm, so each notification refreshes the previews
            // through update(Observable, Object).
            d_comm.addObserver(this);
		}
		
		private boolean chooseImage()
		{
			// An existing image counts as a choice. Otherwise the image button's listener asks for
			// a new image and its result is returned.
			if (d_imgBtn.getImage() != null) {
				return true;
			}
			
			return d_imgBtnLnr.chooseNewImage(d_imgBtn);
		}
		
		@Override
		public void update(Observable o, Object arg)
		{
			// Previews update only for MatAttrs materials whose fields pass validateData(false,
			// false); otherwise the last preview stays.
			if (d_previewObj != null && d_previewObj.getAttributes() instanceof MatAttrs
					&& validateData(false, false)) {
				commit(d_previewObj, true);
				d_preview.repaint();
				d_tiled.repaint();
			}
		}
		
		public void init(Material entry)
		{
			// The previews draw a clone, so later preview commits do not reach entry.
			d_previewObj = entry != null ? entry.clone() : null;
			// Enabled only for a material with MatAttrs attributes, because apply casts to
			// MatAttrs.
			setEnabled(entry != null && entry.getAttributes() instanceof MatAttrs);
			
			// With no material, the fields take neutral defaults: 0 m size, white colour, 100%
			// opacity and no image.
			if (entry == null) {
				d_title.setText(Intl.intl("no material"));
				d_wid.setValue(new UnitDouble(0.0, SI.METER));
				d_ht.setValue(new UnitDouble(0.0, SI.METER));
				d_colorBtn.setSelected(true);
				d_colorBtn.setColor(Color.WHITE);
				d_opacityFld.setValue(new UnitDouble(100.0, NonSI.PERCENT));
				d_imgBtn.setImage(null);
			} else {
				String name = entry.getName();
				d_title.setText(name);
				d_wid.setValue(entry.getWidth());
				d_ht.setValue(entry.getHeight());
				
				IMatAttrs attrs = entry.getAttributes();
				Texture diffTex = attrs.getTexture(MatChannel.DIFFUSE);
				
                d_colorBtn.setColor(attrs.getColor(MatChannel.DIFFUSE));
                
				if (diffTex == null) {
					d_colorRB.setSelected(true);
					d_imgBtn.setImage(null);
				} else {
					d_imgRB.setSelected(true);
					d_imgBtn.setImage(diffTex.image);
                }
                
				double alpha = 1.0;
				if (diffTex == null) {
					alpha *= attrs.getColor(MatChannel.DIFFUSE).getAlpha() / 255.0;
				}
				// The shown opacity is the opacity colour's red channel over 255, multiplied by
				// the diffuse alpha when there is no texture. Example: red 255 and diffuse alpha
				// 51 give 0.2; with a texture, only the opacity colour counts.
				alpha *= attrs.getColor(MatChannel.OPACITY).getRed() / 255.0;
				d_opacityFld.setValue(new UnitDouble(alpha, Unit.ONE));
			}
			
			d_preview.setMaterial(d_previewObj);
			d_tiled.setMaterial(d_previewObj);
			// Cleared after all fields are filled, so change notifications raised while filling
			// them do not leave the editor flagged as modified.
			setModified(false);
			
		}
		
		public void commit(final Material entry, boolean preview)
		{
			// Preview commits are applied at once to the clone. Real commits run in a task manager
			// task that also rewrites the appearance file.
			if (preview) {
				apply(entry);
				return;
			}
			
			final PyroMod mod = EltaBex.getApp().getMediator();
			Task op = new AOneTimeTask() {
				@Override
				public void run() {
					try {
						apply(entry);
						mod.getAppearances().updateFile(entry);
					} catch (final IOException exp) {
                        // invokeLater puts the error dialog on the Swing event dispatch thread,
                        // whatever thread runs the task.
                        SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run()
							{
								PyroGuiUtil.showError(EditorPnl.this,
									Intl.intl("Error"),
									Intl.intl("Error saving appearance to file."),
									exp);
							}
						});
					}
				}
			};
			
			mod.getTaskManager().exec(op, Intl.intl("Edit Appearance"), 1);
		}
		
		/**
		 * Apply the current GUI state to the given physical entry.
		 */
		private void apply(Material entry)
		{
			// Requires MatAttrs attributes; init disables the editor for anything else.
			MatAttrs attrs = (MatAttrs) entry.getAttributes();
			entry.setSize(d_wid.getValue(), d_ht.getValue());
			
			Texture oldDiffTex = attrs.getTexture(MatChannel.DIFFUSE);
			Texture diffTex = null;
			// A texture is kept only when the image option is on and an image exists; otherwise
			// the diffuse texture becomes null and the colour is used.
			if (d_imgRB.isSelected() && d_imgBtn.getImage() != null) {
				// Keeps the old texture's UV set name; a new texture gets "uvset".
				String uvset = oldDiffTex != null ? oldDiffTex.uvSet : "uvset";
				diffTex = Texture.repeated(d_imgBtn.getImage(), uvset);
			}
			
			Color diffColor = d_colorBtn.getColor();
			// Diffuse alpha is forced to 255, so transparency is carried only by the opacity
			// colour.
			diffColor = new Color(diffColor.getRed(), diffColor.getGreen(),
				diffColor.getBlue(), 255);
			
			// Example: 50% is 0.5 in Unit.ONE, and (int)(0.5 * 255) = 127, giving an opacity
			// colour of grey (127, 127, 127).
			int opacity = (int) (d_opacityFld.getValue().getValue(Unit.ONE) * 255.0);
			Color opacColor = new Color(opacity, opacity, opacity, 255);
			
			// The returned attribute set carries the three replaced values and is stored back on
			// entry.
			attrs = attrs.apply(
				IMatAttrs.OPACITY_COLOR, opacColor,
				IMatAttrs.DIFFUSE_COLOR, diffColor,
				IMatAttrs.DIFFUSE_TEXTURE, diffTex);
			
			entry.setAttributes(attrs);
		}
	}
	
    protected void showException(Exception e, String msg)
    {
        PyroGuiUtil.showError(this, Intl.intl("Error"), msg, e);
    }
    
	/**
	 * Draws one channel of a material: centred placeholder text, the channel's texture fitted to
	 * the panel, or a 128x128 square of the channel colour.
	 */
	private static class ImagePanel extends guiPanel
	{
        private static final long serialVersionUID = -4248122173336772028L;
        
        private Material d_choice;
		private final MatChannel d_channel;
		
		public ImagePanel(MatChannel channel)
		{
			d_channel = channel;
		}
		
		public void setMaterial(Material mat)
		{
			d_choice = mat;
			repaint();
		}
		
		@Override
        public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			// Only the width and height of the bounds are used, to centre the placeholder text.
			Rectangle visrect = getBounds();
			
			if (d_choice == null) {
				FontMetrics fm = g2d.getFontMetrics();
				String text = Intl.intl("No Material");
				Rectangle2D bnds = fm.getStringBounds(text, g2d);
				int x = (visrect.width / 2) - (int) (bnds.getWidth()/2.0);
				int y = (visrect.height / 2) - (int) (bnds.getHeight()/2.0);
				g2d.setColor(Color.BLACK);
				g2d.drawString(text, x, y);
			} else if (d_choice.getAttributes().getTexture(d_channel) != null) {
				Texture tex = d_choice.getAttributes().getTexture(d_channel);
				BufferedImage img = PyroGuiUtil.getBufferedImage(tex.image);
				// Nothing is drawn when the texture cannot be turned into a BufferedImage.
				if (img == null) {
					return;
				}
				
				int wid = img.getWidth() ;
				int ht = img.getHeight();
				// The scale is capped at 1, so images only shrink to fit and are never enlarged.
				// Example: an 800x600 image in a 400x300 panel gets scale 0.5 and is drawn at
				// (0,0); a 200x100 image stays full size and is centred at (100,100).
				double sx = Math.min(1.0, getWidth() /(double) wid);
				double sy = Math.min(1.0, getHeight()/(double) ht);
				
				double scale = Math.min(sx, sy);
				double swid = scale * wid;
				double sht  = scale * ht;
				
				double tx = Math.max(0.0, (getWidth() - swid)/2.0);
				double ty = Math.max(0.0, (getHeight() - sht)/2.0);
				AffineTransform xform = new AffineTransform();
				xform.translate(tx, ty);
				xform.scale(scale, scale);
				
				g2d.drawImage(img, xform, this);
			} else {
				Color color = d_choice.getAttributes().getColor(d_channel);
				double wid = 128.0;
				double ht = 128.0;
				double centerx = getWidth() * 0.5;
				double centery = getHeight() * 0.5;
				
				g2d.setColor(color);
				g2d.fillRect((int)Math.round(centerx - wid*0.5),
					(int)Math.round(centery - ht*0.5), (int) wid, (int) ht);
			}
		}
	}
	
    /**
     * Like ImagePanel, but repeats the texture from the top-left corner to fill the panel, or
     * fills the whole panel with the colour.
     */
    private static class TiledPanel extends guiPanel
    {
        private static final long serialVersionUID = 5351990684840771048L;
        
        private final MatChannel d_channel;
        private Material d_choice;
        
        public TiledPanel(MatChannel channel)
        {
            d_channel = channel;
        }
        
        public void setMaterial(Material choice)
        {
            d_choice = choice;
            repaint();
        }
        
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            Rectangle visrect = getBounds();
            
            if (d_choice == null) {
                FontMetrics fm = g2d.getFontMetrics();
                String text = Intl.intl("No Material");
                Rectangle2D bnds = fm.getStringBounds(text, g2d);
                int x = (visrect.width / 2) - (int) (bnds.getWidth()/2.0);
                int y = (visrect.height / 2) - (int) (bnds.getHeight()/2.0);
                g2d.setColor(Color.BLACK);
                g2d.drawString(text, x, y);
            } else if (d_choice.getAttributes().getTexture(d_channel) != null) {
                Texture tex = d_choice.getAttributes().getTexture(d_channel);
                BufferedImage img = PyroGuiUtil.getBufferedImage(tex.image);
                if (img == null) {
                    return;
                }
                
                int wid = img.getWidth() ;
                int ht = img.getHeight();
                
                // Tile counts round up so partial tiles cover the edges. Example: width 300 and a
                // 128-pixel-wide image give (300+127)/128 = 3 columns.
                int tx = ((visrect.width + wid - 1) / wid);
                int ty = ((visrect.height + ht - 1) / ht);
                
                for (int i=0; i < tx; ++i) {
                    for (int j=0; j < ty; ++j) {
                        g2d.drawImage(img, null, i*wid, j*ht);
                    }
                }
            } else {
                Color color = d_choice.getAttributes().getColor(d_channel);
                g2d.setColor(color);
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }
    
	/**
	 * Creates one material per chosen image file and adds each to the database. Each is named
	 * after the first part of its file name and has a white diffuse colour, a repeated texture and
	 * opacity 1.0.
	 */
	private class ImportAction extends guiAction
	{
        private static final long serialVersionUID = 4515572153163001586L;

        public ImportAction()
		{
			super(Intl.intl("Import") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			guiFileChooser chooser = EltaBex.getFilenames().getFileChooser(
				d_texDB.getFileFilters());
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(MaterialDlg.this) != 0) {
				return;
			}
			
			final File[] texfiles = chooser.getSelectedFiles();
			final List<Material> newMaterials =
				new ArrayList<Material>(texfiles.length);
			final List<Exception> exceptions = new ArrayList<Exception>();
			
			PyroMod mod = EltaBex.getApp().getMediator();
			Task op = new AOneTimeTask() {
				@Override
				public void run() {
					// The try surrounds the whole loop, so the first failing file stops the
					// import; materials created before it remain in the database.
					try {
						for (File texFile : texfiles) {
							IImage img = ImageManager.getImage(texFile.getAbsolutePath(),
								3, 0);
							String name = FilenameManager.splitFilename(texFile.getName())[0];
							Texture diffTex = Texture.repeated(img, "uvset");
							IMatAttrs matAttrs = new MatAttrs(Color.WHITE, diffTex, 1.0);
							Material newMat = new Material(name, matAttrs);
							d_texDB.add(newMat);
							d_texDB.importToDB(newMat);
							newMaterials.add(newMat);
						}
					} catch (Exception exp) {
						exceptions.add(exp);
					}
				}
			};
			mod.getTaskManager().exec(op, Intl.intl("Import Appearances"), 1);
			
			// Only the first collected exception is shown.
			if (!exceptions.isEmpty()) {
				showException(exceptions.get(0), Intl.intl("Error importing appearance."));
			}
		}
	}
	
	/**
	 * Deletes the loaded material through the delete task from Actions; a permanent database entry
	 * needs an explicit YES first.
	 */
	private class RemoveAction extends guiAction
	{
        private static final long serialVersionUID = 3516972269513761812L;
        
        public RemoveAction()
		{
			super(Intl.intl("Remove") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (d_choice == null) {
				return;
			}
			
			String id = d_choice.getName();
				
			// Non-permanent materials are removed without a prompt.
			if (d_texDB.isPermanent(d_choice)) {
				String msg = String.format(
					Intl.intl("Permanently remove database appearance: %s?<br>" +
						"<b>NOTE:</b> This operation cannot be undone."), id);
				msg = "<html>" + msg + "</html>";
				String title = Intl.intl("Remove Appearance?");
				int choice = JOptionPane.showConfirmDialog(null, msg, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				
				if (choice != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			Task delTask = Actions.getDeleteTask(
				(PyroMod) d_texDB.getDomain(), Arrays.asList(new Material[] {d_choice}));
			// A null task means there is nothing to run.
			if (delTask == null) {
				return;
			}
			
			// For permanent entries, the delete task is wrapped in a new AOneTimeTask whose run
			// only calls it, and the task manager receives the wrapper.
			if (d_texDB.isPermanent(d_choice)) {
				final Task undoableTsk = delTask;
				delTask = new AOneTimeTask() {
					@Override
					public void run()
					{
						undoableTsk.run();
					}
				};			
			}
			
			PyroMod mod = EltaBex.getApp().getMediator();
			mod.getTaskManager().exec(delTask, Intl.intl("Remove Appearance"), 1);
		}
	}
    
    /**
     * Rebuilds d_materials from the flattened database, adds a null entry for the no-material
     * option when asked, sorts it and refills the current view.
     */
    protected void updateMaterialsList(boolean includeNull)
    {
        d_materials = new ArrayList<Material>(d_texDB.flatten());
        if (includeNull) {
            d_materials.add(null);
        }
        
        sortMaterials();
        d_iconsPanel.update(d_materials);
    }
    
    private void sortMaterials()
    {
        // Nulls sort first, then names ignoring case; for example null, "brick", "Stone", "wood".
        Collections.sort(d_materials, new Comparator<Material>() {
            @Override
            public int compare(Material o1, Material o2)
            {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    @Override
    public void update(Events events)
    {
        // Only Material events count; when none changed, nothing is updated.
        IEventRecord<Material> mevts = events.getEvents(Material.class);
        if (!mevts.isModified()) {
            return;
        }
        
        boolean sort = false;
        boolean updatePnl = false;
        Material newSel = d_choice;
        
        // Added materials are appended and the list is re-sorted. If nothing was selected, the
        // first added material becomes the selection.
        for (Material mat : mevts.getAddedObjs()) {
            if (newSel == null) {
                newSel = mat;
            }
            d_materials.add(mat);
            updatePnl = true;
            sort = true;
        }
        for (Material mat : mevts.getRemovedObjs()) {
            // Removing the loaded material clears the selection. Removal alone keeps the existing
            // order, so no re-sort is needed.
            if (mat.equals(d_choice)) {
                newSel = null;
            }
            d_materials.remove(mat);
            updatePnl = true;
        }
        
        if (sort) {
            sortMaterials();
        }
        if (updatePnl) {
			d_iconsPanel.update(d_materials);
            repaint();
        }
        
        // Runs for any Material change, even when newSel equals d_choice, and then reloads the
        // editor from it.
        setChoice(newSel);
    }

    /**
     * Contract shared by ListPanel and FlowPanel: update replaces the entries, updateSel selects
     * one from code, getPanel gives the component placed in the card layout, and
     * getSelectedObjects returns a one-element array.
     */
    private static interface IconView extends ItemSelectable
    {
        public void update(List<Material> materials);
        public void updateSel(Material choice);
        public JComponent getPanel();
    }
}
