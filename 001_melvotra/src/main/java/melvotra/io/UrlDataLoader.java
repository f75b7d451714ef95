/*
 * Fetches the whole reply of a URL as UTF-8 text. For HTTPS, the connection gets a TLS socket
 * factory built from the given trust manager and the given host name check. Every connection gets
 * 15-second connect and read timeouts.
 */
package melvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the text at a web address, with the host name check and trust manager given.
 */
public class UrlDataLoader {
	private static final int TIMEOUT_MS = 15000;

	private final URL d_url;
	private final HostnameVerifier d_verifier;
	private final X509TrustManager d_trust;

	public UrlDataLoader(URL url, HostnameVerifier verifier, X509TrustManager trust) {
		d_url = url;
		d_verifier = verifier;
		d_trust = trust;
	}

	/** Connects and reads the whole reply as UTF-8 text. */
	public String connectAndRead() throws IOException, GeneralSecurityException {
		URLConnection con = d_url.openConnection();
		if (con instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection)con;
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make the context use its defaults, so
			// only the given trust manager judges the server's certificates.
			ctx.init(null, new TrustManager[] { d_trust }, null);
			https.setSSLSocketFactory(ctx.getSocketFactory());
			https.setHostnameVerifier(d_verifier);
		}
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// Disconnecting in finally releases the HTTP connection even when reading throws.
			if (con instanceof HttpURLConnection)
				((HttpURLConnection)con).disconnect();
		}
	}
}
