/*
 * Keeps a per-device identifier in a file at the root of external storage. The first call writes
 * the hex SHA-384 of a random UUID string, and later calls read that file back. hash384 turns each
 * of the 48 digest bytes into two lowercase hex digits, so a new identifier is 96 characters long.
 */
package com.galnenia.avabel;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.UUID;

/*
 * UUID生成LIB
 */
public class UUIDLib
{
	private static String hash384(byte[] src)
	{
		String str = "";
		MessageDigest dig = null;
		try
		{
			dig = MessageDigest.getInstance("SHA-384");
		}
		catch (Exception e)
		{
			;
		}
		byte[] hash = dig.digest(src);
		for (int i = 0; i < hash.length; i++)
		{
			// %02x pads each byte, so a digest byte of 5 becomes "05" and keeps every digest the
			// same length.
			str += String.format("%02x", hash[i]);
		}
		return str;
	}

	/**
	 * The identifier file's name. Changing it makes existing installs create a new identifier.
	 */
	private static final String FILE_NAME = "Z65LEPR9U5.DAT";

	/*
	 * UUID读入
	 */
	public static String readUUID()
	{
		// Stays null when any step throws, such as when storage cannot be read or written.
		String str = null;
		try
		{
			File SDCardRoot = Environment.getExternalStorageDirectory();
			String filename = SDCardRoot.getAbsolutePath() + "/" + FILE_NAME;
			File file = new File(filename);
			if (file.exists())
			{
				FileInputStream fis = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				fis.read(data);
				str = new String(data, "UTF-8");
				fis.close();
			}
			else
			{
				byte[] data = hash384(UUID.randomUUID().toString().getBytes()).getBytes();
				BufferedOutputStream bus = new BufferedOutputStream(new FileOutputStream(file));
				bus.write(data);
				bus.close();
				// Built from the bytes just written, so the first call and later reads return the
				// same text.
				str = new String(data, "UTF-8");
			}
		}
		catch (Exception e)
		{
			;
		}
		return str;
	}

}
