package wiki.xsx.core.snowflake.config.consul;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClient;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistration;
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
    @Resource(type = ConsulRegistration.class)
    private ConsulRegistration registration;

    @Override
    public String getServiceName() {
        // The name this instance registers under in Consul: the discovery properties hold it only
        // when spring.cloud.consul.discovery.service-name is set, else it is the application name.
        return this.registration.getServiceId();
    }
}
