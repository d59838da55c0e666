/*
 * Checks by reflection that SWT can be loaded and that the chart provider class offers the
 * expected export methods, printing a report rather than exporting anything. main builds a Display
 * and then a Shell only through reflection, so this class compiles without SWT on the classpath.
 * It then runs verifyExportImplementation, prints steps for a manual check, and disposes the shell
 * and then the display. If an SWT class is missing, main prints a classpath hint; any other
 * failure prints a stack trace.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import java.io.File;

/**
 * Standalone test for export functionality.
 */
public class StandaloneExportTest {
    public static void main(String[] args) {
        try {
            // Load SWT classes
            Class<?> displayClass = Class.forName("org.eclipse.swt.widgets.Display");
            Class<?> shellClass = Class.forName("org.eclipse.swt.widgets.Shell");
            Class.forName("org.eclipse.swt.SWT");
            
            // Create display and shell
            Object display = displayClass.getConstructor().newInstance();
            // The Shell constructor takes the Display, so the display must exist first; the shell
            // is titled and sized but never opened.
            Object shell = shellClass.getConstructor(displayClass).newInstance(display);
            shellClass.getMethod("setText", String.class).invoke(shell, "Export Test - Standalone");
            shellClass.getMethod("setSize", int.class, int.class).invoke(shell, 600, 400);
            
            System.out.println("================================================");
            System.out.println("Standalone Export Test");
            System.out.println("================================================");
            System.out.println();
            
            // Check if classes exist
            verifyExportImplementation();
            
            System.out.println();
            System.out.println("To properly test exports visually:");
            System.out.println("1. Run the application with: ./bin/run-app.sh");
            System.out.println("2. Create any chart in the application");
            System.out.println("3. Right-click on the chart");
            System.out.println("4. Try the export options from the context menu");
            
            // Clean up
            shellClass.getMethod("dispose").invoke(shell);
            // The display is released only after its shell, the reverse of the order they were
            // created in.
            displayClass.getMethod("dispose").invoke(display);
            
        } catch (ClassNotFoundException e) {
            System.err.println("SWT classes not found. Please add SWT JAR to classpath.");
            System.err.println("For IDEA: File -> Project Structure -> Libraries -> Add SWT JAR");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void verifyExportImplementation() {
        System.out.println("Verifying export implementation classes exist...");
        
        try {
            // Check if SWTChartProvider exists
            Class<?> swtProvider = Class.forName("com.peltanor.loadcompare.ui.charts.swtchart.SWTChartProvider");
            System.out.println("✓ SWTChartProvider found");
            
            // Check if export methods exist
            String[] methodsToCheck = {"exportToPNG", "exportToJPEG", "exportToSVG", "copyToClipboard"};
            for (String method : methodsToCheck) {
                try {
                    // Each name is looked up with a (String, int, int) signature through
                    // getMethod, which finds public methods only, so a non-public method is
                    // reported as missing.
                    swtProvider.getMethod(method, String.class, int.class, int.class);
                    System.out.println("  ✓ " + method + " method exists");
                } catch (NoSuchMethodException e) {
                    // copyToClipboard may also exist without parameters
                    if (method.equals("copyToClipboard")) {
                        // Only copyToClipboard gets a second lookup with no parameters; the other
                        // three names go straight to the missing mark.
                        try {
                            swtProvider.getMethod(method);
                            System.out.println("  ✓ " + method + " method exists");
                        } catch (NoSuchMethodException e2) {
                            System.out.println("  ✗ " + method + " method missing");
                        }
                    } else {
                        System.out.println("  ✗ " + method + " method missing");
                    }
                }
            }
            
            // Check test result directory
            java.io.File testDir = new java.io.File(System.getProperty("java.io.tmpdir"), "wploadcompare-export-test");
            // mkdirs returns false when the directory already exists, so exists() is checked too;
            // if both are false, the file paths are not printed.
            if (testDir.mkdirs() || testDir.exists()) {
                System.out.println("✓ Export directory ready: " + testDir.getAbsolutePath());
                
                // These files are only named for the report; nothing is written to them.
                java.io.File pngFile = new java.io.File(testDir, "chart.png");
                java.io.File jpgFile = new java.io.File(testDir, "chart.jpg");
                
                System.out.println();
                System.out.println("Export files would be created at:");
                System.out.println("  - PNG: " + pngFile.getAbsolutePath());
                System.out.println("  - JPEG: " + jpgFile.getAbsolutePath());
            }
            
        } catch (ClassNotFoundException e) {
            // A missing provider class skips both the method checks and the directory check.
            System.err.println("✗ SWTChartProvider not found");
        }
    }
}
