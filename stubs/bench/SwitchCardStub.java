/*
 * Stand-in for a switch card's REST API over HTTP. Under /card/slot<n>_<m>/ a PUT keeps its body
 * under its path and a GET returns what is kept (404 when nothing is); common/version and
 * common/model name the stand-in, switch/dcf lists what the slot keeps and switch/display draws
 * it as a PNG.
 */
package bench;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class SwitchCardStub implements HttpHandler {
	public static final String MODEL = "Switch card stand-in";
	public static final String VERSION = "1.0";
	
	private final Map<String, String> kept = new TreeMap<String, String>();
	
	public SwitchCardStub(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/card/", this);
		server.start();
	}
	
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String slot = path.replaceFirst("^(/card/[^/]*/).*", "$1");
		byte[] reply;
		
		if ("PUT".equals(exchange.getRequestMethod())) {
			kept.put(path, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			reply = new byte[0];
		}
		else if (path.endsWith("/common/version")) {
			reply = VERSION.getBytes(StandardCharsets.UTF_8);
		}
		else if (path.endsWith("/common/model")) {
			reply = MODEL.getBytes(StandardCharsets.UTF_8);
		}
		else if (path.endsWith("/switch/dcf")) {
			reply = String.join("\n", describe(slot)).getBytes(StandardCharsets.UTF_8);
		}
		else if (path.endsWith("/switch/display")) {
			reply = draw(describe(slot));
		}
		else if (kept.containsKey(path)) {
			reply = kept.get(path).getBytes(StandardCharsets.UTF_8);
		}
		else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, (0 == reply.length) ? -1 : reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}
	
	/** The model, the version and each path that the slot keeps with its value. */
	private String[] describe(String slot) {
		StringBuilder text = new StringBuilder(MODEL + "\n" + VERSION);
		for (Map.Entry<String, String> entry : kept.entrySet()) {
			if (entry.getKey().startsWith(slot)) {
				text.append("\n").append(entry.getKey().substring(slot.length())).append(" = ").append(entry.getValue());
			}
		}
		return text.toString().split("\n");
	}
	
	private static byte[] draw(String[] lines) throws IOException {
		BufferedImage image = new BufferedImage(320, 16 * lines.length + 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 4, 16 * (i + 1));
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
	
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		return data.toByteArray();
	}
}
