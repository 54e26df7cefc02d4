package com.renvovan.rainbowchat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One chunked upload: the file is sent in CHUNK_SIZE pieces, each one POST of the raw bytes to
 * url?file_md5=&file_name=&chunk=N&chunks=M (N 1-based), from the start chunk on, so an upload the
 * server already holds in part resumes. The server answers each chunk with
 * {"retCode": "1" complete | "2" partial, "chunkCount"}.
 */
public class BigFileUploadTask
{
	public static final int CHUNK_SIZE = 512 * 1024;

	private String id = null;
	private String fileName = null;
	private String url = null;
	private String filePath = null;
	private String fileMd5 = null;
	private int chunck = 1;
	private BigFileUploadTaskListener listener = null;

	private BigFileUploadTask()
	{
	}

	public String getId()
	{
		return id;
	}

	/** Uploads (on the calling thread); whenDone runs before the final success or error event. */
	void run(Runnable whenDone)
	{
		File f = new File(String.valueOf(filePath));
		int chuncks = (int) Math.max(1, (f.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
		int i = Math.max(1, Math.min(chunck, chuncks));
		try
		{
			if (!f.isFile())
				throw new IllegalStateException("no file " + filePath);
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try
			{
				fireUploading(i, chuncks);
				for (; i <= chuncks; i++)
				{
					long offset = (long) (i - 1) * CHUNK_SIZE;
					byte[] b = new byte[(int) Math.min(CHUNK_SIZE, f.length() - offset)];
					raf.seek(offset);
					raf.readFully(b);
					int code = postChunk(i, chuncks, b);
					if (code != 0)
					{
						whenDone.run();
						fireError(code, i, chuncks);
						return;
					}
					if (i < chuncks)
						fireUploading(i + 1, chuncks);
				}
			}
			finally
			{
				raf.close();
			}
			whenDone.run();
			fireSuccess(chuncks + 1, chuncks);
		}
		catch (Exception e)
		{
			whenDone.run();
			fireError(-1, i, chuncks);
		}
	}

	/** 0 when the server took the chunk (and, for the last one, holds the whole file), else the error code. */
	private int postChunk(int i, int chuncks, byte[] b) throws Exception
	{
		String u = url + (url.indexOf('?') < 0 ? "?" : "&") + "file_md5=" + URLEncoder.encode(fileMd5, "UTF-8")
				+ "&file_name=" + URLEncoder.encode(String.valueOf(fileName), "UTF-8") + "&chunk=" + i + "&chunks=" + chuncks;
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		try
		{
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(b.length);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = c.getOutputStream();
			out.write(b);
			out.close();
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				return code;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1)
				reply.write(buf, 0, n);
			in.close();
			String retCode = JSON.parseObject(reply.toString("UTF-8")).getString("retCode");
			return i < chuncks || "1".equals(retCode) ? 0 : -1;
		}
		finally
		{
			c.disconnect();
		}
	}

	private void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void fireUploading(final int next, final int chuncks)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onUploading(fileName, fileMd5, filePath, (next - 1) * 100 / chuncks, next, chuncks);
			}
		});
	}

	private void fireSuccess(final int next, final int chuncks)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onUploadSuccess(fileName, fileMd5, filePath, next, chuncks);
			}
		});
	}

	private void fireError(final int errorCode, final int next, final int chuncks)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onError(fileName, fileMd5, filePath, errorCode, next, chuncks);
			}
		});
	}

	public static class Builder
	{
		private final BigFileUploadTask t = new BigFileUploadTask();

		public Builder setFileName(String fileName)
		{
			t.fileName = fileName;
			return this;
		}

		/** The task's id: the file's MD5, so one file uploads once at a time. */
		public Builder setId(String id)
		{
			t.id = id;
			return this;
		}

		public Builder setUrl(String url)
		{
			t.url = url;
			return this;
		}

		public Builder setFilePath(String filePath)
		{
			t.filePath = filePath;
			return this;
		}

		/** The chunk to start from (1-based), e.g. the server's chunkCount to resume. */
		public Builder setChunck(int chunck)
		{
			t.chunck = chunck;
			return this;
		}

		public Builder setFileMd5(String fileMd5)
		{
			t.fileMd5 = fileMd5;
			return this;
		}

		public Builder setListener(BigFileUploadTaskListener listener)
		{
			t.listener = listener;
			return this;
		}

		public BigFileUploadTask build()
		{
			return t;
		}
	}
}
