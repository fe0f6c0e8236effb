package io.live4.goprohacks;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import rx.Observable;

public class ResourceUtils {

    /**
     * Copies the resource (e.g. a sample bundled on the class path) to the file on subscribe and
     * emits the file; a missing resource (null) or a failed copy ends the stream with an error.
     */
    public static Observable<File> resourceAsFile(URL resource, File file) {
        return Observable.fromCallable(() -> {
            FileUtils.copyURLToFile(resource, file);
            return file;
        });
    }
}
