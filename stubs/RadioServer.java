/*
 * Stand-in for an internet radio server (SHOUTcast-style), for the app's playlists and tests.
 * Not part of the app. Run from the project root:  java stubs/RadioServer.java [PORT]  (default 8765,
 * bound to 127.0.0.1). Tests start it in-process with RadioServer.start(port) (found by reflection).
 *
 *   /<file>   every file in stubs/media/ (/tone.wav, /tagged.flac with tags), with Content-Type and -Length
 *   /live     an endless live stream: a WAV header, then a 440 Hz tone generated in real time
 *             (8 kHz, 8-bit mono = 64 kbit/s); icy-* headers, and icy-metaint with the StreamTitle
 *             when the client sends "Icy-MetaData: 1"
 *   /7.html   SHOUTcast v1 status: current listeners,status,peak,max,unique listeners,bitrate,title
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class RadioServer implements Closeable {
	static final int RATE = 8000, BITRATE = RATE * 8 / 1000, MAX_LISTENERS = 32, METAINT = 8000;
	static final Path MEDIA = Paths.get("stubs", "media");

	private final ServerSocket server;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	private final Map<InetAddress, Integer> listeners = new HashMap<InetAddress, Integer>();
	private int current, peak;
	private volatile String title = "QuariBex Stub Radio - A440 tone";

	private RadioServer(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	/** Starts serving on 127.0.0.1:port in background threads; close() stops it. */
	public static RadioServer start(int port) throws IOException {
		final RadioServer s = new RadioServer(port);
		Thread t = new Thread(s::acceptLoop, "RadioServer-" + port);
		t.setDaemon(true);
		t.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("RadioServer on http://127.0.0.1:" + port + "/ (/live, /7.html, files of " + MEDIA + ")");
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket c = server.accept();
				clients.add(c);
				Thread t = new Thread(() -> handle(c), "RadioServer-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed, or a failed accept: the loop condition decides
			}
		}
	}

	private void handle(Socket c) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			if (request == null) return;
			boolean icy = false;
			for (String h; (h = in.readLine()) != null && !h.isEmpty(); )
				if (h.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1")) icy = true;
			String[] parts = request.split(" ");
			String path = parts.length > 1 ? URLDecoder.decode(parts[1].replaceFirst("\\?.*", ""), "UTF-8") : "/";
			boolean head = parts[0].equals("HEAD");
			OutputStream out = new BufferedOutputStream(c.getOutputStream());
			if (path.equals("/live")) live(c, out, icy, head);
			else if (path.equals("/7.html")) status(out, head);
			else file(out, path.substring(1), head);
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(c);
			try { c.close(); } catch (IOException e) { }
		}
	}

	private static void header(OutputStream out, String status, String type, long length, String extra) throws IOException {
		String h = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n"
				+ (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + extra + "Connection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void status(OutputStream out, boolean head) throws IOException {
		String line;
		synchronized (listeners) {
			// The second field is fixed at 1 in this stub; a SHOUTcast server reports there
			// whether a source is connected, and 0 when none is.
			line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + title;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		header(out, "200 OK", "text/html; charset=utf-8", body.length, "");
		if (!head) out.write(body);
	}

	private void file(OutputStream out, String name, boolean head) throws IOException {
		Path p = MEDIA.resolve(name).normalize();
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || !p.startsWith(MEDIA) || !Files.isRegularFile(p)) {
			byte[] body = "not found\n".getBytes(StandardCharsets.US_ASCII);
			header(out, "404 Not Found", "text/plain", body.length, "");
			if (!head) out.write(body);
			return;
		}
		header(out, "200 OK", contentType(name), Files.size(p), "");
		if (!head) Files.copy(p, out);
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".wav")) return "audio/x-wav";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".flac")) return "audio/flac";
		if (n.endsWith(".m3u")) return "audio/x-mpegurl";
		if (n.endsWith(".pls")) return "audio/x-scpls";
		return "application/octet-stream";
	}

	private void live(Socket c, OutputStream out, boolean icy, boolean head) throws IOException {
		InetAddress who = c.getInetAddress();
		synchronized (listeners) {
			if (current >= MAX_LISTENERS) {
				header(out, "503 Service Unavailable", "text/plain", 0, "");
				return;
			}
			current++;
			peak = Math.max(peak, current);
			listeners.merge(who, 1, Integer::sum);
		}
		try {
			// This stub answers the stream with an HTTP/1.0 status line, whereas a SHOUTcast v1
			// server answers a stream request with ICY 200 OK.
			header(out, "200 OK", "audio/x-wav", -1, "icy-name: QuariBex Stub Radio\r\nicy-br: " + BITRATE + "\r\n"
					+ (icy ? "icy-metaint: " + METAINT + "\r\n" : ""));
			if (head) return;
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			audio.write(wavHeader());
			long sample = 0, started = System.nanoTime();
			int sinceMeta = 0;
			while (!c.isClosed()) {
				for (int i = 0; i < RATE / 10; i++, sample++)
					audio.write(128 + (int) (100 * Math.sin(2 * Math.PI * 440 * sample / RATE)));
				for (byte b : audio.toByteArray()) {
					out.write(b);
					if (icy && ++sinceMeta == METAINT) {
						out.write(metadata());
						sinceMeta = 0;
					}
				}
				audio.reset();
				out.flush();
				long ahead = sample * 1000 / RATE - (System.nanoTime() - started) / 1000000;
				if (ahead > 0) Thread.sleep(ahead);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (listeners) {
				current--;
				if (listeners.merge(who, -1, Integer::sum) == 0) listeners.remove(who);
			}
		}
	}

	private byte[] metadata() {
		byte[] text = ("StreamTitle='" + title.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] m = new byte[1 + blocks * 16];
		m[0] = (byte) blocks;
		System.arraycopy(text, 0, m, 1, text.length);
		return m;
	}

	/** A WAV header for 8 kHz 8-bit mono whose sizes say "as long as it goes". */
	private static byte[] wavHeader() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return b.array();
	}

	@Override
	public void close() throws IOException {
		server.close();
		synchronized (clients) {
			for (Socket c : clients) try { c.close(); } catch (IOException e) { }
		}
	}
}
