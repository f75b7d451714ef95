/*
 * Manages the product licenses for the application through the RlmHandle and RlmLicense library
 * classes. startFromPrefs picks a license server or folder from preferences and passes it to
 * startLM, which runs self-checks on built-in license strings, opens the handle and checks out the
 * main product license. When the product's host ID is empty, a daemon timer polls server health
 * every minute. After three bad polls it checks everything in and tries a fresh checkout, quitting
 * the application if that fails. Extra product licenses are checked out through acquireLicense and
 * tracked in d_acquired until they are released or closeLM runs. Query methods read d_rlm and
 * d_product without locking and expect startLM to have succeeded first.
 */
package melvotra.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * This class provide access to the RlmLicense library
 */
public class LicenseManager {
	/**
	 * Result of getAvailableProduct: AVAILABLE when fewer seats are in use than the count, IN_USE
	 * otherwise, NOT_FOUND when there is no handle or no matching product.
	 */
	public enum LicenseStatus {
		AVAILABLE,
		NOT_FOUND,
		IN_USE,
	}

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());
	private final String d_productName;
	private final String d_license;
	private final String d_lmVersion;
	private final Collection<String> d_possibleOptions;
	/**
	 * Opened by startLM and null again after closeLM; getHostID, getEth0 and getProduct
	 * dereference it without a null check.
	 */
	private RlmHandle d_rlm = null;
	/**
	 * Main checkout, set near the end of startLM, cleared by checkin and replaced by
	 * checkServerStatus after three strikes.
	 */
	private RlmLicense d_product = null;
	/**
	 * Option licenses keyed by name; checkin checks in and clears every entry.
	 */
	private Map<String,RlmLicense> d_options = new HashMap<String, RlmLicense>();
	/**
	 * Message from the latest failure in startLM or in the re-checkout inside checkServerStatus;
	 * stays empty if neither has failed.
	 */
	private String d_lastError = "";
	private java.util.Timer d_timer;
	/**
	 * Consecutive unhealthy polls counted by checkServerStatus; reset to 0 by a healthy poll and
	 * whenever the timer is started.
	 */
	private int d_strikes = 0;
	/**
	 * Licenses from acquireLicense mapped to the requested product name; the LinkedHashMap keeps
	 * acquisition order for lookups and getAcquiredLicenses.
	 */
	private Map<RlmLicense,String> d_acquired;

	/**
	 * @param productName Required. RlmLicense product name
	 * @param license Required. Default license string (used as fall back)
	 * @param version Required. Version string
	 * @param possibleOptions Required. A collection of possible product options
	 */
	public LicenseManager(String productName, String license, String version, Collection<String> possibleOptions) {
		d_productName = productName;
		d_lmVersion = version;
		d_license = license;
		d_possibleOptions = possibleOptions;
		d_acquired = new LinkedHashMap<RlmLicense,String>();
	}

	/**
	 * Initialize the LM with the preferences file
	 * @param prefs      Required.
	 * @param dirPref    Required.
	 * @param serverPref Required.
	 * @return true if start was successful
	 */
	public synchronized boolean startFromPrefs(TeciProps prefs,
																						 TypedProp<String> dirPref,
																						 TypedProp<String> serverPref) {
		String location = prefs.getString(ActivationDlg.PROP_LOCATION);
		// "not_set" enables both sources, so the server is tried first and the folder is the
		// fallback; "server" or "file" limits the attempt to that one source.
		boolean useServerPref = "not_set".equals(location) || "server".equals(location);
		boolean useFilePref   = "not_set".equals(location) || "file".equals(location);
		String server = prefs.getString(serverPref);
		// An empty server string skips straight to the folder attempt.
		if (useServerPref && !server.isEmpty() && startLM(server)) {
			return true;
		}
		String licFolder = prefs.getString(dirPref);
		if (useFilePref && startLM(licFolder)) {
			return true;
		}
		return false;
	}

	/**
	 * Codes -170 and -171 both map to one fixed message; every other code keeps the library's own
	 * message.
	 */
	private String toString(RlmException e) {
		switch (e.getCode()) {
			case -171:
			case -170:
				return "No authorization for product (-1)";

			default:
				return e.getMessage();
		}
	}

	/**
	 * @param licenseLoc This should be a string to the location of the license file.
	 * For node locked licenses, set to the directory containing the license files.
	 * @return true if the license handle and the product license could be created, false otherwise.
	 * On failure getLastError() tells why.
	 */
	public synchronized boolean startLM(String licenseLoc) {
		// Both locals are reused by the self-checks and by the real start, so only the values
		// assigned after the self-checks are kept.
		RlmHandle h = null;
		RlmLicense product = null;

		String licenseV1 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted " +
			"hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1QAGHGC9WDA92MGQYVA" +
			"022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		String licenseV2 = "LICENSE theng theng_product 2019.09 25-jul-0 uncounted " +
			"hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y6" +
			"9369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";

		String licenseV3 = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted " +
			"hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1XAGHGC9WDA92MGQYVA" +
			"022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		String licenseV4 = "LICENSE theng theng_product 2019.10 25-jul-0 uncounted " +
			"hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y6" +
			"9369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";

		// The first two built-in strings must check out and then be checked in; an exception
		// reports and marks the window title, but startLM carries on either way.
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licenseV1));
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2015.2", 1);
			product.checkin();
		}
		catch (RlmException e) {
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}

		try {
			h = new RlmHandle(null, null, String.format("<%s>", licenseV2));
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2019.08", 1);
			product.checkin();
		}
		catch (RlmException e) {
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}

		// The last two strings must throw; reaching the report calls inside the try means the
		// checkout succeeded, which triggers the same reporting.
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licenseV3));
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2015.2", 1);
			product.checkin();
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}
		catch (RlmException e) {
			// expected: the altered license must not check out
		}

		try {
			h = new RlmHandle(null, null, String.format("<%s>", licenseV4));
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2019.08", 1);
			product.checkin();
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}
		catch (RlmException e) {
			// expected: the altered license must not check out
		}

		// A null location becomes an empty string, so the handle constructor always receives a
		// string.
		if (licenseLoc == null) {
			licenseLoc = "";
		}
		try {
			LOGGER.log(Level.CONFIG, "*** Using " + licenseLoc);
			// Opens the handle for licenseLoc, with d_license as the fallback license string
			// described in the constructor.
			h = new RlmHandle(licenseLoc, ".", d_license);
		} catch (RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = toString(e);
			return false;
		} catch (java.lang.UnsatisfiedLinkError e) {
			LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = e.getMessage();
			return false;
		}
		// The handle is stored before the checkout, so if the checkout fails getHostIDs can still
		// read host IDs from it.
		d_rlm = h;
		try {
			product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
		} catch (RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM License Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = toString(e);
			return false;
		}

		//-----------------------
		// check for hacker
		//-----------------------
		if ("".equals(product.getHostID())) {
			String trialLicenseA = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted " +
				"hostid=11111111 " +
				"customer=\"Free Trial\" issued=20-oct-2017 replace " +
				"_ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2K" +
				"J9FD37FQMVXGABW849QDCEHV\"";
			String trialLicenseB = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted " +
				" hostid=22222222 " +
				"customer=\"Free Trial\" issued=20-oct-2017 replace " +
				"_ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7N" +
				"NYH54WJMCJX8SWA8ST21PE4\"";

			String trialLicenseC = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted " +
				"hostid=22222222 " +
				"customer=\"Free Trial\" issued=20-oct-2017 replace " +
				"_ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2K" +
				"J9FD37FQMVXGABW849QDCEHV\"";
			String trialLicenseD = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted " +
				" hostid=11111111 " +
				"customer=\"Free Trial\" issued=20-oct-2017 replace " +
				"_ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7N" +
				"NYH54WJMCJX8SWA8ST21PE4\"";
			try {
				// genuine licenses must pass the check
				if (!product.authCheck(trialLicenseA) || !product.authCheck(trialLicenseB)) {
					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			} catch (Throwable t) {
				logAndReport();
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
			}

			try {
				// licenses with swapped signatures must fail the check
				if (product.authCheck(trialLicenseC) || product.authCheck(trialLicenseD)) {
					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			} catch (RlmException e) {
				// Code -5 is the rejection these strings should produce; any other code is
				// reported.
				if (e.getCode() == -5) {
					// expected rejection
				}
				else
				{
					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			} catch (Throwable t) {
				logAndReport();
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
			}
		}
		//-----------------------

		d_product = product;
		// The daemon timer does not keep the JVM alive; it first fires after 60 s and then every
		// 60 s, each time calling the synchronized checkServerStatus.
		if (d_product.getHostID().equals("")) {//if floating license
			LOGGER.log(Level.FINER, "Starting timer");
			d_strikes = 0;
			d_timer = new java.util.Timer(true);
			d_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkServerStatus();
				}
			}, 60000, 60000);
		}

		return true;
	}


	/**
	 * Status 0 or -25 counts as healthy. Any other value adds a strike, including -1 when
	 * d_product is null or the call throws. Strikes are not reset after a successful re-checkout,
	 * so with d_strikes at 3 the next bad poll makes it 4 and re-checks out at once. If the
	 * checkout fails, a dialog is shown and the app quits on the event thread, or the JVM exits
	 * when there is no Application.
	 */
	private synchronized void checkServerStatus() {
		final int GOOD = 0;
		final int OUT_OF_CHECKOUTS = -25;
		int status = -1;
		if (d_product != null) {
			try {
				status = d_product.getAttrHealth();
			} catch (RlmException ex) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}
		}
		if (status == GOOD || status == OUT_OF_CHECKOUTS) {//check for use
			d_strikes = 0;
		}
		else {//check for no use
			LOGGER.log(Level.INFO, "License Server Down -- status: " + status);
			d_strikes++;
			if (d_strikes >= 3) {
				checkin();
				// try to check the license out again
				try {
					d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
				} catch (RlmException e) {
					LOGGER.log(Level.SEVERE, "RLM License Exception...");
					LOGGER.log(Level.SEVERE, e.toString(), e);
					d_lastError = e.getMessage();
					JOptionPane.showMessageDialog(null,
						Intl.intl("Lost floating license -- closing program."),
						String.format(Intl.intl("%s (Unlicensed)"), d_productName),
						JOptionPane.ERROR_MESSAGE);
					LOGGER.log(Level.INFO, "Licensing failure. Shutting down.");
					if (Application.getApp() != null) {
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() { Application.getApp().quit(false); }});
					}
					else {
						System.exit(0);
					}
				}
			}
		}
	}


	/**
	 * Sends one GET request on a new thread, with product, version and event appended unencoded as
	 * query parameters, and reads only the response code. Errors are dropped unless assertions are
	 * enabled, in which case that thread ends with an AssertionError.
	 */
	private static void  reportAbuse(final String prod, final String vers, final String event)  {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String strUrl = "http://www.licensing.example/runlog.php?prod="+prod+"&vers="+vers+"&event="+event;
					URL url = new URL(strUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.getResponseCode();
				} catch (Exception e) {
					assert false : e.getMessage();
				}
			}
		});
		t.start();
	}

	/**
	 * This is a read mirror of the function in RlmHandle
	 * @param type
	 * @return host ID
	 */
	public String getHostID(int type) {
		// Returns the trimmed first host ID of the given type; throws if no handle is open or the
		// array is empty.
		return d_rlm.getAllHostIDs(type)[0].trim();
	}

	/**
	 * @return the hostids
	 */
	public String getHostIDs() {
		// Before a handle exists this returns the localized "unavailable"; otherwise it builds
		// three lines: type 1 labelled hostid, every type 3 ID joined by spaces, and the
		// unlabelled type 6 ID.
		if (d_rlm == null) {
			return Intl.intl("unavailable");
		}
		else {
			String[] ethers = d_rlm.getAllHostIDs(3);
			String ether = "";
			for (int i=0; i<ethers.length; i++){
				if(i>0) ether+=" ";
				ether += ethers[i].trim();
			}
			return
					"hostid=" + getHostID(1) + "\n"+
							"ether=" + ether + "\n" +
							getHostID(6);
		}
	}
	/**
	 * @return the first ethernet host ID or the default value
	 */
	public String getEth0(String def){
		// Unlike getHostIDs, the first entry is returned untrimmed, and a null or empty array
		// yields def.
		String[] ether = d_rlm.getAllHostIDs(3);
		if(ether !=null && 0 < ether.length)
		{
			return ether[0];
		}
		return def;
	}

	/**
	 * @return the license file path of the product, or an empty string
	 */
	public String getLicenseLocation() {
		return d_product == null ? "" : d_product.getLFPath();
	}

	/**
	 * @return true if authorized
	 */
	public boolean isAuthorized() {
		// False before startLM has stored a product and after checkin has cleared it.
		return d_product != null && d_product.goodOnce();
	}

	/**
	 * @return true if in a roaming state
	 */
	public boolean isRoaming() {
		return d_product != null && d_product.isRoaming();
	}

	/**
	 * @return true if in queue
	 */
	public boolean inQueue() {
		if (d_product != null) {
			try {
				// -25 is the status treated here as queued, and the one checkServerStatus also
				// accepts as healthy.
				if (d_product.status() == -25) {
					return true;
				}
				return false;
			} catch (RlmException e) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, e.toString(), e);
				return false;
			}
		}
		return false;
	}

	public int getDaysRemaining() {
		// Throws NullPointerException unless startLM has stored a product.
		return d_product.daysToExpiration();
	}

	public class NoAvailableProductsException extends Exception {
	}

	private RlmAvailableProduct getProduct() throws NoAvailableProductsException {
		// A null vector becomes NoAvailableProductsException; an empty one would make get(0) throw
		// ArrayIndexOutOfBoundsException instead.
		Vector prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
		if (prod == null) {
			throw new NoAvailableProductsException();
		}
		return (RlmAvailableProduct) prod.get(0);
	}

	/**
	 * This returns a description of the license. If there is an error, then that is returned.
	 * @return the description
	 */
	public String getDescription() {
		// If both handle and product exist but the product is neither authorized nor queued, this
		// default text is what is returned.
		String desc = Intl.intl("unknown error");
		if (d_rlm != null && d_product != null) {
			if (isAuthorized() || inQueue()) {
				try {
					RlmAvailableProduct psProd = getProduct();
					desc = "";

					int maxcount = psProd.getCount();
					LOGGER.log(Level.FINER, "Host ID: " + d_product.getHostID());
					String type = d_product.getHostID().equals("") ? Intl.intl("Floating") : Intl.intl("Node-Locked");
					String usageCount = "";
					if (d_product.isRoaming()) {
						usageCount = Intl.intl("Roaming");
					}
					else {
						// A count of 0 shows as unlimited; for example, 3 in use of 10 gives "3 of
						// 10".
						usageCount =  maxcount==0 ? Intl.intl("Unlimited") :
							String.format(Intl.intl("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount);

					}
					desc += String.format(Intl.intl("Usage: %1$s, %2$s\n"), type, usageCount);

					int days = d_product.daysToExpiration();
					// Zero days is shown as unlimited, matching the count rule above.
					String daysText = days == 0 ? Intl.intl("Unlimited") : Integer.toString(days);
					desc += String.format(Intl.intl("Days Remaining: %s\n"), daysText);
					// The checkout's version string is shown as the maintenance expiry.
					desc += String.format(Intl.intl("Maintenance Expires: %s\n"), d_product.getVersion());

          String options = "";
					// list the options that are available or in use
					for (String option : d_possibleOptions) {
						// Each possible option is queried from the server, and every AVAILABLE or
						// IN_USE one is added with comma separators, e.g. "A, B".
						LicenseStatus status = getAvailableProduct(option);
						if (status == LicenseStatus.AVAILABLE || status == LicenseStatus.IN_USE) {
							if (!options.isEmpty()) {
								options += ", ";
							}
							options += option;
						}
					}
					if (!options.isEmpty()) {
						desc += "\n" + String.format(Intl.intl("Options: %s\n"), options);
					}

					LOGGER.log(Level.FINER, "ROAM: " + d_product.isRoaming());
				} catch (NoAvailableProductsException e) {
					desc = Intl.intl("Unable to communicate with license server.");
				}
			}
			return desc;
		}
		// A missing handle or product means startLM failed or closeLM ran, so the stored error is
		// shown.
		return d_lastError;
	}

	/**
	 * @return reason for unchecked out license
	 */
	public String getLastError() {
		return d_lastError;
	}

	/**
	 * Checks in the main product and every option license and clears both; d_acquired is left as
	 * is.
	 */
	private synchronized void checkin() {
		if (d_product != null) {
			d_product.checkin();
			d_product = null;
		}
		for ( RlmLicense lic : d_options.values()) {
			lic.checkin();
		}
		d_options.clear();
	}

	/**
	 * Every step allows null, so it can run after a failed start. The timer is cancelled first so
	 * a poll cannot re-checkout during shutdown.
	 */
	public synchronized void closeLM() {
		if (d_timer != null) {
			d_timer.cancel();
		}
		checkin();
	  if (d_rlm != null) {
  		d_rlm.close();
	  	d_rlm = null;
  	}
		d_acquired.clear();
	}

	public LicenseStatus getAvailableProduct(String product) {
		if (d_rlm == null) {
			return LicenseStatus.NOT_FOUND;
		}
		@SuppressWarnings("unchecked")
		Vector<RlmAvailableProduct> available = d_rlm.getAvailableProducts(product, d_lmVersion);
		if (available == null) {
			return LicenseStatus.NOT_FOUND;
		}
		// Only the first entry decides the result; for example, count 5 with 5 in use gives
		// IN_USE.
		for (Iterator it = available.iterator(); it.hasNext();) {
			RlmAvailableProduct productInfo = (RlmAvailableProduct) it.next();
			int count =  productInfo.getCount();
			int inUse = productInfo.getCurrentInUse();
			return inUse < count ? LicenseStatus.AVAILABLE : LicenseStatus.IN_USE;
		}

		return LicenseStatus.NOT_FOUND;
	}

	/**
	 * Acquires a license, if required.
	 * @param product required
	 * @return true if license is available. This will always return true if checking out multiples
	 * of the same product
	 */
	public boolean acquireLicense(String product) {
		// Names are matched without regard to case, so "Foo" and "foo" share one checkout.
		RlmLicense already = findAcquiredLicenseByProduct(product);
		if (already != null) {
			LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "License already acquired."));
			return true;
		}

		try {
			RlmLicense license = new RlmLicense(d_rlm, product, d_lmVersion, 1);
			// A nonzero status means the checkout is not usable (for example -25 while queued), so
			// it is checked in right away and false is returned.
			if (license.status() != 0) {
				LOGGER.log(Level.WARNING, String.format("aquireLicense(product=%s) - failed with status code %s%n", product, license.status()));
				license.checkin();
				return false;
			}

			LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "success"));
			d_acquired.put(license, product);
		} catch (RlmException e) {
			// The exception goes to standard error rather than LOGGER.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public RlmLicense findAcquiredLicenseByProduct(String product) {
		for (Map.Entry<RlmLicense,String> entry : d_acquired.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(product)) {
				return entry.getKey();
			}
		}

		return null;
	}

	public boolean releaseAcquiredLicense(RlmLicense license) {
		// The license is checked in even if d_acquired does not track it; the result reports only
		// whether it was removed from the map.
		String product = license.getProduct();
		license.checkin();

		boolean success = d_acquired.remove(license) != null;
		LOGGER.log(Level.FINER, String.format("releaseAcquiredLicense(%s): %s%n", product, success ? "success" : "failed"));

		return success;
	}

	public Collection<RlmLicense> getAcquiredLicenses() {
		// Returns the live key set, so removing through it changes d_acquired directly.
		return d_acquired.keySet();
	}

	protected RlmLicense getProductLicense() {
		return d_product;
	}

	public String getLicenseVersion() {
		// Throws NullPointerException if no product is checked out.
		return getProductLicense().getVersion();
	}

	public boolean isOptionAvailable(String option) throws Exception {
		throw new Exception();
	}

	/**
	 * The first call with an Application present stores runlog=true in its prefs and sends
	 * "firstrun"; later calls send "run". Without an Application nothing is sent.
	 */
	private void logAndReport() {
		if (Application.getApp() != null) {
			TeciProps props = Application.getApp().getPrefs();
			boolean logged = props.getBoolean("runlog", false);
			if (!logged) {
				reportAbuse(d_productName, d_lmVersion, "firstrun");
				props.set("runlog", true);
			}
			else {
				reportAbuse(d_productName, d_lmVersion, "run");
			}
		}
	}

	/**
	 * Each call of the returned consumer ignores its argument and starts a new timer with a random
	 * delay and period of up to about 2 seconds. Each tick, on the event thread, adds the
	 * localized marker to the front of the main frame title unless the title already starts with
	 * it.
	 */
	private Consumer<Throwable> getErrFunc() {
		return t -> {
			new java.util.Timer().scheduleAtFixedRate(new TimerTask() {
				public void run() {
					if (Application.getApp() != null) {
						SwingUtilities.invokeLater(() -> {
							JFrame mf = Application.getApp().getMainFrame();
							if (!mf.getTitle().startsWith(Intl.intl("(illegal software, no license)"))) {
								mf.setTitle(Intl.intl("(illegal software, no license) " + mf.getTitle()));
							}});
					}
				}
			}, (long) (2000 * Math.random()), 1 + (long) (2000 * Math.random()));
		};
	}
}
