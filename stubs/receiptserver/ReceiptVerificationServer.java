/*
 * Stand-in for the receipt-verification server (a billing service that can't be had here), JDK only.
 * It reads what NetworkRequestQueue posts to ServerConfig's URL, /ENV/receipts/PLATFORM, and answers
 * unpaid: a flat status {code, name, message} with a non-zero code. A request without an "FD ..."
 * Authorization or without a receipt gets an HTTP error with a JSON status body.
 * Run: java -cp target/classes receiptserver.ReceiptVerificationServer [port]   (default 8080)
 */
package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class ReceiptVerificationServer {
    public static final int NOT_PAID_CODE = 2001;
    public static final int UNAUTHORIZED_CODE = 2002;
    public static final int MISSING_RECEIPT_CODE = 2003;
    public static final int UNKNOWN_PLATFORM_CODE = 2004;
    private static final Pattern RECEIPT = Pattern.compile("\"receipt\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)+\"");

    /** Starts on the loopback address; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ReceiptVerificationServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] path = exchange.getRequestURI().getPath().split("/");
        String platform = path[path.length - 1];
        System.out.println("receipt server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        if (auth == null || !auth.startsWith("FD")) {
            answer(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, UNAUTHORIZED_CODE, "UNAUTHORIZED", "no FD authorization");
        } else if (!platform.equals("googlePlayV3") && !platform.equals("amazon")) {
            answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, UNKNOWN_PLATFORM_CODE, "UNKNOWN_PLATFORM", "no such platform");
        } else if (!RECEIPT.matcher(body).find()) {
            answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, MISSING_RECEIPT_CODE, "MISSING_RECEIPT", "no receipt in the request");
        } else {
            answer(exchange, HttpURLConnection.HTTP_OK, NOT_PAID_CODE, "RECEIPT_NOT_PAID", "no paid purchase for this " + platform + " receipt");
        }
    }

    private static void answer(HttpExchange exchange, int httpStatus, int code, String name, String message)
            throws IOException {
        byte[] json = ("{\"code\":" + code + ",\"name\":\"" + name + "\",\"message\":\"" + message + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("receipt server stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
