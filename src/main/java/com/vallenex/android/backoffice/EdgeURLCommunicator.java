/*
 * Sends GET and POST requests over HttpURLConnection and returns the status code with either the
 * whole body as a string or the still-open body stream. Each request opens its own connection and
 * sets a 60-second read timeout. For HTTPS it also installs a host name verifier and one shared
 * socket factory, built once from a BKS key store resource. Bodies are read from the input stream
 * for codes below 400 and from the error stream otherwise. login form-encodes its parameters and
 * reuses post, and instantiate installs a process-wide CookieManager so cookies from one response
 * go out with later requests.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.EdgeCommunicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * A {@link Singleton} class used for making HTTP requests to the EDGE server.
 */
public class EdgeURLCommunicator implements Singleton, EdgeCommunicator {
	private static final String TAG = EdgeURLCommunicator.class.getSimpleName();
	
	/**
	 * Read timeout in milliseconds: 60000 ms is 60 s, applied to every connection this class
	 * opens.
	 */
	private static final int TIMEOUT = 60000;
	
	/**
	 * Holds no state, so this one instance serves every HTTPS connection.
	 */
	private final PermissiveHostnameVerifier verifier = new PermissiveHostnameVerifier();
	
	/**
	 * Built once in the constructor and reused by every HTTPS request; it is null when
	 * edgeSslSocketFactory hit any failure, since that method logs and returns null.
	 */
	private final SSLSocketFactory socketFactory;
	
	/**
	 * Private consructor.
	 * 
	 * @param context Used to initialize {@link #socketFactory}.
	 * 
	 * @param keyStoreRawResource Used to initialize {@link #socketFactory}.
	 */
	private EdgeURLCommunicator(Context context, int keyStoreRawResource) {
		socketFactory = edgeSslSocketFactory(context, keyStoreRawResource);
	}

	
	/**
	 * Initializes EdgeCommunicator instance.
	 * 
	 * @param context used to initialize this {@link Singleton}
	 * 
	 * @param keyStoreRawResource used to initialize this {@link Singleton}
	 * 
	 * @return new {@link EdgeURLCommunicator} instance
	 */
	public static EdgeURLCommunicator instantiate(Context context, int keyStoreRawResource) {
		// The constructor loads the key store first; a failure there still yields an instance,
		// only with a null factory.
		EdgeURLCommunicator instance = new EdgeURLCommunicator(context, keyStoreRawResource);
		
		CookieManager cookieManager = new CookieManager();
		// Replaces the JVM-wide default cookie handler; each call to instantiate installs a fresh,
		// empty store, so cookies gathered earlier are dropped.
		CookieHandler.setDefault(cookieManager);
		
		// Registers the instance with the application; hashClass makes it known under
		// EdgeCommunicator rather than this class.
		ItvFusionApp.onSingletonInstantiated(instance);
		return instance;
	}
    
    /* (non-Javadoc)
     * @see com.vallenex.android.interfaces.EdgeCommunicator#get(java.net.URL, java.util.Map)
     */
    @Override
    public Communicator.HttpResponseString get(URL url, Map<String, String> headers) throws IOException  {

        
        HttpURLConnection urlConnection = null;
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(TIMEOUT);

        // Only HTTPS connections receive the verifier and socket factory; plain HTTP URLs go out
        // without them.
        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(verifier);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
        }

        urlConnection.setRequestMethod("GET");
        // Headers have to be set before connect, because setRequestProperty is rejected once the
        // connection is open.
        setHeaders(urlConnection, headers);
        
        try {
        	urlConnection.connect();
        	// Blocks until the status line arrives; the read timeout bounds this wait.
        	int responseCode = urlConnection.getResponseCode();
        	
        	String response = "";
        	try {
        		// Codes 400 and up carry their body on the error stream: a 404 reads
        		// getErrorStream, while a 200 or 302 reads getInputStream.
        		response = asString(responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream());
        	} catch(Exception e) {
        		// a read error under a success code is raised; an unreadable error body leaves the response empty
        		if (responseCode < 400) throw e;
        	}
        	
        	
        	return new Communicator.HttpResponseString(responseCode, response);

        } finally {
        	// Runs even when reading throws, which is why the body is read fully into a string
        	// before returning.
        	urlConnection.disconnect();
        }
    }
    
    /* (non-Javadoc)
     * @see com.vallenex.android.interfaces.EdgeCommunicator#post(java.net.URL, java.util.Map, java.lang.String)
     */
    @Override
    public Communicator.HttpResponseString post(URL url, Map<String, String> headers, String content)
        throws IOException {

        HttpURLConnection urlConnection = null;

        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(TIMEOUT);

        if (urlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(verifier);
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
        }

        urlConnection.setRequestMethod("POST");
        setHeaders(urlConnection, headers);

        // Without setDoOutput the request body cannot be written through getOutputStream.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        byte[] data = content.getBytes();

        // Content-Length is the byte count, not the character count; writing more or fewer than
        // data.length bytes makes the request fail.
        urlConnection.setFixedLengthStreamingMode(data.length);
        OutputStream os = null;
        try {
 
            os = new DataOutputStream(urlConnection.getOutputStream());
            os.write(data);
            os.flush();

        	// No explicit connect is needed here because getOutputStream already opened the
        	// connection; this call sends the body and waits for the reply.
        	int responseCode = urlConnection.getResponseCode();
        	
        	String response = "";
        	try {
        		InputStream responseStream = responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        		response = asString(responseStream);
        	} catch(Exception e) {
        		// a read error under a success code is raised; an unreadable error body leaves the response empty
        		if (responseCode < 400) throw e;
        	}
        	
        	return new Communicator.HttpResponseString(responseCode, response);

        } finally {
            // os stays null when getOutputStream throws, so only a stream that was actually opened
            // gets closed before the connection is released.
            if (os != null) {
                os.close();
            }
            urlConnection.disconnect();

        }
    }
    
    /* (non-Javadoc)
     * @see com.vallenex.android.interfaces.EdgeCommunicator#getInputStream(java.net.URL, java.util.Map)
     */
    @Override
    public Communicator.HttpResponseStream getInputStream(URL url, Map<String, String> headers) throws IOException {
       // Unlike get, nothing here disconnects: the connection travels inside the
       // HttpResponseStream with the open body stream, leaving both with the caller.
       HttpURLConnection urlConnection = null;
       urlConnection = (HttpURLConnection) url.openConnection();
       urlConnection.setReadTimeout(TIMEOUT);

       if (urlConnection instanceof HttpsURLConnection) {
           ((HttpsURLConnection) urlConnection).setHostnameVerifier(verifier);
           ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
       }

       urlConnection.setRequestMethod("GET");
       setHeaders(urlConnection, headers);
       
       urlConnection.connect();
       int responseCode = urlConnection.getResponseCode();
       
       return new Communicator.HttpResponseStream(responseCode, responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream(), urlConnection);
    }
    
    /* (non-Javadoc)
     * @see com.vallenex.android.interfaces.EdgeCommunicator#login(java.net.URL, java.util.Map, java.util.Map)
     */
    @Override
    public Communicator.HttpResponseString login(URL url, Map<String, String> headers, Map<String, String> params) throws IOException {
        // Builds a form body: each key and value is UTF-8 percent-encoded and pairs are joined by
        // &, so {user=a b, pin=12} gives user=a+b&pin=12 in the map's iteration order.
        StringBuilder sb = new StringBuilder("");

        for (String key : params.keySet()) {
            // The separator is skipped only while the builder is still empty, that is, before the
            // first pair.
            sb.append(sb.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(params.get(key), "UTF-8"));

        }

        // A null map is replaced so the content type can be added; a non-null caller map is
        // modified in place and keeps the added entry.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        // Overwrites any Content-Type the caller supplied.
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        return this.post(url, headers, sb.toString());
    }


    /**
	 * Reads characters from passed-in stream into proper string object and returns it.
	 * 
	 * @param is read chars from this stream
	 * @return parsed data into string
	 * @throws IOException
	 */
    private String asString(InputStream is) throws IOException {
        // Reads in 1024-char chunks until read returns -1 at end of stream; decoding uses the
        // platform default charset.
        char[] buffer = new char[1024];
        StringBuilder sb = new StringBuilder();
        InputStreamReader ir = new InputStreamReader(is);

        int readCount = ir.read(buffer, 0, buffer.length);

        while (readCount > 0) {
            sb.append(buffer, 0, readCount);
            readCount = ir.read(buffer, 0, buffer.length);
        }

        return sb.toString();
    }
    
    /**
     * Sets HTTP request headers.
     * 
     * @param cn headers are added to this {@link HttpURLConnection} object
     * 
     * @param headers header to append to request
     */
    private void setHeaders(HttpURLConnection cn, Map<String, String> headers) {
        // A null map means no extra headers are set.
        if (headers != null) {
            Set<String> headNames = headers.keySet();
            for (String header : headNames) {
                cn.setRequestProperty(header, headers.get(header));
            }
        }
    }

    
    /* (non-Javadoc)
     * @see com.vallenex.android.interfaces.Singleton#cleanup()
     */
    @Override
    public void cleanup() {
    }

    
	/* (non-Javadoc)
	 * @see com.vallenex.android.interfaces.Singleton#hashClass()
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		// Returning the interface makes the registry store this instance under EdgeCommunicator.
		return EdgeCommunicator.class;
	}
	
	
    /**
     * Returns {@link PermissiveURLSSLSocketFacotry} object, to be used for HTTPS connections.
     * 
     * @param context used to init {@link PermissiveURLSSLSocketFacotry}
     * 
     * @param keyStoreRawResource used to init {@link PermissiveURLSSLSocketFacotry}
     * 
     * @return created factory
     */
    private static SSLSocketFactory edgeSslSocketFactory(Context context, int keyStoreRawResource) {
        SSLSocketFactory ret = null;

        try {
        	KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(keyStoreRawResource);
            try {
                // The raw resource stream is closed in finally whether or not load succeeds.
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }

            ret = new PermissiveURLSSLSocketFacotry(trusted);

        } catch (Exception e) {
            // Any failure, such as a missing resource, a wrong password or a wrong format, is only
            // logged, and null is returned.
            ItvLog.e(TAG, e.toString());
        }

        return ret;
    }
    
    /**
     * Checks the host name as the platform's default verifier does.
     */
    private static final class PermissiveHostnameVerifier implements HostnameVerifier {
    	@Override
    	public boolean verify(String hostname, SSLSession session) {
    		// Defers every check to the platform default verifier, so a host that does not match
    		// its certificate is still rejected.
    		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    	}
    }
}
