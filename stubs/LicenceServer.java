// Stand-in for the licence server, which can't be had here. It reads each key check, logs the
// device and md5 it names, and always refuses: it never grants or sends a key.
// Start: java stubs/LicenceServer.java PORT, then run the library with -Duniversal.server=http://127.0.0.1:PORT/
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceServer {
    static final String PATH = "/mono-biz-app/update/getTsinghuaLicnse";
    static final String REFUSAL = "{\"code\":4003}";

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            System.out.println("key check from device " + field(body, "uniqueNumber") + ", md5 \""
                    + field(body, "md5") + "\": refused");
            byte[] reply = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("licence server stand-in on 127.0.0.1:" + args[0] + PATH);
    }
}
