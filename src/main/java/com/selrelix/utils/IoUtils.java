/*
 * Drains an input stream into one byte array in 4096-byte chunks. The finally block closes the
 * stream even when a read throws.
 */
package com.selrelix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils
{
	/**
	 * Reads the stream to its end and closes it. A null stream gives null.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException
	{
		if (inputStream == null)
		{
			return null;
		}

		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;

			// read returns -1 only at the end of the stream. A read of 0 bytes just loops again.
			while ((read = inputStream.read(buffer)) != -1)
			{
				output.write(buffer, 0, read);
			}

			return output.toByteArray();
		}
		finally
		{
			inputStream.close();
		}
	}
}
