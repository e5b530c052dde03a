/*
 * Builds, once, the HTTP parameters and a pooled connection manager, with http on port 80 and
 * https on 443, and keeps them in static fields. The constructor hands both to every
 * DefaultHttpClient it makes, so all instances share one pool and one timeout setting. A later
 * initialize replaces the statics only for clients made after it.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.analytics.AnalyticsHttpCommunicator;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client of the recording server. It keeps the cookie store of DefaultHttpClient, so the
 * JSESSIONID of the login goes with every later request. initialize must run before the
 * constructor, because super() reads the static connection manager and params it sets.
 */
public class RemoteSchedulerHttpCommunicator extends DefaultHttpClient {
	/**
	 * Shared by every instance, and null until initialize has run.
	 */
	private static HttpParams params;
	private static ClientConnectionManager connManager;

	/**
	 * Both timeouts are 60 s; https trusts the BKS keystore of the resource.
	 */
	public static void initialize(Context context, int certificateRes) {
		params = new BasicHttpParams();
		// 60 * 1000 = 60 000 ms. The first bounds the wait to open a connection, the second the
		// wait for data on an open socket.
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);

		SchemeRegistry schereg = new SchemeRegistry();
		schereg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schereg.register(new Scheme("https", AnalyticsHttpCommunicator.edgeSslSocketFactory(context, certificateRes), 443));
		// Bookmarks, refreshes and searches run on different threads at once.
		connManager = new ThreadSafeClientConnManager(params, schereg);
	}

	public RemoteSchedulerHttpCommunicator(Context context) {
		super(connManager, params);
	}
}
