/*
 * Static helpers for building request text: a form-encoded query string and an MD5 hex digest.
 */
package com.garvevio.enreaderpro;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;

public class RequestEncoder {

	public static String buildQueryString(
			final List<NameValuePair> parameters)
			throws UnsupportedEncodingException {

		// Pairs are joined with & and each name and value is URL-encoded as UTF-8. For example,
		// (q, "a b") and (n, 1) give q=a+b&n=1, and an empty list gives an empty string.
		final StringBuilder result = new StringBuilder();
		boolean first = true;

		for (final NameValuePair pair : parameters) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Returns the lowercase hex MD5 digest of the UTF-8 bytes of the input.
	 */
	public static String md5Hex(final String input)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {

		final MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(input.getBytes("UTF-8"));
		final byte[] digest = md.digest();

		final StringBuffer result = new StringBuffer();

		for (final byte b : digest) {
			// Masking with 0xff turns negative bytes into 00 to ff, two hex digits each, so the
			// 16-byte digest always yields 32 characters.
			result.append(String.format("%02x", b & 0xff));
		}

		final String asString = result.toString();

		return asString.toLowerCase();
	}
}
