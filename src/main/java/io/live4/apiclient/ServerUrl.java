package io.live4.apiclient;

import com.squareup.okhttp.HttpUrl;

/**
 * The Live4 server's endpoints under its base URL.
 */
public class ServerUrl {
	private final HttpUrl base;

	public ServerUrl(String serverUrl) {
		this.base = HttpUrl.parse(serverUrl);
	}

	public HttpUrl apiVersion() {
		return base.resolve("/api/version");
	}

	public HttpUrl login() {
		return base.resolve("/api/login");
	}

	public HttpUrl streams() {
		return base.resolve("/api/streams");
	}

	/** The WebSocket the stream's video is pushed to: ws:// for an http server, wss:// for https. */
	public String wsPushVideo(String sid) {
		HttpUrl url = streams().newBuilder().addPathSegment(sid).addPathSegment("push").build();
		return url.toString().replaceFirst("^http", "ws");
	}
}
