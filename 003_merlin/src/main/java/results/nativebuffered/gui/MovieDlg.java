/*
 * Provides a modal dialog for movie-export settings: compressor, size and framerate preset,
 * playback speed, time range, level of detail and whether to watch the result. MovieDlg only hosts
 * a MoviePnl and forwards load and save to it. The panel copies a property set into its widgets in
 * load, writes widget values back in save, and checks them in validateData. Choosing a quality
 * preset fills width, height and framerate and hides those fields, while CUSTOM shows them. After
 * each preset or compressor change the enclosing window is re-packed.
 */
package results.nativebuffered.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.Intl;

import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLBtn;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.video.VideoCompressorDlg;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.TypedProp;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

public class MovieDlg extends guiDialog{
    
    private final MoviePnl d_pnl;
    
    /**
     * Builds the panel from the caller's compressor list, window-size supplier and time bounds,
     * and makes it fill the dialog's content pane.
     */
    public MovieDlg(Window parent, String title,
                      IVideoCompressors.Type videoType, List<IVideoCompressor> compressors,
                      Supplier<Dimension> windowSize,
                      IUnitSrc timeUnitSrc, UnitDouble minTime, UnitDouble maxTime){
      super(parent, title, 9);
      
      d_pnl = new MoviePnl(videoType, compressors, windowSize, timeUnitSrc, minTime, maxTime);
      
      getDialogPane().setLayout(new BorderLayout());
      getDialogPane().add(d_pnl, BorderLayout.CENTER);
    }
    
    /**
     * Fills the panel's widgets from props; see MoviePnl.load.
     */
    public void load(IPropertySet props){
      d_pnl.load(props);
    }
    
    /**
     * Writes the panel's widget values into props; see MoviePnl.save.
     */
    public void save(IPropertySet props){
      d_pnl.save(props);
    }
    
    
    /**
     * Holds the movie settings widgets plus the selected compressor, which has no widget of its
     * own and is kept in d_compressor.
     */
    public static class MoviePnl extends guiPanel{
       
      /**
       * Dimensionless unit labelled as frames, divided by seconds, so framerates are stored as
       * frames per second.
       */
      private final static Unit FPS_UNIT = Unit.ONE.label(Intl.intl("frames")).divide(SI.SECOND);
      
      /**
       * Property keys with their defaults: size defaults to the 1080p30 preset and framerate to 30
       * frames per second. SIZE, LOD and WATCH_WHEN_FINISHED use the same numeric keys as
       * ScreenshotPnl's SIZE, LOD and VIEW_WHEN_FINISHED.
       */
      public final static TypedProp<IVideoCompressor> COMPRESSOR = new TypedProp<>(622474, IVideoCompressor.class);
      public final static TypedProp<Dimension> SIZE = new TypedProp<>(1017850, Quality.HD_1080p30.size);
      public final static TypedProp<UnitDouble> FRAMERATE = new TypedProp<>(11110219, new UnitDouble(30.0, FPS_UNIT));
      public final static TypedProp<Double> SPEED = new TypedProp<>(17970303, 1.0);
      /**
       * Two-element array of start and end time, both zero seconds by default.
       */
      public final static TypedProp<UnitDouble[]> TRANGE = new TypedProp<>(159099567, new UnitDouble[]{new UnitDouble(0,SI.SECOND),new UnitDouble(0,SI.SECOND)});
      public final static TypedProp<Boolean> LOD = new TypedProp<>(4401551, false);
      public final static TypedProp<Boolean> WATCH_WHEN_FINISHED = new TypedProp<>(10060794, true);
      
      private final List<IVideoCompressor> d_compressors;
      private final HTMLBtn d_compressorBtn;
      private final guiComboBox<Quality> d_qualityCombo;
      private final ValueField<Integer> d_widthFld;
      private final ValueField<Integer> d_heightFld;
      private final ValueField<Double> d_frameRateFld;
      private final ValueField<Double> d_speedFld;
      private final ValueField<UnitDouble> d_tmin;
      private final ValueField<UnitDouble> d_tmax;
      private final guiCheckBox  d_lodCB;
      private final guiCheckBox  d_watchCB;
      
      /**
       * Current compressor choice, or null when none is chosen; validateData rejects null.
       */
      private IVideoCompressor d_compressor;
      
      public MoviePnl(IVideoCompressors.Type videoType, 
                      List<IVideoCompressor> compressors,
                      Supplier<Dimension> windowSize,
                      IUnitSrc timeUnitSrc, UnitDouble minTime, UnitDouble maxTime){
        
        d_compressor = compressors.isEmpty() ? null : compressors.iterator().next();
        d_compressors = compressors;
        d_compressorBtn = new HTMLBtn("");
        // Opens a chooser preloaded with the current compressor. Only a result of 1 from doModal
        // replaces it, marks the panel modified and refreshes the button label.
        d_compressorBtn.addActionListener(e -> {
          VideoCompressorDlg cdlg = new VideoCompressorDlg(SwingUtilities.getWindowAncestor(MoviePnl.this), Intl.intl("Choose Video Compressor"), videoType, compressors, true);
          cdlg.load(d_compressor);
          if(cdlg.doModal()==1){
            d_compressor = cdlg.save();
            setModified(true);
            syncCompressor();
          }
        });
        
        d_qualityCombo = new guiComboBox<>(Quality.values());
        // Shows each preset by its description, e.g. "1080p 30fps (1920x1080)", rather than its
        // enum name.
        d_qualityCombo.setRenderer(new DefaultListCellRenderer(){
          @Override
          public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(((Quality)value).description);
            return this;
          }
        });
        // Width and height fields are range-checked above 0; frame rate and speed fields below use
        // the double form of the same check.
        d_widthFld = format(ValueFields.intFld(IntVR.above(0, false)));
        d_heightFld = format(ValueFields.intFld(IntVR.above(0, false)));
        JButton useWindowSizeBtn = new JButton(Intl.intl("Use window size"));
        // Copies the supplier's current window dimensions into the size fields. These fields are
        // visible only under the CUSTOM preset.
        useWindowSizeBtn.addActionListener(e -> {
          Dimension d = windowSize.get();
          d_widthFld.setValue(d.width);
          d_heightFld.setValue(d.height);
        });
        d_frameRateFld = format(ValueFields.doubleFld(DoubleVR.above(0.0, false)));
        // Ignores deselection events, so each preset change runs syncQuality once, on the newly
        // selected item.
        d_qualityCombo.addItemListener(e->{
          if(e.getStateChange()!=ItemEvent.SELECTED)
            return;
          syncQuality();
        });
        d_speedFld = format(ValueFields.doubleFld(DoubleVR.above(0.0, false)));
        // Both time fields take values in the unit given by timeUnitSrc and are bounded by minTime
        // and maxTime.
        d_tmin = format(ValueFields.udFld(timeUnitSrc, UnitDoubleVR.between(minTime, maxTime, true, true)));
        d_tmax = format(ValueFields.udFld(timeUnitSrc, UnitDoubleVR.between(minTime, maxTime, true, true)));
        d_lodCB = new guiCheckBox(Intl.intl("Enabled Level of Detail"));
        d_watchCB = new guiCheckBox(Intl.intl("Watch movie when finished"));
        
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Compressor:"), d_compressorBtn, 0);
        gb.addRow(Intl.intl("Quality:"), d_qualityCombo, 0);
        // Rows between beginGroup and endGroup form the "quality" group, which syncQuality shows
        // only for CUSTOM.
        gb.beginGroup("quality");
          gb.addRow(Intl.intl("Video Size:"), d_widthFld, "x", d_heightFld, Intl.intl("pixels"), useWindowSizeBtn);
          gb.addRow(Intl.intl("Framerate:"), d_frameRateFld, Intl.intl("frames/second"), 0);
        gb.endGroup();
        gb.addRow(Intl.intl("Speed:"), d_speedFld, "X", 0);
        gb.addRow(Intl.intl("Time Range:"), d_tmin, Intl.intl("to"), d_tmax);
        gb.addRow(d_lodCB, 0);
        gb.addRow(d_watchCB, 0);
        gb.finalizeRows();
        
        // Runs after finalizeRows, once the "quality" group has been laid out, so the initial
        // preset state is applied to it.
        sync();
      }
      
      private static <T> ValueField<T> format(ValueField<T> field){
        field.setColumns(6);
        return field;
      }
      
      /**
       * Brings both the preset group and the compressor label in line with current state.
       */
      private void sync(){
        syncQuality();
        syncCompressor();
      }
      
      /**
       * For a preset, overwrites width, height and framerate with its values, so the saved size
       * always matches the chosen preset. Under CUSTOM it leaves the user's values untouched.
       */
      private void syncQuality(){
        Quality res = (Quality)d_qualityCombo.getSelectedItem();
        boolean custom = res==Quality.CUSTOM;
        setGroupVisible("quality", custom);
        if(!custom){
          d_widthFld.setValue(res.size.width);
          d_heightFld.setValue(res.size.height);
          // Reads the preset's rate as a plain per-second number, e.g. 30.0 for HD_1080p30.
          d_frameRateFld.setValue(res.framerate.get(Unit.ONE.divide(SI.SECOND)));
        }
        repack();
      }
      /**
       * Re-packs the enclosing window so showing or hiding the group resizes it. It does nothing
       * while the panel has no window yet, as during construction.
       */
      private void repack(){
        Window parent = SwingUtilities.getWindowAncestor(this);
        if(parent!=null)
          parent.pack();
      }
      private void syncCompressor(){
        String desc = d_compressor!=null ? d_compressor.get(IVideoCompressor.DESCRIPTION) : Intl.intl("<none>");
        d_compressorBtn.setText(desc);
        repack();
      }
      
      /**
       * Fills every widget from props, then selects the preset matching the loaded size and
       * framerate.
       */
      public void load(IPropertySet props){
        d_compressor = props.get(COMPRESSOR);
        Dimension size = props.get(SIZE);
        d_widthFld.setValue(size.width);
        d_heightFld.setValue(size.height);
        UnitDouble framerate = props.get(FRAMERATE);
        d_frameRateFld.setValue(framerate.get(FPS_UNIT));
        // Element 0 is the start time and element 1 the end time, matching the order save writes.
        UnitDouble[] trange = props.get(TRANGE);
        d_tmin.setValue(trange[0]);
        d_tmax.setValue(trange[1]);
        d_lodCB.setSelected(props.get(LOD));
        d_watchCB.setSelected(props.get(WATCH_WHEN_FINISHED));
        d_speedFld.setValue(props.get(SPEED));
        
        // A loaded 1920x1080 at 30 fps selects HD_1080p30. 1920x1080 at 25 fps matches nothing and
        // selects CUSTOM, leaving the loaded values visible for editing.
        Quality preQual = Quality.get(size.width, size.height, framerate);
        d_qualityCombo.setSelectedItem(preQual);
        
        // Called explicitly because setSelectedItem fires no SELECTED event when the item is
        // unchanged, and the compressor label also needs refreshing.
        sync();
      }
      
      /**
       * Passes each current value to setIfNotDefault under its key. Size and framerate come from
       * the fields, whether they were typed or filled by a preset.
       */
      public void save(IPropertySet props){
        props.setIfNotDefault(COMPRESSOR, d_compressor);
        props.setIfNotDefault(SIZE, new Dimension(d_widthFld.getValue(), d_heightFld.getValue()));
        props.setIfNotDefault(FRAMERATE, new UnitDouble(d_frameRateFld.getValue(), FPS_UNIT));
        props.setIfNotDefault(TRANGE, new UnitDouble[]{d_tmin.getValue(), d_tmax.getValue()});
        props.setIfNotDefault(LOD, d_lodCB.isSelected());
        props.setIfNotDefault(WATCH_WHEN_FINISHED, d_watchCB.isSelected());
        props.setIfNotDefault(SPEED, d_speedFld.getValue());
      }
      
      /**
       * Checks in order: the base checks, a compressor is chosen, start is before end, and a
       * CUSTOM size is divisible by 4. It stops at the first failure.
       */
      @Override
      public boolean validateData(boolean showWarn, boolean allowModify){
        if(!super.validateData(showWarn, allowModify))
          return false;
        
        if(d_compressor==null){
          if(showWarn)
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("A compressor must be selected."), Intl.intl("No Compressor Selected"), JOptionPane.ERROR_MESSAGE);
          return false;
        }
        
        // A start equal to the end fails as well, since ge uses zero tolerance.
        if(d_tmin.getValue().ge(d_tmax.getValue(), 0.0)){
          if(showWarn)
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("The start time must be less than the end time."), Intl.intl("Time Range Invalid"), JOptionPane.ERROR_MESSAGE);
          if(allowModify)
            d_tmin.requestFocus();
          return false;
        }
        
        // Presets skip the divisibility check; all their sizes are already multiples of 4.
        if(d_qualityCombo.getSelectedItem()==Quality.CUSTOM){
          int width = d_widthFld.getValue();
          int height = d_heightFld.getValue();
          if(width%4!=0 || height%4!=0){
            // Without a prompt, allowModify decides: it either rounds silently (YES) or keeps the
            // size as is (NO).
            int sel;
            if(showWarn)
              sel = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Some compressors require that the video width and/or height be a\nmultiple of 4. Do you want the width and height to be rounded up\nto the nearest multiple of 4?"), Intl.intl("Possible Size Incompatibility"), JOptionPane.YES_NO_CANCEL_OPTION);
            else
              sel = allowModify ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
            // YES rounds both sides up, e.g. 1366x768 becomes 1368x768, and writes them back to
            // the fields. NO accepts the odd size. Cancel or closing the prompt fails validation.
            if(sel==JOptionPane.YES_OPTION){
              //round up to a multiple of 4
              width = roundNearestMultipleOf4(width);
              height = roundNearestMultipleOf4(height);
              d_widthFld.setValue(width);
              d_heightFld.setValue(height);
              System.out.printf("Setting resolution to %d x %d%n", width,height);
            }else if(sel==JOptionPane.NO_OPTION){
              //do nothing
            }else{
              return false;
            }
          }
        }
        
        return true;
      }
      
      /**
       * Size and framerate presets. CUSTOM carries a null size and framerate, so code reading them
       * must check for CUSTOM first.
       */
      private enum Quality{
        UHD_4kp60(Intl.intl("4k UHD 60fps"), 3840, 2160, 60.0),
        UHD_4kp30(Intl.intl("4k UHD 30fps"), 3840, 2160, 30.0),
        UHD_4kp24(Intl.intl("4k UHD 24fps"), 3840, 2160, 24.0),
        HD_1080p60(Intl.intl("1080p 60fps"), 1920, 1080, 60.0),
        HD_1080p30(Intl.intl("1080p 30fps"), 1920, 1080, 30.0),
        HD_1080p24(Intl.intl("1080p 24fps"), 1920, 1080, 24.0),
        HD_720p60(Intl.intl("720p 60fps"), 1280, 720, 60.0),
        HD_720p30(Intl.intl("720p 30fps"), 1280, 720, 30.0),
        HD_720p24(Intl.intl("720p 24fps"), 1280, 720, 24.0),
        SD_480p60(Intl.intl("480p 60fps"), 640, 480, 60.0),
        SD_480p30(Intl.intl("480p 30fps"), 640, 480, 30.0),
        SD_480p24(Intl.intl("480p 24fps"), 640, 480, 24.0),
        CUSTOM(Intl.intl("Custom"));
        
        public final String description;
        public final Dimension size;
        public final UnitDouble framerate;
        
        /**
         * Appends the pixel size to the translated label, e.g. "720p 24fps (1280x720)".
         */
        private Quality(String desc, int w, int h, double fps){
          description = String.format("%s (%dx%d)", desc,w,h);
          size = new Dimension(w, h);
          framerate = new UnitDouble(fps, FPS_UNIT);
        }
        
        private Quality(String label){
          description = label;
          size = null;
          framerate = null;
        }
        
        /**
         * Scans the presets in declaration order for an exact size match and a framerate within
         * 1e-9. CUSTOM is skipped through its null size and is the fallback when no preset
         * matches.
         */
        public static Quality get(int width, int height, UnitDouble framerate){
          for(Quality q : values())
            if(q.size!=null && q.size.width==width && q.size.height==height && q.framerate.epsilonEquals(framerate, 1e-9))
              return q;
          return CUSTOM;
        }
        
      }
      
    }
    
    //rounds up to the next multiple of 4
    private static int roundNearestMultipleOf4(int val){
      // E.g. 1366 gives 4*(341+1) = 1368, while 1920 is returned unchanged.
      if(val%4==0)
        return val;
      return 4*(val/4+1);
    }
    
}
