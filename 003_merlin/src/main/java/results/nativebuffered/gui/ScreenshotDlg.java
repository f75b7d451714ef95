/*
 * Provides a modal dialog for screenshot settings: a size preset or custom size, level of detail,
 * and whether to view the result. ScreenshotDlg only hosts a ScreenshotPnl and forwards load and
 * save to it. The panel reads a property set into its widgets in load and writes the values back
 * in save. Choosing a preset fills width and height and hides those fields, while CUSTOM shows
 * them and re-packs the window.
 */
package results.nativebuffered.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import results.Intl;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TypedProp;

public class ScreenshotDlg extends guiDialog{
    
    private final ScreenshotPnl d_pnl;
    
    /**
     * Builds the panel around the window-size supplier and makes it fill the dialog's content
     * pane.
     */
    public ScreenshotDlg(Window parent, String title, Supplier<Dimension> windowSize){
      super(parent, title, 9);
      
      d_pnl = new ScreenshotPnl(windowSize);
      
      getDialogPane().setLayout(new BorderLayout());
      getDialogPane().add(d_pnl, BorderLayout.CENTER);
    }
    
    public void load(IPropertySet props){
      d_pnl.load(props);
    }
    
    public void save(IPropertySet props){
      d_pnl.save(props);
    }
    
    
    /**
     * Holds the screenshot settings widgets; size is the only value a preset controls.
     */
    public static class ScreenshotPnl extends guiPanel{
       
      /**
       * Property keys with their defaults: size defaults to 1920x1080, LOD to off and viewing to
       * on.
       */
      public final static TypedProp<Dimension> SIZE = new TypedProp<>(1017850, Quality.HD_1080.size);
      public final static TypedProp<Boolean> LOD = new TypedProp<>(4401551, false);
      public final static TypedProp<Boolean> VIEW_WHEN_FINISHED = new TypedProp<>(10060794, true);
      
      private final guiComboBox<Quality> d_qualityCombo;
      private final ValueField<Integer> d_widthFld;
      private final ValueField<Integer> d_heightFld;
      private final guiCheckBox  d_lodCB;
      private final guiCheckBox  d_watchCB;
      
      /**
       * Builds the widgets and layout, then applies the initially selected preset.
       */
      public ScreenshotPnl(Supplier<Dimension> windowSize){
        d_qualityCombo = new guiComboBox<>(Quality.values());
        d_qualityCombo.setRenderer(new DefaultListCellRenderer(){
          @Override
          public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(((Quality)value).description);
            return this;
          }
        });
        // Width and height fields are range-checked above 0.
        d_widthFld = format(ValueFields.intFld(IntVR.above(0, false)));
        d_heightFld = format(ValueFields.intFld(IntVR.above(0, false)));
        JButton useWindowSizeBtn = new JButton(Intl.intl("Use window size"));
        // Copies the supplier's current window dimensions into the size fields, which are visible
        // only under CUSTOM.
        useWindowSizeBtn.addActionListener(e -> {
          Dimension d = windowSize.get();
          d_widthFld.setValue(d.width);
          d_heightFld.setValue(d.height);
        });
        // Ignores deselection events, so each change runs syncQuality once, on the new item.
        d_qualityCombo.addItemListener(e->{
          if(e.getStateChange()!=ItemEvent.SELECTED)
            return;
          syncQuality();
        });
        d_lodCB = new guiCheckBox(Intl.intl("Enabled Level of Detail"));
        d_watchCB = new guiCheckBox(Intl.intl("View screenshot when finished"));
        
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Quality:"), d_qualityCombo, 0);
        // The size row forms the "quality" group, which syncQuality shows only for CUSTOM.
        gb.beginGroup("quality");
          gb.addRow(Intl.intl("Video Size:"), d_widthFld, "x", d_heightFld, Intl.intl("pixels"), useWindowSizeBtn);
        gb.endGroup();
        gb.addRow(d_lodCB, 0);
        gb.addRow(d_watchCB, 0);
        gb.finalizeRows();
        
        sync();
      }
      
      private static <T> ValueField<T> format(ValueField<T> field){
        field.setColumns(6);
        return field;
      }
      
      private void sync(){
        syncQuality();
      }
      
      /**
       * For a preset, overwrites width and height with its size, so saved values match the preset.
       * Under CUSTOM it keeps the typed values.
       */
      private void syncQuality(){
        Quality res = (Quality)d_qualityCombo.getSelectedItem();
        boolean custom = res==Quality.CUSTOM;
        setGroupVisible("quality", custom);
        if(!custom){
          d_widthFld.setValue(res.size.width);
          d_heightFld.setValue(res.size.height);
        }
        repack();
      }
      /**
       * Packs the enclosing window after a visibility change; it does nothing before the panel is
       * placed in a window.
       */
      private void repack(){
        Window parent = SwingUtilities.getWindowAncestor(this);
        if(parent!=null)
          parent.pack();
      }
      
      /**
       * Fills the widgets from props, then selects the preset whose size matches the loaded size.
       */
      public void load(IPropertySet props){
        Dimension size = props.get(SIZE);
        d_widthFld.setValue(size.width);
        d_heightFld.setValue(size.height);
        d_lodCB.setSelected(props.get(LOD));
        d_watchCB.setSelected(props.get(VIEW_WHEN_FINISHED));
        
        // 1280x720 selects HD_720, and 1366x768 matches nothing and selects CUSTOM.
        Quality preQual = Quality.get(size.width, size.height);
        d_qualityCombo.setSelectedItem(preQual);
        
        // Needed because setSelectedItem fires no SELECTED event when the item does not change.
        sync();
      }
      
      /**
       * Passes the field size and both check states to setIfNotDefault under their keys.
       */
      public void save(IPropertySet props){
        props.setIfNotDefault(SIZE, new Dimension(d_widthFld.getValue(), d_heightFld.getValue()));
        props.setIfNotDefault(LOD, d_lodCB.isSelected());
        props.setIfNotDefault(VIEW_WHEN_FINISHED, d_watchCB.isSelected());
      }
      
      /**
       * Size presets. CUSTOM has a null size and is chosen when no preset matches.
       */
      private enum Quality{
        UHD_4k(Intl.intl("4k UHD"), 3840, 2160),
        HD_1080(Intl.intl("HD 1080"), 1920, 1080),
        HD_720(Intl.intl("HD 720"), 1280, 720),
        SD_480(Intl.intl("SD 480"), 640, 480),
        CUSTOM(Intl.intl("Custom"));
        
        public final String description;
        public final Dimension size;
        
        private Quality(String desc, int w, int h){
          description = String.format("%s (%dx%d)", desc,w,h);
          size = new Dimension(w, h);
        }
        
        private Quality(String label){
          description = label;
          size = null;
        }
        
        /**
         * Returns the first preset in declaration order with exactly this width and height,
         * skipping CUSTOM through its null size, or CUSTOM if none matches.
         */
        public static Quality get(int width, int height){
          for(Quality q : values())
            if(q.size!=null && q.size.width==width && q.size.height==height)
              return q;
          return CUSTOM;
        }
        
      }
      
    }
    
}
