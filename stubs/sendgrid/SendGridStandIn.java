/*
 * Stand-in for SendGrid's mail server (outside web service, not reachable here). Written from the
 * calls of com.landarel.email.SendGridService through sendgrid-java 2.2.2: that client POSTs each
 * e-mail as multipart/form-data (to[], toname[], from, subject, html or text, x-smtpapi, ...) to
 * <url>/api/mail.send.json and counts HTTP 200 as sent. This server takes those requests, records
 * their fields and answers 200 with {"message":"success"}.
 *
 * By hand:  java stubs/sendgrid/SendGridStandIn.java [port]   (default 8025; each request is printed)
 * In tests: SendGridStandIn s = SendGridStandIn.start(0); ... s.url(); s.requests(); s.stop();
 */
package sendgrid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendGridStandIn {

	/** One recorded mail request: each form field name with its values, in the order sent. */
	public static class Request {
		public final String path;
		public final String authorization;
		public final Map<String, List<String>> fields = new LinkedHashMap<>();

		Request(String path, String authorization) {
			this.path = path;
			this.authorization = authorization;
		}

		public String first(String name) {
			List<String> values = fields.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		@Override
		public String toString() {
			return path + " " + fields;
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private boolean print;

	private SendGridStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a stand-in on the loopback address; port 0 picks a free one. */
	public static SendGridStandIn start(int port) throws IOException {
		SendGridStandIn standIn = new SendGridStandIn(port);
		standIn.server.start();
		return standIn;
	}

	/** The address to give SendGridService (the setting sendgrid.url). */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** The requests received so far. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int status = 200;
		String answer = "{\"message\":\"success\"}";
		if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/api/mail.send.json")) {
			status = 404;
			answer = "{\"message\":\"error\",\"errors\":[\"unknown endpoint\"]}";
		} else {
			Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"));
			parse(type, new String(body, StandardCharsets.UTF_8), request.fields);
			requests.add(request);
			if (print) {
				System.out.println(request);
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Splits a multipart/form-data body into its named fields (text parts only, as the client sends them). */
	private static void parse(String type, String body, Map<String, List<String>> fields) {
		Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
		if (boundary == null || !boundary.find()) {
			return;
		}
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			Matcher name = NAME.matcher(part.substring(0, split));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			fields.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(value);
		}
	}

	public static void main(String[] args) throws IOException {
		SendGridStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
		standIn.print = true;
		System.out.println("SendGrid stand-in listening at " + standIn.url() + "/api/mail.send.json");
	}
}
