package wiki.xsx.core.snowflake.config.zookeeper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryClient;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryProperties;
import org.springframework.context.annotation.Configuration;

import wiki.xsx.core.snowflake.config.DiscoveryConfig;

/**
 * zookeeper 服务发现
 *
 * @see ZookeeperDiscoveryClient
 * @see DiscoveryConfig
 */
@ConditionalOnClass({ZookeeperDiscoveryClient.class, ZookeeperDiscoveryProperties.class})
@Configuration("snowflakeDiscoveryConfig")
public class ZookeeperDiscoveryConfig implements DiscoveryConfig {

    // Same shared bean name as the other discovery configs. ZooKeeper registers the instance under
    // this name; its registration bean holds the name only once registered, after the snowflake
    // bean is made.
    @Value("${spring.application.name:application}")
    private String serviceName;

    @Override
    public String getServiceName() {
        return this.serviceName;
    }
}
