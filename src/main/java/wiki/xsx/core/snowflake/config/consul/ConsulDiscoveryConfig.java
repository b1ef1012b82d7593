package wiki.xsx.core.snowflake.config.consul;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClient;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.context.annotation.Configuration;

import wiki.xsx.core.snowflake.config.DiscoveryConfig;

/**
 * consul 服务发现
 *
 * @see ConsulDiscoveryClient
 * @see DiscoveryConfig
 */
@ConditionalOnClass({ConsulDiscoveryClient.class, ConsulDiscoveryProperties.class})
@Configuration("snowflakeDiscoveryConfig")
public class ConsulDiscoveryConfig implements DiscoveryConfig {

    // The bean name snowflakeDiscoveryConfig is shared with the Eureka and Nacos configs, so only
    // one class condition should match. Injected by type.
    @Resource(type = ConsulDiscoveryProperties.class)
    private ConsulDiscoveryProperties properties;

    @Override
    public String getServiceName() {
        // Reads the service name from the Consul discovery properties.
        return this.properties.getServiceName();
    }
}
