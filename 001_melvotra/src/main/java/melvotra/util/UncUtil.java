package melvotra.util;

import java.io.File;

/**
 * Network (UNC, {@code \\host\share\...}) forms of paths, as other machines of a cluster see them.
 * Only a path already in UNC form is a network path here: local folders are not mapped to shares.
 */
public final class UncUtil {
	private UncUtil() {
	}

	private static boolean isUnc(String path) {
		// Both slash forms count, e.g. \\host\share and //host/share.
		return path.startsWith("\\\\") || path.startsWith("//");
	}

	/** The network form of a path (the path itself if it has none). */
	public static String convertToUnc(String path) {
		// Paths are not mapped, so a path is shared only if it is already in UNC form.
		return path;
	}

	/**
	 * The local form of a network path: a UNC path of this machine's own name is read through
	 * the share's folder if that exists; any other path is returned as it is.
	 */
	public static String convertToLocal(String path) {
		if (!isUnc(path))
			return path;
		// e.g. \\pc1\d\data becomes pc1/d/data, giving host pc1 and local path /d/data.
		String rest = path.substring(2).replace('\\', '/');
		int slash = rest.indexOf('/');
		// A bare \\host has no path to read locally.
		if (slash < 0)
			return path;
		String host = rest.substring(0, slash);
		String local = rest.substring(slash);
		String me;
		try {
			me = java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException e) {
			// Without this machine's name no host can be matched, so the network path is kept.
			return path;
		}
		// The local path is used only if it exists here; otherwise the network form is kept.
		if ((host.equalsIgnoreCase(me) || host.equalsIgnoreCase("localhost")) && new File(local).exists())
			return local;
		return path;
	}

	/** Whether other machines can see the path (it is a network path). */
	public static boolean isShared(String path) {
		return isUnc(convertToUnc(path));
	}
}
