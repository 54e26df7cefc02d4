package com.renvovan.rainbowchat.network.http.bigfile;

/**
 * Events of a chunked upload, called on the main thread. chunck is the next chunk to send
 * (1-based), so chunck - 1 chunks are done; chuncks is their total.
 */
public interface BigFileUploadTaskListener
{
	void onUploading(String fileName, String fileMd5, String filePath, int percent, int chunck, int chuncks);

	void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunck, int chuncks);

	/** errorCode: the HTTP status, or -1 when the file cannot be read or the server cannot be reached. */
	void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunck, int chuncks);

	void onPause(String fileName, String fileMd5, String filePath, int chunck, int chuncks);
}
