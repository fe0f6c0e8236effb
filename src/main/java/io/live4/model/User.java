package io.live4.model;

import org.stjs.javascript.annotation.Namespace;

/**
 * A Live4 server account as the login answers it; public fields with no checks.
 */
@Namespace("live4api")
public class User {
	public String id;
	public String email;
	public String name;

	public String getName() {
		return name;
	}
}
