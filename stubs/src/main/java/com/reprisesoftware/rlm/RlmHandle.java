/*
 * Stand-in for the RLM licence client API (Reprise License Manager, com.reprisesoftware.rlm), the
 * vendor library over the native RLM client that melvotra.license3.LicenseManager uses. This
 * stand-in never grants a licence: a handle opens, but it finds no licence and no products, and
 * every checkout through it fails.
 */
package com.reprisesoftware.rlm;

import java.util.Vector;

/**
 * A connection of the licence client to its licence sources (licence files, servers).
 */
public class RlmHandle
{
	private final String d_location;
	private boolean d_closed = false;

	/**
	 * @param location licence file folder or server (port@host), or null
	 * @param appPath the application's folder
	 * @param license a licence text to use besides the location
	 */
	public RlmHandle(String location, String appPath, String license) throws RlmException
	{
		d_location = location == null ? "" : location;
	}

	public String getLocation()
	{
		return d_location;
	}

	public void enableLogging(int level)
	{
	}

	/**
	 * The host ids of this machine of the given type. The stand-in knows none and answers a
	 * single placeholder id.
	 */
	public String[] getAllHostIDs(int type)
	{
		return new String[] {"none"};
	}

	/** The products the sources offer: none (null), as no licence is ever found. */
	public Vector<RlmAvailableProduct> getAvailableProducts(String product, String version)
	{
		return null;
	}

	public void close()
	{
		d_closed = true;
	}

	public boolean isClosed()
	{
		return d_closed;
	}
}
