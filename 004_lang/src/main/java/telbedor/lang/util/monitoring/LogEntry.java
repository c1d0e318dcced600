/*
 * Holds one immutable log record: when it was made, who owns it, its level and its text. Entries
 * are serializable and compare by value, and they render themselves as a bracketed line using
 * local system time.
 */
package telbedor.lang.util.monitoring;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * 日志入口类
 * 包含日志时间, 拥有者, 级别和日志正文
 */
public class LogEntry implements Serializable{
	private static final long serialVersionUID = 1763545935L;

	// 日志级别
    public enum Level {
        /**
         * Levels are plain enum constants. Nothing in this class ranks or filters them.
         */
        ALL, INFO, WARN, ERROR, DEBUG, TRACE
    }

    private final Instant timestamp;
    private final Object owner;
    private final Level level;
    private final String content;

    public LogEntry(Object owner, Level level, String content) {
        // The time is taken when the entry is created, so it marks the moment of logging, not the
        // moment the entry is read.
        this.timestamp = Instant.now();
        this.owner = owner;
        this.level = level;
        this.content = content;
    }

    /**
     * Used to rebuild an entry with a known time. In this form the owner must be a String, while
     * the other constructor takes any object.
     */
    public LogEntry(Instant timestamp, String owner, Level level, String content) {
        this.timestamp = timestamp;
        this.owner = owner;
        this.level = level;
        this.content = content;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public Object getOwner() {
        return owner;
    }

    public Level getLevel() {
        return level;
    }

    public String getContent() {
        return content;
    }

    /**
     * 格式化时间
     */
    public String getFormattedTime() {
        // The instant is converted in the JVM's default time zone, so the same entry can print
        // different clock times on machines set to different zones. The pattern shows milliseconds
        // as three digits.
        LocalDateTime dateTime = LocalDateTime.ofInstant(timestamp, ZoneId.systemDefault());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return dateTime.format(formatter);
    }

    /**
     * 格式化时间
     */
    public String getFormattedTime(String pattern) {
    	LocalDateTime dateTime = LocalDateTime.ofInstant(timestamp, ZoneId.systemDefault());
    	// An invalid pattern makes DateTimeFormatter.ofPattern throw IllegalArgumentException.
    	DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return dateTime.format(formatter);
    }

    @Override
    public String toString() {
        // For example, a WARN entry with a null owner and the text "disk low" prints as "[<local
        // time>] [WARN] [null] disk low", because String.format renders null as "null".
        return String.format("[%s] [%s] [%s] %s",
            getFormattedTime(),
            level,
            owner,
            content
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        LogEntry logEntry = (LogEntry) obj;
        // Requires a non-null timestamp; owner and content may be null. Two entries made in the
        // same instant with equal fields count as equal.
        return timestamp.equals(logEntry.timestamp) &&
               Objects.equals(owner, logEntry.owner) &&
               level == logEntry.level &&
               Objects.equals(content, logEntry.content);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal entries hash alike. Owner and content may
        // be null here, but a null level would throw a NullPointerException.
        int result = timestamp.hashCode();
        result = 31 * result + Objects.hashCode(owner);
        result = 31 * result + level.hashCode();
        result = 31 * result + Objects.hashCode(content);
        return result;
    }
}
