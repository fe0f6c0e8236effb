/*
 * Stand-in for a GoPro camera at 10.5.5.9 (a Hero3 with its Wi-Fi BacPac, or a Hero4), served on 127.0.0.1 for the
 * calls io.live4.camera.gopro makes, on ports 80 and 8080: the BacPac password and status (/bacpac/sd, /bacpac/se),
 * the Hero3 commands (/camera/sx status, SH record, PV preview, TM clock), the Hero4 gpControl description, status,
 * settings and commands (shutter, date_time, gpStream restart/stop), the card's DCIM listings, and the Hero3 HLS
 * preview (live/amba.m3u8 and its one-second segments). The Hero4 preview goes by UDP: keep-alives arrive on port
 * live4.gopro.preview.port and, while the stream is on, MPEG-TS goes back to their sender in the layout G4Packet reads.
 * The preview is generated H.264 at 10 frames per second: an access unit delimiter, then every 10th frame the LRV
 * profile's SPS and PPS (Hero3's, behind NAL headers) with an IDR slice, otherwise a P slice, with filler slice data.
 */
package io.live4.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.live4.camera.gopro.Hero3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.ByteString;

public class GoproStandIn {
	static final String PASSWORD = "goprohero";
	static final int FPS = 10;
	// Hero4 status ids and setting ids, as the gpControl description names them
	static final int BATTERY = 2, HOT = 6, BUSY = 8, ENCODING = 10, PROGRESS = 13, STREAM = 32, SD = 33,
			REMAINING = 35, VIDEOS = 39, MODE = 43;
	static final int RESOLUTION = 2, FRAME_RATE = 3, PROTUNE = 10, VIDEO_FORMAT = 57, BIT_RATE = 62, WINDOW_SIZE = 64;
	static final Pattern SETTING = Pattern.compile("/gp/gpControl/setting/(\\d+)/(\\d+)"),
			SEGMENT = Pattern.compile("/live/amba(\\d+)\\.ts");
	static final byte[] OK = {0}, JSON_OK = "{}".getBytes(StandardCharsets.US_ASCII), FORBIDDEN = new byte[0];
	static final byte[] AUD = {9, (byte) 0xf0}, SPS = ByteString.decodeHex("67" + Hero3.spsHex_LRV_320x240_30).toByteArray(),
			PPS = ByteString.decodeHex("68" + Hero3.ppsHex_LRV_320x240_30).toByteArray();
	static final String GP_CONTROL = gpControl();

	private final ExecutorService pool = Executors.newCachedThreadPool(GoproStandIn::daemon);
	private final ScheduledExecutorService streamer = Executors.newSingleThreadScheduledExecutor(GoproStandIn::daemon);
	private final Map<Integer, Integer> settings = new LinkedHashMap<>();
	private HttpServer commands, media;
	private DatagramSocket udp;
	private long recordStart = -1, previewStart = -1, lastKeepAlive;
	private int videos = 2, streamFrame, streamCc;
	private boolean streaming;
	private SocketAddress keepAliveFrom;

	public GoproStandIn() {
		int[][] d = {{RESOLUTION, 9}, {FRAME_RATE, 8}, {PROTUNE, 0}, {VIDEO_FORMAT, 0}, {BIT_RATE, 2400000}, {WINDOW_SIZE, 0}};
		for (int[] kv : d) {
			settings.put(kv[0], kv[1]);
		}
	}

	public void start() throws IOException {
		commands = serve(80);
		media = serve(8080);
		udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.getInteger("live4.gopro.preview.port", 8554)));
		pool.execute(this::keepAlives);
		streamer.scheduleAtFixedRate(this::stream, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		commands.stop(0);
		media.stop(0);
		udp.close();
		streamer.shutdownNow();
		pool.shutdownNow();
	}

	private HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", exchange -> {
			try (HttpExchange ex = exchange) {
				Map<String, String> query = new HashMap<>();
				String raw = ex.getRequestURI().getRawQuery();
				for (String kv : raw == null ? new String[0] : raw.split("&")) {
					int e = kv.indexOf('=');
					query.put(e < 0 ? kv : kv.substring(0, e), e < 0 ? "" : kv.substring(e + 1));
				}
				byte[] body;
				synchronized (this) {
					body = handle(ex.getRequestURI().getPath(), query);
				}
				boolean head = "HEAD".equals(ex.getRequestMethod()) || body == null || body == FORBIDDEN;
				ex.getResponseHeaders().set("Connection", "close");
				ex.sendResponseHeaders(body == null ? 404 : body == FORBIDDEN ? 403 : 200, head ? -1 : body.length);
				if (!head) {
					ex.getResponseBody().write(body);
				}
			}
		});
		server.start();
		return server;
	}

	/** The reply to a request, null when there is no such thing (404), FORBIDDEN for a wrong BacPac password. */
	private byte[] handle(String path, Map<String, String> q) {
		String p = q.get("p");
		long now = System.currentTimeMillis();
		if (path.equals("/bacpac/sd")) {
			return ByteBuffer.allocate(2 + PASSWORD.length()).putShort((short) PASSWORD.length())
					.put(PASSWORD.getBytes(StandardCharsets.US_ASCII)).array();
		}
		if ((path.startsWith("/bacpac/") || path.startsWith("/camera/")) && !PASSWORD.equals(q.get("t"))) {
			return FORBIDDEN;
		}
		switch (path) {
			case "/bacpac/se": // WebServer, powerOn, initialized, model, protocol version, connected, ready
				return new byte[] {0, 0, 0, 0, 3, 0, 0, 0, 1, 1, 0, 1, 3, 4, 1, 1};
			case "/camera/sx":
				return hero3Status(now);
			case "/camera/SH":
				record("%01".equals(p), now);
				return OK;
			case "/camera/PV":
				previewStart = "%02".equals(p) ? (previewStart < 0 ? now : previewStart) : -1;
				return OK;
			case "/camera/TM":
			case "/gp/gpControl/command/setup/date_time":
				return p != null ? (path.startsWith("/camera") ? OK : JSON_OK) : null;
			case "/gp/gpControl/command/shutter":
				record("01".equals(p), now);
				return JSON_OK;
			case "/gp/gpControl/execute":
				streaming = "gpStream".equals(q.get("p1")) && "restart".equals(q.get("c1"));
				return JSON_OK;
			case "/gp/gpControl":
				return GP_CONTROL.getBytes(StandardCharsets.UTF_8);
			case "/gp/gpControl/status":
				return hero4Status(now);
			case "/videos/DCIM/":
				return "<html><body><a href=\"100GOPRO/\">100GOPRO/</a></body></html>".getBytes(StandardCharsets.US_ASCII);
			case "/videos/DCIM/100GOPRO/":
				StringBuilder list = new StringBuilder("<html><body>");
				for (int i = videos; i > 0; i--) {
					for (String ext : new String[] {".MP4", ".LRV"}) {
						list.append(String.format("<a href=\"GOPR%04d%s\">GOPR%04d%s</a>", i, ext, i, ext));
					}
				}
				return list.append("</body></html>").toString().getBytes(StandardCharsets.US_ASCII);
			case "/live/amba.m3u8":
				return previewStart < 0 ? null : playlist((now - previewStart) / 1000);
		}
		Matcher m = SETTING.matcher(path);
		if (m.matches() && settings.containsKey(Integer.valueOf(m.group(1)))) {
			settings.put(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)));
			return JSON_OK;
		}
		m = SEGMENT.matcher(path);
		if (m.matches() && previewStart >= 0) {
			ByteArrayOutputStream ts = new ByteArrayOutputStream();
			for (int n = Integer.parseInt(m.group(1)) * FPS, cc = 0, end = n + FPS; n < end; n++) {
				byte[] frame = frameTs(n, cc);
				ts.write(frame, 0, frame.length);
				cc += frame.length / 188;
			}
			return ts.toByteArray();
		}
		return null;
	}

	private void record(boolean on, long now) {
		if (on && recordStart < 0) {
			recordStart = now;
			videos++;
		} else if (!on) {
			recordStart = -1;
		}
	}

	/** The 52-byte Hero3Status layout: record time as hours, minutes, seconds at 12, preview flags, counts, battery. */
	private byte[] hero3Status(long now) {
		int seconds = recordStart < 0 ? 0 : (int) ((now - recordStart) / 1000);
		ByteBuffer b = ByteBuffer.allocate(52);
		b.putInt(12, (seconds / 3600) << 24 | (seconds / 60 % 60) << 16 | (seconds % 60) << 8);
		b.put(18, (byte) (previewStart >= 0 ? 1 : 0)).putShort(25, (short) 120).putShort(27, (short) videos);
		b.put(29, (byte) (recordStart < 0 ? 0 : 1)).put(30, (byte) 4).put(45, (byte) 87).put(50, (byte) 3).put(51, (byte) 4);
		return b.array();
	}

	private byte[] hero4Status(long now) {
		Map<Object, Object> status = map(BATTERY, 3, HOT, 0, BUSY, 0, ENCODING, recordStart < 0 ? 0 : 1, PROGRESS,
				recordStart < 0 ? 0 : (now - recordStart) / 1000, STREAM, streaming ? 1 : 0, SD, 0, REMAINING, 7200,
				VIDEOS, videos, MODE, 0);
		return new Gson().toJson(map("status", status, "settings", settings)).getBytes(StandardCharsets.UTF_8);
	}

	/** The last three complete one-second segments of the preview running for the given seconds. */
	private static byte[] playlist(long seconds) {
		long first = Math.max(0, seconds - 3);
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:")
				.append(first).append('\n');
		for (long i = first; i < seconds; i++) {
			m3u8.append("#EXTINF:1.0,\namba").append(i).append(".ts\n");
		}
		return m3u8.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private void keepAlives() {
		byte[] buf = new byte[64];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				return; // closed by stop()
			}
			if (new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("_GPHD_:")) {
				synchronized (this) {
					keepAliveFrom = packet.getSocketAddress();
					lastKeepAlive = System.currentTimeMillis();
				}
			}
		}
	}

	/** One frame to the keep-alives' sender while the stream is on and kept alive: 12-byte header, up to 7 TS packets. */
	private void stream() {
		SocketAddress to;
		int n;
		byte[] ts;
		synchronized (this) {
			if (!streaming || keepAliveFrom == null || System.currentTimeMillis() - lastKeepAlive > 5000) {
				return;
			}
			to = keepAliveFrom;
			n = streamFrame++;
			ts = frameTs(n, streamCc);
			streamCc += ts.length / 188;
		}
		try {
			for (int off = 0, idx = 0; off < ts.length; off += 7 * 188, idx++) {
				int len = Math.min(7 * 188, ts.length - off);
				ByteBuffer b = ByteBuffer.allocate(12 + len).putInt(0).putInt(n).putShort((short) idx).putShort((short) len)
						.put(ts, off, len);
				udp.send(new DatagramPacket(b.array(), b.capacity(), to));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Frame n as one PES packet (stream 0xe0, PTS at 90 kHz) in 188-byte TS packets on PID 0x100. */
	static byte[] frameTs(int n, int cc) {
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		List<byte[]> nals = n % FPS == 0 ? Arrays.asList(AUD, SPS, PPS, slice(400, 0x65, 0x88, n))
				: Arrays.asList(AUD, slice(100, 0x41, 0x9a, n));
		for (byte[] nal : nals) {
			es.write(new byte[] {0, 0, 0, 1}, 0, 4);
			es.write(nal, 0, nal.length);
		}
		long pts = n * 90000L / FPS;
		ByteBuffer pes = ByteBuffer.allocate(14 + es.size()).putInt(0x1e0).putShort((short) (8 + es.size()))
				.put((byte) 0x80).put((byte) 0x80).put((byte) 5).put((byte) (0x21 | (pts >> 29) & 0x0e))
				.putShort((short) ((pts >> 14) & 0xfffe | 1)).putShort((short) ((pts << 1) & 0xfffe | 1)).put(es.toByteArray());
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (int off = 0; off < pes.capacity(); cc++) {
			int chunk = Math.min(184, pes.capacity() - off);
			ts.write(0x47);
			ts.write(off == 0 ? 0x41 : 0x01);
			ts.write(0x00);
			ts.write((chunk < 184 ? 0x30 : 0x10) | (cc & 0x0f));
			if (chunk < 184) { // adaptation field stuffing fills the last packet
				ts.write(183 - chunk);
				for (int i = 0; i < 183 - chunk; i++) {
					ts.write(i == 0 ? 0 : 0xff);
				}
			}
			ts.write(pes.array(), off, chunk);
			off += chunk;
		}
		return ts.toByteArray();
	}

	/** A slice NAL: header byte, first slice-header byte (first MB 0, slice type, PPS 0), then filler without zero runs. */
	private static byte[] slice(int length, int type, int next, int n) {
		byte[] nal = new byte[length];
		for (int i = 2; i < length; i++) {
			nal[i] = (byte) (i * 31 + n);
		}
		nal[0] = (byte) type;
		nal[1] = (byte) next;
		return nal;
	}

	/** The Hero4's self-description that GpControlJs reads: info, services, status fields, modes with settings, commands. */
	private static String gpControl() {
		List<Object> groups = new ArrayList<>();
		Object[][] fields = {{"system", BATTERY, "internal_battery_level", HOT, "system_hot", BUSY, "system_busy",
				ENCODING, "encoding_active"}, {"video", PROGRESS, "video_progress_counter"}, {"storage", SD, "sd_status",
				REMAINING, "remaining_video_time", VIDEOS, "num_total_videos"}, {"app", MODE, "mode"},
				{"stream", STREAM, "enable"}};
		for (Object[] g : fields) {
			List<Object> list = new ArrayList<>();
			for (int i = 1; i < g.length; i += 2) {
				list.add(map("id", g[i], "name", g[i + 1]));
			}
			groups.add(map("group", g[0], "fields", list));
		}
		List<Object> video = Arrays.asList(
				setting(RESOLUTION, "resolution", "4K", 1, "2.7K", 4, "1440", 7, "1080", 9, "960", 10, "720", 12, "WVGA", 13),
				setting(FRAME_RATE, "fps", "120", 1, "60", 5, "48", 7, "30", 8, "24", 10),
				setting(PROTUNE, "protune", "OFF", 0, "ON", 1));
		List<Object> setup = Arrays.asList(setting(VIDEO_FORMAT, "video_format", "NTSC", 0, "PAL", 1),
				setting(BIT_RATE, "stream_bit_rate", "1 Mbps", 1000000, "2 Mbps", 2000000, "2.4 Mbps", 2400000),
				setting(WINDOW_SIZE, "stream_window_size", "Default", 0, "240", 1, "480", 4));
		return new Gson().toJson(map("version", 2.0,
				"info", map("model_name", "HERO4 Black", "firmware_version", "HD4.02.05.00.00"),
				"services", map("live_stream_start", map("version", 1, "url", "/gp/gpControl/execute?p1=gpStream&c1=restart"),
						"live_stream_stop", map("version", 1, "url", "/gp/gpControl/execute?p1=gpStream&c1=stop")),
				"status", map("groups", groups),
				"modes", Arrays.asList(map("path_segment", "video", "display_name", "Video", "value", 0, "settings", video),
						map("path_segment", "setup", "display_name", "Setup", "value", 5, "settings", setup)),
				"commands", Arrays.asList(
						map("key", "GPCAMERA_SHUTTER", "url", "/gp/gpControl/command/shutter", "display_name", "Shutter"),
						map("key", "GPCAMERA_SET_DATE_AND_TIME_ID", "url", "/gp/gpControl/command/setup/date_time",
								"display_name", "Date and time"))));
	}

	private static Map<Object, Object> setting(int id, String segment, Object... options) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < options.length; i += 2) {
			list.add(map("display_name", options[i], "value", options[i + 1]));
		}
		return map("id", id, "path_segment", segment, "display_name", segment, "options", list);
	}

	private static Map<Object, Object> map(Object... kv) {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "gopro-standin");
		t.setDaemon(true);
		return t;
	}
}
