/*
 * Stand-in for the RLM licence client API (Reprise License Manager, com.reprisesoftware.rlm), the
 * vendor library over the native RLM client that melvotra.license3.LicenseManager uses. This
 * stand-in never grants a licence: every checkout fails with an RlmException.
 */
package com.reprisesoftware.rlm;

/**
 * A failure of the licence client, with its RLM status code (negative).
 */
public class RlmException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** No licence for the product (the only answer of this stand-in). */
	public static final int NO_AUTHORIZATION = -1;

	private final int d_code;

	public RlmException(int code, String message)
	{
		super(message);
		d_code = code;
	}

	public int getCode()
	{
		return d_code;
	}
}
