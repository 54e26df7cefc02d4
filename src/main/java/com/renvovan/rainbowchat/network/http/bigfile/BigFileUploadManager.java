package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;

import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs chunked uploads in the background, at most one per file MD5 (the task's id).
 */
public class BigFileUploadManager
{
	private Context context = null;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	/** Running and queued tasks by id */
	private final Map<String, BigFileUploadTask> tasks = new ConcurrentHashMap<String, BigFileUploadTask>();
	/** Told of every change of an upload's state, with Object[]{fileName, fileMd5, filePath} */
	private volatile Observer fileStatusChangedObserver = null;

	public BigFileUploadManager(Context context)
	{
		this.context = context;
	}

	public boolean isUploading(String id)
	{
		return id != null && tasks.containsKey(id);
	}

	/** Queues the task unless one with the same id is running. */
	public void addUploadTask(final BigFileUploadTask task)
	{
		if (task == null || task.getId() == null || tasks.putIfAbsent(task.getId(), task) != null)
			return;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				task.run(new Runnable()
				{
					@Override
					public void run()
					{
						tasks.remove(task.getId());
					}
				});
			}
		});
	}

	public Observer getFileStatusChangedObserver()
	{
		return fileStatusChangedObserver;
	}

	public void setFileStatusChangedObserver(Observer fileStatusChangedObserver)
	{
		this.fileStatusChangedObserver = fileStatusChangedObserver;
	}
}
