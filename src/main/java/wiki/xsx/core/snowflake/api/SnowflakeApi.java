/*
 * Serves the HTTP endpoints under /snowflake that hand out new IDs, read the time back out of an
 * ID, and report this instance's worker and data-center pair.
 */
package wiki.xsx.core.snowflake.api;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import wiki.xsx.core.snowflake.config.Snowflake;

/**
 * 雪花api
 */
@RestController
@RequestMapping("/snowflake")
public class SnowflakeApi {

    @Resource(type = Snowflake.class)
    private Snowflake snowflake;

    @GetMapping("/long")
    public Long getLong() {
        return snowflake.nextId();
    }

    @GetMapping("/string")
    public String getString() {
        return snowflake.nextIdStr();
    }

    @GetMapping("/timestamp")
    public Long getTimestamp(Long id) {
        return snowflake.getTimestamp(id);
    }

    @PostMapping("/used")
    public String getUsed() {
        // The reply has the form "worker-dataCenter", for example "3-17". SnowflakeCheckRunner and
        // SnowflakeAutoConfiguration split it on "-", so both must keep this format.
        return snowflake.getWorkerId() + "-" + snowflake.getDataCenterId();
    }

}
