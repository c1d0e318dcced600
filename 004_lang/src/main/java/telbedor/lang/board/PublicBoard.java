/*
 * Keeps one named board of current postings, with at most one per owner, and moves expired
 * postings to a size-capped archive. post, renew, remove, sweep and the read methods synchronize
 * on the board, and every write first checks that the actor equals the owner. Writes change the
 * active map and then notify listeners. sweep moves expired entries out, trims the archive, then
 * notifies. The read methods skip expired entries without removing them. Sequence numbers come
 * from one counter that only increases, so pollers can ask for what is newer.
 */
package telbedor.lang.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一块公示板。
 *
 * <p>公示板是一个广播消息站：多个体在板上维护自己的当前公示。
 * 轮询者每次拿到全部有效项（或按 sinceSeq 增量、按 tag 过滤）。</p>
 *
 * <p><b>写权限</b>：只能修改自己的公示，即 {@code actor.equals(owner)}；
 * 任何写/删/续期操作都强制校验，违反则抛 {@link SecurityException}。</p>
 */
public class PublicBoard {
    private final String name;
    /**
     * Keyed by owner, so a new post replaces that owner's entry. Reads re-sort by seq, so the
     * map's own order does not matter to callers.
     */
    private final Map<String, BoardEntry> active = new LinkedHashMap<String, BoardEntry>();
    /**
     * Changed only under the board lock. sweep appends to it, so the earliest-swept entries sit at
     * the front.
     */
    private final List<BoardEntry> archive = new ArrayList<BoardEntry>();
    /**
     * Copy-on-write lets listeners be added or removed without the board lock, while each fire
     * loop walks a snapshot.
     */
    private final List<BoardListener> listeners = new CopyOnWriteArrayList<BoardListener>();
    /**
     * Starts at 0, so the first post gets seq 1, and a currentSeq of 0 means nothing has been
     * posted yet.
     */
    private final AtomicLong seqGen = new AtomicLong(0);

    /** 归档保留上限（条目数），<=0 表示不限 */
    private int archiveLimit = 10000;

    public PublicBoard(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setArchiveLimit(int archiveLimit) {
        this.archiveLimit = archiveLimit;
    }

    /**
     * 进板（新增或覆盖同 owner 的旧公示）。
     *
     * @param actor      操作者（必须等于 owner）
     * @param owner      公示所有者（体标识）
     * @param content    公示内容
     * @param tag        可选标签
     * @param ttlMillis  TTL 毫秒，<=0 永不过期
     */
    public synchronized BoardEntry post(String actor, String owner, String content, String tag, long ttlMillis) {
        requireOwner(actor, owner);
        long now = System.currentTimeMillis();
        // A replacement post also draws a new seq, so the updated posting shows up again for
        // pollers. Example: owner A reposts after seq 3, gets seq 7, and a poller with sinceSeq 5
        // sees it.
        long seq = seqGen.incrementAndGet();
        BoardEntry entry = new BoardEntry(owner, content, tag, seq, now, ttlMillis);
        active.put(owner, entry);
        // Listeners run in this thread while the board lock is held. Their exceptions are
        // swallowed, so a failing listener cannot stop the post from being returned.
        firePost(entry);
        return entry;
    }

    /**
     * 续期（刷新 TTL，不改内容），只能续自己的。
     */
    public synchronized BoardEntry renew(String actor, String owner, long ttlMillis) {
        requireOwner(actor, owner);
        // An entry that has expired but not yet been swept is still in active, so renew can bring
        // it back to life.
        BoardEntry entry = active.get(owner);
        // Returns null without notifying when the owner has no entry. A wrong actor has already
        // been rejected by the owner check.
        if(entry == null) {
            return null;
        }
        entry.renew(System.currentTimeMillis(), ttlMillis);
        fireRenew(entry);
        return entry;
    }

    /**
     * 撤销（移除），只能撤自己的。
     */
    public synchronized boolean remove(String actor, String owner) {
        requireOwner(actor, owner);
        BoardEntry entry = active.remove(owner);
        if(entry == null) {
            return false;
        }
        fireRemove(entry);
        return true;
    }

    /**
     * 全量清扫：把已过期的项迁入归档。
     * 返回本次新过期的条目列表。
     */
    public synchronized List<BoardEntry> sweep() {
        long now = System.currentTimeMillis();
        List<BoardEntry> expired = new ArrayList<BoardEntry>();
        List<String> toRemove = new ArrayList<String>();
        // Keys are collected first and removed in a second loop, because removing from active
        // while iterating its entry set would throw ConcurrentModificationException.
        for(Map.Entry<String, BoardEntry> e : active.entrySet()) {
            if(e.getValue().isExpired(now)) {
                toRemove.add(e.getKey());
            }
        }
        for(String owner : toRemove) {
            BoardEntry entry = active.remove(owner);
            if(entry != null) {
                archive.add(entry);
                expired.add(entry);
            }
        }
        // 归档上限裁剪：超额时丢弃最早的
        if(archive.size() > archiveLimit && archiveLimit > 0) {
            int overflow = archive.size() - archiveLimit;
            for(int i = 0; i < overflow; i++) {
                archive.remove(0);
            }
        }
        // Expire events fire only after both active and archive are updated, so a listener reading
        // the board finds the entry already archived.
        for(BoardEntry entry : expired) {
            fireExpire(entry);
        }
        return expired;
    }

    /**
     * 读取当前所有有效项，按 seq 升序。
     */
    public synchronized List<BoardEntry> read() {
        long now = System.currentTimeMillis();
        List<BoardEntry> list = new ArrayList<BoardEntry>();
        // All entries are tested against one shared now. Expired ones are skipped but stay in
        // active until sweep.
        for(BoardEntry entry : active.values()) {
            if(!entry.isExpired(now)) {
                list.add(entry);
            }
        }
        Collections.sort(list, BY_SEQ);
        return list;
    }

    /**
     * 增量读取：只返回 seq > sinceSeq 的有效项。
     */
    public synchronized List<BoardEntry> readSince(long sinceSeq) {
        List<BoardEntry> list = new ArrayList<BoardEntry>();
        // Built on read, so the result is already in seq order and free of expired entries.
        // Passing the currentSeq from the last poll returns only newer postings.
        for(BoardEntry entry : read()) {
            if(entry.getSeq() > sinceSeq) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * 按 tag 过滤读取有效项。tag 为 null 时返回无 tag 的项。
     */
    public synchronized List<BoardEntry> readByTag(String tag) {
        List<BoardEntry> list = new ArrayList<BoardEntry>();
        for(BoardEntry entry : read()) {
            // A null tag matches untagged entries only, and a non-null tag needs an exact,
            // case-sensitive match.
            if(tag == null ? entry.getTag() == null : tag.equals(entry.getTag())) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * 取指定 owner 的当前有效公示（无则 null）。
     */
    public synchronized BoardEntry get(String owner) {
        BoardEntry entry = active.get(owner);
        if(entry != null && entry.isExpired(System.currentTimeMillis())) {
            return null;
        }
        return entry;
    }

    /**
     * 有效条目数。
     */
    public synchronized int size() {
        // Counts only unexpired entries, so before a sweep it can be smaller than the active map.
        return read().size();
    }

    /**
     * 归档副本，按 seq 升序。
     */
    public synchronized List<BoardEntry> archive() {
        // Returns a new list that callers may change without touching the archive. The entries
        // themselves are shared.
        List<BoardEntry> list = new ArrayList<BoardEntry>(archive);
        Collections.sort(list, BY_SEQ);
        return list;
    }

    /**
     * 当前序号（最近一次进板的 seq），用于轮询推进。
     */
    public synchronized long currentSeq() {
        return seqGen.get();
    }

    public void addListener(BoardListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added a
        // second time.
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BoardListener listener) {
        listeners.remove(listener);
    }

    private void requireOwner(String actor, String owner) {
        // 每个条目必须有归属体（owner 非空），否则无从校验"只能改自己"，必须拒绝
        if(owner == null || owner.length() == 0) {
            throw new IllegalArgumentException("owner 不能为空（每个条目必须有个体身份）");
        }
        // 身份相等校验：归属 owner 须等于操作调用者 actor
        if(actor == null || !actor.equals(owner)) {
            throw new SecurityException("只能修改自己的公示内容：actor=" + actor + ", owner=" + owner);
        }
    }

    private void firePost(BoardEntry entry) {
        for(BoardListener l : listeners) {
            try { l.onPost(this, entry); } catch(Throwable ignore) {}
        }
    }

    private void fireRenew(BoardEntry entry) {
        for(BoardListener l : listeners) {
            try { l.onRenew(this, entry); } catch(Throwable ignore) {}
        }
    }

    private void fireRemove(BoardEntry entry) {
        for(BoardListener l : listeners) {
            try { l.onRemove(this, entry); } catch(Throwable ignore) {}
        }
    }

    private void fireExpire(BoardEntry entry) {
        for(BoardListener l : listeners) {
            try { l.onExpire(this, entry); } catch(Throwable ignore) {}
        }
    }

    private static final Comparator<BoardEntry> BY_SEQ = new Comparator<BoardEntry>() {
        @Override
        public int compare(BoardEntry a, BoardEntry b) {
            // Compares explicitly rather than subtracting, because the difference of two longs
            // cast to int could overflow and give the wrong sign.
            return a.getSeq() < b.getSeq() ? -1 : (a.getSeq() > b.getSeq() ? 1 : 0);
        }
    };

    /**
     * 诊断摘要（只读）。
     */
    @Override
    public String toString() {
        // size() takes the board lock through read and counts only unexpired entries.
        return "PublicBoard[" + name + ", active=" + size() + ", archive=" + archive.size() + "]";
    }
}
