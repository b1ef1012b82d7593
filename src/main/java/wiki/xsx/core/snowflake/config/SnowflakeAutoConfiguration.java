/*
 * Builds the Snowflake bean when a DiscoveryClient class is on the classpath, choosing a worker
 * and data-center pair that other instances of the same service have not claimed. initSnowflake
 * picks a random pair, then polls each discovered instance's /snowflake/used endpoint to collect
 * the pairs in use. It keeps the random pair unless one of those pairs matches it; in that case
 * initAvailableSnowflake picks the lowest free pair instead.
 */
package wiki.xsx.core.snowflake.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestTemplate;

import wiki.xsx.core.snowflake.api.SnowflakeApi;
import wiki.xsx.core.snowflake.check.SnowflakeCheckRunner;
import wiki.xsx.core.snowflake.config.consul.ConsulDiscoveryConfig;
import wiki.xsx.core.snowflake.config.eureka.EurekaDiscoveryConfig;
import wiki.xsx.core.snowflake.config.nacos.NacosDiscoveryConfig;
import wiki.xsx.core.snowflake.config.zookeeper.ZookeeperDiscoveryConfig;
import wiki.xsx.core.snowflake.exception.SnowflakeException;

/**
 * 雪花算法生成ID配置
 */
@Configuration
@ConditionalOnClass(DiscoveryClient.class)
@Import({
        // Imports the properties, a RestTemplate, the endpoint controller that other instances
        // poll, each registry's DiscoveryConfig and the startup check runner.
        SnowflakeProperties.class,
        RestTemplate.class,
        LoadBalancerAutoConfiguration.class,
        SnowflakeApi.class,
        ConsulDiscoveryConfig.class,
        EurekaDiscoveryConfig.class,
        NacosDiscoveryConfig.class,
        ZookeeperDiscoveryConfig.class,
        SnowflakeCheckRunner.class
})
public class SnowflakeAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeAutoConfiguration.class);

    @Resource(type = SnowflakeProperties.class)
    private SnowflakeProperties snowflakeProperties;

    @Bean
    Snowflake snowflake(
            RestTemplate restTemplate,
            DiscoveryConfig config,
            DiscoveryClient discoveryClient
    ) throws InterruptedException {
        // Creating this bean calls the registry and every instance over HTTP, so context startup
        // waits until all of those requests finish or fail.
        Snowflake snowflake = initSnowflake(restTemplate, config, discoveryClient);
        log.info("【当前雪花模式为：{}，当前机器码id为：{}，数据中心id为：{}，最大机器码id为：{}，最大数据中心id为：{}】",
                snowflakeProperties.getMode(),
                snowflake.getWorkerId(),
                snowflake.getDataCenterId(),
                snowflakeProperties.getMaxWorkerId(),
                snowflakeProperties.getMode().getCount());
        return snowflake;
    }

    @SneakyThrows
    private Snowflake initAvailableSnowflake(List<Snowflake> activeSnowflakeList) {
        // flag records whether the current pair (i, j) is free; it is reset to true after each
        // taken pair.
        boolean flag = true;
        Long maxWorkerId = snowflakeProperties.getMaxWorkerId();
        Long maxDatacenterId = snowflakeProperties.getMode().getCount();
        // Scans worker-major, with both bounds inclusive. For example, with (0,0) and (0,1) active
        // it returns (0,2). NORMAL mode offers 32 × 32 = 1024 pairs.
        for (long i = 0; i <= maxWorkerId; i++) {
            for (long j = 0; j <= maxDatacenterId; j++) {
                for (Snowflake active : activeSnowflakeList) {
                    if (active.getWorkerId() == i && active.getDataCenterId() == j) {
                        flag = false;
                    }
                }
                if (flag) {
                    return new Snowflake(i, j, snowflakeProperties.getMode());
                } else {
                    flag = true;
                }
            }
        }
        // Reached only when every pair is taken. @SneakyThrows lets this checked exception
        // propagate without a throws clause.
        throw new SnowflakeException("无可用雪花");
    }

    private Snowflake initSnowflake(
            RestTemplate restTemplate,
            DiscoveryConfig config,
            DiscoveryClient discoveryClient
    ) {
        boolean flag = false;
        Snowflake usedSnowflake = null;
        // The upper bound of nextLong is exclusive, so the random worker ID falls in 0..30 and the
        // data-center ID in 0..count-1.
        long workerId = ThreadLocalRandom.current().nextLong(0, snowflakeProperties.getMaxWorkerId());
        long dataCenterId = ThreadLocalRandom.current().nextLong(0, snowflakeProperties.getMode().getCount());
        List<Snowflake> activeSnowflakeList = new ArrayList<>(snowflakeProperties.getMaxWorkerId().intValue());
        List<ServiceInstance> serviceInstances = discoveryClient.getInstances(config.getServiceName());
        for (ServiceInstance serviceInstance : serviceInstances) {
            try {
                // Passing the reply through the Snowflake constructor also checks the pair against
                // this instance's mode. An out-of-range or unparsable reply throws and is skipped
                // like an unreachable instance.
                String used = restTemplate.postForObject(String.format("%s%s", serviceInstance.getUri(), "/snowflake/used"), null, String.class);
                if (used != null) {
                    String[] wdId = used.split("-");
                    usedSnowflake = new Snowflake(Long.parseLong(wdId[0]), Long.parseLong(wdId[1]), snowflakeProperties.getMode());
                }
            } catch (Exception e) {
                log.warn("【跳过无效服务host={}，port={}】", serviceInstance.getHost(), serviceInstance.getPort());
                continue;
            }
            if (usedSnowflake != null) {
                // Only a match with the random pair triggers the scan. Every reported pair is
                // still collected so the scan can avoid all of them.
                if (workerId == usedSnowflake.getWorkerId() && dataCenterId == usedSnowflake.getDataCenterId()) {
                    flag = true;
                }
                activeSnowflakeList.add(usedSnowflake);
            }
        }
        Snowflake availableSnowflake;
        if (flag) {
            availableSnowflake = initAvailableSnowflake(activeSnowflakeList);
        } else {
            // No clash was seen, so the random pair is used as it is.
            availableSnowflake = new Snowflake(workerId, dataCenterId, snowflakeProperties.getMode());
        }
        return availableSnowflake;
    }

}
