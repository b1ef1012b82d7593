import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Configuration;

/**
 * Launcher of the real Eureka server (spring-cloud-starter-netflix-eureka-server) for local runs of
 * the example: standalone, not registering itself, on 127.0.0.1:8761, and answering from its
 * registry at once (no read-only response cache), so that a new instance sees its running peers.
 * Start: mvn -f stubs/eureka spring-boot:run
 */
@Configuration
@EnableAutoConfiguration
@EnableEurekaServer
public class EurekaServer {

    public static void main(String[] args) {
        new SpringApplicationBuilder(EurekaServer.class).properties(
                "server.address=127.0.0.1",
                "server.port=8761",
                "eureka.instance.hostname=127.0.0.1",
                "eureka.client.register-with-eureka=false",
                "eureka.client.fetch-registry=false",
                "eureka.client.service-url.defaultZone=http://127.0.0.1:8761/eureka/",
                "eureka.server.use-read-only-response-cache=false",
                "eureka.server.enable-self-preservation=false"
        ).run(args);
    }
}
