package melvotra.util;

/**
 * Calls into Windows (foreground window rights, the system's proxy settings). On other systems
 * there is no foreground right to grant, and the proxy settings come from the usual
 * {@code https_proxy}/{@code http_proxy} environment variables.
 */
public final class Win32Native {
	private Win32Native() {
	}

	/** The proxy the system uses for web requests, or none. */
	public static class ProxyConfig {
		public final String host;
		public final int port;

		public ProxyConfig(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/** Lets the process bring its window to the front (Windows only). */
	public static void allowSetForegroundWindow(int pid) {
	}

	/** The system's proxy, or null if there is none. */
	public static ProxyConfig getProxyConfig() {
		// Lowercase before uppercase and https before http; the first value that parses with a
		// host is used.
		for (String var : new String[] { "https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY" }) {
			String v = System.getenv(var);
			if (v == null || v.isEmpty())
				continue;
			try {
				// A bare host:port such as proxy:3128 gets a scheme, so that URI can parse the
				// host.
				java.net.URI uri = new java.net.URI(v.contains("://") ? v : "http://" + v);
				// A missing port (-1) means 80.
				if (uri.getHost() != null)
					return new ProxyConfig(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 80);
			} catch (java.net.URISyntaxException e) {
				// not a proxy address
			}
		}
		// No variable set, or none with a host.
		return null;
	}

	/** Makes the JVM's web requests go through the proxy (nothing for none). */
	public static void setJVMDefaultProxyProps(ProxyConfig cfg) {
		if (cfg == null)
			return;
		// The same proxy for both schemes.
		for (String p : new String[] { "http", "https" }) {
			System.setProperty(p + ".proxyHost", cfg.host);
			System.setProperty(p + ".proxyPort", Integer.toString(cfg.port));
		}
	}
}
