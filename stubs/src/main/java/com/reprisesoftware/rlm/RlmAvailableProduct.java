/*
 * Stand-in for the RLM licence client API (Reprise License Manager, com.reprisesoftware.rlm), the
 * vendor library over the native RLM client that melvotra.license3.LicenseManager uses. This
 * stand-in never grants a licence; it lists no available products.
 */
package com.reprisesoftware.rlm;

/**
 * A product a licence server offers: its seat count and the seats in use.
 */
public class RlmAvailableProduct
{
	private final int d_count;
	private final int d_inUse;

	public RlmAvailableProduct(int count, int inUse)
	{
		d_count = count;
		d_inUse = inUse;
	}

	public int getCount()
	{
		return d_count;
	}

	public int getCurrentInUse()
	{
		return d_inUse;
	}
}
