/*
 * Loads the VTK native libraries into the running JVM through System.loadLibrary, which resolves
 * each name against java.library.path rather than against any folder given here. discoverLoadOrder
 * finds a working order by retrying a folder's DLL names until no more succeed, and prints each
 * success as a ready-to-paste loadLibrary line. loadReq and loadAll load fixed name lists in a set
 * order and stop at the first failure. main loads the same sixteen names as loadReq, then tries to
 * create instances of several vtk classes, reporting LOADED or ERROR for each step without
 * stopping. The methods share no fields; only the JVM's set of loaded libraries carries over
 * between calls.
 */
package inferno.io.fdsout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Class used to try to get the weird VTK-libraries to load.
 */
public class VtkLibLoader {
    
    /**
     * Try loading all DLL files from a folder in any order. Keep a list of
     * failed DLLs and try loading them again until all have been loaded, or
     * until none of the remaining ones loads.
     */
    public static void discoverLoadOrder(File vtkFolder) {
        // listFiles returns null when the path is not a readable directory, which is why the
        // result is null-checked below; the order of the returned files is not specified, so the
        // starting order of the queue is arbitrary.
        File[] files = vtkFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The match is on the lowercased name ending in "dll", so both "A.DLL" and "a.dll"
                // pass the filter.
                return name.toLowerCase().endsWith("dll");
            }
        });
        // A null listing becomes an empty queue, so the loop below does nothing and the method
        // returns quietly.
        Deque<File> allDlls = files != null ? 
                new ArrayDeque<>(Arrays.asList(files)) : new ArrayDeque<>();
        
        // The loop ends when every queued file has loaded, or when every remaining file has failed
        // once since the last successful load. Each pass takes one file from the front of the queue.
        int failedInRow = 0;
        // Example with queue [B, A] where B only loads after A: B fails (failedInRow 1 < size 2)
        // and goes to the back, A loads and resets the count to 0, B loads, and the queue is
        // empty. If both kept failing, failedInRow would reach 2, equal to the size, and the loop
        // would stop with both left unloaded and nothing printed for them.
        while (!allDlls.isEmpty() && failedInRow < allDlls.size()) {
            File dllFile = allDlls.removeFirst();
            try {
                // Strips ".dll" to get the base name loadLibrary expects, since the platform adds
                // the extension back when mapping the name to a file; for example
                // "vtkCommonCore-6.3.dll" gives "vtkCommonCore-6.3".
                String baseName = dllFile.getName().replace(".dll", "");
                // Only UnsatisfiedLinkError is caught below; any other error thrown here leaves
                // the method at once.
                System.loadLibrary(baseName);
                // The printed text is Java source, so a successful order can be copied straight
                // into a fixed loader such as loadAll.
                System.out.println("System.loadLibrary(\"" + baseName + "\");");
                // A success may have supplied what earlier failures lacked, so the failure streak
                // starts over and every file still queued gets another try.
                failedInRow = 0;
            } catch (UnsatisfiedLinkError e) {
                // The failed file goes to the back so all the others are tried before it comes
                // round again.
                allDlls.addLast(dllFile);
                failedInRow++;
            }
        }
    }
    
    /**
     * Loads a fixed list of sixteen VTK libraries and prints the elapsed time; the first library
     * that cannot be loaded ends the method with its error, leaving later ones unloaded and the
     * timing line unprinted.
     */
    public static void loadReq() {
        // Each name is passed to loadLibrary exactly as written and in this order: names ending in
        // -6.3 carry a version suffix, names ending in Java have none.
        String[] libs = new String[] {
                "vtksys-6.3",
                "vtkCommonCore-6.3",
                "vtkWrappingJava-6.3",
                "vtkCommonCoreJava",
                "vtkCommonMisc-6.3",
                "vtkCommonSystem-6.3",
                "vtkCommonMath-6.3",
                "vtkCommonMathJava",
                "vtkCommonTransforms-6.3",
                "vtkCommonTransformsJava",
                "vtkCommonDataModel-6.3",
                "vtkCommonDataModelJava",
                "vtkCommonExecutionModel-6.3",
                "vtkCommonExecutionModelJava",
                "vtkFiltersCore-6.3",
                "vtkFiltersCoreJava"
        };
        System.out.println("Loading VTK libs...");
        // Only the difference between two nanoTime readings has meaning, not the value itself.
        long t = System.nanoTime();
        for (String lib : libs) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable e) {
                // The catch passes the same throwable on unchanged, so a failure behaves exactly
                // as if there were no try block.
                throw e;
            }
        }
        // Converts nanoseconds to seconds; for example 1,234,000,000 ns gives 1.234, printed with
        // three decimals as "Done (1.234 s)".
        double dt = (System.nanoTime() - t)/1e9;
        System.out.printf("Done (%.3f s)%n", dt);
    }
    
    /**
     * Loads a longer fixed list of VTK native and Java-wrapper libraries, one call each in a set
     * order. With no error handling, the first UnsatisfiedLinkError ends the method and leaves
     * every later library unloaded; lines printed by discoverLoadOrder can be used to rebuild this
     * order.
     */
    public static void loadAll() {
        System.loadLibrary("vtkalglib-6.3");
        System.loadLibrary("vtkDICOMParser-6.3");
        System.loadLibrary("vtkexpat-6.3");
        System.loadLibrary("vtkjpeg-6.3");
        System.loadLibrary("vtkjsoncpp-6.3");
        System.loadLibrary("vtkoggtheora-6.3");
        System.loadLibrary("vtkproj4-6.3");
        System.loadLibrary("vtksys-6.3");
        System.loadLibrary("vtkverdict-6.3");
        System.loadLibrary("vtkzlib-6.3");
        System.loadLibrary("vtkCommonCore-6.3");
        System.loadLibrary("vtkCommonMath-6.3");
        System.loadLibrary("vtkCommonMisc-6.3");
        System.loadLibrary("vtkCommonSystem-6.3");
        System.loadLibrary("vtkCommonTransforms-6.3");
        System.loadLibrary("vtkfreetype-6.3");
        System.loadLibrary("vtkftgl-6.3");
        System.loadLibrary("vtkhdf5-6.3");
        System.loadLibrary("vtkhdf5_hl-6.3");
        System.loadLibrary("vtklibxml2-6.3");
        System.loadLibrary("vtkmetaio-6.3");
        System.loadLibrary("vtkNetCDF-6.3");
        System.loadLibrary("vtkNetCDF_cxx-6.3");
        System.loadLibrary("vtkpng-6.3");
        System.loadLibrary("vtktiff-6.3");
        // vtkWrappingJava-6.3 is loaded before vtkCommonCoreJava, the first Java-suffixed name in
        // this list, matching its position in loadReq.
        System.loadLibrary("vtkWrappingJava-6.3");
        System.loadLibrary("vtkCommonColor-6.3");
        System.loadLibrary("vtkCommonCoreJava");
        System.loadLibrary("vtkCommonDataModel-6.3");
        System.loadLibrary("vtkCommonExecutionModel-6.3");
        System.loadLibrary("vtkCommonExecutionModelJava");
        System.loadLibrary("vtkCommonMathJava");
        System.loadLibrary("vtkCommonMiscJava");
        System.loadLibrary("vtkCommonSystemJava");
        System.loadLibrary("vtkCommonTransformsJava");
        System.loadLibrary("vtkexoIIc-6.3");
        System.loadLibrary("vtkFiltersCore-6.3");
        System.loadLibrary("vtkFiltersGeometry-6.3");
        System.loadLibrary("vtkFiltersGeometryJava");
        System.loadLibrary("vtkFiltersHyperTree-6.3");
        System.loadLibrary("vtkFiltersProgrammable-6.3");
        System.loadLibrary("vtkFiltersProgrammableJava");
        System.loadLibrary("vtkFiltersSelection-6.3");
        System.loadLibrary("vtkFiltersSelectionJava");
        System.loadLibrary("vtkFiltersVerdict-6.3");
        System.loadLibrary("vtkFiltersVerdictJava");
        System.loadLibrary("vtkgl2ps-6.3");
        System.loadLibrary("vtkImagingCore-6.3");
        System.loadLibrary("vtkImagingFourier-6.3");
        System.loadLibrary("vtkImagingHybrid-6.3");
        System.loadLibrary("vtkImagingHybridJava");
        System.loadLibrary("vtkImagingMath-6.3");
        System.loadLibrary("vtkImagingMathJava");
        System.loadLibrary("vtkImagingSources-6.3");
        System.loadLibrary("vtkImagingSourcesJava");
        System.loadLibrary("vtkImagingStatistics-6.3");
        System.loadLibrary("vtkImagingStatisticsJava");
        System.loadLibrary("vtkIOCore-6.3");
        System.loadLibrary("vtkIOCoreJava");
        System.loadLibrary("vtkIOEnSight-6.3");
        System.loadLibrary("vtkIOEnSightJava");
        System.loadLibrary("vtkIOGeometry-6.3");
        System.loadLibrary("vtkIOGeometryJava");
        System.loadLibrary("vtkIOImage-6.3");
        System.loadLibrary("vtkIOImageJava");
        System.loadLibrary("vtkIOLegacy-6.3");
        System.loadLibrary("vtkIOLegacyJava");
        System.loadLibrary("vtkIOMovie-6.3");
        System.loadLibrary("vtkIOMovieJava");
        System.loadLibrary("vtkIONetCDF-6.3");
        System.loadLibrary("vtkIONetCDFJava");
        System.loadLibrary("vtkIOPLY-6.3");
        System.loadLibrary("vtkIOPLYJava");
        System.loadLibrary("vtkIOSQL-6.3");
        System.loadLibrary("vtkIOSQLJava");
        System.loadLibrary("vtkIOVideo-6.3");
        System.loadLibrary("vtkIOVideoJava");
        System.loadLibrary("vtkIOXMLParser-6.3");
        System.loadLibrary("vtkIOXMLParserJava");
        System.loadLibrary("vtkParallelCore-6.3");
        System.loadLibrary("vtkParallelCoreJava");
        System.loadLibrary("vtkCommonColorJava");
        System.loadLibrary("vtkCommonComputationalGeometry-6.3");
        System.loadLibrary("vtkCommonDataModelJava");
        System.loadLibrary("vtkFiltersAMR-6.3");
        System.loadLibrary("vtkFiltersAMRJava");
        System.loadLibrary("vtkFiltersCoreJava");
        System.loadLibrary("vtkFiltersGeneral-6.3");
        System.loadLibrary("vtkFiltersGeneralJava");
        System.loadLibrary("vtkFiltersHyperTreeJava");
        System.loadLibrary("vtkFiltersSMP-6.3");
        System.loadLibrary("vtkFiltersSMPJava");
        System.loadLibrary("vtkFiltersSources-6.3");
        System.loadLibrary("vtkFiltersSourcesJava");
        System.loadLibrary("vtkFiltersStatistics-6.3");
        System.loadLibrary("vtkFiltersStatisticsJava");
        System.loadLibrary("vtkFiltersTexture-6.3");
        System.loadLibrary("vtkFiltersTextureJava");
        System.loadLibrary("vtkImagingColor-6.3");
        System.loadLibrary("vtkImagingCoreJava");
        System.loadLibrary("vtkImagingFourierJava");
        System.loadLibrary("vtkImagingGeneral-6.3");
        System.loadLibrary("vtkImagingGeneralJava");
        System.loadLibrary("vtkImagingMorphological-6.3");
        System.loadLibrary("vtkImagingMorphologicalJava");
        System.loadLibrary("vtkImagingStencil-6.3");
        System.loadLibrary("vtkImagingStencilJava");
        System.loadLibrary("vtkIOAMR-6.3");
        System.loadLibrary("vtkIOAMRJava");
        System.loadLibrary("vtkIOExodus-6.3");
        System.loadLibrary("vtkIOExodusJava");
        System.loadLibrary("vtkIOLSDyna-6.3");
        System.loadLibrary("vtkIOLSDynaJava");
        System.loadLibrary("vtkIOXML-6.3");
        System.loadLibrary("vtkIOXMLJava");
        System.loadLibrary("vtkCommonComputationalGeometryJava");
        System.loadLibrary("vtkFiltersExtraction-6.3");
        System.loadLibrary("vtkFiltersExtractionJava");
        System.loadLibrary("vtkFiltersFlowPaths-6.3");
        System.loadLibrary("vtkFiltersFlowPathsJava");
        System.loadLibrary("vtkFiltersGeneric-6.3");
        System.loadLibrary("vtkFiltersGenericJava");
        System.loadLibrary("vtkFiltersImaging-6.3");
        System.loadLibrary("vtkFiltersImagingJava");
        System.loadLibrary("vtkFiltersModeling-6.3");
        System.loadLibrary("vtkFiltersModelingJava");
        System.loadLibrary("vtkImagingColorJava");
        System.loadLibrary("vtkInfovisCore-6.3");
        System.loadLibrary("vtkInfovisCoreJava");
        System.loadLibrary("vtkInfovisLayout-6.3");
        System.loadLibrary("vtkInfovisLayoutJava");
        System.loadLibrary("vtkIOInfovis-6.3");
        System.loadLibrary("vtkIOInfovisJava");
        System.loadLibrary("vtkIOParallelXML-6.3");
        System.loadLibrary("vtkIOParallelXMLJava");
        System.loadLibrary("vtkRenderingCore-6.3");
        System.loadLibrary("vtkRenderingCoreJava");
        System.loadLibrary("vtkRenderingFreeType-6.3");
        System.loadLibrary("vtkRenderingFreeTypeJava");
        System.loadLibrary("vtkRenderingImage-6.3");
        System.loadLibrary("vtkRenderingImageJava");
        System.loadLibrary("vtkRenderingLabel-6.3");
        System.loadLibrary("vtkRenderingLabelJava");
        System.loadLibrary("vtkRenderingLOD-6.3");
        System.loadLibrary("vtkRenderingLODJava");
        System.loadLibrary("vtkRenderingOpenGL-6.3");
        System.loadLibrary("vtkRenderingOpenGLJava");
        System.loadLibrary("vtkRenderingVolume-6.3");
        System.loadLibrary("vtkRenderingVolumeJava");
        System.loadLibrary("vtkRenderingVolumeOpenGL-6.3");
        System.loadLibrary("vtkRenderingVolumeOpenGLJava");
        System.loadLibrary("vtkViewsCore-6.3");
        System.loadLibrary("vtkViewsCoreJava");
        System.loadLibrary("vtkDomainsChemistry-6.3");
        System.loadLibrary("vtkDomainsChemistryJava");
        System.loadLibrary("vtkFiltersHybrid-6.3");
        System.loadLibrary("vtkFiltersHybridJava");
        System.loadLibrary("vtkFiltersParallel-6.3");
        System.loadLibrary("vtkFiltersParallelImaging-6.3");
        System.loadLibrary("vtkFiltersParallelJava");
        System.loadLibrary("vtkInteractionStyle-6.3");
        System.loadLibrary("vtkInteractionStyleJava");
        System.loadLibrary("vtkIOImport-6.3");
        System.loadLibrary("vtkIOImportJava");
        System.loadLibrary("vtkIOMINC-6.3");
        System.loadLibrary("vtkIOMINCJava");
        System.loadLibrary("vtkIOParallel-6.3");
        System.loadLibrary("vtkIOParallelJava");
        System.loadLibrary("vtkRenderingAnnotation-6.3");
        System.loadLibrary("vtkRenderingAnnotationJava");
        System.loadLibrary("vtkRenderingContext2D-6.3");
        System.loadLibrary("vtkRenderingContext2DJava");
        System.loadLibrary("vtkRenderingContextOpenGL-6.3");
        System.loadLibrary("vtkRenderingContextOpenGLJava");
        System.loadLibrary("vtkRenderingGL2PS-6.3");
        System.loadLibrary("vtkRenderingGL2PSJava");
        System.loadLibrary("vtkRenderingLIC-6.3");
        System.loadLibrary("vtkRenderingLICJava");
        System.loadLibrary("vtkViewsContext2D-6.3");
        System.loadLibrary("vtkViewsContext2DJava");
        System.loadLibrary("vtkChartsCore-6.3");
        System.loadLibrary("vtkChartsCoreJava");
        System.loadLibrary("vtkFiltersParallelImagingJava");
        System.loadLibrary("vtkInteractionWidgets-6.3");
        System.loadLibrary("vtkInteractionWidgetsJava");
        System.loadLibrary("vtkIOExport-6.3");
        System.loadLibrary("vtkIOExportJava");
        System.loadLibrary("vtkViewsInfovis-6.3");
        System.loadLibrary("vtkViewsInfovisJava");
        System.loadLibrary("vtkGeovisCore-6.3");
        System.loadLibrary("vtkGeovisCoreJava");
        System.loadLibrary("vtkInteractionImage-6.3");
        System.loadLibrary("vtkInteractionImageJava");
    }
    
    /**
     * Diagnostic entry point: loads each library and then each class, printing one LOADED or ERROR
     * line per item, and keeps going after every failure so a single run shows the state of all of
     * them.
     */
    public static void main(String[] args) {
        // Same names and order as the list in loadReq; the two arrays are separate, so editing one
        // does not change the other.
        String[] libs = new String[] {
              "vtksys-6.3",
              "vtkCommonCore-6.3",
              "vtkWrappingJava-6.3",
              "vtkCommonCoreJava",
              "vtkCommonMisc-6.3",
              "vtkCommonSystem-6.3",
              "vtkCommonMath-6.3",
              "vtkCommonMathJava",
              "vtkCommonTransforms-6.3",
              "vtkCommonTransformsJava",
              "vtkCommonDataModel-6.3",
              "vtkCommonDataModelJava",
              "vtkCommonExecutionModel-6.3",
              "vtkCommonExecutionModelJava",
              "vtkFiltersCore-6.3",
              "vtkFiltersCoreJava"
        };
        // Fully qualified names for Class.forName; each class is loaded and then instantiated, so
        // it only counts as LOADED if its no-argument constructor also completes.
        String[] clazzes = new String[] {
                "vtk.vtkDataObject",
                "vtk.vtkFloatArray",
                "vtk.vtkMultiPieceDataSet",
                "vtk.vtkRectilinearGrid",
                "vtk.vtkCompositeDataProbeFilter",
                "vtk.vtkDataArray",
                "vtk.vtkDataObject",
                "vtk.vtkDataSet",
                "vtk.vtkPoints",
                "vtk.vtkUnstructuredGrid"
        };
        for (String lib : libs) {
            try {
                // print leaves the line open so the LOADED or ERROR word ends up on the same line
                // as the library name.
                System.out.print("Loading library \"" + lib + "\"...");
                System.loadLibrary(lib);
                System.out.println("LOADED");
            } catch (Throwable e) {
                // Catching Throwable rather than Exception is what lets a missing library, which
                // raises the Error UnsatisfiedLinkError, be reported and skipped; the error's
                // message is dropped, so only the outcome is shown.
                System.out.println("ERROR");
            }
        }
        // A blank line separates the library results from the class results.
        System.out.println();
        for (String clazz : clazzes) {
            try {
                System.out.print("Loading class \"" + clazz + "\"...");
                // Class.forName with a single argument also runs the class's static initializer,
                // so a failure there is reported as ERROR as well.
                Class<?> c = Class.forName(clazz);
                // newInstance calls the public no-argument constructor; a missing such
                // constructor, or anything it throws, lands in the catch below.
                c.newInstance();
                System.out.println("LOADED");
            } catch (Throwable e) {
                // Every kind of failure, from ClassNotFoundException to a link error in the
                // class's native code, is reported the same way.
                System.out.println("ERROR");
            }
        }
    }

}
