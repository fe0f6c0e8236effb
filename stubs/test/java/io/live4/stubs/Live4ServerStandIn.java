/*
 * Stand-in for the Live4 server (the streaming server the pilot camera console, io.live4.pilotcamera.MainActivity,
 * talks to through io.live4.apiclient.RxApiClient; it cannot be had here), served on 127.0.0.1 by OkHttp's
 * MockWebServer: GET /api/version, POST /api/login against the one user it holds, POST /api/streams giving each new
 * stream its sid, and the WebSocket /api/streams/<sid>/push that receives the stream's video and keeps every binary
 * message pushed.
 */
package io.live4.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;

public class Live4ServerStandIn {
	/** The user it holds: the console's own email and password. */
	public static final String EMAIL = "user@mail.example", PASSWORD = "YOUR_PASSWORD", NAME = "Pilot Tester";
	static final String API_VERSION = "3";
	static final Pattern PUSH = Pattern.compile("/api/streams/([^/]+)/push");

	private final MockWebServer server = new MockWebServer();
	private final Gson gson = new Gson();
	private final Map<String, ByteArrayOutputStream> streams = new ConcurrentHashMap<>();
	private final List<String> sids = new ArrayList<>();
	private final int port;

	public Live4ServerStandIn() {
		this(8088);
	}

	public Live4ServerStandIn(int port) {
		this.port = port;
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return answer(request);
			}
		});
	}

	public void start() throws IOException {
		server.start(InetAddress.getByName("127.0.0.1"), port);
	}

	public void stop() throws IOException {
		server.shutdown();
	}

	/** The sids of the streams created, oldest first. */
	public synchronized List<String> streamIds() {
		return new ArrayList<>(sids);
	}

	/** Every byte pushed to the stream so far, messages joined in the order received. */
	public byte[] received(String sid) {
		ByteArrayOutputStream out = streams.get(sid);
		synchronized (out) {
			return out.toByteArray();
		}
	}

	private MockResponse answer(RecordedRequest request) {
		String path = request.getPath();
		String method = request.getMethod();
		Matcher push = PUSH.matcher(path);
		if ("GET".equals(method) && "/api/version".equals(path)) {
			return new MockResponse().setBody(API_VERSION);
		} else if ("POST".equals(method) && "/api/login".equals(path)) {
			JsonObject credentials = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
			if (!EMAIL.equals(credentials.get("email").getAsString())
					|| !PASSWORD.equals(credentials.get("password").getAsString())) {
				return new MockResponse().setResponseCode(401).setBody("{\"error\":\"wrong email or password\"}");
			}
			JsonObject user = new JsonObject();
			user.addProperty("id", "1");
			user.addProperty("email", EMAIL);
			user.addProperty("name", NAME);
			return json(user);
		} else if ("POST".equals(method) && "/api/streams".equals(path)) {
			String sid;
			synchronized (this) {
				sid = "stream" + (sids.size() + 1);
				sids.add(sid);
			}
			streams.put(sid, new ByteArrayOutputStream());
			JsonObject created = new JsonObject();
			created.addProperty("sid", sid);
			return json(created);
		} else if ("GET".equals(method) && push.matches() && streams.containsKey(push.group(1))) {
			return new MockResponse().withWebSocketUpgrade(keeper(streams.get(push.group(1))));
		}
		return new MockResponse().setResponseCode(404);
	}

	private static MockResponse json(JsonObject body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
	}

	/** Keeps each message's bytes; the socket answers the client's close by itself. */
	private static WebSocketListener keeper(ByteArrayOutputStream out) {
		return new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
			}

			@Override
			public void onMessage(ResponseBody message) throws IOException {
				byte[] bytes = message.bytes();
				synchronized (out) {
					out.write(bytes);
				}
			}

			@Override
			public void onClose(int code, String reason) {
			}

			@Override
			public void onFailure(IOException e, Response response) {
			}

			@Override
			public void onPong(Buffer payload) {
			}
		};
	}
}
