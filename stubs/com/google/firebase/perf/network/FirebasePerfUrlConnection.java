// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (network timing).
// There is no performance service here: instrument() hands back the connection it was given.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

	public static URLConnection instrument(URLConnection connection) {
		return connection;
	}
}
