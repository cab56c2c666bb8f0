// Stand-in for the web services that Youtube.java calls, YouTube's GData feeds and last.fm, and
// for the pictures that their answers point at: a small HTTP server on 127.0.0.1 that answers from
// catalogue.tsv beside this file. The JVM's http.proxyHost and http.proxyPort send the app's
// requests here, so the server sees each full URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebServices implements HttpHandler {
	static final String PICTURES = "http://userserve-ak.last.fm/serve/";
	private final List<String[]> rows = new ArrayList<String[]>();
	private final HttpServer server;

	public WebServices(File catalogue) throws IOException {
		for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) rows.add(line.split("\t"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String type = "application/atom+xml";
		byte[] body = null;
		if (path.equals("/feeds/api/videos")) {
			// Only q, start-index and max-results are read; any other parameter of the real GData
			// feeds is ignored here.
			body = videoFeed(select("video", 2, q.get("q")), q);
		} else if (path.equals("/feeds/api/playlists/snippets")) {
			body = playlistFeed(select("playlist", 2, q.get("q")), q);
		} else if (path.startsWith("/feeds/api/playlists/")) {
			List<String[]> videos = new ArrayList<String[]>();
			for (String[] r : rows) {
				if (r[0].equals("video") && r[5].equals(path.substring("/feeds/api/playlists/".length()))) videos.add(r);
			}
			body = videoFeed(videos, q);
		} else if (path.equals("/2.0/")) {
			type = "text/xml";
			body = lastFm(q);
		} else if (path.startsWith("/vi/") || path.startsWith("/serve/")) {
			type = "application/octet-stream";
			body = picture(path);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	// The rows of a kind whose title (column title) or author hold every word of the search.
	private List<String[]> select(String kind, int title, String search) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] r : rows) {
			if (!r[0].equals(kind)) continue;
			String text = (r[title] + " " + r[title + 1]).toLowerCase();
			boolean all = true;
			// A row matches only if each search word appears in its title or author, unlike
			// YouTube's search, which also looks beyond those two fields.
			for (String word : (search == null ? "" : search).toLowerCase().split("\\s+")) {
				all &= text.contains(word);
			}
			if (all) found.add(r);
		}
		return found;
	}

	// The page that start-index (from 1) and max-results ask for.
	private static List<String[]> page(List<String[]> all, Map<String, String> q) {
		int start = Math.max(1, number(q.get("start-index"), 1));
		int max = number(q.get("max-results"), 25);
		int from = Math.min(all.size(), start - 1);
		return all.subList(from, Math.min(all.size(), from + max));
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static StringBuilder feed(int total) {
		return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'"
				+ " xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'>\n<openSearch:totalResults>" + total
				+ "</openSearch:totalResults>\n");
	}

	// video	id	title	author	seconds	playlist
	private static byte[] videoFeed(List<String[]> videos, Map<String, String> q) {
		StringBuilder x = feed(videos.size());
		for (String[] v : page(videos, q)) {
			x.append("<entry><title>").append(esc(v[2])).append("</title><author><name>").append(esc(v[3]))
					.append("</name></author><media:group><media:content url='rtsp://v1.cache.youtube.com/")
					.append(v[1]).append("/video.3gp' yt:format='6' duration='").append(v[4])
					.append("'/><media:thumbnail url='http://i.ytimg.com/vi/").append(v[1])
					.append("/default.jpg' yt:name='default'/><yt:videoid>").append(v[1])
					.append("</yt:videoid></media:group></entry>\n");
		}
		return x.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	// playlist	id	title	author
	private byte[] playlistFeed(List<String[]> playlists, Map<String, String> q) {
		StringBuilder x = feed(playlists.size());
		for (String[] p : page(playlists, q)) {
			int count = 0;
			for (String[] r : rows) {
				if (r[0].equals("video") && r[5].equals(p[1])) count++;
			}
			x.append("<entry><title>").append(esc(p[2])).append("</title><author><name>").append(esc(p[3]))
					.append("</name></author><yt:playlistId>").append(p[1]).append("</yt:playlistId><yt:countHint>")
					.append(count).append("</yt:countHint><media:group><media:thumbnail url='http://i.ytimg.com/vi/")
					.append(p[1]).append("/default.jpg' yt:name='default'/></media:group></entry>\n");
		}
		return x.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	// album	artist	album	picture, and artist	name	picture
	private byte[] lastFm(Map<String, String> q) {
		String method = q.get("method");
		for (String[] r : rows) {
			boolean album = "album.getinfo".equals(method) && r[0].equals("album") && r[1].equalsIgnoreCase(q.get("artist"))
					&& r[2].equalsIgnoreCase(q.get("album"));
			boolean artist = "artist.getinfo".equals(method) && r[0].equals("artist") && r[1].equalsIgnoreCase(q.get("artist"));
			if (album || artist) {
				String picture = r[r.length - 1];
				StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<lfm status='ok'><")
						.append(r[0]).append("><name>").append(esc(r[r.length - 2])).append("</name>");
				String[] sizes = { "small", "34", "medium", "64", "large", "126", "extralarge", "252" };
				for (int i = 0; i < sizes.length; i += 2) {
					x.append("<image size='").append(sizes[i]).append("'>").append(PICTURES).append(sizes[i + 1])
							.append("s/").append(picture).append(".png</image>");
				}
				return x.append("</").append(r[0]).append("></lfm>\n").toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		// Any method other than album.getinfo or artist.getinfo also gets this not-found answer,
		// unlike last.fm, which reports an unknown method with an error of its own.
		return "<?xml version='1.0' encoding='UTF-8'?>\n<lfm status='failed'><error code='6'>Not found</error></lfm>\n"
				.getBytes(StandardCharsets.UTF_8);
	}

	// A plain picture in a colour of its own: /vi/ID/default.jpg is 120x90, /serve/64s/NAME.png is
	// 64 pixels square.
	private static byte[] picture(String path) throws IOException {
		int w = 120, h = 90;
		if (path.startsWith("/serve/")) w = h = number(path.split("/")[2].replace("s", ""), 64);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each picture is a one-colour PNG, even for the default.jpg thumbnail paths, where the
		// real hosts serve JPEG images.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
