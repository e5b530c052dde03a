/*
 * Wraps a TLS SSLContext whose trust managers come from a supplied key store, and limits every
 * socket it creates to TLSv1.2. Each createSocket overload delegates to the context's own factory
 * and then sets the enabled protocols before returning the socket. Whichever overload the
 * connection code picks, the socket it gets is therefore TLSv1.2-only. The context is initialized
 * in the constructor, before any socket can be created.
 */
package com.vallenex.android.backoffice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An {@link SSLSocketFactory} implementation used to build {@link EdgeURLCommunicator#socketFactory}.
 * Used to determine which SSL/TLS versions to be supported.
 */
public class PermissiveURLSSLSocketFacotry extends SSLSocketFactory {

	/** SSL/TLS protocol to use */
	private static final String[] SUPPORTED_PROTOCOLS = new String[] { "TLSv1.2" };
	
	/** {@link SSLContext} to use */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");
	
	/**
	 * Initializes this factory.
	 * 
	 * @param keystore {@link KeyStore} to use
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public PermissiveURLSSLSocketFacotry(KeyStore keystore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The default algorithm yields trust managers whose trust anchors are the certificates in
		// the given key store, in place of the system CA set for this context.
		String tmfAlgo = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgo);
		
		tmf.init(keystore);
		// Null key managers mean no client certificate is offered; a null SecureRandom lets the
		// provider pick its default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return SUPPORTED_PROTOCOLS;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return SUPPORTED_PROTOCOLS;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an already-connected plain socket; autoClose decides whether closing the
		// TLS socket also closes s.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
		// Enabled protocols must be set before the handshake begins, so a peer offering only older
		// versions fails the handshake.
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket()
	 */
	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket is connected later by its user; the protocol limit set here still
		// applies at its handshake.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket();
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		// Connects to host and port now; the handshake comes later, so the protocol limit still
		// takes effect.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		// Same as above, but bound to the given local address and port.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		// Address-based variant of the host-and-port overload, with the same protocol limit.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		// Address-based variant that also binds the given local address and port.
		SSLSocket ret = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
		ret.setEnabledProtocols(SUPPORTED_PROTOCOLS);
		return ret;
	}
}
