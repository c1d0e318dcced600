package telbedor.lang.board;

/**
 * 公示板事件监听器。
 */
public interface BoardListener {
    /** 有新公示进板 */
    void onPost(PublicBoard board, BoardEntry entry);

    /** 公示被续期 */
    void onRenew(PublicBoard board, BoardEntry entry);

    /** 公示被撤回 */
    void onRemove(PublicBoard board, BoardEntry entry);

    /** 公示过期 */
    void onExpire(PublicBoard board, BoardEntry entry);
}
