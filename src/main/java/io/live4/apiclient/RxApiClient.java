package io.live4.apiclient;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import io.live4.apiclient.internal.HttpUtils;
import io.live4.apiclient.internal.RxRequests;
import io.live4.model.Stream;
import io.live4.model.User;

import rx.Observable;

/**
 * The Live4 server's API over one OkHttpClient (getApiClient), whose socket factory and DNS the
 * caller may point at another network. Replies are JSON read with Gson; a non-2xx reply fails
 * with UnhandledResponseException.
 */
public class RxApiClient {
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final Gson gson = new Gson();
	private final OkHttpClient apiClient = new OkHttpClient();
	private final ServerUrl serverUrl;

	public RxApiClient(String serverUrl) {
		this.serverUrl = new ServerUrl(serverUrl);
	}

	public ServerUrl getServerUrl() {
		return serverUrl;
	}

	public OkHttpClient getApiClient() {
		return apiClient;
	}

	public Observable<String> getServerApiVersion() {
		return RxRequests.requestString(apiClient, HttpUtils.GET(serverUrl.apiVersion()));
	}

	public Observable<User> login(String email, String password) {
		JsonObject credentials = new JsonObject();
		credentials.addProperty("email", email);
		credentials.addProperty("password", password);
		return post(serverUrl.login(), credentials.toString(), User.class);
	}

	public Observable<StreamResponse> createStream(Stream stream) {
		return post(serverUrl.streams(), gson.toJson(stream), StreamResponse.class);
	}

	private <T> Observable<T> post(HttpUrl url, String json, Class<T> type) {
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
		return RxRequests.requestString(apiClient, request).map(body -> gson.fromJson(body, type));
	}

	/** The server's answer to createStream: the new stream's id. */
	public static class StreamResponse {
		public String sid;

		public String sid() {
			return sid;
		}
	}
}
