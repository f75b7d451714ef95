/*
 * Collects settings for a remote FDS run: provider, API key, FDS version, vCPU count and memory
 * per vCPU. The constructor builds the fields and lays them out in rows, then initDefaults
 * preloads the stored API key. validateData refuses a blank key, and doModal writes the key back
 * to preferences only when the dialog returns 1. Once the dialog has closed, getParams packs the
 * current selections into an immutable CFD_FEA_Params whose endpoint comes from the provider enum,
 * not from the combo box.
 */
package eltabex.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.Version;

import melvotra.gui.HTMLLabel;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class CloudFDSDlg extends guiDialog {

    static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------------------------------/
    // PUBLIC ENUMS
    //--------------------------------------------------------------------------------------------/

    public enum CLOUD_PROVIDERS {

        /**
         * The endpoint is read once, when the enum is initialized, from the system property
         * eltabex.cloud.uri, with the literal as the fallback. Changing the property after that
         * has no effect.
         */
        CFD_FEA("CFD FEA", System.getProperty("eltabex.cloud.uri", "https://cloud.cfdfeaservice.it"));

        /**
         * The constructor fills this field from its first argument, and toString returns it, so
         * the combo box shows this text.
         */
        public final String name;
        public final String URI;

        CLOUD_PROVIDERS(String serviceName,String URI) {
            this.name = serviceName;
            this.URI = URI;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    public enum FDS_VERS {

        /**
         * The first string is kept in value and the second in name. toString returns name, so the
         * combo box shows the second string.
         */
        FDS_6_7_4("fds6.7.4", "FDS 6.7.4");

        public final String value;
        public final String name;

        FDS_VERS(String value,String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    public enum MEM_OPTS {

        /**
         * Here the argument order is reversed from FDS_VERS: the display text comes first and the
         * short key second.
         */
        HIGHCPU("1 GB / vCPU","highcpu"),
        STANDARD("4 GB / vCPU","standard"),
        HIGHMEM("8 GB / vCPU","highmem");

        public final String name;
        public final String value;

        MEM_OPTS(String name,String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }

    /**
     * Holds one set of choices built from the dialog's accessors. Every field is final, so a later
     * change in the dialog does not alter an instance that was already built.
     */
    public static class CFD_FEA_Params {

        public final FDS_VERS version;
        public final MEM_OPTS ramOpts;
        public final int numCores;
        public final String uri;
        public final String apiKey;

        public CFD_FEA_Params(String apiKey,FDS_VERS vers,MEM_OPTS ram,int cores) {
            this.apiKey = apiKey;
            this.version = vers;
            this.ramOpts = ram;
            this.numCores = cores;
            // The URI always comes from CFD_FEA, whatever provider was chosen, because the
            // constructor takes no provider argument.
            this.uri = CLOUD_PROVIDERS.CFD_FEA.URI;
        }

    }

    //--------------------------------------------------------------------------------------------/
    // PRIVATE STATIC FIELDS
    //--------------------------------------------------------------------------------------------/

    private static Collection<Integer> s_cpuOpts = new ArrayList<>();

    //--------------------------------------------------------------------------------------------/
    // PRIVATE FIELDS
    //--------------------------------------------------------------------------------------------/

    private final guiComboBox<CLOUD_PROVIDERS> d_cloudServCombo = new guiComboBox<>(CLOUD_PROVIDERS.CFD_FEA);
    private final guiTextField d_apiKeyField;

    private final guiComboBox<FDS_VERS> d_fdsVerCombo;
    private final guiComboBox<MEM_OPTS> d_ramCombo;
    private final guiComboBox<Integer> d_cpuCombo;


    static {
        // CPU options
        s_cpuOpts.add(1);
        s_cpuOpts.add(2);
        s_cpuOpts.add(4);
        s_cpuOpts.add(8);
        s_cpuOpts.add(16);
        s_cpuOpts.add(32);
        s_cpuOpts.add(64);
        s_cpuOpts.add(96);
    }

    //--------------------------------------------------------------------------------------------/
    // CONSTRUCTOR
    //--------------------------------------------------------------------------------------------/

    public CloudFDSDlg(JFrame owner, File outFile) {

        super(owner, Intl.intl("Cloud FDS Parameters"), 9);

        // Initialize Fields
        d_apiKeyField = new guiTextField();
        d_apiKeyField.setRangeCheck(true);
        d_fdsVerCombo = new guiComboBox<>(FDS_VERS.FDS_6_7_4);
        d_ramCombo = new guiComboBox<>(
            MEM_OPTS.HIGHCPU,
            MEM_OPTS.STANDARD,
            MEM_OPTS.HIGHMEM
        );
        // The static block has already filled s_cpuOpts with 1 to 96 when the class loaded. The
        // combo box lists them in that insertion order and starts on whatever it selects by
        // default, since initDefaults sets no CPU count.
        d_cpuCombo = new guiComboBox<>(s_cpuOpts);

        guiPanel panel = this.getDialogPane();
        // There are four 100-pixel columns. The row spec puts a 23-pixel gap between the second
        // and third rows, where the API key row meets the help text below it.
        panel.setLayout(new MigLayout("", "[100][100][100][100]", "[][]23[][][]"));
        HTMLLabel serviceLink = new HTMLLabel(String.format("" +
            "<p>Enter the API Key from your CFD FEA Service Account Profile, "+
            "<br> or <a href=https://cloudhpc.cloud/cloud-hpc-registration-melvotra/>Create a new CFD FEA Service Account.</a></p>"
            ,Version.getDocsVersion()
        ));

        // First row - Cloud provider
        panel.add(new guiLabel(Intl.intl("Cloud Provider:")));
        panel.add(d_cloudServCombo,"growx, wrap");

        // Second Row - API Key
        panel.add(new guiLabel(Intl.intl("API Key:")));
        // span 3 lets the key field fill the three columns after the label. The next add then
        // starts a new line through its own newline constraint.
        panel.add(d_apiKeyField,"span 3, growx");

        // Third Row - Description Field
        panel.add(serviceLink,"span 3, skip 1, newline -12.5px, wrap 15px" );

        // Next Row - SoftwareVersions
        panel.add(new guiLabel(Intl.intl("FDS Version:")));
        panel.add(d_fdsVerCombo,"growx, wrap");

        // Next Row - Number of Processors
        panel.add(new guiLabel(Intl.intl("Number of vCPUs:")));
        panel.add(d_cpuCombo,"growx, wrap");

        // Next Row - RAM Options
        panel.add(new guiLabel(Intl.intl("Memory Options:")));
        // The negative wrap gap pulls the space under the last row upward.
        panel.add(d_ramCombo,"growx, wrap -20px");

        // This runs after every field is assigned, because initDefaults writes into the version
        // combo and the key field.
        this.initDefaults();
    }

    //--------------------------------------------------------------------------------------------/
    // PRIVATE HELPER METHODS
    //--------------------------------------------------------------------------------------------/

    private void initDefaults () {

        d_fdsVerCombo.setSelectedItem(FDS_VERS.FDS_6_7_4);

        // Default API Key if there is a preference
        String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
        // The stored key is placed in the field unchanged. On the first run, with no key saved
        // yet, the field shows whatever getString returns for a missing preference.
        d_apiKeyField.setValue(apiKey);


    }

    //--------------------------------------------------------------------------------------------/
    // GUI METHODS
    //--------------------------------------------------------------------------------------------/

    @Override
    public boolean validateData(boolean showWarn,boolean allowModify) {

        // The base class checks run first, and a failure there stops validation before the API key
        // is looked at.
        if(!super.validateData(showWarn,allowModify))
            return false;

        // API Key required
        if(d_apiKeyField.getText().trim().isEmpty())
            return this.invalidateFld(showWarn,allowModify,d_apiKeyField,Intl.intl("Please enter an API Key."));

        return true;
    }

    @Override
    public int doModal() {

        // The key is saved only when the result is 1. Any other result leaves the stored
        // preference as it was, even if the field was edited.
        int result = super.doModal();
        if(result == 1) {
            // Save API Key
            EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey,d_apiKeyField.getValue(), false);
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------/
    // PUBLIC ACCESSORS
    //--------------------------------------------------------------------------------------------/

    public CLOUD_PROVIDERS getProvider() {
        return d_cloudServCombo.getSelectedItem();
    }

    public FDS_VERS getFDSVers() {
        return d_fdsVerCombo.getSelectedItem();
    }

    public MEM_OPTS getRamOpts() {
        return d_ramCombo.getSelectedItem();
    }

    public int getNumCores() {
        // The selected Integer is unboxed to an int, and every choice offered comes from
        // s_cpuOpts.
        return d_cpuCombo.getSelectedItem();
    }

    public String getAPIKey() {
        return d_apiKeyField.getValue();
    }

    /**
     * Each accessor reads the live widgets when called, so this should be called after doModal
     * returns if it is to reflect what the user confirmed.
     */
    public CFD_FEA_Params getParams() {

        return new CFD_FEA_Params(
            this.getAPIKey(),
            this.getFDSVers(),
            this.getRamOpts(),
            this.getNumCores()
        );
    }
}
