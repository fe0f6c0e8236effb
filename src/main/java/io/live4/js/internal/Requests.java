package io.live4.js.internal;

import com.vg.js.bridge.Rx;

import org.stjs.javascript.XMLHttpRequest;

/**
 * XMLHttpRequest calls as Rx observables: each subscription sends the request and gets the response
 * text, or, when the request fails or its status is not 2xx, the XMLHttpRequest itself as the error.
 */
public class Requests {

    public Rx.Observable<String> get(String url) {
        return send("GET", url, null);
    }

    public Rx.Observable<String> post(String url, String json) {
        return send("POST", url, json);
    }

    private Rx.Observable<String> send(String method, String url, String body) {
        return Rx.Observable.create(observer -> {
            XMLHttpRequest xhr = new XMLHttpRequest();
            xhr.open(method, url, true);
            xhr.onload = () -> {
                if (xhr.status >= 200 && xhr.status < 300) {
                    observer.onNext(xhr.responseText);
                    observer.onCompleted();
                } else {
                    observer.onError(xhr);
                }
            };
            xhr.onerror = e -> observer.onError(xhr);
            if (body == null) {
                xhr.send();
            } else {
                xhr.setRequestHeader("Content-Type", "application/json");
                xhr.send(body);
            }
        });
    }
}
