/*
 * Builds a dialog that compares the installed product version and the version allowed by the
 * license against a list of published revisions. An IVersionSource reads that list as JSON from a
 * file or a URL and turns each entry into a RevisionDesc. Any failure makes it return null, and
 * null makes the dialog show a connection-error panel. buildPanel sorts the revisions newest-first
 * with RevisionDesc's comparator and binary-searches the same order for the install and for a
 * license marker. From the two positions it chooses one of four layouts. A concrete dialog must
 * assign d_updates inside init, which the base constructor calls.
 */
package melvotra.util;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JButton;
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

public class VersionUtil {

    /**
     * A revision parsed from a dotted name into numeric year, ordinal and date fields used for
     * ordering; address and readableDate are only displayed.
     */
    private static class RevisionDesc {
        public final String name;
        public final String address;
        public final String readableDate;
        public final int year;
        public final int ordinal;
        public final int date;

        public RevisionDesc(String revisionName, String revisionAddress, String revDate) {
            name = revisionName;
            address = revisionAddress;
            readableDate = revDate;
            // For example "7.3.15" gives year 7, ordinal 3 and date 15, while the two-part "7.15"
            // gives year 7, date 15 and ordinal -1.
            String[] parts = revisionName.split("\\.");
            if (parts.length == 3) {
                year = Integer.parseInt(parts[0]);
                ordinal = Integer.parseInt(parts[1]);
                date = Integer.parseInt(parts[2]);
            } else if (parts.length == 2) {
                year = Integer.parseInt(parts[0]);
                date = Integer.parseInt(parts[1]);
                ordinal = -1;
            } else {
                // Names with more than three parts use only the first three; a one-part name
                // throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
                // NumberFormatException.
                year = Integer.parseInt(parts[0]);
                ordinal = Integer.parseInt(parts[1]);
                date = Integer.parseInt(parts[2]);
            }
        }

        public String getReleaseDate() {
            return readableDate;
        }

        public static Comparator<RevisionDesc> getComparator() {
            // Arguments are compared as rev2 against rev1, so sorting with this comparator puts
            // the newest revision at index 0.
            return (rev1, rev2) -> {
                int comp = Integer.compare(rev2.year, rev1.year);
                if (comp != 0) {
                    return comp;
                }

                // Ordinals are compared only when both are positive, so a two-part name (ordinal
                // -1) or an ordinal of 0 falls straight through to the date comparison.
                if (rev1.ordinal > 0 && rev2.ordinal > 0) {
                    comp = Integer.compare(rev2.ordinal, rev1.ordinal);
                    if (comp != 0) {
                        return comp;
                    }
                }

                // "2018.2" should be differentiated by date instead of just regarded as equal
                comp = Integer.compare(rev2.date, rev1.date);
                return comp;
            };
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RevisionDesc)) {
                return false;
            }
            // Equality uses only the name string, whereas the comparator uses the parsed numbers,
            // so "7.03" and "7.3" compare as equal yet are not equal.
            return this.name.equals(((RevisionDesc) obj).name);
        }
    }

    public interface IVersionSource {
        List<RevisionDesc> getRevisions();
        String getProductName();
    }

    private abstract static class AVersionSource implements IVersionSource {

        protected final String d_product;

        protected AVersionSource(String product) {
            d_product = product;
        }

        @Override
        public String getProductName() {
            return d_product;
        }

        /**
         * Expects a top-level object keyed by the lower-cased product name whose value is an array
         * of objects with string "revision", "address" and "date" members. A missing key or a
         * wrong type throws outside this catch, and the callers' own catch blocks turn that into
         * null.
         */
        protected List<RevisionDesc> parseVersionFile(String jsonStr) {
            try {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonStr);
                JSONArray projectArr = (JSONArray) jsonObject.get(d_product.toLowerCase());
                List<RevisionDesc> projectVersions = new ArrayList<>();
                for (Iterator<JSONObject> iter = projectArr.iterator(); iter.hasNext(); ) {
                    JSONObject curJson = iter.next();
                    projectVersions.add(
                            new RevisionDesc(
                                    (String) curJson.get("revision"),
                                    (String) curJson.get("address"),
                                    (String) curJson.get("date")
                            )
                    );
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
                // Decodes with the platform default charset.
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
                UrlDataLoader fromUrl = new UrlDataLoader(new URL(d_url),
                        HttpsURLConnection.getDefaultHostnameVerifier(),
                        VersionUtilLegacy.URLVersionSource.defaultTrustManager());
                // A network, parse or format failure is printed and returned as null, which
                // buildPanel shows as the connection-error panel.
                String versionJson = fromUrl.connectAndRead();
                return parseVersionFile(versionJson);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static class CheckForUpdatesPnl extends guiPanel {

        /**
         * This panel's own check box is separate from the dialog's d_checkOnStartCB, which is the
         * one ACheckForUpdatesDlg.isCheckOnStart reads.
         */
        private guiCheckBox d_checkOnStart = new guiCheckBox(Intl.intl("Check for newer version on startup"));
        private boolean d_isUpToDate;
        private boolean d_connectionStatus;

        public CheckForUpdatesPnl() {
            // Starts as connected but not up to date; only the newest-version branch of buildPanel
            // sets it up to date, and only buildFailedStatusPanel marks it disconnected.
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
            d_isUpToDate = isUpToDate;
        }

        public void setConnectionStatus(boolean isConnected) {
            d_connectionStatus = isConnected;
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

    private static CheckForUpdatesPnl buildFailedStatusPanel() {
        // Used whenever the version source returns null; isUpToDate stays false and isConnected
        // becomes false.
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
     * Dialog for users to check for latest updates, and their up-to-date status.
     *
     */
    public abstract static class ACheckForUpdatesDlg extends guiDialog {

        protected CheckForUpdatesPnl d_updates;
        protected guiCheckBox d_checkOnStartCB;
        protected JButton d_okButton = new guiDialog.OkBtn(this);
        protected JButton d_skipUpdateButton = new JButton(Intl.intl("Skip Update"));

        protected guiPanel getMainPnl() {
            return d_updates;
        }

        /**
         * Construct backend dialog.
         *
         * @param parent the parent,
         * @param title the title,
         * @param versionSource interface for getting version info.
         */
        public ACheckForUpdatesDlg(Window parent, String title, IVersionSource versionSource, boolean isCheckOnStart) {
            // Field initializers for the OK and Skip buttons run before this body, so they exist
            // when init is called. Fields declared in a subclass are still unset during init,
            // because Java initializes them only after this constructor returns.
            super(parent, title);

            setButtons(d_okButton);
            getRootPane().setDefaultButton(d_okButton);
            d_checkOnStartCB = new guiCheckBox(Intl.intl("Check for newer version on startup"));

            // init is expected to assign d_updates; isUpToDate and isConnected dereference it.
            init(isCheckOnStart, versionSource);
        }

        public boolean isUpToDate() {
            return d_updates.isUpToDate();
        }

        public boolean isConnected() {
            return d_updates.isConnected();
        }

        public boolean isCheckOnStart() {
            return d_checkOnStartCB.isSelected();
        }

        protected CheckForUpdatesPnl buildPanel(Supplier<String> lmVerSupplier, String versionCurrent, IVersionSource versionSrc) {
            // The source list is sorted in place below, so the indexes used for prodVersion and
            // sortedVersions refer to the same revisions.
            List<RevisionDesc> prodVersion = versionSrc.getRevisions();
            if (prodVersion == null) {
                return buildFailedStatusPanel();
            }

            // Appending "99" to the license version makes a marker later than every published
            // revision sharing its year and ordinal whose date has fewer digits. For example,
            // license "7.3.15" becomes "7.3.1599" with date 1599, which sorts just ahead of the
            // newest 7.3 entry.
            RevisionDesc supportedMaint = new RevisionDesc(lmVerSupplier.get() + "99", null, null);

            // sort product info
            Collections.sort(prodVersion, RevisionDesc.getComparator());
            RevisionDesc[] sortedVersions = new RevisionDesc[prodVersion.size()];
            prodVersion.toArray(sortedVersions);

            // find maintenance, current install and newest revision
            int maintIx = Arrays.binarySearch(sortedVersions, supportedMaint, RevisionDesc.getComparator());
            int instIx = Arrays.binarySearch(sortedVersions, new RevisionDesc(versionCurrent, null, null), RevisionDesc.getComparator());
            int newestIx = 0;
            int maintIxFixed = maintIx;
            int instIxFixed = instIx;
            if (maintIx < 0) {
                maintIxFixed = -1 * (maintIx + 1);
            }

            if (instIx < 0) {
                instIxFixed = -1 * (instIxFixed + 1);
            }

            CheckForUpdatesPnl panel = new CheckForUpdatesPnl();
            panel.setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(panel);
            // Index 0 means the install equals the newest revision or is newer than all of them,
            // because the order runs newest first.
            if (instIxFixed == 0) {
                guiLabel lbl = new guiLabel(String.format(Intl.intl("You are using the latest version of %s."), versionSrc.getProductName()));
                gbh.addRow(lbl);
                guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
                gbh.addRow(versionLabel);
                panel.setUpToDate(true);
            } else if (instIxFixed <= maintIxFixed
                    && (maintIxFixed == sortedVersions.length || RevisionDesc.getComparator().compare(
                    new RevisionDesc(versionCurrent, null, null), supportedMaint) > 0)) {
                // Reached when the install sits at or ahead of the marker's position and either
                // the marker falls past the end or the marker itself sorts as newer than the
                // install; the newest revision is offered as a link.
                guiLabel pitch = new guiLabel(Intl.intl("You are using the latest version supported by your license."));
                guiLabel newLbl = new guiLabel(Intl.intl("A newer version is available:"));
                String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",
                        prodVersion.get(newestIx).address, prodVersion.get(newestIx).name, prodVersion.get(newestIx).getReleaseDate());
                HTMLLabel maint = new HTMLLabel(tempLbl);
                gbh.addRow(pitch);
                gbh.addRow(newLbl);
                gbh.addIdentRow(maint);
                guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
                gbh.addRow(versionLabel);
                // Replaces the OK-only button row set by the constructor, so Skip Update appears
                // only when an update is listed.
                setButtons(d_skipUpdateButton, d_okButton);
                getRootPane().setDefaultButton(d_okButton);
            } else if (instIxFixed > 0
                    && instIxFixed > maintIxFixed
                    && maintIxFixed == newestIx) {
                // maintenance version is the newest
                guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
                // Reached when the install is older than the marker position and that position is
                // index 0, so the license's newest allowed revision is also the newest overall and
                // a single link is enough.
                guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
                String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",
                        prodVersion.get(maintIxFixed).address, prodVersion.get(maintIxFixed).name, prodVersion.get(maintIxFixed).getReleaseDate());
                HTMLLabel maint = new HTMLLabel(tempLbl);
                gbh.addRow(free);
                gbh.addRow(newLbl);
                gbh.addIdentRow(maint);
                guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
                gbh.addRow(versionLabel);
                setButtons(d_skipUpdateButton, d_okButton);
                getRootPane().setDefaultButton(d_okButton);
            } else {
                // The remaining case offers two links, the newest revision allowed by the license
                // at maintIxFixed and the overall newest at index 0.
                guiLabel free = new guiLabel(Intl.intl("You are not using the latest version supported by your license."));
                guiLabel newLbl = new guiLabel(Intl.intl("A free upgrade is available:"));
                // If the install is older than every revision and the marker sorts past the end,
                // maintIxFixed equals the list size and this get throws IndexOutOfBoundsException.
                String tempLbl = String.format("<a href=%s>%s</a> - <i>%s</i>",
                        prodVersion.get(maintIxFixed).address, prodVersion.get(maintIxFixed).name, prodVersion.get(maintIxFixed).getReleaseDate());
                HTMLLabel maint = new HTMLLabel(tempLbl);
                guiLabel pay = new guiLabel(Intl.intl("A newer version is available:"));
                String tempLblLatest = String.format("<a href=%s>%s</a> - <i>%s</i>",
                        prodVersion.get(newestIx).address, prodVersion.get(newestIx).name, prodVersion.get(newestIx).getReleaseDate());
                HTMLLabel latest = new HTMLLabel(tempLblLatest);
                gbh.addRow(free);
                gbh.addRow(newLbl);
                gbh.addIdentRow(maint);
                gbh.addRowSpace(0);
                gbh.addRow(pay);
                gbh.addIdentRow(latest);
                guiLabel versionLabel = new guiLabel(String.format(Intl.intl("Current Version: %s"), versionCurrent));
                gbh.addRow(versionLabel);
                setButtons(d_skipUpdateButton, d_okButton);
                getRootPane().setDefaultButton(d_okButton);
            }

            gbh.finalizeRows();

            return panel;
        }

        /**
         * Initialize the dialog. Create the containing panel with information on whether this version is the
         * latest, along with links to newer versions when applicable.
         *
         * @param isCheckOnStart flag indicating whether the box should be checked.
         */
        protected abstract void init(boolean isCheckOnStart, IVersionSource versionSource);
    }

    public static Supplier<String> getVersionSupplier(LicenseManager lm) {
        // Defers reading the license version until get is called; buildPanel calls it once per
        // panel build.
        return () -> lm.getLicenseVersion();
    }

    /**
     * Returns the name of the newest revision, or an empty string when the source fails; an empty
     * list throws on the get below.
     */
    public static String getHeadVersionString(Supplier<String> lmVerSupplier, IVersionSource versionSrc) {
        List<RevisionDesc> prodVersion = versionSrc.getRevisions();
        if (prodVersion == null) {
            return "";
        }

        // sort product info
        Collections.sort(prodVersion, RevisionDesc.getComparator());
        RevisionDesc[] sortedVersions = new RevisionDesc[prodVersion.size()];
        prodVersion.toArray(sortedVersions);

        // The list itself was sorted in place, so index 0 is the newest revision.
        return prodVersion.get(0).name;
    }

    private static class MockCheckForUpdatesDlg extends ACheckForUpdatesDlg {
        public MockCheckForUpdatesDlg() {
            super(null, "Check for Updates", new LocalVersionSource("D:\\version.json", "MockProduct"), false);
        }

        @Override
        protected void init(boolean isCheckOnStart, IVersionSource versionSource) {
            // Fixed values let the layout be tried by hand: license "2018.2.0110" becomes the
            // marker "2018.2.011099", and the install "2018.1.1214" is located in the sorted list.
            d_updates = buildPanel(() -> "2018.2.0110", "2018.1.1214", versionSource);
            guiPanel c = getDialogPane();
            c.add(d_updates);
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
