/*
 * Stand-in for a Consul agent, for local runs of the example only: no Consul is served to these
 * machines. It answers just the HTTP calls that spring-cloud-starter-consul-discovery 3.1.x makes:
 * service registration and deregistration, the health query behind getInstances and the catalog
 * watch. It keeps what is registered in memory, answers from it, and counts every service as passing.
 * Start: java stubs/ConsulAgent.java [port], on 127.0.0.1 (port 8500 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ConsulAgent {

    /**
     * Registered services by ID: name, address, port, tags and meta, as the client sent them.
     */
    private static final Map<String, String[]> SERVICES = new ConcurrentHashMap<>();

    /**
     * Raised on every change, answered as X-Consul-Index.
     */
    private static final AtomicLong INDEX = new AtomicLong(1);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ConsulAgent::handle);
        server.start();
        System.out.println("Consul stand-in on 127.0.0.1:" + port);
    }

    /**
     * The first value of a top-level field of the registration body.
     */
    private static String field(String body, String name, String value, String absent) {
        Matcher matcher = Pattern.compile("[{,]\"" + name + "\":(" + value + ")").matcher(body);
        return matcher.find() ? matcher.group(1) : absent;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String answer = "";
        int status = 200;
        if (path.equals("/v1/agent/service/register")) {
            String name = field(body, "Name", "\"[^\"]*\"", null);
            SERVICES.put(field(body, "ID", "\"[^\"]*\"", name), new String[]{name,
                    field(body, "Address", "\"[^\"]*\"", "\"127.0.0.1\""), field(body, "Port", "\\d+", "0"),
                    field(body, "Tags", "\\[[^\\]]*\\]", "[]"), field(body, "Meta", "\\{[^}]*\\}", "{}")});
            INDEX.incrementAndGet();
        } else if (path.startsWith("/v1/agent/service/deregister/")) {
            SERVICES.remove("\"" + path.substring("/v1/agent/service/deregister/".length()) + "\"");
            INDEX.incrementAndGet();
        } else if (path.startsWith("/v1/health/service/")) {
            String name = "\"" + path.substring("/v1/health/service/".length()) + "\"";
            answer = SERVICES.entrySet().stream().filter(e -> e.getValue()[0].equals(name)).map(e -> String.format(
                    "{\"Node\":{\"Node\":\"stand-in\",\"Address\":\"127.0.0.1\"},\"Service\":{\"ID\":%s,"
                            + "\"Service\":%s,\"Address\":%s,\"Port\":%s,\"Tags\":%s,\"Meta\":%s},"
                            + "\"Checks\":[{\"ServiceID\":%1$s,\"Status\":\"passing\"}]}",
                    e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2], e.getValue()[3], e.getValue()[4]))
                    .collect(Collectors.joining(",", "[", "]"));
        } else if (path.equals("/v1/catalog/services")) {
            answer = SERVICES.values().stream().collect(Collectors.toMap(s -> s[0], s -> s[3], (a, b) -> a, TreeMap::new))
                    .entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Consul-Index", String.valueOf(INDEX.get()));
        exchange.getResponseHeaders().add("X-Consul-Knownleader", "true");
        exchange.getResponseHeaders().add("X-Consul-Lastcontact", "0");
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
