package wiki.xsx.core.snowflake.config;

/**
 * 注册中心配置
 */
public interface DiscoveryConfig {

    /**
     * 服务名称
     *
     * @return 服务名称
     */
    String getServiceName();

}
