/*
 * Runs once after startup to confirm that no other registered instance of this service holds the
 * same worker and data-center pair. It reads SnowflakeProperties, waits the configured interval,
 * and resolves this instance's host and port from the environment. It then asks each other
 * discovered instance for its pair through /snowflake/used. A clash throws SnowflakeException;
 * otherwise it logs how many instances are registered. setApplicationContext must run before run,
 * because every bean is looked up from the stored context.
 */
package wiki.xsx.core.snowflake.check;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestTemplate;

import wiki.xsx.core.snowflake.config.DiscoveryConfig;
import wiki.xsx.core.snowflake.config.Snowflake;
import wiki.xsx.core.snowflake.config.SnowflakeProperties;
import wiki.xsx.core.snowflake.exception.SnowflakeException;

/**
 * 雪花算法重复检查
 */
public class SnowflakeCheckRunner implements ApplicationRunner, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(SnowflakeCheckRunner.class);
    private ApplicationContext context;

    private static final String SERVER_IP_ADDRESS = "spring.cloud.client.ip-address";
    private static final String SERVER_PORT = "server.port";

    @Override
    public void run(ApplicationArguments args) throws InterruptedException, SnowflakeException {
        SnowflakeProperties snowflakeProperties = context.getBean(SnowflakeProperties.class);
        // Only an explicit false turns the check off; a null value counts as enabled.
        if (snowflakeProperties.getCheck() != null && !snowflakeProperties.getCheck()) {
            return;
        }
        // A null interval falls back to 5000 ms, the same as the property default.
        Integer checkIntervalTime = snowflakeProperties.getCheckIntervalTime();
        if (checkIntervalTime == null) {
            checkIntervalTime = 5000;
        }
        log.info("【开始检测雪花，延迟{}ms后进行检测】", checkIntervalTime);
        // Blocks the runner's thread for the whole interval before any discovery lookup takes
        // place.
        Thread.sleep(checkIntervalTime);
        Environment environment = context.getBean(Environment.class);
        // getRequiredProperty throws IllegalStateException when the key is absent, so the run
        // fails if either the IP address or the port is not set.
        String host = environment.getRequiredProperty(SERVER_IP_ADDRESS);
        int port = environment.getRequiredProperty(SERVER_PORT, int.class);
        log.info("【当前服务host={}, port={}】", host, port);
        log.info("【雪花检测完成，无重复雪花，本服务共生效{}个雪花】", checkAndGetServiceCount(host, port));
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    private int checkAndGetServiceCount(String host, int port) throws SnowflakeException {
        Snowflake snowflake = context.getBean(Snowflake.class);
        RestTemplate restTemplate = context.getBean(RestTemplate.class);
        DiscoveryConfig config = context.getBean(DiscoveryConfig.class);
        DiscoveryClient discoveryClient = context.getBean(DiscoveryClient.class);
        List<ServiceInstance> serviceInstances = discoveryClient.getInstances(config.getServiceName());
        checkSnowflake(host, port, snowflake, restTemplate, serviceInstances);
        // The count includes this instance itself and any instances that were skipped as
        // unreachable.
        return serviceInstances.size();
    }

    private void checkSnowflake(
            String host,
            int port,
            Snowflake currentSnowflake,
            RestTemplate restTemplate,
            List<ServiceInstance> serviceInstances
    ) throws SnowflakeException {
        for (ServiceInstance serviceInstance : serviceInstances) {
            // Matches both host and port, so a second instance on the same host but a different
            // port is still compared.
            if (host.equals(serviceInstance.getHost()) && port == serviceInstance.getPort()) {
                continue;
            }
            String used;
            try {
                used = restTemplate.postForObject(String.format("%s%s", serviceInstance.getUri(), "/snowflake/used"), null, String.class);
            } catch (Exception e) {
                log.warn("【跳过无效服务host={}，port={}】", serviceInstance.getHost(), serviceInstance.getPort());
                continue;
            }
            if (used != null) {
                // Splitting "3-17" gives workerId 3 and dataCenterId 17. A match on both halves
                // with this instance's pair throws.
                String[] wdId = used.split("-");
                if (currentSnowflake.getWorkerId() == Long.parseLong(wdId[0]) && currentSnowflake.getDataCenterId() == Long.parseLong(wdId[1])) {
                    throw new SnowflakeException("当前雪花出现重复，请重启服务");
                }
            }
        }
    }

}
