/*
 * Binds the snowflake.config settings for generator mode, whether the startup duplicate check
 * runs, and its delay. maxWorkerId is final and has no setter, so it stays 31.
 */
package wiki.xsx.core.snowflake.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 雪花算法配置
 */
@Configuration
@ConfigurationProperties("snowflake.config")
@Data
public class SnowflakeProperties {

    private final Long maxWorkerId = 31L;

    private SnowflakeMode mode = SnowflakeMode.NORMAL;

    private Boolean check = true;

    private Integer checkIntervalTime = 5000;

}
