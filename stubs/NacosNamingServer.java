/*
 * Stand-in for a Nacos naming server, for local runs of the example only: no Nacos server is served
 * to these machines. It answers just the HTTP calls that nacos-client 1.4.2 makes for
 * spring-cloud-starter-alibaba-nacos-discovery: instance registration, heartbeat, deregistration and
 * the instance list of a service. It keeps the instances in memory and answers from them; an
 * instance without a heartbeat for 15 s is dropped.
 * Start: java stubs/NacosNamingServer.java [port], on 127.0.0.1 (port 8848 by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class NacosNamingServer {

    /**
     * Instances by "serviceName ip:port": service name, ip, port, cluster, metadata, last heartbeat.
     */
    private static final Map<String, String[]> INSTANCES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/ns/", NacosNamingServer::handle);
        server.start();
        System.out.println("Nacos naming stand-in on 127.0.0.1:" + port);
    }

    /**
     * Query and form parameters together.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/nacos/v1/ns".length());
        String method = exchange.getRequestMethod();
        Map<String, String> params = params(exchange);
        System.out.println(method + " " + path + " " + params.getOrDefault("serviceName", ""));
        String service = params.get("serviceName");
        String key = service + " " + params.get("ip") + ":" + params.get("port");
        long time = System.currentTimeMillis();
        String now = String.valueOf(time);
        // Instances are deleted 15 s after their last heartbeat. A real Nacos server first marks
        // them unhealthy and removes them only later.
        INSTANCES.values().removeIf(i -> time - Long.parseLong(i[5]) > 15000);
        String answer = "ok";
        int status = 200;
        if (path.equals("/instance") && method.equals("POST")) {
            INSTANCES.put(key, new String[]{service, params.get("ip"), params.get("port"),
                    params.getOrDefault("clusterName", "DEFAULT"), params.getOrDefault("metadata", "{}"), now});
        } else if (path.equals("/instance") && method.equals("DELETE")) {
            INSTANCES.remove(key);
        } else if (path.equals("/instance/beat")) {
            String[] instance = INSTANCES.get(key);
            if (instance != null) {
                instance[5] = now;
            }
            answer = "{\"clientBeatInterval\":5000,\"lightBeatEnabled\":true,\"code\":" + (instance != null ? 10200 : 20404) + "}";
        } else if (path.equals("/instance/list")) {
            // Each listed host is reported healthy and enabled. The real server reports health
            // from heartbeats and keeps instances apart by namespace and group, which this key
            // ignores.
            answer = INSTANCES.values().stream().filter(i -> i[0].equals(service)).map(i -> String.format(
                    "{\"instanceId\":\"%2$s#%3$s#%4$s#%1$s\",\"ip\":\"%2$s\",\"port\":%3$s,\"clusterName\":\"%4$s\","
                            + "\"serviceName\":\"%1$s\",\"metadata\":%5$s,\"weight\":1.0,\"healthy\":true,"
                            + "\"enabled\":true,\"ephemeral\":true}", (Object[]) i))
                    .collect(Collectors.joining(",", "{\"name\":\"" + service + "\",\"clusters\":\""
                            + params.getOrDefault("clusters", "") + "\",\"cacheMillis\":1000,\"lastRefTime\":" + now
                            + ",\"checksum\":\"" + now + "\",\"hosts\":[", "]}"));
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
