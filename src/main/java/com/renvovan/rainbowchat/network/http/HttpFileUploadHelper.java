package com.renvovan.rainbowchat.network.http;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one file with an HTTP multipart POST.
 */
public class HttpFileUploadHelper
{
	/**
	 * Posts the file at localPath as the multipart part "file" (named nameOnServer), after one text
	 * part per entry of props (e.g. user_uid, file_name). Blocks; call it off the UI thread.
	 *
	 * @return true when the server answered 200
	 */
	public static boolean uploadFile(String localPath, String nameOnServer, String url, HashMap<String, String> props)
	{
		File f = localPath == null ? null : new File(localPath);
		if (f == null || !f.isFile() || url == null)
			return false;

		String boundary = "----rb" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection c = null;
		try
		{
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setChunkedStreamingMode(64 * 1024);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			if (props != null)
			{
				for (Map.Entry<String, String> e : props.entrySet())
				{
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes("UTF-8"));
					out.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + nameOnServer
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(f);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			finally
			{
				in.close();
			}
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();

			return c.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (c != null)
				c.disconnect();
		}
	}
}
