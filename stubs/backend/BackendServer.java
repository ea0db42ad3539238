// Stands in for the app's backend server (Url.HOST_STRING) and for the chat (Easemob) server: one
// small HTTP server on 127.0.0.1 keeping accounts, sessions, posts, comments, likes, messages,
// contacts, albums, cards, chats and images in memory. Each endpoint is "/" + the name the app's
// Url constants give; parameters come from the query string and the body (form or multipart).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class BackendServer {
	private final HttpServer server;
	private final Map<String, Function<Req, Json>> routes = new HashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final AtomicInteger imageCount = new AtomicInteger();

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		new Posts(this, new Accounts(this));
	}

	/** Starts a server on the port (0 = a free one) of 127.0.0.1. */
	public static BackendServer start(int port) {
		try {
			BackendServer backend = new BackendServer(port);
			backend.server.start();
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getHost() {
		return "http://127.0.0.1:" + getPort();
	}

	public static void main(String[] args) {
		BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(backend.getHost());
	}

	void route(String endpoint, Function<Req, Json> handler) {
		routes.put("/" + endpoint, handler);
	}

	/** Keeps an image and answers its path without a scheme, as the app stores and shows paths. */
	String saveImage(byte[] data) {
		return saveImage("img" + imageCount.incrementAndGet() + ".jpg", data);
	}

	String saveImage(String name, byte[] data) {
		images.put(name, data);
		return "127.0.0.1:" + getPort() + "/images/original/" + name;
	}

	/** A small JPEG of one colour. */
	static byte[] solidImage(int rgb) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) {
			image.setRGB(i % 64, i / 64, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/images/original/") || path.startsWith("/images/small/")) {
				byte[] image = images.get(path.substring(path.lastIndexOf('/') + 1));
				reply(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			Function<Req, Json> handler = routes.get(path);
			if (handler == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			Req req = Req.parse(exchange);
			Json answer;
			synchronized (this) {
				answer = handler.apply(req);
			}
			reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", new byte[0]);
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
