/*
 * Supplies the snowflake code with this service's Eureka name through DiscoveryConfig; it loads
 * only when the Eureka client classes are present, under the same bean name the Consul and Nacos
 * configs use.
 */
package wiki.xsx.core.snowflake.config.eureka;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.context.annotation.Configuration;

import wiki.xsx.core.snowflake.config.DiscoveryConfig;

/**
 * eureka 服务发现
 *
 * @see EurekaDiscoveryClient
 * @see DiscoveryConfig
 */
@ConditionalOnClass({EurekaDiscoveryClient.class, EurekaInstanceConfigBean.class})
@Configuration("snowflakeDiscoveryConfig")
public class EurekaDiscoveryConfig implements DiscoveryConfig {

    @Resource(type = EurekaInstanceConfigBean.class)
    private EurekaInstanceConfigBean config;

    @Override
    public String getServiceName() {
        // Reads the app name held by the injected Eureka instance config bean.
        return this.config.getAppname();
    }
}
