package io.live4.js;

import com.vg.js.bridge.Rx;

import io.live4.js.internal.Requests;

import org.stjs.javascript.Array;
import org.stjs.javascript.JSGlobal;

/**
 * Server objects of one type through Requests, as JSON. get hands its object to the caller only;
 * list and create also hand each object they get to the observer, which is an Rx.Subject at run
 * time. Errors go to the caller.
 */
public abstract class BaseAsyncDao<T> {
    private final Class<T> type;
    private final Rx.Observable<T> observer;
    private final Requests requests;

    protected BaseAsyncDao(Class<T> type, Rx.Observable<T> observer, Requests requests) {
        this.type = type;
        this.observer = observer;
        this.requests = requests;
    }

    protected abstract String getItemUrl(String id);

    protected abstract String listUrl(String orgId);

    protected abstract String createItemUrl();

    public Rx.Observable<T> get(String id) {
        return requests.get(getItemUrl(id)).map(json -> JSGlobal.stjs.parseJSON(json, type));
    }

    @SuppressWarnings("unchecked")
    public Rx.Observable<Array<T>> list(String orgId) {
        return requests.get(listUrl(orgId)).map(json -> {
            Array<T> items = JSGlobal.stjs.typefy((Array<Object>) JSGlobal.JSON.parse(json), type);
            for (String i : items) {
                publish(items.$get(i));
            }
            return items;
        });
    }

    public Rx.Observable<T> create(T item) {
        return requests.post(createItemUrl(), JSGlobal.JSON.stringify(item))
                .map(json -> publish(JSGlobal.stjs.parseJSON(json, type)));
    }

    private T publish(T item) {
        ((Rx.Subject<T>) observer).onNext(item);
        return item;
    }
}
