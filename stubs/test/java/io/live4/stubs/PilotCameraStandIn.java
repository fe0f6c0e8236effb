/*
 * Stand-in for the Pilot camera, a Wi-Fi dash cam at 192.168.1.254 (commands and card files on port 80, MJPEG live
 * preview on port 8192; see shared/pilot-camera.md), served on 127.0.0.1 over a card of generated recordings: GET
 * /?custom=1&cmd=N[&par=V|&str=S] commands with state, the file list at /CARDV/MOVIE, movie info, JPEG thumbnails,
 * delete, Range downloads, and recording that appends one second of samples per second to a new, greater-named file.
 * Recordings are laid out the way PilotAutoParser.parseAndReleaseBufs reads the camera's files: ftyp, free, frea
 * (262,120 bytes), then per second an IDR sample followed by 64,000 bytes of 16-bit PCM, then P samples.
 * Plain sockets rather than com.sun.net.httpserver: the app's delete request carries raw backslashes
 * (&str=A:\CARDV\MOVIE\NAME), which the camera takes and HttpServer answers with 400 (URISyntaxException).
 */
package io.live4.stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PilotCameraStandIn {
	// command numbers of pilot-camera.md and of this camera family; the 4xxx ones agree with api.Playback
	static final int FREE_PIC_NUM = 1003, RECORD = 2001, MOVIE_SIZE = 2002, MAX_REC_TIME = 2009, BITRATE = 2013,
			RECORD_TIME = 2016, MODE = 3001, SSID = 3003, PASSPHRASE = 3004, DATE = 3005, TIME = 3006, FORMAT = 3010,
			RESET = 3011, FIRMWARE = 3012, FULL_STATUS = 3014, HEARTBEAT = 3016, FREE_SPACE = 3017, RECONNECT = 3018,
			BATTERY = 3019, SAVE = 3021, KICK_OFF = 3023, CARD_STATUS = 3024, SSID_PASS = 3029, MODE_LIST = 3030,
			THUMBNAIL = 4001, PREVIEW = 4002, DELETE = 4003, DELETE_ALL = 4004, MOVIE_INFO = 4005;
	// reply statuses: OK, no such file, file in use, storage full, failed, bad parameter, unknown command
	static final int OK = 0, NOFILE = -1, FILE_LOCKED = -4, STORAGE_FULL = -11, FAIL = -13, PAR_ERR = -21,
			CMD_NOTFOUND = -256;
	// the movie size list, in index order (api.VideoSize's): name, size, frame rate
	static final String[][] MODES = {{"1080FHD", "1920x1080", "30"}, {"720P", "1280x720", "60"},
			{"720P", "1280x720", "30"}, {"WVGA", "848x480", "60"}, {"WVGA", "848x480", "30"},
			{"VGA", "640x480", "30"}};
	// seconds per file for each cyclic record code (2003): off, 3, 5, 10 minutes
	static final int[] CYCLIC_SECONDS = {Integer.MAX_VALUE, 180, 300, 600};
	// how many codes each enum-valued setting has (as in the api enums); every other setting is an on/off switch
	static final int[][] CODES = {{1002, 8}, {MOVIE_SIZE, MODES.length}, {2003, CYCLIC_SECONDS.length}, {2005, 13},
			{2011, 4}, {MODE, 3}, {3007, 5}, {3008, 10}};
	static final String DIR = "/CARDV/MOVIE", XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
	static final String BOUNDARY = "arflebarfle", MOV = "video/quicktime";
	static final long CARD_BYTES = 16_000_000_000L;
	static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	static final byte[] HEADER = header(), IDR = nal(6000, 0x65, 0x88), SLICE = nal(1500, 0x41, 0x9a), PCM = pcm();

	private final int commandPort, previewPort;
	private final ExecutorService pool = Executors.newCachedThreadPool(daemons());
	private final ScheduledExecutorService recorder = Executors.newSingleThreadScheduledExecutor(daemons());
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final TreeMap<String, Rec> card = new TreeMap<>();
	private final Map<Integer, Integer> settings = new TreeMap<>();
	private final Map<Integer, String> strings = new HashMap<>();
	private final Set<Integer> failing = new HashSet<>();
	private final SimpleDateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US);
	private final byte[][] previewFrames = new byte[8][];
	private ServerSocket commandSocket, previewSocket;
	private long clockOffset;
	private int sequence = 274;
	private int segmentSeconds;
	private Rec recording;
	private ScheduledFuture<?> recordTask;

	public PilotCameraStandIn() {
		this(80, 8192);
	}

	/** Port 0 picks a free port; see commandPort() and previewPort(). */
	public PilotCameraStandIn(int commandPort, int previewPort) {
		this.commandPort = commandPort;
		this.previewPort = previewPort;
		defaults();
		strings.put(SSID, "PILOT-0001");
		strings.put(PASSPHRASE, "12345678");
		strings.put(BITRATE, "12000000");
		card.put("2018_0227_234312_272.MOV", new Rec("2018_0227_234312_272.MOV", 0, 5));
		card.put("2018_0227_234611_273.MOV", new Rec("2018_0227_234611_273.MOV", 0, 3));
		for (int i = 0; i < previewFrames.length; i++) {
			previewFrames[i] = jpeg(320, 180, 0x204060 + i * 0x181008);
		}
	}

	public void start() throws IOException {
		commandSocket = listen(commandPort, this::command);
		previewSocket = listen(previewPort, this::preview);
	}

	public void stop() throws IOException {
		synchronized (this) {
			stopRecording();
		}
		commandSocket.close();
		previewSocket.close();
		for (Socket s : open) {
			s.close();
		}
		recorder.shutdownNow();
		pool.shutdownNow();
	}

	public int commandPort() {
		return commandSocket.getLocalPort();
	}

	public int previewPort() {
		return previewSocket.getLocalPort();
	}

	/** Names on the card, oldest first; while recording the last one is growing. */
	public synchronized List<String> fileNames() {
		return new ArrayList<>(card.keySet());
	}

	/** What the camera keeps for a setting or text command (e.g. 2004 HDR, 3003 SSID), null if nothing. */
	public synchronized String value(int cmd) {
		return settings.containsKey(cmd) ? String.valueOf(settings.get(cmd)) : strings.get(cmd);
	}

	/** The camera clock, as set by 3005 and 3006. */
	public synchronized Date clock() {
		return new Date(now());
	}

	/** The next request of this command fails, as one the camera cannot carry out does: status -13. */
	public synchronized void failNext(int cmd) {
		failing.add(cmd);
	}

	/** Seconds per file before recording rolls over to a new one; 0 (the default) follows cyclic record, 2003. */
	public synchronized void setSegmentSeconds(int seconds) {
		segmentSeconds = seconds;
	}

	/** Settings shown in the full status; 2100 and 3100 are api.BinarySetter's parking and network mode. */
	private void defaults() {
		settings.clear();
		int[][] d = {{1002, 0}, {2002, 0}, {2003, 1}, {2004, 0}, {2005, 6}, {2006, 0}, {2007, 1}, {2008, 1},
				{2011, 0}, {2012, 1}, {2100, 0}, {MODE, 1}, {3007, 0}, {3008, 0}, {3009, 0}, {3100, 0}};
		for (int[] kv : d) {
			settings.put(kv[0], kv[1]);
		}
	}

	// ======== HTTP

	interface Handler {
		void handle(String path, Map<String, String> query, String range, OutputStream out) throws IOException;
	}

	private ServerSocket listen(int port, Handler handler) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		pool.execute(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					open.add(s);
					pool.execute(() -> serve(s, handler));
				} catch (IOException | RuntimeException e) {
					// closed by stop()
				}
			}
		});
		return ss;
	}

	/** One request per connection, answered with Connection: close. */
	private void serve(Socket s, Handler handler) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			StringBuilder head = new StringBuilder();
			int c;
			while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1) {
				head.append((char) c);
			}
			String[] lines = head.toString().split("\r\n");
			String[] request = lines[0].split(" ");
			if (request.length < 2) {
				return;
			}
			String range = null;
			for (String line : lines) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			String target = request[1];
			int q = target.indexOf('?');
			Map<String, String> query = new HashMap<>();
			if (q >= 0) {
				for (String kv : target.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
				}
			}
			handler.handle(decode(q < 0 ? target : target.substring(0, q)), query, range, socket.getOutputStream());
		} catch (IOException e) {
			// client went away
		} finally {
			open.remove(s);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	private static void respond(OutputStream out, int code, String type, byte[] body, String... headers)
			throws IOException {
		String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404 ? "Not Found"
				: code == 416 ? "Requested Range Not Satisfiable" : "Bad Request";
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + " " + reason + "\r\n");
		if (type != null) {
			sb.append("Content-Type: ").append(type).append("\r\n");
		}
		for (String h : headers) {
			sb.append(h).append("\r\n");
		}
		sb.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private void command(String path, Map<String, String> query, String range, OutputStream out) throws IOException {
		String p = path.replaceAll("/+$", "");
		String file = p.startsWith(DIR + "/") ? p.substring(DIR.length() + 1) : null;
		if ("1".equals(query.get("custom")) && query.containsKey("cmd")) {
			int cmd;
			try {
				cmd = Integer.parseInt(query.get("cmd"));
			} catch (NumberFormatException e) {
				respond(out, 400, null, new byte[0]);
				return;
			}
			if (cmd == THUMBNAIL || cmd == PREVIEW) {
				boolean found;
				synchronized (this) {
					found = file != null && card.containsKey(file);
				}
				if (!found) {
					respond(out, 404, "text/html", new byte[0]);
				} else {
					int rgb = file.hashCode() & 0xffffff;
					respond(out, 200, "image/jpeg", cmd == THUMBNAIL ? jpeg(160, 90, rgb) : jpeg(640, 360, rgb));
				}
				return;
			}
			String xml = reply(cmd, file, query.get("par"), query.get("str"));
			respond(out, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		} else if (p.equals(DIR)) {
			StringBuilder html = new StringBuilder("<html><body><table>\n");
			for (String name : fileNames()) {
				html.append("<tr><td><a href=\"").append(DIR).append('/').append(name).append("\">").append(name)
						.append("</a></td></tr>\n");
			}
			respond(out, 200, "text/html", html.append("</table></body></html>\n").toString().getBytes());
		} else {
			Rec rec;
			synchronized (this) {
				rec = file == null ? null : card.get(file);
			}
			if (rec == null) {
				respond(out, 404, "text/html", new byte[0]);
				return;
			}
			Matcher m = range == null ? null : RANGE.matcher(range);
			boolean ranged = m != null && m.matches();
			long start = 0, end;
			int total;
			byte[] body;
			synchronized (rec) {
				total = rec.size;
				start = ranged ? Long.parseLong(m.group(1)) : 0;
				end = ranged && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), total - 1) : total - 1;
				body = start < total && end >= start ? Arrays.copyOfRange(rec.data, (int) start, (int) end + 1) : null;
			}
			if (!ranged) {
				respond(out, 200, MOV, body, "Accept-Ranges: bytes");
			} else if (body == null) {
				respond(out, 416, null, new byte[0], "Content-Range: bytes */" + total);
			} else {
				respond(out, 206, MOV, body, "Content-Range: bytes " + start + "-" + end + "/" + total,
						"Accept-Ranges: bytes");
			}
		}
	}

	/** The MJPEG live view: JPEG parts about ten a second until the client closes. */
	private void preview(String path, Map<String, String> query, String range, OutputStream out) throws IOException {
		if (!path.equals("/")) {
			respond(out, 404, "text/html", new byte[0]);
			return;
		}
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; !previewSocket.isClosed(); i++) {
			byte[] jpeg = previewFrames[i % previewFrames.length];
			out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ======== commands

	private synchronized String reply(int cmd, String file, String par, String str) {
		String v = par != null ? par : str;
		if (failing.remove(cmd)) {
			return status(cmd, FAIL);
		}
		switch (cmd) {
			case RECORD:
				if ("1".equals(par)) {
					if (recording == null && freeSpace() < 10 * 1024 * 1024) {
						return status(cmd, STORAGE_FULL);
					}
					if (recording == null) {
						newRecording();
						recordTask = recorder.scheduleAtFixedRate(this::recordSecond, 1, 1, TimeUnit.SECONDS);
					}
				} else {
					stopRecording();
				}
				return status(cmd, OK);
			case RECORD_TIME:
				return value(cmd, recording == null ? 0 : recording.seconds);
			case FULL_STATUS:
				StringBuilder sb = new StringBuilder(XML + "<Function>\n");
				for (Map.Entry<Integer, Integer> e : settings.entrySet()) {
					sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue())
							.append("</Status>\n");
				}
				if (recording != null) {
					sb.append("<Cmd>").append(RECORD_TIME).append("</Cmd>\n<Status>1</Status>\n");
				}
				return sb.append("</Function>\n").toString();
			case MODE_LIST:
				StringBuilder list = new StringBuilder(XML + "<LIST>\n");
				for (int i = 0; i < MODES.length; i++) {
					list.append("<Item>\n<Name>").append(MODES[i][0]).append("</Name>\n<Index>").append(i)
							.append("</Index>\n<Size>").append(MODES[i][1]).append("</Size>\n<FrameRate>")
							.append(MODES[i][2]).append("</FrameRate>\n<Type>1</Type>\n</Item>\n");
				}
				return list.append("</LIST>\n").toString();
			case SSID_PASS:
				return XML + "<LIST>\n<SSID>" + escape(strings.get(SSID)) + "</SSID>\n<PASSPHRASE>"
						+ escape(strings.get(PASSPHRASE)) + "</PASSPHRASE>\n</LIST>\n";
			case SSID:
			case PASSPHRASE:
			case BITRATE:
				if (v == null || v.isEmpty()) {
					return status(cmd, PAR_ERR);
				}
				strings.put(cmd, v);
				return status(cmd, OK);
			case DATE:
			case TIME:
				try {
					String now = clockFormat.format(new Date(now()));
					String date = cmd == DATE ? v : now.substring(0, 10);
					String time = cmd == TIME ? v : now.substring(11);
					clockOffset = clockFormat.parse(date + " " + time).getTime() - System.currentTimeMillis();
				} catch (ParseException | NullPointerException e) {
					return status(cmd, PAR_ERR);
				}
				return status(cmd, OK);
			case FIRMWARE:
				return xml(cmd, OK, "<String>PILOT_STANDIN_V1.0</String>\n");
			case FREE_SPACE:
				return value(cmd, freeSpace());
			case FREE_PIC_NUM:
				return value(cmd, freeSpace() / 500_000);
			case MAX_REC_TIME:
				return value(cmd, freeSpace() / (8 + IDR.length + PCM.length + 29 * (4 + SLICE.length)));
			case BATTERY:
				return value(cmd, 100);
			case CARD_STATUS:
				return value(cmd, 1);
			case FORMAT:
				stopRecording();
				card.clear();
				return status(cmd, OK);
			case RESET:
				defaults();
				return status(cmd, OK);
			case HEARTBEAT:
			case RECONNECT:
			case SAVE:
			case KICK_OFF:
				return status(cmd, OK);
			case DELETE:
				String name = v == null ? "" : v.substring(Math.max(v.lastIndexOf('\\'), v.lastIndexOf('/')) + 1);
				if (!card.containsKey(name)) {
					return status(cmd, NOFILE);
				}
				if (recording != null && name.equals(recording.name)) {
					return status(cmd, FILE_LOCKED);
				}
				card.remove(name);
				return status(cmd, OK);
			case DELETE_ALL:
				card.values().removeIf(r -> r != recording);
				return status(cmd, OK);
			case MOVIE_INFO:
				Rec rec = file == null ? null : card.get(file);
				if (rec == null) {
					return status(cmd, NOFILE);
				}
				String[] size = MODES[rec.mode][1].split("x");
				return xml(cmd, OK, "<String>Width:" + size[0] + " Height:" + size[1] + " Length:" + rec.seconds
						+ " FrameRate:" + MODES[rec.mode][2] + "</String>\n");
			default:
				// every other command is a numeric setting (sizes, EV, on/off switches, mode...) shown in 3014
				if (par == null || !par.matches("\\d{1,9}")) {
					return status(cmd, par == null ? CMD_NOTFOUND : PAR_ERR);
				}
				int codes = 2;
				for (int[] c : CODES) {
					codes = c[0] == cmd ? c[1] : codes;
				}
				if (Integer.parseInt(par) >= codes || cmd == MOVIE_SIZE && recording != null) {
					return status(cmd, PAR_ERR);
				}
				settings.put(cmd, Integer.parseInt(par));
				return status(cmd, OK);
		}
	}

	private static String xml(int cmd, int status, String extra) {
		return XML + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>\n";
	}

	private static String status(int cmd, int status) {
		return xml(cmd, status, "");
	}

	private static String value(int cmd, long value) {
		return xml(cmd, OK, "<Value>" + value + "</Value>\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private long freeSpace() {
		long used = 0;
		for (Rec r : card.values()) {
			synchronized (r) {
				used += r.size;
			}
		}
		return CARD_BYTES - used;
	}

	/** A new file named by the camera clock, always greater than every name on the card. */
	private void newRecording() {
		long t = now();
		String name;
		do {
			name = nameFormat.format(new Date(t)) + "_" + sequence + ".MOV";
			t += 1000;
		} while (!card.isEmpty() && name.compareTo(card.lastKey()) <= 0);
		sequence++;
		recording = new Rec(name, settings.get(MOVIE_SIZE), 0);
		card.put(name, recording);
	}

	private synchronized void recordSecond() {
		if (recording == null) {
			return;
		}
		int cyclic = settings.get(2003);
		int segment = segmentSeconds > 0 ? segmentSeconds
				: cyclic < CYCLIC_SECONDS.length ? CYCLIC_SECONDS[cyclic] : Integer.MAX_VALUE;
		if (recording.seconds >= segment) {
			newRecording();
		}
		recording.appendSecond();
	}

	private void stopRecording() {
		if (recordTask != null) {
			recordTask.cancel(false);
		}
		recordTask = null;
		recording = null;
	}

	// ======== generated media

	/** A recording on the card; data grows under its own lock while recording. */
	private static final class Rec {
		final int mode;
		final String name;
		byte[] data = new byte[0];
		int size;
		volatile int seconds;

		Rec(String name, int mode, int seconds) {
			this.name = name;
			this.mode = mode;
			append(HEADER);
			for (int i = 0; i < seconds; i++) {
				appendSecond();
			}
		}

		synchronized void append(byte[] b) {
			if (size + b.length > data.length) {
				data = Arrays.copyOf(data, Math.max(2 * data.length, size + b.length));
			}
			System.arraycopy(b, 0, data, size, b.length);
			size += b.length;
		}

		/** One second: an IDR sample, a second of PCM, then P samples up to the mode's frame rate. */
		synchronized void appendSecond() {
			int fps = Integer.parseInt(MODES[mode][2]);
			ByteBuffer b = ByteBuffer.allocate(8 + IDR.length + PCM.length + (fps - 1) * (4 + SLICE.length));
			b.putInt(IDR.length).put(IDR).put(PCM);
			for (int i = 1; i < fps; i++) {
				b.putInt(SLICE.length).put(SLICE);
			}
			append(Arrays.copyOf(b.array(), b.position()));
			seconds++;
		}
	}

	/** ftyp, free, then frea of exactly 262,120 bytes (the camera's thumbnail area), all under 512 KiB. */
	private static byte[] header() {
		ByteBuffer b = ByteBuffer.allocate(20 + 16 + 262120);
		b.putInt(20).put("ftypqt  ".getBytes(StandardCharsets.US_ASCII)).putInt(0x20050300)
				.put("qt  ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(0);
		b.putInt(262120).put("frea".getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}

	/** A NAL unit: header bytes (type 0x65 IDR or 0x41 P, then a byte with bits 0x88 set) and filler. */
	private static byte[] nal(int length, int type, int next) {
		byte[] nal = new byte[length];
		for (int i = 2; i < length; i++) {
			nal[i] = (byte) (i * 31 + 7);
		}
		nal[0] = (byte) type;
		nal[1] = (byte) next;
		return nal;
	}

	/**
	 * One second of 16-bit little-endian mono PCM at 32 kHz: a 1 kHz tone after 32 silent samples, so the bytes the
	 * parser scans before taking the chunk never look like a sample length or an atom.
	 */
	private static byte[] pcm() {
		ByteBuffer b = ByteBuffer.allocate(64000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 32000; i++) {
			b.putShort(i < 32 ? 0 : (short) (4000 * Math.sin(2 * Math.PI * 1000 * i / 32000)));
		}
		return b.array();
	}

	private static byte[] jpeg(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static ThreadFactory daemons() {
		return r -> {
			Thread t = new Thread(r, "pilot-standin");
			t.setDaemon(true);
			return t;
		};
	}
}
