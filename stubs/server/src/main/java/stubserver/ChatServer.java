/* Stand-in for the app's backend (REST service, file servlets and IM server): written from the app's calls. */
package stubserver;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The backend on loopback: REST calls (POST /rainbowchat_pro/rest), the file servlets under
 * /rainbowchat_pro/ and the IM WebSocket /im, all on one port. State is kept in memory, files in
 * a temporary folder that stop() deletes.
 */
public final class ChatServer
{
	/** Kept so the quieted log levels stay in force. */
	private static final Logger[] QUIET = {Logger.getLogger("org.xnio"), Logger.getLogger("io.undertow"), Logger.getLogger("org.jboss")};

	private final Undertow undertow;
	private final File dir;
	private final Backend backend;
	private final ImHub hub;
	private final int port;

	private ChatServer(int wantedPort) throws IOException
	{
		for (Logger l : QUIET)
			l.setLevel(Level.WARNING);
		System.setProperty("java.awt.headless", "true");
		dir = Files.createTempDirectory("stubserver").toFile();
		backend = new Backend();
		hub = new ImHub(backend);
		backend.setHub(hub);
		FileStore files = new FileStore(dir, backend);
		HttpHandler http = new HttpHandler()
		{
			@Override
			public void handleRequest(HttpServerExchange ex) throws Exception
			{
				if (ex.isInIoThread())
				{
					ex.dispatch(this);
					return;
				}
				ex.startBlocking();
				String path = ex.getRequestPath();
				if ("/rainbowchat_pro/rest".equals(path) && "POST".equals(ex.getRequestMethod().toString()))
				{
					byte[] body = ex.getInputStream().readAllBytes();
					String reply = backend.handle(new String(body, StandardCharsets.UTF_8));
					ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=UTF-8");
					ex.getResponseSender().send(reply, StandardCharsets.UTF_8);
				}
				else if (!files.handle(ex, path))
				{
					ex.setStatusCode(404);
					ex.getResponseSender().send("not found");
				}
			}
		};
		undertow = Undertow.builder().addHttpListener(wantedPort, "127.0.0.1")
				.setHandler(Handlers.path(http).addExactPath("/im", Handlers.websocket(hub)))
				.build();
		undertow.start();
		port = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
		backend.setRoot(getRoot());
	}

	/** Starts a server on loopback; port 0 picks a free one. */
	public static ChatServer start(int port)
	{
		try
		{
			return new ChatServer(port);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot start the server", e);
		}
	}

	public int getPort()
	{
		return port;
	}

	/** "http://127.0.0.1:PORT", the value for the app's rainbowchat.server property. */
	public String getRoot()
	{
		return "http://127.0.0.1:" + port;
	}

	/** The server's settings and data, for tests (e.g. a newer client version). */
	public Backend getBackend()
	{
		return backend;
	}

	public void stop()
	{
		hub.stop();
		undertow.stop();
		try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath()))
		{
			s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		catch (IOException ignored)
		{
		}
	}

	/** Usage: ChatServer [port] (default 18081). */
	public static void main(String[] args)
	{
		int p = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		ChatServer s = start(p);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stub server on " + s.getRoot() + " (IM: ws://127.0.0.1:" + s.getPort() + "/im)");
	}
}
