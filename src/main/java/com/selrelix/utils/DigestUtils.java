/*
 * Hashes bytes, or text encoded as UTF-8, with MD5 and returns the digest as hex text. The String
 * form delegates to the byte form.
 */
package com.selrelix.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DigestUtils
{
	/**
	 * The MD5 digest as 32 lower-case hex digits.
	 */
	public static String md5(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();

			for (byte b : MessageDigest.getInstance("MD5").digest(data))
			{
				// Masking with 0xFF keeps a negative byte from widening to a negative int, so
				// every byte gives exactly two digits.
				hex.append(String.format("%02x", b & 0xFF));
			}

			return hex.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String md5(String text)
	{
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}
}
