/*
 * Stand-in for the cloud FDS service (CFD FEA) that EltaBex's "Run FDS in the Cloud" talks to over
 * HTTP. Start it with: java -cp stubs/target/classes standin.CloudFDSService [PORT] [STORAGE_DIR]
 * (default port 8765, storage in a temporary folder), and start EltaBex with
 * -Deltabex.cloud.uri=http://localhost:PORT so that the run dialog's service address points here.
 * It serves the calls the program makes (all but the file upload need a non-empty api-key header):
 *   POST /api/v1/storage/upload/url      {"data":{"dirname","basename",...}} -> {"url": upload URL}
 *   PUT  /upload/DIR/NAME                 stores the file
 *   POST /api/v1/simulation               {"data":{"folder","cpu","ram","script",...}} -> the id
 *   GET  /api/v1/simulation/ID            {"status": code, "output": log}
 *   PUT  /api/v1/simulation/ID/stop       {"data":{"signal":"SIGINT"|"SIGTSTP"}}
 *   GET  /api/v1/simulation/ID/download/file  the run's folder as a .tar.gz
 * A simulation computes nothing: it reads the uploaded .fds file's &TIME T_END and steps through
 * ten FDS-style progress lines, going PENDING (20), RUNNING (30), then COMPLETED (10), or STOPPED
 * (50) when stopped. Status codes as the program's CloudFDSUtil.FDS_FEA_STATUS.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudFDSService
{
	private static final int COMPLETED = 10, PENDING = 20, RUNNING = 30, STOPPED = 50;

	private final File d_storage;
	private final int d_port;
	private final AtomicInteger d_nextId = new AtomicInteger(1);
	private final Map<Integer, Sim> d_sims = new ConcurrentHashMap<>();
	private HttpServer d_server;

	private static class Sim
	{
		final File folder;
		final double tEnd;
		final StringBuilder output = new StringBuilder();
		volatile int status = PENDING;
		volatile boolean stop;

		Sim(File folder, double tEnd)
		{
			this.folder = folder;
			this.tEnd = tEnd;
		}
	}

	public CloudFDSService(int port, File storage)
	{
		d_port = port;
		d_storage = storage;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File storage = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("cloudfds").toFile();
		CloudFDSService service = new CloudFDSService(port, storage);
		service.start();
		System.out.println("Cloud FDS service stand-in on http://localhost:" + service.getPort() + ", storage " + storage);
	}

	/** Starts serving; with port 0 a free port is taken. */
	public void start() throws IOException
	{
		d_storage.mkdirs();
		d_server = HttpServer.create(new InetSocketAddress("localhost", d_port), 0);
		d_server.createContext("/", this::handle);
		d_server.start();
	}

	public int getPort()
	{
		return d_server.getAddress().getPort();
	}

	public void stop()
	{
		d_server.stop(0);
	}

	private static String field(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String esc(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			byte[] body = readAll(ex.getRequestBody());
			if (path.startsWith("/upload/") && method.equals("PUT"))
			{
				File f = new File(d_storage, path.substring("/upload/".length()));
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), body);
				reply(ex, 200, "");
				return;
			}
			String key = ex.getRequestHeaders().getFirst("api-key");
			if (key == null || key.trim().isEmpty())
			{
				reply(ex, 401, "missing api-key");
				return;
			}
			String json = new String(body, StandardCharsets.UTF_8);
			if (path.equals("/api/v1/storage/upload/url") && method.equals("POST"))
			{
				String url = "http://localhost:" + getPort() + "/upload/" + field(json, "dirname") + "/" + field(json, "basename");
				reply(ex, 200, "{\"url\":\"" + esc(url) + "\"}");
			}
			else if (path.equals("/api/v1/simulation") && method.equals("POST"))
			{
				String folder = field(json, "folder");
				if (folder == null)
				{
					reply(ex, 400, "no folder");
					return;
				}
				int id = d_nextId.getAndIncrement();
				Sim sim = new Sim(new File(d_storage, folder), readTEnd(new File(d_storage, folder)));
				d_sims.put(id, sim);
				Thread t = new Thread(() -> run(sim), "cloud-sim-" + id);
				t.setDaemon(true);
				t.start();
				reply(ex, 200, Integer.toString(id));
			}
			else
			{
				Matcher m = Pattern.compile("/api/v1/simulation/(\\d+)(/stop|/download/file)?").matcher(path);
				Sim sim = m.matches() ? d_sims.get(Integer.parseInt(m.group(1))) : null;
				if (sim == null)
				{
					reply(ex, 404, "not found");
					return;
				}
				if (m.group(2) == null)
				{
					String out;
					synchronized (sim.output)
					{
						out = sim.output.toString();
					}
					reply(ex, 200, "{\"status\":" + sim.status + ",\"output\":\"" + esc(out) + "\"}");
				}
				else if (m.group(2).equals("/stop"))
				{
					sim.stop = true;
					reply(ex, 200, "{}");
				}
				else
				{
					byte[] tgz = tarGz(sim.folder);
					ex.sendResponseHeaders(200, tgz.length);
					try (OutputStream os = ex.getResponseBody())
					{
						os.write(tgz);
					}
				}
			}
		}
		finally
		{
			ex.close();
		}
	}

	/** @return T_END of the folder's .fds file, 1 s without one */
	private static double readTEnd(File folder)
	{
		File[] fds = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".fds"));
		if (fds == null || fds.length == 0)
			return 1.0;
		try
		{
			String text = new String(Files.readAllBytes(fds[0].toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("&TIME[^/]*T_END\\s*=\\s*([-+0-9.eE]+)").matcher(text);
			return m.find() ? Double.parseDouble(m.group(1)) : 1.0;
		}
		catch (IOException | NumberFormatException e)
		{
			return 1.0;
		}
	}

	private static void run(Sim sim)
	{
		try
		{
			Thread.sleep(200);
			sim.status = RUNNING;
			for (int step = 0; step <= 10; step++)
			{
				if (sim.stop)
				{
					sim.status = STOPPED;
					append(sim, "STOP: FDS stopped by user");
					return;
				}
				append(sim, String.format(" Time Step: %d, Simulation Time: %.2f s", step, sim.tEnd * step / 10));
				Thread.sleep(200);
			}
			append(sim, "STOP: FDS completed successfully");
			sim.status = COMPLETED;
		}
		catch (InterruptedException e)
		{
			sim.status = STOPPED;
		}
	}

	private static void append(Sim sim, String line)
	{
		synchronized (sim.output)
		{
			sim.output.append(line).append('\n');
		}
	}

	/** @return the folder's files as a gzipped tar archive (ustar headers, files only) */
	private static byte[] tarGz(File folder) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes))
		{
			File[] files = folder.listFiles(File::isFile);
			if (files != null)
			{
				for (File f : files)
				{
					byte[] data = Files.readAllBytes(f.toPath());
					byte[] header = new byte[512];
					put(header, 0, f.getName(), 100);
					put(header, 100, "0000644", 8);
					put(header, 108, "0000000", 8);
					put(header, 116, "0000000", 8);
					put(header, 124, String.format("%011o", data.length), 12);
					put(header, 136, String.format("%011o", f.lastModified() / 1000), 12);
					header[156] = '0';
					put(header, 257, "ustar", 6);
					put(header, 263, "00", 2);
					for (int i = 148; i < 156; i++)
						header[i] = ' ';
					int sum = 0;
					for (byte b : header)
						sum += b & 0xff;
					put(header, 148, String.format("%06o", sum), 7);
					gz.write(header);
					gz.write(data);
					gz.write(new byte[(512 - data.length % 512) % 512]);
				}
			}
			gz.write(new byte[1024]);
		}
		return bytes.toByteArray();
	}

	private static void put(byte[] header, int off, String s, int len)
	{
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, header, off, Math.min(b.length, len));
	}
}
