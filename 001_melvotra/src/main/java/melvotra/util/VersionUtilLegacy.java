/*
 * Reads a JSON list of released revisions from a local file or an HTTPS URL, sorts it newest
 * first, and builds a panel. The panel tells the user whether the installed version is the newest,
 * the newest their license covers, or behind a free or paid upgrade. An IVersionSource supplies
 * the revision list and the product name. buildPanel places a probe built from the license
 * version, and the installed version, in that sorted order by binary search and picks a message
 * from the two positions. A null list yields a panel that only reports a failed connection, and a
 * mock dialog with a main method runs the whole path against a local file.
 */
package melvotra.util;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.io.UrlDataLoader;
import melvotra.license3.LicenseManager;

/**
 * Checks the installed product version against the list of released versions.
 */
public class VersionUtilLegacy {

    // ------------------------------------------------------------------------------------------------------------
    // Definitions

    public static abstract class ACheckForUpdatesDlg extends guiDialog {
        /**
         * Subclasses set this inside init. getMainPnl, isUpToDate and isConnected read it, so it
         * must be non-null once the constructor returns.
         */
        protected CheckForUpdatesPnl d_updates;
        /**
         * This box belongs to the dialog, and isCheckOnStart here reads it rather than the panel's
         * own check box.
         */
        protected guiCheckBox d_checkOnStartCB = new guiCheckBox(Intl.intl("Check for newer version on startup"));

        protected guiPanel getMainPnl() { return d_updates; }

        public ACheckForUpdatesDlg(Window owner, String title, boolean isCheckOnStart) {
            super(owner, title, 1);
            // init runs from within this constructor, so this class's fields are already set but a
            // subclass's own field initializers have not run yet. A subclass must therefore build
            // d_updates there from the argument alone.
            init(isCheckOnStart);
        }

        protected abstract void init(boolean isCheckOnStart);

        public boolean isUpToDate() {
            return d_updates.isUpToDate();
        }

        public boolean isConnected() {
            return d_updates.isConnected();
        }

        public boolean isCheckOnStart() {
            return d_checkOnStartCB.isSelected();
        }

    }


    /**
     * GUI components that lets the user know if their installation is up to date
     */
    private static class CheckForUpdatesPnl extends guiPanel {

        /**
         * This box is separate from the dialog's box and is reached only through
         * getCheckBoxComponent and the two check-on-start methods below.
         */
        private guiCheckBox d_checkOnStart = new guiCheckBox(Intl.intl("Check for newer version on startup"));
        private boolean d_isUpToDate;
        private boolean d_connectionStatus;

        public CheckForUpdatesPnl() {
            // Defaults are not up to date and connected. buildPanel sets up-to-date only in its
            // newest-version branch, and buildFailedStatusPanel clears the connection flag.
            setUpToDate(false);
            setConnectionStatus(true);
        }

        public JComponent getCheckBoxComponent() {
            return d_checkOnStart;
        }

        public void setCheckOnStartStatus(boolean checkOnStartup) {
            d_checkOnStart.setSelected(checkOnStartup);
        }

        public void setUpToDate(boolean isUpToDate) {
            this.d_isUpToDate = isUpToDate;
        }

        public void setConnectionStatus(boolean isConnected) {
            this.d_connectionStatus = isConnected;
        }

        public boolean isUpToDate() {
            return d_isUpToDate;
        }

        public boolean isConnected() {
            return d_connectionStatus;
        }

        public boolean isCheckOnStart() {
            return d_checkOnStart.isSelected();
        }
    }

    /**
     * Revision as advertised on release page
     */
    private static class RevisionDesc {
        public final String name;
        public final String address;
        public final String readableDate;
        /**
         * Parsed from the dot-separated revision name, with ordinal set to -1 for two-part
         * maintenance names.
         */
        public final int year, ordinal, date;

        public RevisionDesc(String revisionName, String revisionAddress, String revDate) {
            name = revisionName;
            address = revisionAddress;
            readableDate = revDate;
            // "2018.1.1214" gives year 2018, ordinal 1 and date 1214. Leading zeros vanish, so
            // "2018.2.0110" gives date 110, and a name with more than three parts uses only the
            // first three.
            String[] parts = revisionName.split("\\.");
            if (parts.length == 3) {
                year = Integer.parseInt(parts[0]);
                ordinal = Integer.parseInt(parts[1]);
                date = Integer.parseInt(parts[2]);
            } else if(parts.length == 2) {
                //Maintenance
                year = Integer.parseInt(parts[0]);
                date = Integer.parseInt(parts[1]);
                // With -1 the comparator never compares ordinals for this revision, since it does
                // so only when both ordinals are positive.
                ordinal = -1;
            } else {
                //old naming
                year = Integer.parseInt(parts[0]);
                ordinal = Integer.parseInt(parts[1]);
                date = Integer.parseInt(parts[2]);
            }
        }

        public String getReleaseDate() {
            return readableDate;
        }

        /**
         * Orders revisions from newest to oldest.
         */
        public static Comparator<RevisionDesc> getComparator() {
            return (rev1, rev2) -> {
                // Each compare swaps its arguments, so a newer rev2 gives a positive result and
                // newer revisions sort first. Collections.sort and both Arrays.binarySearch calls
                // in buildPanel must use this same ordering.
                int comp = Integer.compare(rev2.year, rev1.year);
                if (comp != 0) {
                    return comp;
                }

                // An ordinal of 0 also skips this step, so such a revision is ordered by year and
                // date alone.
                if (rev1.ordinal > 0 && rev2.ordinal > 0) { //Maintenance releases have no ordinal; only dates are compared then
                    comp = Integer.compare(rev2.ordinal, rev1.ordinal);
                    if (comp != 0) {
                        return comp;
                    }
                }

                // Revisions equal in every compared field give 0, which binarySearch treats as a
                // match even when their names differ.
                comp = Integer.compare(rev2.date, rev1.date);
                return comp;
            };
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RevisionDesc)) {
                return false;
            }
            // Equality is by name only, and neither the sorting nor the searching in buildPanel
            // uses it.
            return this.name.equals(((RevisionDesc) obj).name);
        }
    }

    // -------------------------------------------------------------------------------------------------------------
    // Statics

    private static CheckForUpdatesPnl buildFailedStatusPanel() {
        // Only the connection flag and a single error row are set here, and up-to-date stays
        // false.
        CheckForUpdatesPnl panel = new CheckForUpdatesPnl();
        panel.setConnectionStatus(false);
        panel.setLayout(new GridBagLayout());
        GridBagHelper gbh = new GridBagHelper(panel);
        guiLabel errorMsg = new guiLabel(Intl.intl("Unable to connect to server."));
        gbh.addRow(errorMsg);
        gbh.finalizeRows();
        return panel;
    }

    /**
     * Create GUI PANEL that lets the user know if their installation is up to date
     */
    public static CheckForUpdatesPnl buildPanel(LicenseManager lm, String versionCurrent, IVersionSource versionSrc) {
        // The license version is read only when buildPanel calls get.
        Supplier<String> lmVerSupp = ()->lm.getLicenseVersion();
        return buildPanel(lmVerSupp, versionCurrent, versionSrc);
    }

    /**
     * Create GUI PANEL that lets the user know if their installation is up to date. This API allows
     * using local file for testing
     *
     * @param lmVerSupplier Means of acquiring information about currently supported license version
     * @param versionCurrent String describing current version
     * @param versionSrc Source for version information
     * @return panel describing the update status
     */
    public static CheckForUpdatesPnl buildPanel(Supplier<String> lmVerSupplier, String versionCurrent, IVersionSource versionSrc) {
        // This list is sorted in place below, so prodVersion and sortedVersions share one
        // newest-first order and an index into either picks the same revision.
        List<RevisionDesc> prodVersion = versionSrc.getRevisions();

        // A null from either shown source means reading or parsing failed.
        if (prodVersion == null) {
            return buildFailedStatusPanel();
        }

        // Appending "99" builds a probe at the top of the license's date range. "2018.2.0110"
        // becomes "2018.2.011099", giving year 2018, ordinal 2 and date 11099, which sorts newer
        // than every 2018.2 release dated below 11099.
        RevisionDesc supportedMaint = new RevisionDesc(lmVerSupplier.get() + "99", null, null);
        Collections.sort(prodVersion, RevisionDesc.getComparator());
        RevisionDesc[] sortedVersions = new RevisionDesc[prodVersion.size()];
        prodVersion.toArray(sortedVersions);

        // Both searches rely on the descending sort just done. A non-negative result means some
        // release compares equal, not that the names match.
        int maintIx = Arrays.binarySearch(sortedVersions, supportedMaint, RevisionDesc.getComparator());
        int instIx = Arrays.binarySearch(sortedVersions, new RevisionDesc(versionCurrent, null, null), RevisionDesc.getComparator());
        int newestIx = 0; //array is sorted so the newest is on top
        int maintIxFixed = maintIx;
        int instIxFixed = instIx;

        // Afterwards maintIxFixed is the index of the newest listed release not newer than the
        // probe, or the array length if all are newer. For example, maintIx -2 gives 1.
        if (maintIx < 0) {
            //If the maintenance release cannot be found, use its insertion point
            //(binsearch index would be -(insertionPoint+1))
            maintIxFixed = -1 * (maintIx + 1);
        }

        // In the same way, instIxFixed becomes the count of listed releases newer than the
        // installed version when it is not listed.
        if (instIx < 0) {
            //If the installed version cannot be found, use its insertion point
            //(binsearch index would be -(insertionPoint+1))
            instIxFixed = -1 * (instIxFixed + 1);
        }

        CheckForUpdatesPnl panel = new CheckForUpdatesPnl();
        panel.setLayout(new GridBagLayout());
        GridBagHelper gbh = new GridBagHelper(panel);

        // Index 0 means nothing listed is newer than the installed version, whether it was found
        // at the top or would be inserted there. Only this branch sets the up-to-date flag.
        if (instIxFixed == 0) { //latest version. Doesn't matter if current maintenance release or not
            guiLabel lbl = new guiLabel(String.format(Intl.intl("You are using the latest version of %s."), versionSrc.getProductName()));
            gbh.addRow(lbl);
            guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
            gbh.addRow(versionLabel);
            panel.setUpToDate(true);
        } else if (instIxFixed <= maintIxFixed &&
                (maintIxFixed == sortedVersions.length || RevisionDesc.getComparator().compare(new RevisionDesc(versionCurrent, null, null), supportedMaint) > 0)) {
            // Reached when the installed version is at or above the probe's position and either
            // every release is newer than the probe or the installed version compares older than
            // the probe. It links the newest release, at index 0.
            guiLabel pitch = new guiLabel(Intl.intl("You are using the latest version supported by your license."));
            guiLabel newLbl = new guiLabel(Intl.intl("A newer version is available:"));
            // Address, name and release date go into the HTML exactly as read from the version
            // data.
            String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>", prodVersion.get(newestIx).address, prodVersion.get(newestIx).name, prodVersion.get(newestIx).getReleaseDate());
            HTMLLabel maint = new HTMLLabel(tempLbl);
            gbh.addRow(pitch);
            gbh.addRow(newLbl);
            gbh.addIdentRow(maint);
            guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
            gbh.addRow(versionLabel);
        } else if (instIxFixed > 0 && instIxFixed > maintIxFixed && maintIxFixed == newestIx) {
            guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
            guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
            String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>", prodVersion.get(maintIxFixed).address, prodVersion.get(maintIxFixed).name, prodVersion.get(maintIxFixed).getReleaseDate());
            HTMLLabel maint = new HTMLLabel(tempLbl);
            gbh.addRow(free);
            gbh.addRow(newLbl);
            gbh.addIdentRow(maint);
            guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
            gbh.addRow(versionLabel);
        } else { //Both newer minor version and major versions available
            guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
            guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
            String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>", prodVersion.get(maintIxFixed).address, prodVersion.get(maintIxFixed).name, prodVersion.get(maintIxFixed).getReleaseDate());
            HTMLLabel maint = new HTMLLabel(tempLbl);
            guiLabel pay = new guiLabel(Intl.intl("A newer version is available:"));
            String tempLblLatest = String.format("<a href=%s>%s</a> - <i>%s</i>", prodVersion.get(newestIx).address, prodVersion.get(newestIx).name, prodVersion.get(newestIx).getReleaseDate());
            HTMLLabel latest = new HTMLLabel(tempLblLatest);
            gbh.addRow(free);
            gbh.addRow(newLbl);
            gbh.addIdentRow(maint);
            gbh.addRowSpace(0);
            gbh.addRow(pay);
            gbh.addIdentRow(latest);
            guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
            gbh.addRow(versionLabel);
        }
        gbh.finalizeRows();
        return panel;
    }

    // ---------------------------------------------------------------------------------------------
    // FETCHING OF VERSIONS

    public interface IVersionSource {
        /**
         * Returns revisions in any order, or null when they cannot be obtained, and buildPanel
         * sorts whatever list it gets.
         */
        List<RevisionDesc> getRevisions();

        String getProductName();
    }

    private static abstract class AVersionSource implements IVersionSource {
        /**
         * Shown as the product name and, lower-cased, used as the JSON key.
         */
        protected final String d_product;

        protected AVersionSource(String product) {
            d_product = product;
        }

        @Override
        public String getProductName() {
            return d_product;
        }

        /**
         * Reads the revisions listed under the lower-cased product name; returns null if the JSON cannot be parsed.
         */
        protected List<RevisionDesc> parseVersionFile(String jsonStr) {
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonStr);
                // Expects a top-level object whose lower-cased product key maps to an array of
                // objects with "revision", "address" and "date" strings. A missing key or wrong
                // types raise exceptions other than ParseException, which the getRevisions of both
                // shown sources catch.
                JSONArray projectArr = (JSONArray) jsonObject.get(d_product.toLowerCase());

                List<RevisionDesc> projectVersions = new ArrayList<>();

                for (Iterator<JSONObject> iter = projectArr.iterator(); iter.hasNext(); ) {
                    JSONObject curJson = iter.next();
                    // Each revision string goes through RevisionDesc parsing, so a malformed name
                    // throws NumberFormatException here.
                    projectVersions.add(new RevisionDesc((String) curJson.get("revision"), (String) curJson.get("address"), (String) curJson.get("date")));
                }
                return projectVersions;
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class LocalVersionSource extends AVersionSource {
        private final String d_fileName;

        public LocalVersionSource(String fileName, String product) {
            super(product);
            d_fileName = fileName;
        }

        @Override
        public List<RevisionDesc> getRevisions() {
            try {
                byte[] testFileBytes = Files.readAllBytes(Paths.get(d_fileName));
                // Decodes the bytes with the platform default charset.
                String testFileJson = new String(testFileBytes);
                return parseVersionFile(testFileJson);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class URLVersionSource extends AVersionSource {
        private final String d_url;

        public URLVersionSource(String url, String product) {
            super(product);
            d_url = url;
        }

        @Override
        public List<RevisionDesc> getRevisions() {
            try {
                // The JVM's default hostname verifier and the trust manager built below are passed
                // to UrlDataLoader for the connection.
                UrlDataLoader fromUrl = new UrlDataLoader(new URL(d_url), HttpsURLConnection.getDefaultHostnameVerifier(), defaultTrustManager());
                String versionJson = fromUrl.connectAndRead();
                return parseVersionFile(versionJson);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JRE's default trust store.
            tmf.init((KeyStore) null);
            // The first X509 manager found is returned, and if there is none the KeyStoreException
            // ends up as null in getRevisions.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new KeyStoreException("No X509TrustManager available");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // FOR TESTING REASONS

    private static class MockCheckForUpdatesDlg extends ACheckForUpdatesDlg {
        public MockCheckForUpdatesDlg() {
            super(null, "Check for Updates", false);
        }

        @Override
        protected void init(boolean isCheckOnStart) {
            // The license version "2018.2.0110" and installed version "2018.1.1214" are fixed, and
            // revisions are read from a local JSON file under the key "mockproduct".
            d_updates = VersionUtilLegacy.buildPanel(()->"2018.2.0110", "2018.1.1214", new LocalVersionSource("D:\\version.json", "MockProduct"));
            guiPanel c = getDialogPane();
            c.add(d_updates);
            // Packing after the panel is added sizes the dialog to its rows.
            pack();
        }

    }

    public static void main(String[] args) {
        MockCheckForUpdatesDlg dlg = new MockCheckForUpdatesDlg();
        // Prints only when doModal returns 1.
        if (dlg.doModal() == 1) {
            System.out.println("OK clicked");
        }
    }
}
