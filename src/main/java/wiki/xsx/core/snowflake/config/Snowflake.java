/*
 * Generates 64-bit IDs from the current millisecond, a data-center ID, a worker ID and a
 * per-millisecond sequence. The constructor validates the IDs and uses the mode to decide how many
 * low bits the sequence gets. nextId packs these parts into one long, and getTimestamp reverses
 * the time part. nextId is synchronized because lastTimestamp and sequence are mutable state
 * shared between calls.
 */
package wiki.xsx.core.snowflake.config;

import java.io.Serializable;

/**
 * 雪花算法
 */
public final class Snowflake implements Serializable {

    private static final long serialVersionUID = -2282650019490872043L;

    private final long workerId;
    private final long dataCenterId;
    private long lastTimestamp = -1L;

    private final long epoch = 946656000000L;

    private long sequence = 0L;
    private final long sequenceLength;
    private final long sequenceMax;

    /**
     * 构造函数
     *
     * @param workerId     工作节点ID(0~31)
     * @param dataCenterId 数据中心ID(0~31)
     */
    public Snowflake(long workerId, long dataCenterId) {
        this(workerId, dataCenterId, SnowflakeMode.NORMAL);
    }

    /**
     * 构造函数
     *
     * @param workerId     工作节点ID
     * @param dataCenterId 数据中心ID
     */
    public Snowflake(long workerId, long dataCenterId, SnowflakeMode mode) {
        long maxWorkerId = 31L;
        if (workerId > maxWorkerId || workerId < 0) {
            throw new IllegalArgumentException(String.format("worker Id can't be greater than %s or less than 0", maxWorkerId));
        }
        long maxDatacenterId = SnowflakeMode.MAX.getCount();
        if (mode.getCount() > maxDatacenterId) {
            throw new IllegalArgumentException(String.format("max datacenter Id can't be greater than %s", maxDatacenterId));
        }
        if (dataCenterId > mode.getCount() || dataCenterId < 0) {
            throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %s or less than 0", mode.getCount()));
        }
        this.workerId = workerId;
        this.dataCenterId = dataCenterId;
        long totalLength = 63L;
        long timeLength = 41L;
        long workerLength = 5L;
        // The data-center field is as wide as the bit length of the mode's count. NORMAL's 31 is
        // 11111, which is 5 bits, leaving 63-41-5-5 = 12 sequence bits. MAX's 127 takes 7 bits,
        // leaving 10.
        long dataLength = Long.toBinaryString(mode.getCount()).length();
        this.sequenceLength = totalLength - timeLength - workerLength - dataLength;
        // Shifting -1L left by sequenceLength clears the low bits, and inverting that leaves
        // sequenceLength ones. For 12 bits this gives 0xFFF, so sequenceMax is 4095.
        this.sequenceMax = ~(-1L << this.sequenceLength);
    }

    public long getWorkerId() {
        return workerId;
    }

    /**
     * 数据中心ID
     *
     * @return 数据中心ID
     */
    public long getDataCenterId() {
        return dataCenterId;
    }

    /**
     * 获取下一个ID
     *
     * @return 下一个ID
     */
    public synchronized long nextId() {
        long timestamp = genTime();
        // 时间回拨，抛出异常
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException(String.format("Clock moved backwards. Refusing to generate id for %sms", lastTimestamp - timestamp));
        }
        // 如果上次生成时间和当前时间相同,在同一毫秒内
        if (lastTimestamp == timestamp) {
            // sequence自增，与sequenceMax相与一下，去掉溢出的高位
            sequence = (sequence + 1) & sequenceMax;
            //判断是否溢出，若已溢出， 则等待下一毫秒
            if (sequence == 0L) {
                // A sequence that wraps to 0 means this millisecond is used up. The code spins
                // until the clock passes lastTimestamp and keeps 0 as the first sequence of the
                // new millisecond.
                timestamp = tilNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }
        // The timestamp is stored so the next call can detect reuse of the same millisecond and a
        // clock that moved backwards. Worker, data-center and sequence bits always total 22, so
        // the time above bit 22 never overlaps them. In NORMAL mode the data-center field starts
        // at bit 17 and the worker field at bit 12.
        lastTimestamp = timestamp;
        // ID偏移组合生成最终的ID
        // 时间戳部分
        return ((timestamp - epoch) << 22)
                // 数据中心部分，位于工作组件(5位)之上
                | (dataCenterId << (sequenceLength + 5))
                // 工作组件部分
                | (workerId << sequenceLength)
                // 序列号部分
                | sequence;
    }

    /**
     * 获取下个ID
     *
     * @return 下个ID
     */
    public String nextIdStr() {
        return Long.toString(nextId());
    }

    /**
     * 获取雪花ID中的时间戳
     * 通过22bits往右偏移
     * 然后再加上开始偏移量
     * 时间戳就算出来了
     *
     * @return 时间戳
     */
    public long getTimestamp(long id) {
        // Drops the low 22 bits and masks 41 bits of time, then adds the epoch back. This recovers
        // the generation millisecond for IDs from any mode.
        return (id >> 22 & 0x1ffffffffffL) + epoch;
    }

    /**
     * 下一毫秒
     *
     * @param lastTimestamp 上次生成ID的时间截
     * @return 当前时间戳
     */
    private long tilNextMillis(long lastTimestamp) {
        long timestamp = genTime();
        // Busy-waits without sleeping and returns the first reading strictly greater than
        // lastTimestamp.
        while (timestamp <= lastTimestamp) {
            timestamp = genTime();
        }
        return timestamp;
    }

    /**
     * 获取时间戳
     *
     * @return 当前时间戳
     */
    private long genTime() {
        return System.currentTimeMillis();
    }

}
