/*
 * Stand-in for the external 3D results viewers (see install/layout.sh) that the
 * programs start. It takes their command line (-r FILE, -commport PORT, -commid ID, -x/-y/-w/-h,
 * -locale, -debug, -social_distance) and speaks their socket protocol: it connects back to PORT on
 * this machine, sends ID, then answers REFRESH (0), GET_PID (1), LOAD_RESULTS (2, path) and
 * PREVIEW_RESULTS (3, path). It shows a plain window that names the results file it was given;
 * nothing is rendered. It ends when its window is closed or the program closes the socket.
 */
package standin;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ResultsViewer
{
	private static JLabel s_label;

	public static void main(String[] args) throws Exception
	{
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			if (a.equals("-debug"))
				opts.put(a, "true");
			else if (a.startsWith("-") && i + 1 < args.length)
				opts.put(a, args[++i]);
		}
		showWindow(opts);
		if (opts.containsKey("-r"))
			load(new File(opts.get("-r")), false);

		String port = opts.get("-commport");
		if (port == null)
			return;
		try (Socket skt = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port)))
		{
			DataOutputStream out = new DataOutputStream(skt.getOutputStream());
			DataInputStream in = new DataInputStream(skt.getInputStream());
			out.writeInt(Integer.parseInt(opts.getOrDefault("-commid", "0")));
			out.flush();
			File current = null;
			while (true)
			{
				int cmd = in.readInt();
				switch (cmd)
				{
				case 0:
					if (current != null)
						load(current, false);
					break;
				case 1:
					out.writeInt((int) ProcessHandle.current().pid());
					out.flush();
					break;
				case 2:
				case 3:
					current = new File(in.readUTF());
					load(current, cmd == 3);
					break;
				default:
					System.err.println("results viewer stand-in: unknown command " + cmd);
				}
			}
		}
		catch (EOFException e)
		{
			// the program closed the connection
		}
		catch (IOException e)
		{
			System.err.println("results viewer stand-in: " + e);
		}
		System.exit(0);
	}

	private static void showWindow(Map<String, String> opts) throws Exception
	{
		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Results (stand-in)");
			s_label = new JLabel("No results loaded");
			frame.getContentPane().add(s_label, BorderLayout.CENTER);
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setLocation(Integer.parseInt(opts.getOrDefault("-x", "0")), Integer.parseInt(opts.getOrDefault("-y", "0")));
			frame.setSize(480, 120);
			frame.setVisible(true);
		});
	}

	private static void load(File f, boolean preview)
	{
		String msg = (preview ? "Preview of " : "Results of ") + f.getPath() + (f.exists() ? "" : " (missing)");
		System.out.println(msg);
		if (s_label != null)
			SwingUtilities.invokeLater(() -> s_label.setText(msg));
	}
}
