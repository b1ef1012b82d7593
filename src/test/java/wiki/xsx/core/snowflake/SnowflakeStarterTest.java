/*
 * Starts an in-process ZooKeeper test server and two full Spring Boot applications against it,
 * each on its own free port and under one shared service name, so that each can find the other
 * through discovery. It then checks that the two Snowflake beans hold different worker and
 * data-center pairs, and that the start-up check logged its summary. Last, it calls instance B's
 * HTTP endpoints under /snowflake/ for an ID as a number and as a string, for the timestamp
 * decoded from an ID, and for the pair B reports to its peers.
 */
package wiki.xsx.core.snowflake;

import java.net.ServerSocket;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import wiki.xsx.core.snowflake.config.Snowflake;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 两个应用实例经真实的自动配置与 zookeeper 注册中心取得不同雪花
 */
@ExtendWith(OutputCaptureExtension.class)
class SnowflakeStarterTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    private static ConfigurableApplicationContext start(TestingServer zookeeper, int port) {
        return new SpringApplicationBuilder(App.class).run(
                "--server.port=" + port,
                "--spring.application.name=snowflake-test",
                "--spring.cloud.zookeeper.connect-string=" + zookeeper.getConnectString(),
                "--spring.cloud.zookeeper.discovery.instance-host=127.0.0.1",
                "--spring.cloud.client.ip-address=127.0.0.1",
                "--snowflake.config.check-interval-time=100");
    }

    /**
     * Binding port 0 lets the operating system choose a free port. The socket is closed again
     * before returning, so the port is only likely still free when the application binds it later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void twoInstancesTakeDifferentPairsAndServeIds(CapturedOutput output) throws Exception {
        // Both ports are taken before either application starts.
        int portA = freePort();
        int portB = freePort();
        // The resources close in reverse order: b first, then a, then the ZooKeeper server.
        try (TestingServer zookeeper = new TestingServer();
             ConfigurableApplicationContext a = start(zookeeper, portA);
             ConfigurableApplicationContext b = start(zookeeper, portB)) {
            Snowflake snowflakeA = a.getBean(Snowflake.class);
            Snowflake snowflakeB = b.getBean(Snowflake.class);
            // Pairs are compared as "worker-dataCenter" strings. This is the same form that the
            // used endpoint returns.
            assertThat(snowflakeB.getWorkerId() + "-" + snowflakeB.getDataCenterId())
                    .isNotEqualTo(snowflakeA.getWorkerId() + "-" + snowflakeA.getDataCenterId());
            // The expected log line reports that no duplicate was found and that two snowflakes
            // are in effect across the service.
            assertThat(output).contains("无重复雪花，本服务共生效2个雪花");

            RestTemplate rest = new RestTemplate();
            String url = "http://127.0.0.1:" + portB + "/snowflake/";
            // One ID is fetched as a number and the next as a string. IDs from one generator
            // increase, so the second must be larger.
            long first = rest.getForObject(url + "long", Long.class);
            long second = Long.parseLong(rest.getForObject(url + "string", String.class));
            assertThat(second).isGreaterThan(first);
            // The timestamp decoded from the ID must fall within the last minute.
            long timestamp = rest.getForObject(url + "timestamp?id=" + second, Long.class);
            assertThat(timestamp).isBetween(System.currentTimeMillis() - 60000, System.currentTimeMillis());
            // The used endpoint answers with B's own pair. This is the value that peers query
            // during selection and checking.
            assertThat(rest.postForObject(url + "used", null, String.class))
                    .isEqualTo(snowflakeB.getWorkerId() + "-" + snowflakeB.getDataCenterId());
        }
    }
}
