/*
 * Relays one loopback TCP connection at a time to a WebSocket and back, so a client that speaks
 * plain TCP can reach a WebSocket endpoint. start binds the loopback listener and launches one
 * daemon accept thread. For each accepted socket, forward opens a new WebSocket, copies socket
 * bytes out as binary frames on that thread, and writes incoming binary frames back to the socket
 * from OkHttp's listener callbacks. Closing or failure on either side closes the other.
 */
package com.renvovan.rainbowchat;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/** Forwards a local TCP connection to a WebSocket endpoint and back. */
final class ImWebSocketBridge {
    /**
     * A single shared client; the 30-second ping lets OkHttp notice a dead connection and report
     * it through onFailure, which closes the local socket.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();

    private ImWebSocketBridge() {
    }

    static int start(String url) {
        Request request = new Request.Builder().url(url).build();
        try {
            ServerSocket listener = new ServerSocket(
                    0,
                    1,
                    InetAddress.getByName("127.0.0.1"));
            Thread worker = new Thread(
                    () -> acceptConnections(listener, request),
                    "IM-WebSocket");
            // As a daemon, this thread does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
            return listener.getLocalPort();
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot start IM transport", failure);
        }
    }

    private static void acceptConnections(ServerSocket listener, Request request) {
        while (!listener.isClosed()) {
            // Connections are served one after another: forward blocks until the socket's input
            // ends, then try-with-resources closes the socket and the loop accepts the next one.
            try (Socket socket = listener.accept()) {
                socket.setTcpNoDelay(true);
                forward(socket, request);
            } catch (IOException failure) {
                Log.d("IM-WebSocket", "IM socket disconnected", failure);
            }
        }
    }

    private static void forward(Socket socket, Request request) throws IOException {
        WebSocket ws = CLIENT.newWebSocket(request, new WebSocketListener() {
            private void disconnect() {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteString data) {
                try {
                    data.write(socket.getOutputStream());
                } catch (IOException failure) {
                    ws.cancel();
                    disconnect();
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the peer's close with a normal close (1000) and closes the socket, which
                // ends the blocking read in forward.
                ws.close(1000, null);
                disconnect();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable failure, Response response) {
                Log.d("IM-WebSocket", "IM WebSocket disconnected", failure);
                disconnect();
            }
        });

        try {
            InputStream input = socket.getInputStream();
            // Each read of up to 16 KiB becomes one binary frame, so frame boundaries follow read
            // sizes. A 40 KiB write may be read and sent as 16, 16 and 8 KiB frames.
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // send returns false once the WebSocket is closing or closed, or when its outgoing
                // queue is full; cancel then drops the connection at once.
                if (!ws.send(ByteString.of(buffer, 0, count))) {
                    ws.cancel();
                    break;
                }
            }
        } finally {
            // Also runs on end of stream or a read error. After a cancel or an earlier close, this
            // call only returns false.
            ws.close(1000, null);
        }
    }
}
