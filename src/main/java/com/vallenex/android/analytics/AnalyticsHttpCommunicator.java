/*
 * Provides the HTTP client used for analytics as a singleton built on a shared connection manager
 * and parameters. `initialize` must run before the constructor, because the constructor passes the
 * static `connManager` and `params` to `DefaultHttpClient`. The constructor adds interceptors that
 * request gzip and inflate gzip responses, then registers the instance. `getNewInstance` creates
 * further clients that share the singleton's connection manager, params, cookie specs and cookie
 * store. HTTPS uses a socket factory built from a BKS keystore stored as a raw resource.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.InflatingEntity;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AnalyticsHttpCommunicator extends DefaultHttpClient implements Singleton {
	private final static String TAG = AnalyticsHttpCommunicator.class.getSimpleName();
	/**
	 * Written by `setInstance`; `getInstance` and `getNewInstance` depend on a constructor call
	 * having happened first.
	 */
	private static DefaultHttpClient mInstance;
	private static HttpParams params;
	private static ClientConnectionManager connManager;
	
	/**
	 * Both timeouts are 60 × 1000 = 60000 ms, one minute. HTTP is registered on port 80 and HTTPS
	 * on port 443.
	 */
	public static void initialize(Context context, int certificateRes){
		AnalyticsHttpCommunicator.params = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 60*1000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 60*1000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		
		SchemeRegistry schereg = new SchemeRegistry();
		schereg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// `edgeSslSocketFactory` returns null if loading the keystore fails, and that value is
		// what gets registered here.
		schereg.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));
		// All clients from getNewInstance share this thread-safe connection manager with the singleton.
		AnalyticsHttpCommunicator.connManager = new ThreadSafeClientConnManager(params, schereg);
		
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}
	
	/**
	 * Runs from the constructor, so each new construction replaces the stored singleton and
	 * reapplies the shared params.
	 */
	public void setInstance(Context context) {
		mInstance = this;
		mInstance.setParams(AnalyticsHttpCommunicator.params);
		ItvFusionApp.onSingletonInstantiated((AnalyticsHttpCommunicator) mInstance);
	}
	
	public static DefaultHttpClient getNewInstance() {
		// Clients created here share the singleton's cookie store object, so cookies set through
		// one are visible to all of them.
		DefaultHttpClient newInstance = new DefaultHttpClient(mInstance.getConnectionManager(), mInstance.getParams());
		newInstance.setCookieSpecs(mInstance.getCookieSpecs());
		newInstance.setCookieStore(mInstance.getCookieStore());
		return newInstance;
	}
	
	public static DefaultHttpClient getInstance() {
		return mInstance;
	}
	
	public AnalyticsHttpCommunicator(Context context){
		super(AnalyticsHttpCommunicator.connManager, AnalyticsHttpCommunicator.params);
		
		addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) {
                // A caller's own Accept-Encoding header is kept.
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
		
		addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) {
            	// Error statuses are only logged; the response continues unchanged.
            	if(response.getStatusLine().getStatusCode() >= 400){
            		ItvLog.w(TAG, "Http Error Code: " + response.getStatusLine().getStatusCode());
            	}
            	
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity != null ? entity.getContentEncoding() : null;
                if (encoding != null) {
                    // The entity is wrapped in `InflatingEntity` on the first gzip element found,
                    // and the loop then stops so it is wrapped once.
                    for (HeaderElement element : encoding.getElements()) {
                        if (element.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            break;
                        }
                    }
                }
            }
        });
		setInstance(context);
	}
	
	
	/**
	 * Loads the keystore from the raw resource, closing the stream even if loading fails, and uses
	 * the browser-compatible hostname verifier. Any exception is logged and null is returned.
	 */
	public static SSLSocketFactory edgeSslSocketFactory(Context context, int certificateRes){
		SSLSocketFactory sf = null;
		try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream is = context.getResources().openRawResource(certificateRes);
            try {
                trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                is.close();
            }
            sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        	ItvLog.e(TAG, e.toString());
        }
        return sf;
	}

	@Override
	public void cleanup() {
	}
	
}
