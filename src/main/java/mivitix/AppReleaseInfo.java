/*
 * Supplies fixed release and build details for the application by overriding the base class
 * getters, each returning a static field set when the class loads, so every instance reports the
 * same values. Running the class as a program passes the class to a viewer, choosing between two
 * displays from the first argument.
 */
package mivitix;

public class AppReleaseInfo extends com.lanbelor.releaseinfo.ReleaseInfo
{
    @Override
public java.util.Date getBuildDate() { return buildDate; }
    /**
     * Built from a fixed count of milliseconds since the epoch; the getter hands out this one
     * shared mutable Date, so a caller who changes it changes what later calls see.
     */
    private static java.util.Date buildDate = new java.util.Date(1603192399639L);

    
    @Override
public String getProject() { return project; }
    private static String project = "MiviTix";

    @Override
public String getBuildTimeStamp() { return buildTimeStamp; }
    private static String buildTimeStamp = "20201020-1313";

    @Override
public String getCopyright() { return copyright; }
    private static String copyright = "Example Vendor Ltd.";

    @Override
public String getMail() { return mail; }
    private static String mail = "office@example-vendor.example";

    @Override
public String getVersion() { return version; }
    private static String version = "TS-3.2.0";

    @Override
public String getBuildRevision() { return buildRevision; }
    private static String buildRevision = "0";

    @Override
public String getCompany() { return company; }
    private static String company = "Example Vendor Ltd.";

    @Override
public String getBuildHost() { return buildHost; }
    private static String buildHost = "jenkins 10.10.8.68";

    @Override
public String getBuildNumber() { return buildNumber; }
    private static String buildNumber = "1141";

    @Override
public String getHome() { return home; }
    private static String home = "http://www.example-vendor.example";

    
    // Run as an application to view this release information;
    // with -t the text view is shown instead:
    public static void main(String[] args) throws Exception
    {
        // Only an exact first argument of -t picks the text view; no arguments or any other first
        // argument opens the regular view, and later arguments are ignored.
        if (args.length == 0 || !args[0].equals("-t"))
        {
            JReleaseInfoViewer view = 
                new JReleaseInfoViewer(AppReleaseInfo.class);

            // Show the release information:
            view.showInfo();
        }
        else
        {
            // The viewer is constructed the same way as in the other branch; only the display call
            // differs.
            JReleaseInfoViewer view = 
                new JReleaseInfoViewer(AppReleaseInfo.class);

            // Show the text view:
            view.showText();
        }
    }
}
