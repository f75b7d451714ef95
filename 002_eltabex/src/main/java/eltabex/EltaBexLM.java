package eltabex;

import java.util.Collections;

import melvotra.license3.LicenseManager;

/**
 * The licence manager of EltaBex: checks out the EltaBex licence through the licence server (the
 * checks stay in force; without a valid licence the program does not run).
 */
public class EltaBexLM extends LicenseManager {
	/**
	 * Made by the first call to getInstance.
	 */
	private static EltaBexLM s_instance = null;

	public EltaBexLM() {
		// no optional features: the licence is checked for the product and version only
		super("EltaBex", "<>", "2020.3", Collections.emptySet());
	}

	/** The one licence manager of the program (made at the first call). */
	public static synchronized EltaBexLM getInstance() {
		// getInstance is synchronized, so concurrent first calls still make only one instance.
		if (s_instance == null)
			s_instance = new EltaBexLM();
		return s_instance;
	}
}
