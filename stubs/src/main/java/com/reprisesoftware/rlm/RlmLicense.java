/*
 * Stand-in for the RLM licence client API (Reprise License Manager, com.reprisesoftware.rlm), the
 * vendor library over the native RLM client that melvotra.license3.LicenseManager uses. This
 * stand-in never grants a licence: the checkout (the constructor) always fails with an
 * RlmException, so no RlmLicense object is ever made.
 */
package com.reprisesoftware.rlm;

/**
 * A licence checked out of a handle for a product and version.
 */
public class RlmLicense
{
	private final String d_product;
	private final String d_version;

	/** Checks out count seats of product; the stand-in always refuses. */
	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException
	{
		d_product = product;
		d_version = version;
		throw new RlmException(RlmException.NO_AUTHORIZATION, String.format(
			"No license for %s %s (licence server stand-in: no licence is ever granted)", product, version));
	}

	public void checkin()
	{
	}

	public String getProduct()
	{
		return d_product;
	}

	public String getVersion()
	{
		return d_version;
	}

	public String getHostID()
	{
		return "";
	}

	public String getLFPath()
	{
		return "";
	}

	public boolean goodOnce()
	{
		return false;
	}

	public boolean isRoaming()
	{
		return false;
	}

	public int daysToExpiration()
	{
		return 0;
	}

	public int status() throws RlmException
	{
		return RlmException.NO_AUTHORIZATION;
	}

	public int getAttrHealth() throws RlmException
	{
		return RlmException.NO_AUTHORIZATION;
	}

	/** Checks a licence text's signature; the stand-in accepts none. */
	public boolean authCheck(String license) throws RlmException
	{
		throw new RlmException(-5, "licence signature not checked (stand-in)");
	}
}
