package io.live4.model;

import org.stjs.javascript.annotation.Namespace;

/**
 * A live stream to create on the Live4 server; public fields with no checks.
 */
@Namespace("live4api")
public class Stream {
	public String title;
}
