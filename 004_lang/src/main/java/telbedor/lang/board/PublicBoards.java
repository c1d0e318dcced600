/*
 * Keeps a process-wide registry of boards by name in a static concurrent map, and get creates a
 * board on its first request. getOrNull looks up without creating, remove drops a board from the
 * registry, and sweepAll sweeps each registered board in turn.
 */
package telbedor.lang.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公示板注册表（按名称管理多个 {@link PublicBoard}）。
 *
 * <p>名为 {@code "default"} 的公示板在首次获取时自动创建，无需预先创建。
 * 也可用 {@link #get(String)} 按任意名称创建/获取其他公示板。</p>
 */
public class PublicBoards {

    /** 默认公示板名称 */
    public static final String DEFAULT_BOARD = "default";

    private static final Map<String, PublicBoard> boards = new ConcurrentHashMap<String, PublicBoard>();

    private PublicBoards() {}

    /**
     * 按名称获取公示板，不存在则创建。空名称按 "default" 处理。
     */
    public static PublicBoard get(String name) {
        // Null and empty names both map to the default board, so get(null), get("") and
        // getDefault() return the same board.
        String key = (name == null || name.length() == 0) ? DEFAULT_BOARD : name;
        PublicBoard board = boards.get(key);
        if(board == null) {
            // Checks again under the class lock, so two threads that miss at the same moment still
            // create only one board per name.
            synchronized(PublicBoards.class) {
                board = boards.get(key);
                if(board == null) {
                    board = new PublicBoard(key);
                    boards.put(key, board);
                }
            }
        }
        return board;
    }

    /**
     * 获取默认公示板。等同于 {@code get("default")}。
     */
    public static PublicBoard getDefault() {
        return get(DEFAULT_BOARD);
    }

    /**
     * 仅获取已存在的公示板，不创建。
     */
    public static PublicBoard getOrNull(String name) {
        // Unlike get, a null name is not mapped to the default. ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        return boards.get(name);
    }

    public static List<String> names() {
        List<String> list = new ArrayList<String>(boards.keySet());
        Collections.sort(list);
        return list;
    }

    public static boolean remove(String name) {
        return boards.remove(name) != null;
    }

    /**
     * 对所有公示板执行 sweep，返回本次清扫出的过期总数。
     */
    public static int sweepAll() {
        int total = 0;
        // Each board sweeps under its own lock. The map's iterator may or may not include boards
        // added or removed during the loop.
        for(PublicBoard board : boards.values()) {
            total += board.sweep().size();
        }
        return total;
    }
}
