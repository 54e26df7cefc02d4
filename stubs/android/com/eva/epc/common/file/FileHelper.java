/* Stand-in for the com.eva utility library's FileHelper: written from the app's calls. */
package com.eva.epc.common.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File helpers.
 */
public class FileHelper
{
	/**
	 * Deletes the file at path; true when it is gone afterwards (null path: false).
	 */
	public static boolean deleteFile(String path)
	{
		if(path == null)
			return false;
		File f = new File(path);
		return !f.exists() || f.delete();
	}

	/**
	 * The whole content of the file, or null when it is missing.
	 */
	public static byte[] readFileWithBytes(File file) throws Exception
	{
		if(file == null || !file.isFile())
			return null;
		InputStream in = new FileInputStream(file);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Lower-case hex MD5 of the bytes.
	 */
	public static String getFileMD5(byte[] data) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for(byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * The extension after the last dot of the file name, without the dot; null if none.
	 */
	public static String getFileExName(String fileName)
	{
		if(fileName == null)
			return null;
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		if(dot < 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}

	/**
	 * The file name without its extension (and without any folder part).
	 */
	public static String getFileNameWithoutExt(String fileName)
	{
		if(fileName == null)
			return null;
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
