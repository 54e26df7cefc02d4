/*
 * Checks that ImWebSocketBridge relays a local TCP socket to a WebSocket both ways. A
 * MockWebServer upgrades "/im" to a WebSocket whose listener records the server-side socket and
 * every binary frame it receives. The test writes to the loopback port that start returns, reads
 * the server's reply from the same socket, and expects end of stream once the server closes.
 */
package com.renvovan.rainbowchat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bridge carries a local TCP stream over a WebSocket, both ways, and closes with the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImWebSocketBridgeTest {
    @Test
    public void forwardsBytesBothWaysAndClosesWhenTheServerCloses() throws Exception {
        // Every binary frame the server side receives, polled in order by the test thread.
        BlockingQueue<ByteString> atServer = new LinkedBlockingQueue<>();
        // Filled in onOpen so the test can later send and close from the server side.
        AtomicReference<WebSocket> serverSide = new AtomicReference<>();
        CountDownLatch opened = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                serverSide.set(ws);
                opened.countDown();
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                atServer.add(bytes);
            }
        }));
        server.start();
        try {
            // The mock server's http URL becomes a ws URL; start returns the loopback port to
            // connect to.
            int port = ImWebSocketBridge.start(server.url("/im").toString().replaceFirst("^http", "ws"));
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // Makes a read that never gets data fail after 5 s instead of hanging the test.
                socket.setSoTimeout(5000);
                socket.getOutputStream().write("hello".getBytes(UTF_8));
                assertTrue(opened.await(5, TimeUnit.SECONDS));
                ByteString frame = atServer.poll(5, TimeUnit.SECONDS);
                assertNotNull(frame);
                assertEquals("hello", frame.utf8());

                serverSide.get().send(ByteString.encodeUtf8("world"));
                byte[] back = new byte[5];
                // readFully loops until all 5 bytes have arrived, even if they come in several TCP
                // reads.
                new DataInputStream(socket.getInputStream()).readFully(back);
                assertEquals("world", new String(back, UTF_8));

                serverSide.get().close(1000, "bye");
                // After the server closes with code 1000, a read on the socket returns -1 (end of
                // stream).
                assertEquals(-1, socket.getInputStream().read());
            }
        } finally {
            server.shutdown();
        }
    }
}
