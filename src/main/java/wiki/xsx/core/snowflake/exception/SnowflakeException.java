/*
 * Checked exception carrying only a message, for snowflake ID failures.
 */
package wiki.xsx.core.snowflake.exception;

/**
 * 雪花 ID 异常
 */
public class SnowflakeException extends Exception {

    private static final long serialVersionUID = -7818715530862199120L;

    public SnowflakeException(String message) {
        super(message);
    }
}
