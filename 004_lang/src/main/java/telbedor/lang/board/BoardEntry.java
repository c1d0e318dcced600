/*
 * Holds one owner's posting: the owner, sequence number and post time are fixed, while content,
 * tag, renewal time and expiry can change. Only code in this package can change them, through
 * touch and renew. Expiry is computed from a TTL, and zero or less means the entry never expires,
 * which is stored as Long.MAX_VALUE.
 */
package telbedor.lang.board;

/**
 * 公示板中的一个公示项。
 *
 * <p>每个条目归属一个体（owner），体只能维护自己的条目。
 * 条目携带显式 TTL（毫秒），到期后由清扫迁入归档。</p>
 */
public class BoardEntry {
    /** 所属体标识 */
    private final String owner;

    /** 公示内容 */
    private String content;

    /** 可选标签，供按主题过滤 */
    private String tag;

    /** 进入公示板的自增序号，用于增量轮询 */
    private final long seq;

    /** 进板时间（毫秒时间戳） */
    private final long postedAt;

    /** 最近一次续期时间 */
    private long renewedAt;

    /** 过期时间（毫秒时间戳）；永不过期用 Long.MAX_VALUE */
    private long expiresAt;

    public BoardEntry(String owner, String content, String tag, long seq, long now, long ttlMillis) {
        this.owner = owner;
        this.content = content;
        this.tag = tag;
        this.seq = seq;
        this.postedAt = now;
        this.renewedAt = now;
        // Example: now=1000 with ttl=500 gives expiresAt 1500, while ttl=0 or -1 gives
        // Long.MAX_VALUE.
        this.expiresAt = ttlMillis <= 0 ? Long.MAX_VALUE : now + ttlMillis;
    }

    public String getOwner() {
        return owner;
    }

    public String getContent() {
        return content;
    }

    public String getTag() {
        return tag;
    }

    public long getSeq() {
        return seq;
    }

    public long getPostedAt() {
        return postedAt;
    }

    public long getRenewedAt() {
        return renewedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired(long now) {
        // The sentinel check keeps never-expiring entries live. Otherwise an entry counts as
        // expired from the expiry millisecond itself, so expiresAt 1500 is expired at now=1500.
        return expiresAt != Long.MAX_VALUE && now >= expiresAt;
    }

    /**
     * 续期/更新内容：刷新 content、tag（非 null 时）和 TTL。
     */
    void touch(String content, String tag, long now, long ttlMillis) {
        // A null argument keeps the current value, so touch cannot clear content or tag. The TTL
        // is always recomputed from now.
        if(content != null) {
            this.content = content;
        }
        if(tag != null) {
            this.tag = tag;
        }
        this.renewedAt = now;
        this.expiresAt = ttlMillis <= 0 ? Long.MAX_VALUE : now + ttlMillis;
    }

    /**
     * 仅续期（不改内容）。
     */
    void renew(long now, long ttlMillis) {
        this.renewedAt = now;
        this.expiresAt = ttlMillis <= 0 ? Long.MAX_VALUE : now + ttlMillis;
    }

    public String toText() {
        StringBuilder sb = new StringBuilder();
        // The never-expiring sentinel prints as "never" rather than as the raw long value.
        sb.append("owner=").append(owner)
          .append(" seq=").append(seq)
          .append(" tag=").append(tag == null ? "" : tag)
          .append(" expiresAt=").append(expiresAt == Long.MAX_VALUE ? "never" : String.valueOf(expiresAt))
          .append(" content=").append(content);
        return sb.toString();
    }

    @Override
    public String toString() {
        return toText();
    }
}
