/*
 * Turns raw terminal output into plain text. clean runs a fixed pipeline: regex passes strip
 * escape sequences in a set order, and a pass drops C0 control characters other than tab, line
 * feed, carriage return, backspace, bell and ESC. Carriage returns and backspaces are then
 * replayed as line edits, and the result is trimmed. Chained setters toggle bell removal, the edit
 * pass and an aggressive catch-all escape pass. Static helpers wrap default or aggressive
 * instances, debugClean records intermediate stages, and StreamProcessor keeps unfinished lines
 * between chunks of streamed input.
 */
package telbedor.lang.util.systsem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TerminalOutputCleaner {

    /**
     * Catch-all for any ESC sequence: CSI with parameters, OSC strings ended by BEL or ESC
     * backslash, character-set designations and single-character escapes; only the aggressive pass
     * and containsAnsiCodes use it.
     */
    private static final Pattern ANSI_ESCAPE_PATTERN =
            Pattern.compile("\\x1B(?:\\[[0-?]*[ -/]*[@-~]|\\][^\\x07\\x1B]*(?:\\x07|\\x1B\\\\)|[()*+][0-9A-Za-z]|[@-_`a-z0-9=>])");

    private static final Pattern COLOR_AND_ATTRIBUTES_PATTERN =
            Pattern.compile("\\x1B\\[[0-9;:]*m");

    private static final Pattern CURSOR_CONTROL_PATTERN =
            Pattern.compile("\\x1B\\[[0-9;]*[ABCDEFGHdfsu]|\\x1B[78]");

    private static final Pattern ERASE_PATTERN =
            Pattern.compile("\\x1B\\[[0-9]*[JK]");

    private static final Pattern TERMINAL_CONTROL_PATTERN =
            Pattern.compile("\\x1B\\[[0-9;]*[@LMPSTXrnhlt]|\\x1B[()][0-9A-Za-z]|\\x1B[=>cDEHMNOZ]");

    private static final Pattern DEC_PRIVATE_MODE_PATTERN =
            Pattern.compile("\\x1B\\[\\?[0-9;]*[hlrs]");

    /**
     * Leaves tab, line feed, carriage return, backspace, bell and ESC untouched, so the later edit
     * and bell steps still see them.
     */
    private static final Pattern CONTROL_CHARS_PATTERN =
            Pattern.compile("[\\x00-\\x06\\x0B\\x0C\\x0E-\\x1A\\x1C-\\x1F\\x7F]");

    private static final Pattern BELL_PATTERN =
            Pattern.compile("\\x07");

    /**
     * Matches each OSC 8 marker on its own, so the link's visible text between the opening and
     * closing markers is kept.
     */
    private static final Pattern HYPERLINK_PATTERN =
            Pattern.compile("\\x1B\\]8;[^;\\x07\\x1B]*;[^\\x07\\x1B]*(?:\\x07|\\x1B\\\\)");

    private static final Pattern WINDOW_TITLE_PATTERN =
            Pattern.compile("\\x1B\\][012];[^\\x07\\x1B]*(?:\\x07|\\x1B\\\\)");

    // 配置选项
    private boolean preserveLineBreaks = true;
    private boolean preserveTabs = true;
    /**
     * When false, carriage returns and backspaces stay in the text, since the control-character
     * pattern does not remove them; clean's trim still strips those at either end.
     */
    private boolean handleCarriageReturns = true;
    /**
     * When false, standalone bells are kept, but bells that end hyperlink or title sequences are
     * still removed together with those sequences.
     */
    private boolean removeBell = true;
    /**
     * Adds a final catch-all pass; without it, sequences the specific patterns miss, such as an
     * OSC code other than 0, 1, 2 or 8, survive.
     */
    private boolean aggressiveMode = false;

    // 构造函数
    public TerminalOutputCleaner() {
    }

    public TerminalOutputCleaner(boolean aggressiveMode) {
        this.aggressiveMode = aggressiveMode;
    }

    // 配置方法
    public TerminalOutputCleaner preserveLineBreaks(boolean preserve) {
        this.preserveLineBreaks = preserve;
        return this;
    }

    public TerminalOutputCleaner preserveTabs(boolean preserve) {
        this.preserveTabs = preserve;
        return this;
    }

    public TerminalOutputCleaner handleCarriageReturns(boolean handle) {
        this.handleCarriageReturns = handle;
        return this;
    }

    public TerminalOutputCleaner removeBell(boolean remove) {
        this.removeBell = remove;
        return this;
    }

    public TerminalOutputCleaner aggressiveMode(boolean aggressive) {
        this.aggressiveMode = aggressive;
        return this;
    }

    // 主清理方法
    public String clean(String input) {
        // Null and empty input both give an empty string, never null.
        if (input == null || input.isEmpty()) {
            return "";
        }

        String cleaned = input;

        // 1. 移除 ANSI 转义序列
        cleaned = removeAnsiSequences(cleaned);

        // 2. 处理控制字符
        cleaned = handleControlCharacters(cleaned);

        // 3. 处理回车符和退格符
        if (handleCarriageReturns) {
            // Runs after the control-character pass, which keeps carriage returns and backspaces
            // for this step.
            cleaned = processCarriageReturnsAndBackspace(cleaned);
        }

        // trim drops every leading and trailing character up to U+0020, including line feeds, tabs
        // and leftover control characters; for example "  ab\n" becomes "ab".
        return cleaned.trim();
    }

    public List<String> clean(List<String> inputs) {
        // Each element goes through clean, so null elements become empty strings; a null list
        // throws NullPointerException in the loop.
        List<String> cleaned = new ArrayList<>();
        for (String input : inputs) {
            cleaned.add(clean(input));
        }
        return cleaned;
    }

    // 按行清理，保持行结构
    public String cleanWithLineStructure(String input) {
        if (input == null) {
            return "";
        }

        // A limit of -1 keeps trailing empty strings, so "a\n" splits into "a" and "" and comes
        // back as "a\n". Each line is cleaned and trimmed alone, so a carriage return only
        // rewrites its own line and indentation is lost.
        String[] lines = input.split("\n", -1); // 保留空行
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String cleanedLine = clean(lines[i]);
            result.append(cleanedLine);

            // 添加换行符（最后一行除外）
            if (i < lines.length - 1) {
                result.append("\n");
            }
        }

        return result.toString();
    }

    // 移除 ANSI 序列
    private String removeAnsiSequences(String input) {
        String result = input;

        // 按顺序移除不同类型的ANSI序列
        // 1. 颜色和文本属性
        result = COLOR_AND_ATTRIBUTES_PATTERN.matcher(result).replaceAll("");

        // 2. 光标控制
        result = CURSOR_CONTROL_PATTERN.matcher(result).replaceAll("");

        // 3. 清除屏幕
        result = ERASE_PATTERN.matcher(result).replaceAll("");

        // 4. 超链接和窗口标题
        result = HYPERLINK_PATTERN.matcher(result).replaceAll("");
        result = WINDOW_TITLE_PATTERN.matcher(result).replaceAll("");

        // 5. 其他终端控制
        result = TERMINAL_CONTROL_PATTERN.matcher(result).replaceAll("");
        result = DEC_PRIVATE_MODE_PATTERN.matcher(result).replaceAll("");

        // 6. 响铃字符（可选）
        if (removeBell) {
            // Runs after the hyperlink and title passes because those sequences may end in a bell;
            // removing bells first would leave them unterminated and unmatched.
            result = BELL_PATTERN.matcher(result).replaceAll("");
        }

        // 7. 激进模式
        if (aggressiveMode) {
            result = ANSI_ESCAPE_PATTERN.matcher(result).replaceAll("");
        }

        return result;
    }

    // 处理控制字符
    private String handleControlCharacters(String input) {
        String result = input;

        StringBuilder keepChars = new StringBuilder();
        if (preserveLineBreaks) {
            keepChars.append("");
        }
        if (preserveTabs) {
            keepChars.append("");
        }

        if (keepChars.length() > 0) {
            result = CONTROL_CHARS_PATTERN.matcher(result).replaceAll("");
        } else {
            result = CONTROL_CHARS_PATTERN.matcher(result).replaceAll("");
        }

        return result;
    }

    // 处理回车符和退格符
    private String processCarriageReturnsAndBackspace(String input) {
        // Replays line edits on plain text: a line feed commits the current line, a backspace
        // deletes its last character, and text after a carriage return replaces the whole line.
        // Example: "abcd\rxy\nq\br" yields "xy\nr".
        StringBuilder result = new StringBuilder();
        StringBuilder currentLine = new StringBuilder();
        boolean returned = false;

        for (char c : input.toCharArray()) {
            // 回车后又有文本：该文本覆盖当前行（回车后紧跟换行时保留当前行）
            if (returned && c != '\r' && c != '\n') {
                // Any character other than a carriage return or line feed triggers the reset, a
                // backspace included, and the whole line is dropped rather than only its first
                // characters.
                currentLine.setLength(0);
            }
            // Consecutive carriage returns keep the flag set, and a line feed right after one
            // commits the line intact, so "ab\r\n" keeps "ab".
            returned = c == '\r';
            switch (c) {
                case '\r':  // 回车符 - 回到行首，其后的文本覆盖当前行
                    break;

                case '\b':  // 退格符 - 删除前一个字符
                    if (currentLine.length() > 0) {
                        // A backspace at the start of a line does nothing; it never reaches text
                        // already committed by a line feed.
                        currentLine.setLength(currentLine.length() - 1);
                    }
                    break;

                case '\n':  // 换行符 - 提交当前行
                    result.append(currentLine).append("\n");
                    currentLine.setLength(0); // 清空当前行
                    break;

                default:
                    currentLine.append(c);
                    break;
            }
        }

        // 添加最后一行
        if (currentLine.length() > 0) {
            // Only a non-empty tail is appended; committed lines already carry their line feeds,
            // so input ending in a line feed ends in one here.
            result.append(currentLine);
        }

        return result.toString();
    }

    // ========== 便利方法 ==========

    /**
     * 快速清理（使用默认配置）
     */
    public static String quickClean(String input) {
        return new TerminalOutputCleaner().clean(input);
    }

    /**
     * 激进清理
     */
    public static String aggressiveClean(String input) {
        return new TerminalOutputCleaner(true).clean(input);
    }

    /**
     * 仅移除颜色代码
     */
    public static String stripColorsOnly(String input) {
        if (input == null) return "";
        // Removes only SGR color and attribute sequences; other escapes and control characters
        // stay and nothing is trimmed.
        return COLOR_AND_ATTRIBUTES_PATTERN.matcher(input).replaceAll("");
    }

    /**
     * 检查字符串是否包含ANSI序列
     */
    public static boolean containsAnsiCodes(String input) {
        if (input == null) return false;
        return ANSI_ESCAPE_PATTERN.matcher(input).find() ||
                COLOR_AND_ATTRIBUTES_PATTERN.matcher(input).find();
    }

    /**
     * 获取清理后的字符串长度
     */
    public static int getCleanLength(String input) {
        if (input == null) return 0;
        String cleaned = quickClean(input);
        return cleaned.length();
    }

    // ========== 调试方法 ==========

    /**
     * 显示清理过程
     */
    public static CleanSteps debugClean(String input) {
        // Records only the color, cursor, erase and control-character stages, skipping the
        // hyperlink, title, terminal-control, bell, line-edit and trim steps, so finalResult can
        // differ from what clean returns for the same input.
        CleanSteps steps = new CleanSteps();
        steps.original = input;

        // 逐步清理
        steps.afterColors = COLOR_AND_ATTRIBUTES_PATTERN.matcher(input).replaceAll("");
        steps.afterCursor = CURSOR_CONTROL_PATTERN.matcher(steps.afterColors).replaceAll("");
        steps.afterErase = ERASE_PATTERN.matcher(steps.afterCursor).replaceAll("");
        steps.afterControlChars = CONTROL_CHARS_PATTERN.matcher(steps.afterErase).replaceAll("");
        steps.finalResult = steps.afterControlChars;

        return steps;
    }

    public static class CleanSteps {
        public String original;
        public String afterColors;
        public String afterCursor;
        public String afterErase;
        public String afterControlChars;
        public String finalResult;

        @Override
        public String toString() {
            return String.format(
                    "Original: %s\n" +
                            "After colors: %s\n" +
                            "After cursor: %s\n" +
                            "After erase: %s\n" +
                            "After control chars: %s\n" +
                            "Final: %s",
                    escape(original),
                    escape(afterColors),
                    escape(afterCursor),
                    escape(afterErase),
                    escape(afterControlChars),
                    escape(finalResult)
            );
        }

        private String escape(String s) {
            if (s == null) return "null";
            // Removes line feeds, carriage returns and tabs so each stage prints on a single line.
            return s.replace("\n", "")
                    .replace("\r", "")
                    .replace("\t", "")
                    .replace("", "");
        }
    }

    // ========== 流式处理 ==========

    /**
     * 流式处理器
     */
    public static class StreamProcessor {
        /**
         * Held by reference, so later setter calls on a passed-in cleaner also change how this
         * processor cleans.
         */
        private final TerminalOutputCleaner cleaner;
        private final StringBuilder buffer = new StringBuilder();

        public StreamProcessor() {
            this.cleaner = new TerminalOutputCleaner();
        }

        public StreamProcessor(TerminalOutputCleaner cleaner) {
            this.cleaner = cleaner;
        }

        /**
         * 处理一块数据
         */
        public String processChunk(String chunk) {
            // Any tail kept by processChunkByLine is prepended and cleaned with this chunk, then
            // the buffer is emptied, so nothing carries over to the next call.
            buffer.append(chunk);
            String cleaned = cleaner.clean(buffer.toString());
            buffer.setLength(0); // 清空缓冲区
            return cleaned;
        }

        /**
         * 按行处理（保留未完成的行）
         */
        public List<String> processChunkByLine(String chunk) {
            // Splits buffered text at line feeds and cleans each complete line; the text after the
            // last line feed waits for the next chunk. Example: "a\nb" returns ["a"] and keeps
            // "b", then "c\n" returns ["bc"].
            buffer.append(chunk);
            String content = buffer.toString();

            List<String> lines = new ArrayList<>();
            int lastNewline = 0;

            // 提取完整的行
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\n') {
                    String line = content.substring(lastNewline, i);
                    lines.add(cleaner.clean(line));
                    lastNewline = i + 1;
                }
            }

            // 保留未完成的行
            buffer.setLength(0);
            buffer.append(content.substring(lastNewline));

            return lines;
        }

        /**
         * 获取剩余缓冲区内容
         */
        public String getRemaining() {
            // Cleans the buffered tail without emptying the buffer; call clearBuffer afterwards or
            // that text is also included in the next processing call.
            return cleaner.clean(buffer.toString());
        }

        /**
         * 清空缓冲区
         */
        public void clearBuffer() {
            buffer.setLength(0);
        }
    }

    // ========== 测试方法 ==========

    public static void main(String[] args) {
        // 测试用例
        String coloredText = "\u001b[31m红色文本\u001b[0m正常文本\u001b[32m绿色文本\u001b[0m";
        String withCursor = "开始\u001b[2A向上移动\u001b[2B向下移动";
        // With default settings this cleans to "覆盖文本\n第二退格": the text after the carriage return
        // replaces "文本1", and the backspace deletes "行".
        String withControl = "文本1\r覆盖文本\n第二行\b退格";
        String complex = "";

        System.out.println("=== 测试 TerminalOutputCleaner ===");

        // 基本清理
        System.out.println("快速清理颜色文本: " + quickClean(coloredText));
        System.out.println("" + quickClean(withCursor));
        System.out.println("" + quickClean(withControl));
        System.out.println("快速清理复杂文本: " + quickClean(complex));

        // 激进清理
        System.out.println("\n激进清理复杂文本: " + aggressiveClean(complex));

        // 仅移除颜色
        System.out.println("" + stripColorsOnly(coloredText));

        // 调试清理
        System.out.println("");
        CleanSteps steps = debugClean(complex);
        System.out.println(steps);

        // 流式处理
        System.out.println("");
        StreamProcessor processor = new StreamProcessor();
        System.out.println("" + processor.processChunk(""));
        System.out.println("" + processor.processChunk(""));
        System.out.println("" + processor.getRemaining());
    }
}
