/*
 * File utilities that stream through 8 KiB buffers: one digests a file with MD5 into hex text, the
 * other writes each zip entry out under a target directory. Both close their streams in finally
 * blocks, even when reading fails.
 */
package com.vallenex.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip file helpers for the branding package.
 */
public final class ZipUtil {
	private ZipUtil() {}

	/**
	 * @return the lower-case hex MD5 digest of the file's bytes
	 */
	public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md5.update(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			// %02x prints a negative byte as its unsigned value, so every byte gives exactly two
			// digits (-1 gives ff) and the result has 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Extracts every entry of the zip into the target directory, keeping the entries' paths.
	 */
	public static void unzip(File zipFile, File targetDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An entry can arrive before, or without, its directory entry, so the parent is
				// created first; an existing file at the target is overwritten.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((read = zin.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
