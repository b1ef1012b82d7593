/*
 * Sets the largest data-center ID for each mode. Snowflake sizes its data-center field from the
 * bit length of this count and gives the remaining bits to the sequence.
 */
package wiki.xsx.core.snowflake.config;

/**
 * 雪花模式
 */
public enum SnowflakeMode {

    /**
     * 快速模式，最大数据中心ID为7
     */
    FAST(7L),
    /**
     * 极速模式，最大数据中心ID为15
     */
    QUICK(15L),
    /**
     * 普通模式，最大数据中心ID为31
     */
    NORMAL(31L),
    /**
     * 多体数值模式，最大数据中心ID为63
     */
    MORE(63L),
    /**
     * 最大模式，最大数据中心ID为127
     */
    MAX(127L);

    private final Long count;

    SnowflakeMode(Long count) {
        this.count = count;
    }

    public Long getCount() {
        return count;
    }

}
