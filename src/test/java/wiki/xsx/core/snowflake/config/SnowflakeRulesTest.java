/*
 * Unit tests for three sets of rules: how a pair is picked, how the start-up duplicate check
 * behaves, and how the ID algorithm works, with RestTemplate and DiscoveryClient mocked. The
 * shared instances list and answers map model the peers. peer() adds a discovery instance and,
 * unless its pair is null, the answer for its /snowflake/used URL. The mocked POST throws
 * ResourceAccessException for any URL without an answer, which stands for an unreachable peer.
 * pick() fills the pair space and calls SnowflakeAutoConfiguration.snowflake directly; check()
 * runs SnowflakeCheckRunner against a mocked ApplicationContext. The remaining tests build
 * Snowflake directly.
 */
package wiki.xsx.core.snowflake.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import wiki.xsx.core.snowflake.check.SnowflakeCheckRunner;
import wiki.xsx.core.snowflake.exception.SnowflakeException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 选取雪花、启动检测与雪花算法的规则
 */
class SnowflakeRulesTest {

    /**
     * JUnit 5 makes a new test instance for each test method, so these fields start empty in every
     * test.
     */
    private final SnowflakeProperties properties = new SnowflakeProperties();
    private final RestTemplate restTemplate = mock(RestTemplate.class);
    private final DiscoveryClient discoveryClient = mock(DiscoveryClient.class);
    /**
     * Each peer is registered under the name "svc", which is also the name stubbed for
     * getInstances.
     */
    private final DiscoveryConfig discoveryConfig = () -> "svc";
    /**
     * The mock returns this list object itself, so peers added after the constructor still show up
     * in discovery.
     */
    private final List<ServiceInstance> instances = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();

    SnowflakeRulesTest() {
        when(discoveryClient.getInstances("svc")).thenReturn(instances);
        // Any POST expecting a String is answered from the answers map, keyed by the full URL.
        when(restTemplate.postForObject(anyString(), any(), eq(String.class))).thenAnswer(invocation -> {
            String used = answers.get(invocation.<String>getArgument(0));
            if (used == null) {
                throw new ResourceAccessException("unreachable");
            }
            return used;
        });
    }

    /**
     * A peer on 127.0.0.1 at the given port; a null pair makes it unreachable.
     */
    private void peer(int port, String used) {
        instances.add(new DefaultServiceInstance(null, "svc", "127.0.0.1", port, false));
        if (used != null) {
            answers.put("http://127.0.0.1:" + port + "/snowflake/used", used);
        }
    }

    /**
     * Adds one peer for every worker 0..31 and every data center 0..maxDataCenterId, each at port
     * 1000 plus the current list size. For example, after peer(999, null) the size is 1, so the
     * ports run 1001..1224 for 32×7 pairs. The properties are set by reflection because no Spring
     * context injects them.
     */
    private Snowflake pick(SnowflakeMode mode, long maxDataCenterId) throws Exception {
        properties.setMode(mode);
        for (int w = 0; w <= 31; w++) {
            for (int d = 0; d <= maxDataCenterId; d++) {
                peer(1000 + instances.size(), w + "-" + d);
            }
        }
        SnowflakeAutoConfiguration configuration = new SnowflakeAutoConfiguration();
        ReflectionTestUtils.setField(configuration, "snowflakeProperties", properties);
        return configuration.snowflake(restTemplate, discoveryConfig, discoveryClient);
    }

    @Test
    void takenRandomPairFallsBackToFirstFreePairAndSkipsUnreachablePeers() throws Exception {
        // Every pair the random pick can reach (data centers 0..6 in FAST) is taken.
        peer(999, null);
        // Every pair with data centers 0..6 is taken. The expected result 0-7 is the first free
        // pair when workers are scanned from 0 and data centers within each worker. The
        // unreachable peer at 999 must not stop selection.
        Snowflake snowflake = pick(SnowflakeMode.FAST, 6);
        assertThat(snowflake.getWorkerId()).isZero();
        assertThat(snowflake.getDataCenterId()).isEqualTo(7);
    }

    @Test
    void noFreePairStopsStartUp() {
        // With data centers up to 7, every FAST pair is taken. Selection then fails with the
        // message "无可用雪花".
        assertThatThrownBy(() -> pick(SnowflakeMode.FAST, 7))
                .isInstanceOf(SnowflakeException.class).hasMessage("无可用雪花");
    }

    private void check(Snowflake current) throws Exception {
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(SnowflakeProperties.class)).thenReturn(properties);
        when(context.getBean(Environment.class)).thenReturn(new MockEnvironment()
                .withProperty("spring.cloud.client.ip-address", "127.0.0.1").withProperty("server.port", "8081"));
        when(context.getBean(Snowflake.class)).thenReturn(current);
        when(context.getBean(RestTemplate.class)).thenReturn(restTemplate);
        when(context.getBean(DiscoveryConfig.class)).thenReturn(discoveryConfig);
        when(context.getBean(DiscoveryClient.class)).thenReturn(discoveryClient);
        SnowflakeCheckRunner runner = new SnowflakeCheckRunner();
        runner.setApplicationContext(context);
        properties.setCheckIntervalTime(0);
        runner.run(null);
    }

    @Test
    void checkSkipsItselfAndUnreachablePeers() throws Exception {
        // The peer at 8081 is this instance itself, so it must never be queried. The peer at 8082
        // is unreachable: it is queried, but the check must still pass.
        peer(8081, "1-1");
        peer(8082, null);
        peer(8083, "1-2");
        check(new Snowflake(1, 1));
        verify(restTemplate, never()).postForObject(eq("http://127.0.0.1:8081/snowflake/used"), any(), eq(String.class));
        verify(restTemplate).postForObject(eq("http://127.0.0.1:8082/snowflake/used"), any(), eq(String.class));
    }

    @Test
    void checkFindsDuplicatePairUnlessTurnedOff() throws Exception {
        // A peer on another port holding the same pair 1-1 makes the check throw. After
        // setCheck(false), the same setup completes.
        peer(8083, "1-1");
        assertThatThrownBy(() -> check(new Snowflake(1, 1)))
                .isInstanceOf(SnowflakeException.class).hasMessage("当前雪花出现重复，请重启服务");
        properties.setCheck(false);
        check(new Snowflake(1, 1));
    }

    @Test
    void rangesAndBitLayoutFollowTheMode() {
        for (SnowflakeMode mode : SnowflakeMode.values()) {
            long count = mode.getCount();
            // The worker range is 0..31 in every mode. The data-center range is 0..getCount() of
            // that mode, and each bound plus or minus one must be refused.
            assertThrows(IllegalArgumentException.class, () -> new Snowflake(32, 0, mode));
            assertThrows(IllegalArgumentException.class, () -> new Snowflake(-1, 0, mode));
            assertThrows(IllegalArgumentException.class, () -> new Snowflake(0, count + 1, mode));
            assertThrows(IllegalArgumentException.class, () -> new Snowflake(0, -1, mode));
            Snowflake snowflake = new Snowflake(31, count, mode);
            long before = System.currentTimeMillis();
            long id = snowflake.nextId();
            // 22 bits lie below the timestamp, shared by 5 worker bits, the data-center bits and
            // the sequence. For example, a count of 7 has the binary length 3, which leaves
            // 22-5-3=14 sequence bits. The worker field then starts at bit 14 and the data-center
            // field at bit 19.
            long sequenceLength = 22 - 5 - Long.toBinaryString(count).length();
            assertThat(id >> sequenceLength & 31).isEqualTo(31);
            assertThat(id >> (sequenceLength + 5) & count).isEqualTo(count);
            assertThat(snowflake.getTimestamp(id)).isBetween(before, System.currentTimeMillis());
        }
    }

    @Test
    void idsStayUniqueAndIncreasingPastTheSequenceMaximumAndRefuseABackwardClock() {
        Snowflake snowflake = new Snowflake(3, 5, SnowflakeMode.MAX);
        long last = -1;
        // 200000 IDs in a tight loop go past one millisecond's sequence maximum. Uniqueness and
        // strict increase must hold across that rollover.
        for (int i = 0; i < 200000; i++) {
            long id = snowflake.nextId();
            assertThat(id).isGreaterThan(last);
            last = id;
        }
        assertThat(Long.parseLong(snowflake.nextIdStr())).isGreaterThan(last);
        // Moving lastTimestamp a minute into the future stands for a clock that went backward.
        // nextId must then refuse with IllegalStateException.
        ReflectionTestUtils.setField(snowflake, "lastTimestamp", System.currentTimeMillis() + 60000);
        assertThrows(IllegalStateException.class, snowflake::nextId);
    }
}
