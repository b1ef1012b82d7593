/*
 * Supplies the snowflake code with this service's Nacos name through DiscoveryConfig, loading only
 * when the Nacos discovery classes are present and sharing the bean name used by the other
 * discovery configs.
 */
package wiki.xsx.core.snowflake.config.nacos;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryClient;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Configuration;

import wiki.xsx.core.snowflake.config.DiscoveryConfig;

/**
 * nacos 服务发现
 *
 * @see NacosDiscoveryClient
 * @see DiscoveryConfig
 */
@ConditionalOnClass({NacosDiscoveryClient.class, NacosDiscoveryProperties.class})
@Configuration("snowflakeDiscoveryConfig")
public class NacosDiscoveryConfig implements DiscoveryConfig {

    @Resource(type = NacosDiscoveryProperties.class)
    private NacosDiscoveryProperties properties;

    @Override
    public String getServiceName() {
        // Returns the service name held in the injected Nacos discovery properties.
        return this.properties.getService();
    }
}
