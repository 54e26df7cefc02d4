/* Stand-in for the app's backend file servlets (uploaders and downloaders): written from the app's calls. */
package stubserver;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Files under /rainbowchat_pro/ in a temp folder:
 * <ul>
 * <li>BigFileUploader / ShortVideoUploader: POST one chunk as the raw body,
 * ?file_md5=&file_name=&chunk=N (1-based)&chunks=M; reply {"retCode": "1" complete | "2" partial, "chunkCount"}.</li>
 * <li>BigFileDownloader?file_md5=&skip_length=, ShortVideoDownloader?file_md5=</li>
 * <li>ShortVideoThumbUploader (multipart, file_name = md5.jpg), ShortVideoThumbDownloader?video_file_md5=</li>
 * <li>UserAvatarUploader (multipart, user_uid), UserAvatarDownloader?user_uid=</li>
 * <li>BinaryUploader?action=image|voice|photo|pvoice|location (multipart, user_uid, file_name; images also get
 * a th_ thumbnail; photo and pvoice enter the user's album), BinaryDownloader?action=KIND_d&file_name=
 * (gavartar_d: the group avatar, file_name = gid.jpg)</li>
 * <li>apk/latest.apk: the client offered by the update check.</li>
 * </ul>
 */
final class FileStore
{
	private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_.\\-]{1,128}");
	private static final Set<String> KINDS = Set.of("image", "voice", "photo", "pvoice", "location");

	private final File dir;
	private final Backend backend;
	/** "kind/md5" -> the chunk count the uploader announced. */
	private final Map<String, Integer> chunkTotals = new ConcurrentHashMap<>();

	FileStore(File dir, Backend backend)
	{
		this.dir = dir;
		this.backend = backend;
		backend.setFiles(this);
	}

	/** Serves path if it is a file endpoint; false otherwise. */
	boolean handle(HttpServerExchange ex, String path) throws IOException
	{
		if (!path.startsWith("/rainbowchat_pro/"))
			return false;
		String name = path.substring("/rainbowchat_pro/".length());
		switch (name)
		{
			case "BigFileUploader": chunk(ex, "bigfile"); return true;
			case "ShortVideoUploader": chunk(ex, "shortvideo"); return true;
			case "BigFileDownloader": serve(ex, file("bigfile", q(ex, "file_md5")), skip(ex)); return true;
			case "ShortVideoDownloader": serve(ex, file("shortvideo", q(ex, "file_md5")), skip(ex)); return true;
			case "ShortVideoThumbUploader": upload(ex, "thumb", null); return true;
			case "ShortVideoThumbDownloader": serve(ex, file("thumb", q(ex, "video_file_md5") + ".jpg"), 0); return true;
			case "UserAvatarUploader": upload(ex, "avatar", null); return true;
			case "UserAvatarDownloader": serve(ex, file("avatar", q(ex, "user_uid") + ".jpg"), 0); return true;
			case "BinaryUploader": upload(ex, "binary", q(ex, "action")); return true;
			case "BinaryDownloader": binaryDownload(ex); return true;
			case "apk/latest.apk": bytes(ex, 200, backend.getLatestApk(), "application/vnd.android.package-archive"); return true;
			default: return name.matches("clause/[a-z_]+\\.html") && page(ex, name);
		}
	}

	/** A static page of the server's own (terms, privacy, Q&A) from the classpath; false when there is none. */
	private static boolean page(HttpServerExchange ex, String name) throws IOException
	{
		try (InputStream in = FileStore.class.getResourceAsStream("/" + name))
		{
			if (in == null)
				return false;
			bytes(ex, 200, in.readAllBytes(), "text/html; charset=UTF-8");
			return true;
		}
	}

	private static String q(HttpServerExchange ex, String k)
	{
		Deque<String> d = ex.getQueryParameters().get(k);
		return d == null ? null : d.peekFirst();
	}

	private static long skip(HttpServerExchange ex)
	{
		try
		{
			return Math.max(0, Long.parseLong(String.valueOf(q(ex, "skip_length"))));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** A file in the store, or null for an unsafe name. */
	private File file(String kind, String name)
	{
		if (name == null || !SAFE.matcher(name).matches())
			return null;
		File d = new File(dir, kind);
		d.mkdirs();
		return new File(d, name);
	}

	private static void bytes(HttpServerExchange ex, int status, byte[] b, String type) throws IOException
	{
		ex.setStatusCode(status);
		ex.getResponseHeaders().put(Headers.CONTENT_TYPE, type);
		ex.getResponseHeaders().put(Headers.CONTENT_LENGTH, b.length);
		try (OutputStream o = ex.getOutputStream())
		{
			o.write(b);
		}
	}

	private static void text(HttpServerExchange ex, int status, String s) throws IOException
	{
		bytes(ex, status, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private static void serve(HttpServerExchange ex, File f, long skip) throws IOException
	{
		if (f == null || !f.isFile())
		{
			text(ex, 404, "not found");
			return;
		}
		long len = Math.max(0, f.length() - skip);
		ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/octet-stream");
		ex.getResponseHeaders().put(Headers.CONTENT_LENGTH, len);
		try (InputStream in = new FileInputStream(f); OutputStream o = ex.getOutputStream())
		{
			in.skipNBytes(f.length() - len);
			in.transferTo(o);
		}
	}

	// ------------------------------------------------------------------ chunked uploads

	private void chunk(HttpServerExchange ex, String kind) throws IOException
	{
		String md5 = q(ex, "file_md5");
		int n, total;
		try
		{
			n = Integer.parseInt(q(ex, "chunk"));
			total = Integer.parseInt(q(ex, "chunks"));
		}
		catch (NumberFormatException e)
		{
			text(ex, 400, "chunk and chunks are required");
			return;
		}
		File parts = file(kind, md5 + ".parts");
		if (parts == null || n < 1 || n > total)
		{
			text(ex, 400, "bad chunk");
			return;
		}
		byte[] body = ex.getInputStream().readAllBytes();
		synchronized (this)
		{
			File whole = file(kind, md5);
			if (!whole.isFile())
			{
				parts.mkdirs();
				Files.write(new File(parts, String.valueOf(n)).toPath(), body);
				chunkTotals.put(kind + "/" + md5, total);
				if (contiguous(kind, md5) == total)
				{
					try (OutputStream o = Files.newOutputStream(whole.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))
					{
						for (int i = 1; i <= total; i++)
							Files.copy(new File(parts, String.valueOf(i)).toPath(), o);
					}
					for (File p : parts.listFiles())
						p.delete();
					parts.delete();
				}
			}
		}
		text(ex, 200, bigFileInfo(md5, "shortvideo".equals(kind)));
	}

	/** The number of chunks held from chunk 1 on without a gap. */
	private int contiguous(String kind, String md5)
	{
		File parts = file(kind, md5 + ".parts");
		int k = 0;
		while (parts != null && new File(parts, String.valueOf(k + 1)).isFile())
			k++;
		return k;
	}

	/** {"retCode": "1" whole file here | "2" chunks 1..chunkCount here | "0" nothing, "chunkCount"}. */
	synchronized String bigFileInfo(String md5, boolean shortVideo)
	{
		String kind = shortVideo ? "shortvideo" : "bigfile";
		File whole = file(kind, md5);
		String code;
		int count;
		if (whole != null && whole.isFile())
		{
			code = "1";
			count = chunkTotals.getOrDefault(kind + "/" + md5, 1);
		}
		else
		{
			count = whole == null ? 0 : contiguous(kind, md5);
			code = count > 0 ? "2" : "0";
		}
		return "{\"retCode\":\"" + code + "\",\"chunkCount\":\"" + count + "\"}";
	}

	// ------------------------------------------------------------------ single-file uploads

	private void upload(HttpServerExchange ex, String where, String action) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst(Headers.CONTENT_TYPE);
		Map<String, byte[]> parts = multipart(ex.getInputStream().readAllBytes(), type);
		String uid = str(parts.get("user_uid"));
		String fileName = str(parts.get("file_name"));
		byte[] data = parts.get("file");
		if (action == null)
			action = str(parts.get("action"));
		if (data == null)
		{
			text(ex, 400, "no file part");
			return;
		}
		File f;
		if ("avatar".equals(where))
		{
			if (!backend.userExists(uid) || (f = file("avatar", uid + ".jpg")) == null)
			{
				text(ex, 400, "unknown user");
				return;
			}
			Files.write(f.toPath(), data);
			backend.setAvatar(uid, md5(data) + ".jpg");
		}
		else if ("thumb".equals(where))
		{
			if ((f = file("thumb", fileName)) == null)
			{
				text(ex, 400, "bad file_name");
				return;
			}
			Files.write(f.toPath(), data);
		}
		else
		{
			if (action == null || !KINDS.contains(action) || (f = file(action, fileName)) == null)
			{
				text(ex, 400, "bad action or file_name");
				return;
			}
			boolean album = "photo".equals(action) || "pvoice".equals(action);
			if (album && !backend.userExists(uid))
			{
				text(ex, 400, "unknown user");
				return;
			}
			Files.write(f.toPath(), data);
			if ("image".equals(action) || "photo".equals(action) || "location".equals(action))
				Files.write(file(action, "th_" + fileName).toPath(), thumbnail(data));
			if (album)
				backend.addRes("photo".equals(action), uid, fileName, data.length);
		}
		text(ex, 200, "1");
	}

	private void binaryDownload(HttpServerExchange ex) throws IOException
	{
		String action = String.valueOf(q(ex, "action"));
		String kind = action.endsWith("_d") ? action.substring(0, action.length() - 2) : action;
		if ("gavartar".equals(kind))
			serve(ex, file("gavatar", q(ex, "file_name")), 0);
		else if (KINDS.contains(kind))
			serve(ex, file(kind, q(ex, "file_name")), 0);
		else
			text(ex, 404, "unknown action");
	}

	synchronized void deleteBinary(String kind, String fileName)
	{
		File f = file(kind, fileName);
		if (f != null)
			f.delete();
	}

	private static String str(byte[] b)
	{
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	static String md5(byte[] data)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", x));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** multipart/form-data: part name -> content. */
	static Map<String, byte[]> multipart(byte[] body, String contentType)
	{
		Map<String, byte[]> parts = new HashMap<>();
		int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (bi < 0)
			return parts;
		String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0)
		{
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || next < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int ni = head.indexOf("name=\"");
			if (ni >= 0)
			{
				String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
				byte[] v = new byte[next - headEnd - 4];
				System.arraycopy(body, headEnd + 4, v, 0, v.length);
				parts.put(name, v);
			}
			pos = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from)
	{
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++)
		{
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ images

	/** A JPEG at most 200 px wide/high; the data itself when it is no image. */
	private static byte[] thumbnail(byte[] data)
	{
		try
		{
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null)
				return data;
			double k = Math.min(1.0, 200.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
			g.dispose();
			return jpeg(t);
		}
		catch (IOException e)
		{
			return data;
		}
	}

	private static byte[] jpeg(BufferedImage img) throws IOException
	{
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	/** The group avatar: one coloured tile per member (at most 9), colour from the uid. */
	synchronized void makeGroupAvatar(String gid, List<String> members)
	{
		int n = Math.min(9, members.size()), cols = n <= 1 ? 1 : n <= 4 ? 2 : 3, cell = 120 / cols;
		BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xDDDDDD));
		g.fillRect(0, 0, 120, 120);
		for (int i = 0; i < n; i++)
		{
			g.setColor(Color.getHSBColor((members.get(i).hashCode() & 0xFFFF) / 65535f, 0.5f, 0.9f));
			g.fillRect((i % cols) * cell + 2, (i / cols) * cell + 2, cell - 4, cell - 4);
		}
		g.dispose();
		try
		{
			Files.write(file("gavatar", gid + ".jpg").toPath(), jpeg(img));
		}
		catch (IOException e)
		{
			// Without an avatar the app shows its placeholder.
		}
	}
}
