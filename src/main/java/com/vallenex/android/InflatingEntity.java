/*
 * Decorates an HttpEntity so that each getContent call opens a new GZIPInputStream over the
 * wrapped entity's stream. The length is reported as -1 because the wrapped length counts
 * compressed bytes.
 */
package com.vallenex.android;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Wraps a gzip-encoded response entity so that its content reads inflated.
 */
public class InflatingEntity extends HttpEntityWrapper {
	public InflatingEntity(HttpEntity wrapped) {
		super(wrapped);
	}

	@Override
	public InputStream getContent() throws IOException {
		return new GZIPInputStream(wrappedEntity.getContent());
	}

	/**
	 * The inflated length is not known in advance.
	 */
	@Override
	public long getContentLength() {
		return -1;
	}
}
