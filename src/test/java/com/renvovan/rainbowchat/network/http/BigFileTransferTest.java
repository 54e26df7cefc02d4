/*
 * Runs a fresh local chat server for each test, points the app's server property at it, and drives
 * the large-file path end to end. A three-chunk file is first partly uploaded by hand. The test
 * then checks that the server's file-info query reports how many chunks can be resumed, and lets
 * the upload manager finish the file while it pumps the main looper. The finished file is read
 * back from an offset through the download endpoint, and the same bytes are uploaded and fetched
 * again as a short-video thumb. The md5 of the content is the key for every query, upload and
 * download.
 */
package com.renvovan.rainbowchat.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.renvovan.rainbowchat.SystemConfig;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.ChatServer;

/** Files: a chunked upload that resumes where the server stopped, downloads with skip_length, a thumb found by md5. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BigFileTransferTest {
    /**
     * Started before each test and stopped after it, so stored chunks never carry over from one
     * test to the next.
     */
    private ChatServer server;
    /** The app's own server setting, put back afterwards. */
    private String appServer;

    @Before
    public void startServer() {
        server = ChatServer.start(0);
        // setProperty returns the previous value, which is kept so stopServer can restore it;
        // initialize is called after the change so it can pick up the new root.
        appServer = System.setProperty(SystemConfig.SERVER_PROPERTY, server.getRoot());
        SystemConfig.initialize(null);
    }

    @After
    public void stopServer() {
        server.stop();
        System.setProperty(SystemConfig.SERVER_PROPERTY, appServer);
    }

    /**
     * Lowercase hex MD5 with two digits per byte, 32 characters in all; %02x prints a negative
     * byte as its unsigned value, so -1 becomes ff.
     */
    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * Uses GET when body is null; otherwise setDoOutput switches the request to POST and body is
     * written as the request. Any status other than 200 fails the test before the response is read
     * whole.
     */
    private static byte[] http(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Parsed server record for this md5; the assertions below read retCode (0 nothing, 2 partial,
     * 1 complete) and chunkCount.
     */
    private JSONObject info(String md5) {
        return HttpRestHelper.parseBigFileInfoFromServer((String) HttpRestHelper.queryBigFileInfoFromServer(md5, "1", 0).getReturnValue());
    }

    @Test
    public void chunkedUploadResumesAndDownloadSkips() throws Exception {
        // Two full chunks plus 1000 bytes, so the file splits into three chunks with a short last
        // one; seed 7 keeps the content, and so the md5, the same on every run.
        byte[] data = new byte[BigFileUploadTask.CHUNK_SIZE * 2 + 1000];
        new Random(7).nextBytes(data);
        File f = File.createTempFile("big", ".bin");
        Files.write(f.toPath(), data);
        String md5 = md5(data);
        String url = server.getRoot() + "/rainbowchat_pro/BigFileUploader";
        assertEquals("0", info(md5).getString("retCode"));

        // an earlier, broken-off upload left chunks 1 and 2 on the server
        int cs = BigFileUploadTask.CHUNK_SIZE;
        // Chunk 2 (bytes cs to 2*cs) is sent first, and chunkCount stays 0 because chunk 1 is
        // absent; only an unbroken run from chunk 1 is counted.
        http(url + "?file_md5=" + md5 + "&file_name=big.bin&chunk=2&chunks=3", Arrays.copyOfRange(data, cs, 2 * cs));
        assertEquals("0", info(md5).getString("chunkCount"));
        // With chunk 1 present, chunks 1 and 2 form a run, so the server answers retCode 2 and
        // chunkCount 2.
        http(url + "?file_md5=" + md5 + "&file_name=big.bin&chunk=1&chunks=3", Arrays.copyOf(data, cs));
        JSONObject partial = info(md5);
        assertEquals("2", partial.getString("retCode"));
        assertEquals("2", partial.getString("chunkCount"));

        // One-element arrays let the anonymous listener write results the test thread reads: done
        // stays 0 while pending, becomes -1 on error and the total chunk count on success.
        final int[] done = {0};
        final int[] firstChunk = {0};
        BigFileUploadManager um = new BigFileUploadManager(RuntimeEnvironment.getApplication());
        // setChunck receives the server's chunkCount (2) so the task can carry on after the chunks
        // already stored.
        um.addUploadTask(new BigFileUploadTask.Builder().setFileName("big.bin").setId(md5).setUrl(url)
                .setFilePath(f.getAbsolutePath()).setChunck(partial.getIntValue("chunkCount")).setFileMd5(md5)
                .setListener(new BigFileUploadTaskListener() {
                    public void onUploading(String n, String m, String p, int percent, int chunck, int chuncks) {
                        if (firstChunk[0] == 0)
                            firstChunk[0] = chunck;
                    }

                    public void onUploadSuccess(String n, String m, String p, int chunck, int chuncks) {
                        done[0] = chuncks;
                    }

                    public void onError(String n, String m, String p, int errorCode, int chunck, int chuncks) {
                        done[0] = -1;
                    }

                    public void onPause(String n, String m, String p, int chunck, int chuncks) {
                    }
                }).build());
        assertTrue(um.isUploading(md5));
        // Polls at most 200 times at 50 ms, about 10 seconds; idling the main looper runs work
        // queued on the main thread, so callbacks posted there can reach the listener.
        for (int i = 0; i < 200 && done[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Success reports 3 chunks, and the first progress report names chunk 2, the resume point,
        // not a restart from 0.
        assertEquals(3, done[0]);
        assertEquals(2, firstChunk[0]);
        assertTrue(!um.isUploading(md5));
        assertEquals("1", info(md5).getString("retCode"));

        // skip_length=100 starts the download at byte 100, so the reply must equal data from index
        // 100 to the end, data.length - 100 bytes.
        byte[] tail = http(server.getRoot() + "/rainbowchat_pro/BigFileDownloader?user_uid=1&file_md5=" + md5 + "&skip_length=100", null);
        assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), tail);

        // the short-video thumb is uploaded as <md5>.jpg and fetched by the video's md5
        HashMap<String, String> props = new HashMap<>();
        props.put("user_uid", "1");
        props.put("file_name", md5 + ".jpg");
        assertTrue(HttpFileUploadHelper.uploadFile(f.getAbsolutePath(), md5 + ".jpg", server.getRoot() + "/rainbowchat_pro/ShortVideoThumbUploader", props));
        // The requested file name has a 123_ prefix that was never uploaded, so the original bytes
        // come back only if the lookup goes by video_file_md5.
        byte[] thumb = http(server.getRoot() + "/rainbowchat_pro/ShortVideoThumbDownloader?user_uid=1&thumb_image_file_name=123_" + md5 + ".jpg&video_file_md5=" + md5, null);
        assertArrayEquals(data, thumb);
    }
}
