/*
 * Menu actions that open a 2D plot window for a simulation's per-room, per-door or
 * measurement-region CSV results. Each of the three hooks wraps a Results2DOp subclass that
 * supplies the CSV suffix, a mapping from the model's root path to its default results file, and
 * the plot mode to fall back on. run builds a Plot2dDlg with a CharsetMap for that suffix,
 * registers it with the app, tries to open the default file and shows the window at two-thirds of
 * the main frame's size. CharsetMap decides the encoding of a chosen CSV from the version recorded
 * in the model's matching results file.
 */
package merlin.actions;

import common.io.FileUtil;
import common.io.pfr.PFRFile;
import common.io.pfr.PFRReader;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.Plot2dDlg;
import merlin.gui.guiUtil;

import melvotra.util.TeciProps;

public class TimeHistoryPlots
   {
   public static final UIHook UI_HOOK_DOOR_FLOW = 
          new UIHook(new DoorFlow(),
                     Intl.intl("View Door &Flow Rates...") + ",-," + 
                       Intl.intl("View Door Flow Rates..."),
                     guiUtil.loadMerlinIcon("results2D16.gif"));

   public static final UIHook UI_HOOK_ROOM_USAGE = 
          new UIHook(new RoomUsage(),
                     Intl.intl("View Room &Usage...") + ",-," + 
                       Intl.intl("View Room Usage..."),
                     guiUtil.loadMerlinIcon("results2D16.gif"));

   public static final UIHook UI_HOOK_MEASUREMENT_REGIONS_RATES = 
          new UIHook(new MeasurementRegionsRate(),
                     Intl.intl("View Measurement Regions...") + ",-," + 
                       Intl.intl("View Measurement Regions..."),
                     guiUtil.loadMerlinIcon("results2D16.gif"));

   private static class Results2DOp extends AMerlinOp
      {
      /**
       * The suffix is used only by CharsetMap, to recover the model name from a CSV file name.
       */
      private final String d_fnSuffix;
      private final Function<File, File> d_fnMap;
      private final Function<Plot2dDlg, Plot2dDlg.IMode> d_modeMap;

      public Results2DOp(String fnSuffix,
                         Function<File, File> fnMap,
                         Function<Plot2dDlg, Plot2dDlg.IMode> modeMap)
         {
         d_fnSuffix = fnSuffix;
         d_fnMap = fnMap;
         d_modeMap = modeMap;
         }

      /**
       * The model path is reduced by InfernoUtil.rootFn to a root name in the same folder, which
       * d_fnMap turns into the results file; for RoomUsage that is FileUtil.getNodesFn(folder,
       * root). An unsaved model with no filename yields null.
       */
      private File getDefaultFile(MerlinData md)
         {
         if(md.filename != null)
            {
            File f = new File(md.filename);
            String rootFn = InfernoUtil.rootFn(f.getPath());
            return d_fnMap.apply(new File(f.getParentFile(), rootFn));
            }

         return null;
         }

      @Override
      public void run(MerlinApp app,
                      MerlinData md)
         {
         // Each run builds a new dialog, so several plot windows can be open at once.
         Plot2dDlg plotPanel = new Plot2dDlg(new CharsetMap(d_fnSuffix));

         app.addFrame(plotPanel);

         // Without a results file, or when it fails to load, the dialog opens in this plot's mode.
         File defaultFile = getDefaultFile(md);
         if(!plotPanel.open(app, md, defaultFile) || defaultFile == null)
            plotPanel.setMode(d_modeMap.apply(plotPanel));

         showDlg(app, plotPanel);
         }
      }

   private static class RoomUsage extends Results2DOp
      {
      public RoomUsage()
         {
         // Each subclass pairs a suffix with the FileUtil helper that names its default file and
         // with the plot mode used when nothing loads.
         super("_rooms.csv", f->FileUtil.getNodesFn(f.getParentFile(), f.getName()),
               dlg->dlg.getCountMode());
         }
      }

   private static class DoorFlow extends Results2DOp
      {
      public DoorFlow()
         {
         super("_doors.csv", f->FileUtil.getDoorsFn(f.getParentFile(), f.getName()),
               dlg->dlg.getFlowRateMode());
         }
      }

   private static class MeasurementRegionsRate extends Results2DOp
     {
     public MeasurementRegionsRate()
       {
       super("_measurement-regions.csv",
            f->FileUtil.getRegionsFn(f.getParentFile(), f.getName()),
            dlg->dlg.getVelocityMode());
       }
     }

   /** This function tells the Plot2dDlg what character encoding is valid
    *  for the file.
    *  
    *  <p>If the name doesn't end with the results suffix then UTF-8 is assumed</p>
    *  <p>If the matching .pfr file is older than V01 no charset is returned</p>
    */
   private static class CharsetMap implements Function<File, Optional<Charset>>
     {
     private final String d_suffix;
     public CharsetMap(String inputSuffix)
       {
       d_suffix = inputSuffix;
       }

     @Override
     public Optional<Charset> apply(File t)
       {
       String name = t.getName();
       // Example: "mall_doors.csv" with suffix "_doors.csv" gives model name "mall", whose results
       // file is looked up in the same folder through FileUtil.getResultsFn.
       if(name.endsWith(d_suffix))
         {
         String modelName = name.substring(0, name.length() - d_suffix.length());
         File pfrFile = FileUtil.getResultsFn(t.getParentFile(), modelName);
         if(pfrFile.exists())
           {
           try
             {
             TeciProps pfr = PFRReader.read(pfrFile);
             PFRFile.Version ver = PFRReader.getVersion(pfr);
             // Only this path returns an empty Optional; every other path, including a missing
             // results file, returns UTF-8.
             if(ver.compareTo(PFRFile.Version.V01) < 0)
               {
               return Optional.empty();
               }
             }
           catch(Throwable ex)
             {
             // Fall back to UTF-8
             }
           }
         }

       // Assume UTF-8 encoding is valid
       return Optional.of(StandardCharsets.UTF_8);
       }
     };

   private static void showDlg(MerlinApp app, Plot2dDlg plotPanel)
      {
      JFrame mainFrame = app.getMainFrame();
      // Integer arithmetic multiplies before dividing: a 1200x900 main frame gives an 800x600
      // dialog.
      plotPanel.setSize(mainFrame.getWidth() * 2 / 3,
                        mainFrame.getHeight() * 2 / 3);
      // Swing centres the dialog over the main frame.
      plotPanel.setLocationRelativeTo(app.getMainFrame());

      plotPanel.setVisible(true);
      }
   }
