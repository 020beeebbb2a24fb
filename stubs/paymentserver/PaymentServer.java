/*
 * Stand-in for the payment server, which can't be had here; not the real service. A small
 * JDK-only HTTP server on this machine that serves the SDK's paths (under "/" for live mode and
 * "/sandbox/" for test mode), checks each request's app code and signature, keeps each payment
 * by its referenceId and answers in signed JSON. It answers unpaid (status 01, wallet balance 0)
 * unless a test's own call sets it paid or sets a balance.
 *
 * Start: java stubs/paymentserver/PaymentServer.java PORT APP_CODE SECRET_KEY
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentServer {

    /** An error reply: its HTTP status, and the code and message of its body. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final String appCode;
    private final String secret;
    private final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger(1000);
    private volatile boolean paid;
    private volatile long balance;
    private volatile boolean noPageAddress;

    private PaymentServer(int port, String appCode, String secret) throws IOException {
        this.appCode = appCode;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PaymentServer start(int port, String appCode, String secret) throws IOException {
        return new PaymentServer(port, appCode, secret);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Payment stand-in listening on http://localhost:" + args[0] + "/");
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The wallet's balance in minor units; one MOLPoint is one minor unit. */
    public void setBalance(long balance) {
        this.balance = balance;
    }

    /** Web payments are answered without a page address. */
    public void setNoPageAddress(boolean noPageAddress) {
        this.noPageAddress = noPageAddress;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath().replaceFirst("^/(sandbox/)?", "");
        int status = 200;
        String type = "application/json";
        String reply;
        try {
            if (route.startsWith("page/")) {
                type = "text/html";
                reply = page(route.substring(5), parse(ex.getRequestURI().getRawQuery()).get("returnUrl"));
            } else {
                boolean post = ex.getRequestMethod().equals("POST");
                Map<String, String> in = checked(parse(post
                        ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : ex.getRequestURI().getRawQuery()));
                reply = json(signed(answer(post ? route : route + "?", in, "http://" + ex.getRequestHeaders().getFirst("Host"))));
            }
        } catch (Refusal r) {
            status = r.status;
            Map<String, String> error = new TreeMap<>();
            error.put("code", r.code);
            error.put("message", r.getMessage());
            reply = json(error);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> answer(String route, Map<String, String> in, String host) throws Refusal {
        Map<String, String> out = new TreeMap<>(in);
        out.keySet().removeAll(Set.of("pin", "email", "password", "accessToken", "deviceInfo", "returnUrl"));
        switch (route) {
        case "payments?":
            Map<String, String> payment = payments.get(require(in, "referenceId"));
            if (payment == null) {
                throw new Refusal(404, "40400", "Payment not found.");
            }
            return withStatus(payment);
        case "payments/pin":
            require(in, "pin");
            return record(out);
        case "payments/molpoints/auth":
            require(in, "email");
            require(in, "password");
            String token = "token" + counter.incrementAndGet();
            tokens.add(token);
            out.put("accessToken", token);
            out.put("balance", balanceJson(in.get("currencyCode")));
            return out;
        case "payments/molpoints/wallet":
            if (!tokens.contains(require(in, "accessToken"))) {
                throw new Refusal(401, "40108", "Invalid access token.");
            }
            long amount = Long.parseLong(require(in, "amount"));
            synchronized (this) {
                if (amount > balance) {
                    throw new Refusal(400, "40008", "Insufficient balance.");
                }
                if (paid) {
                    balance -= amount;
                }
            }
            out.put("balance", balanceJson(in.get("currencyCode")));
            return record(out);
        case "payments/carrierbilling":
            record(out);
            String orderId = "ORD" + out.get("paymentId");
            out.put("orderId", orderId);
            out.put("smsNumber", "3" + orderId.substring(orderId.length() - 4));
            out.put("smsContent", "PAY " + orderId + " " + require(in, "amount"));
            return out;
        case "payments":
            record(out);
            if (!noPageAddress) {
                out.put("paymentUrl", host + "/page/" + out.get("referenceId")
                        + "?returnUrl=" + URLEncoder.encode(require(in, "returnUrl"), StandardCharsets.UTF_8));
            }
            return out;
        default:
            throw new Refusal(404, "40400", "Unknown path " + route);
        }
    }

    private Map<String, String> record(Map<String, String> out) throws Refusal {
        out.put("paymentId", "P" + counter.incrementAndGet());
        payments.put(require(out, "referenceId"), new TreeMap<>(out));
        return withStatus(out);
    }

    private Map<String, String> withStatus(Map<String, String> payment) {
        Map<String, String> out = new TreeMap<>(payment);
        out.put("statusCode", paid ? "00" : "01");
        out.put("paymentStatusDate", Instant.now().toString());
        return out;
    }

    private String balanceJson(String currencyCode) {
        Map<String, String> b = new TreeMap<>();
        b.put("points", String.valueOf(balance));
        b.put("amount", String.valueOf(balance));
        b.put("currencyCode", currencyCode == null ? "MYR" : currencyCode);
        return json(b);
    }

    /** The payment page, whose link sends the browser back to the SDK. */
    private String page(String referenceId, String returnUrl) throws Refusal {
        Map<String, String> payment = payments.get(referenceId);
        if (payment == null || returnUrl == null) {
            throw new Refusal(404, "40400", "Payment not found.");
        }
        return "<html><body><p>Payment " + payment.get("paymentId") + "</p><a href=\"" + returnUrl
                + "?referenceId=" + referenceId + "\">Pay and return to the app</a></body></html>";
    }

    private Map<String, String> checked(Map<String, String> in) throws Refusal {
        if (!appCode.equals(in.get("applicationCode"))) {
            throw new Refusal(401, "40101", "Invalid application code.");
        }
        String signature = in.remove("signature");
        if (!sign(in).equals(signature)) {
            throw new Refusal(401, "40103", "Invalid signature.");
        }
        return in;
    }

    private Map<String, String> signed(Map<String, String> out) {
        out.put("signature", sign(out));
        return out;
    }

    private static String require(Map<String, String> in, String key) throws Refusal {
        String value = in.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "40001", "Missing field: " + key);
        }
        return value;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new TreeMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Hex HMAC-SHA256 with the app's secret over the values in key order. */
    private String sign(Map<String, String> fields) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(String.join("", new TreeMap<>(fields).values()).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Map<String, String> fields) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            s.append(s.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return s.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }
}
