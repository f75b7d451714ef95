/*
 * Lets one value be edited through several alternative editors, each registered as an Entry under
 * a key: a combo box lists the keys and a card layout shows the selected entry's component.
 * loadValue picks the first entry, in registration order, whose editor type and filter accept the
 * value, selects it and moves the shared value-change listener onto that editor. When the user
 * picks another key, the switch runs later on the event queue, converts the current value for the
 * new editor and is reverted if the entry's init check fails. A single-permit semaphore keeps
 * these paths from re-entering each other while the combo and editors fire events.
 */
package merlin.gui.value;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import merlin.Intl;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;

public class MultiValEditor<T> extends AValEditor<T> {
  /**
   * Key of the entry added when there are two or more editors; it is never listed in the combo and
   * stands for the state where the combo has no selection.
   */
  private static final String TYPE_MIXED = Intl.intl("<mixed>");
  private final CardLayout d_cards;
  private final guiComboBox<Object> d_cbType;
  //contain all potential editors for this property
  private final guiPanel d_editorPanel;
  /**
   * Insertion order is kept, so loadValue tests entries in the order they were passed, with the
   * mixed entry last.
   */
  private final Map<Object,Entry<T,? extends T>> d_entries; //unmodifiable after construction
  
  /**
   * Key of the entry whose editor currently carries the value-change listener; updateListeners
   * looks it up, so it must always be a key of d_entries.
   */
  private Object d_lastOpt;
  private boolean d_inlinePref;
  /**
   * Held while a load or a combo switch is applying a value; the listeners use tryAcquire and skip
   * their work when it is taken, so changes made by the code itself do not loop back.
   */
  private final Semaphore d_comboSelLock = new Semaphore(1);
  private final PropertyChangeListener d_valChangedListener;
  
  public MultiValEditor(Class<?> type, Entry<T,? extends T>... editors) {
    this(type,Arrays.asList(editors),false);
  }
  public MultiValEditor(Class<?> type, Collection<Entry<T,? extends T>> editors, boolean inline) {
    super(type);
    
    d_entries = new LinkedHashMap<>(editors.size());
    for (Entry<T,? extends T> editor : editors)
      d_entries.put(editor.key,editor);
    d_inlinePref = inline;
    // Keys are copied before the mixed entry is added, so the combo only offers the real editors.
    List<Object> keys = new ArrayList<>(d_entries.keySet());
    
    if (editors.size()>1) {
      //mixed entry only matches a null value; its editor is empty
      Entry<T,T> emptyEntry = new Entry<>(TYPE_MIXED,Intl.intl("Selection is mixed."),new EmptyEditor<>(getType()),obj->obj==null,()->true,obj->obj);
      d_entries.put(emptyEntry.key,emptyEntry);
    }
    
    //create the type combo box and one card per editor
    d_cbType = new guiComboBox<>(keys);
    d_cards = new ResizeableCardLayout();
    d_editorPanel = new guiPanel(d_cards);
    // Each card is named by its key's toString(), which showCard uses to flip cards, so keys with
    // the same string form would share one card name.
    d_entries.values().forEach(p -> {
      JComponent comp = p.editor.getComponent();
      String name = p.key.toString();
      d_editorPanel.add(comp, name);
    });
    
    // Runs when the active editor reports a change; it is skipped while a load or switch holds the
    // lock, since those set the editor's value themselves.
    d_valChangedListener = e -> {
      if (d_comboSelLock.tryAcquire()) {
        updateValue();
        d_comboSelLock.release(); 
      }
    };
    
    // Shows each entry's tooltip on its row while the drop-down list is open.
    d_cbType.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Entry<?, ?> entry = d_entries.get(value);
        String tt = entry != null ? entry.tooltip : null;
        this.setToolTipText(tt);
        return comp;
      }
    });
    
    // A cleared selection, as set for the mixed state, shows the empty card; this listener ignores
    // the lock, so it also follows selections made by loadValue and by a revert.
    d_cbType.addActionListener(e -> {
      Object sel = d_cbType.getSelectedItem();
      if (sel == null)
        sel = TYPE_MIXED;
      showCard(sel);
    });
    
    // Switches editors when the user picks a key. The lock is held only for the synchronous part;
    // the real work is posted with invokeLater and must acquire the lock again, so if a load holds
    // it at that moment the switch is dropped.
    ActionListener vetoableActivateListener = e -> {
      if (!d_comboSelLock.tryAcquire())
        return;
      
      final Object sel = d_cbType.getSelectedItem();
      Entry<T,? extends T> entry = d_entries.get(sel);
      assert entry != null;
      
      //~ weird, but it works
      SwingUtilities.invokeLater(() -> {
        if (d_comboSelLock.tryAcquire()) {
          //TODO: consider not initializing when new value is null
          T newValue = entry.converter.apply(getValue());
          @SuppressWarnings("unchecked") //guaranteed ok by put() method type-safety
          IValEditor<T> setEditor = (IValEditor<T>)entry.editor;
          setEditor.setValue(newValue);
          
          //init is false => revert
          if (entry.init.getAsBoolean()) {
            updateValue();
            updateListeners(sel);
          } else
            selectOption(d_lastOpt);
  
          d_comboSelLock.release();
        }
      });
      d_comboSelLock.release();  
    };
    
    // Must be set before listeners are added and loadValue runs, as updateListeners removes the
    // listener from the entry of this key; at least one entry is required, since with none next()
    // throws NoSuchElementException.
    d_lastOpt = editors.size()>1 ? TYPE_MIXED : editors.iterator().next().key;
    d_cbType.addActionListener(vetoableActivateListener);
    
    // Lays out through add(GridBagHelper) below, which shows the combo only when there is more
    // than one entry.
    GridBagHelper gb = new GridBagHelper(this,false);
    this.add(gb);
    gb.finalizeRows();
    //need to call because value only fires if the value is different from old value
    loadValue(getValue());
  }

  @Override
  public void add(GridBagHelper gb) {
    if (d_entries.size()>1)
      addTwoComps(gb,true);
    else
      gb.addRow(new Object[]{d_editorPanel,1,1.0});
  }
  
  /**
   * Without the inline preference the combo and the editor panel share one row and fill stretches
   * the panel horizontally; with it the combo, a separator and the panel each take their own row
   * and fill is ignored.
   */
  public void addTwoComps(GridBagHelper gb, boolean fill) {
    if (!d_inlinePref) {
      if (fill)
        gb.addRow(new Object[]{d_cbType,GridBagHelper.Anchor.TOP,GridBagHelper.Fill.HORIZONTAL,d_editorPanel,GridBagHelper.Fill.HORIZONTAL});
      else
        gb.addRow(new Object[]{d_cbType,GridBagHelper.Anchor.TOP,GridBagHelper.Fill.HORIZONTAL,d_editorPanel});
    } else {
      gb.addRow(new Object[]{d_cbType});
      gb.addFilledRow(new JSeparator());
      gb.addRow(new Object[]{d_editorPanel,1.0,new int[]{2,1}});
    }
    
  }
  
  @Override
  public void setValue(T value) {
    super.setValue(value);
  }

  @Override
  protected T saveValue() {
    // A cleared selection, as in the mixed state, finds no entry in the map, so null is returned.
    Object sel = d_cbType.getSelectedItem();
    @SuppressWarnings("unchecked") //guaranteed ok by put() method type-safety
    Entry<T,T> entry = (Entry<T,T>)d_entries.get(sel);
    if (entry != null)
      return entry.editor.getValue();
    else
      return null;
  }
  
  @Override
  protected void loadValue(T value) {
    if (!d_comboSelLock.tryAcquire())
      return;
    // If no entry accepts the value, the previous option stays selected; a null value passes the
    // type check and goes to the first entry whose filter accepts null, which is the mixed entry
    // unless an earlier filter also accepts it.
    Object newOpt = d_lastOpt;
    outer:
    for (java.util.Map.Entry<Object,Entry<T,? extends T>> mentry : d_entries.entrySet()) {
      Entry<T,? extends T> entry = mentry.getValue();
      IValEditor<? extends T> editor = mentry.getValue().editor;
      
      //FIXME: this is NOT TYPESAFE; cast below is meant to guarantee type of T
      //containing arrays is NOT ok because could have contravariance violation (see AValEditor#type)
      if (value == null || editor.getType().isInstance(value)) {
        if (((Predicate)entry.filter).test(editor.getType().cast(value))) { 
          newOpt = mentry.getKey();
          break outer;
        }
      }
    }
    
    selectOption(newOpt);
    // The mixed card is shown directly, as selectOption only clears the combo for this key.
    if (newOpt.equals(TYPE_MIXED)) {
      showCard(TYPE_MIXED);
    }
    
    updateListeners(newOpt);
    
    d_comboSelLock.release();
  }
  
  private void selectOption(Object opt) {
    // The mixed state is shown as no selection at all, since its key is not in the combo.
    if (opt.equals(TYPE_MIXED)) {
      d_cbType.setSelectedIndex(-1);
    } else {
      ((guiComboBox<?>)d_cbType).setSelectedItem(opt);
    }
  }
  
  private void updateListeners(Object newOpt) {
    //FIXME: when opt=<mixed>, is it unmodifiable?
    d_entries.get(d_lastOpt).editor.removeValueListener(d_valChangedListener);
    Entry<T,? extends T> entry = d_entries.get(newOpt);
    @SuppressWarnings("unchecked") //guaranteed ok by put method type-safety
    IValEditor<T> setEditor = (IValEditor<T>)entry.editor;
    setEditor.setValue(entry.converter.apply(getValue()));
    entry.editor.addValueListener(d_valChangedListener);
    d_lastOpt = newOpt;
  }
  
  private void showCard(Object sel) {
    d_cards.show(d_editorPanel, sel.toString());
    Entry<?,?> entry = d_entries.get(sel);
    String tt = entry != null ? entry.tooltip : null;
    d_cbType.setToolTipText(tt); //the combo renderer doesn't set the tooltip on the combo box itself
    // Dialogs and other non-Frame windows are repacked later so they fit the newly shown card;
    // frames keep their size.
    Window window = SwingUtilities.windowForComponent(this);
    if (window != null && !(window instanceof Frame))
      EventQueue.invokeLater(() -> window.pack()); //need to pack host window to resize it
  }
  
  @Override
  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    d_cbType.setEnabled(enable);
    d_editorPanel.setEnabled(enable);
  }
  
  public guiComboBox<Object> getComboBox() {
    return d_cbType;
  }
  
  public guiPanel getEditor() {
    return d_editorPanel;
  }
  
  //keys must be unique
  //filters are applied (init of entries is done too)
  public static class Entry<T,T2 extends T> {
    public final Object key;
    public final String tooltip;
    public final IValEditor<T2> editor;
    /**
     * Tested by loadValue to decide whether this entry claims a value of its editor's type.
     */
    public final Predicate<T2> filter;
    /**
     * Applied to the current value whenever this entry becomes active, giving the value its editor
     * starts with.
     */
    public final Function<T,T2> converter;
    public final BooleanSupplier init; //if false after converting, the selection is reverted
    
    public Entry(Object key, String tooltip, IValEditor<T2> editor, Predicate<T2> filter, BooleanSupplier init, Function<T,T2> converter) {
      this.key = key;
      this.tooltip = tooltip;
      this.editor = editor;
      this.filter = filter;
      this.converter = converter;
      this.init = init;
    }
  }
  
  /**
   * Editor for the mixed state: it shows nothing and just keeps whatever value is set on it.
   */
  public static class EmptyEditor<T> extends guiPanel implements IValEditor<T> {
    private final Class<T> d_type;
    private T d_val;
    
    public EmptyEditor(Class<T> type) { 
      d_type = type;
    }
    
    @Override
    public void add(GridBagHelper gb) {
      
    }

    @Override
    public Class<T> getType() {
      return d_type;
    }

    @Override
    public JComponent getComponent() {
      return this; //could ret null but nicer this way
    }

    @Override
    public T getValue() {
      return d_val;
    }

    @Override
    public void setValue(T value) {
      d_val = value;
    }
  }
  
  /**
   * Sizes the panel to the card on display instead of the largest card, so switching to a small
   * editor lets the host window shrink when repacked.
   */
  private static class ResizeableCardLayout extends CardLayout {
    @Override
    public Dimension preferredLayoutSize(Container parent) {
      Component current = findCurrentComponent(parent);
      if (current != null) {
        Insets insets = parent.getInsets();
        Dimension pref = current.getPreferredSize();
        // Example: a 200x40 card in a panel with 5-pixel insets on every side gives a preferred
        // size of 210x50.
        pref.width += insets.left + insets.right;
        pref.height += insets.top + insets.bottom;
        return pref;
      }
      return super.preferredLayoutSize( parent );
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      return preferredLayoutSize(parent);
    }

    /**
     * CardLayout leaves only the shown card visible, so the first visible child is the current
     * card; with none visible the default sizing is used.
     */
    public Component findCurrentComponent(Container parent) {
      for (Component comp : parent.getComponents()) {
        if (comp.isVisible())
          return comp;
      }
      return null;
    }
  }
}
