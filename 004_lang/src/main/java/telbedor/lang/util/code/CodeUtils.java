/*
 * Applies edit instructions, typically JSON text produced by a language model, to a code string
 * and returns the edited text. The string form of merge strips Markdown fences with trimMarkdown,
 * accepts a whole-file {"mode":"full_code"} object, and otherwise parses a list of edit maps for
 * the list form. The list form sends the list to a line-number path when any edit addresses lines;
 * that path sorts edits bottom-up against the original numbering. Otherwise each edit applies in
 * list order to the previous result. Text edits find targets through exact, trimmed and
 * indentation-reduced matching, and addLineNumbers, validate and the quick builders sit on top of
 * merge.
 */
package telbedor.lang.util.code;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telbedor.lang.util.JacksonFormator;

/**
 * 高级代码编辑器工具类 - 采用顺序应用模式，支持校验和多种编辑方式
 * 
 * 每条指令在上一条指令的结果上执行。
 */
public class CodeUtils {

    // 行号前缀正则，支持 "0: " 或 "12: "（数字 + 冒号 + 空格）
    private static final Pattern LINE_NUMBER_PREFIX = Pattern.compile("^\\s*(\\d+):\\s?");

    /**
     * 清理大模型返回的代码文本，去除 Markdown 代码块标记
     * 
     * <p>此方法用于处理LLM返回的代码，自动移除常见的Markdown格式包装，
     * 提取纯净的代码内容。支持以下处理：</p>
     * <ul>
     *     <li>移除 <code>```json</code>、<code>```xml</code> 等开头标记</li>
     *     <li>移除结尾的 <code>```</code> 标记</li>
     *     <li>移除 <code>##RESPONSE##:</code> 前缀</li>
     *     <li>去除前后的多余空格和空行</li>
     * </ul>
     * 
     * <p><b>处理流程：</b></p>
     * <ol>
     *     <li>移除 ##RESPONSE## 前缀</li>
     *     <li>检测并移除开头的 ```xxx 标记（如 ```json、```xml）</li>
     *     <li>检测并移除结尾的 ``` 标记</li>
     *     <li>trim()去除首尾空格</li>
     * </ol>
     * 
     * <p><b>支持的格式：</b></p>
     * <pre>
     * {@code
     * // 格式1：完整的Markdown代码块
     * ```json
     * {"mode": "full_code", "code": "..."}
     * ```
     * 
     * // 格式2：带语言标记的代码块
     * ```xml
     * <?xml version="1.0"?>
     * <root></root>
     * ```
     * 
     * // 格式3：纯文本包装
     * ##RESPONSE##: 
     * ```java
     * public class Test { }
     * ```
     * 
     * // 格式4：无包装的纯文本
     * {"mode": "edits", "edits": [...]}
     * 
     * // 格式5：纯代码（无任何包装）
     * const a = 1;
     * }
     * </pre>
     * 
     * <p><b>使用示例：</b></p>
     * <pre>
     * String llmResponse = "```json\n{\"mode\":\"full_code\"}\n```";
     * String cleanCode = CodeUtils.trimMarkdown(llmResponse);
     * // 结果: {"mode":"full_code"}
     * </pre>
     * 
     * @param code 原始代码文本（可能包含Markdown标记）
     * @return 清理后的代码文本（纯代码内容）；如果输入为null或空字符串，返回原值
     * 
     * @see #merge(String, String)
     */
    public static String trimMarkdown(String code) {
        // Null and empty input come back unchanged rather than as an empty string.
        if (code == null || code.isEmpty()) {
            return code;
        }
        
        // 去掉 ##RESPONSE## 前缀
        if (code.startsWith("##RESPONSE##:")) {
            // Only the prefix up to the colon is cut; the whitespace after it is removed by the
            // trim below.
            code = code.substring("##RESPONSE##:".length());
        }
        
        // 去除前后多余空格
        String trimmed = code.trim();
        
        // 检查是否以 ``` 开头
        if (trimmed.startsWith("```")) {
            // 找到第一个换行符，去掉包含 ``` 的第一行
            int firstNewLine = trimmed.indexOf('\n');
            // A fenced input without a newline yields the text between the opening and the last
            // closing fence on that line, so "```a```" gives "a", or "" when there is no closing
            // fence.
            if (firstNewLine == -1) {
                // 只有一行 ```（无结尾 ```），返回空
                int closing = trimmed.lastIndexOf("```");
                // Since trimmed starts with a fence, lastIndexOf is at least 0; a value below 3
                // means the only fence found overlaps the opening one, so four backticks alone
                // give 1 and an empty result.
                return closing < 3 ? "" : trimmed.substring(3, closing).trim();
            }
            
            // 检查第一行是否只包含 ``` 或 ```xxx（语言标记）
            String firstLine = trimmed.substring(0, firstNewLine).trim();
            // The whole first line goes, language tag included, so a json-tagged fence, a newline,
            // "{...}", a newline and a closing fence continue here as "{...}" plus a newline and
            // the closing fence, which is handled below.
            if (firstLine.startsWith("```")) {
                // 去掉第一行，保留剩余内容
                trimmed = trimmed.substring(firstNewLine + 1).trim();
            }
        }
        
        // 检查是否以 ``` 结尾（去除可能的空格后）
        int lastBackticks = trimmed.lastIndexOf("```");
        // Only the last fence in the text is examined. It is cut only when nothing but whitespace
        // follows it and either it starts a line or no newline precedes it. Example: "{a}", a
        // newline and a closing fence becomes "{a}", because the newline ends the text before the
        // fence. In "x\nfoo" followed directly by a fence, that fence sits after "foo" on the same
        // line and stays.
        if (lastBackticks != -1) {
            // 检查 ``` 后面是否只有空格或换行符
            String beforeLastBackticks = trimmed.substring(0, lastBackticks);
            String afterLastBackticks = trimmed.substring(lastBackticks + 3);
            
            // 如果 ``` 后面只有空格或换行符，则认为这是结尾标记
            if (afterLastBackticks.trim().isEmpty()) {
                // 检查 ``` 前面是否有换行符
                int lastNewLine = beforeLastBackticks.lastIndexOf('\n');
                
                // ``` 在最后一行的开头或者没有换行符，作为结尾标记移除；否则视为内容的一部分
                if (lastNewLine == -1 || lastNewLine == beforeLastBackticks.length() - 1) {
                    // Trimming the text before the fence also drops the newline that preceded it.
                    trimmed = beforeLastBackticks.trim();
                }
            }
        }
        
        return trimmed.trim();
    }

    /**
     * 合并代码编辑指令 - 智能合并方法
     * 
     * <p>自动判断合并策略，根据输入内容选择合适的合并方式</p>
     * 
     * <p><b>判断逻辑：</b></p>
     * <ol>
     *     <li>先清理输入的markdown标记</li>
     *     <li>尝试解析为JSON对象，检查是否包含mode字段</li>
     *     <li>如果mode为full_code，使用完整代码模式</li>
     *     <li>否则使用数组模式合并（支持混合编辑指令如 full_code, delete, insert, replace 等）</li>
     * </ol>
     * 
     * <p><b>支持的格式：</b></p>
     * <pre>
     * {@code
     * // 完整代码模式
     * {"mode": "full_code", "code": "..."}
     * 
     * // 编辑指令数组
     * [{"type": "replace", "old_string": "...", "new_string": "..."}]
     *  
     * // 混合编辑指令示例
     * [{"type": "delete", "old_string": "xxx"},
     *  {"type": "insert", "position": "after", "target_string": "yyy", "content": "..."}]
     * }
     * </pre>
     * 
     * @param oldContent 原始代码内容
     * @param editJson 合并内容（JSON格式，支持各种包装，如markdown）
     * @return 合并后的代码
     * @throws JsonProcessingException 如果JSON解析失败
     */
    public static String merge(String oldContent, String editJson) throws JsonProcessingException{
    	// Any exception in this attempt, whether from parsing or from casting the "code" value to
    	// String, is swallowed so that the input falls through to the list form. Errors reach the
    	// caller only from the list parse below or from applying the edits.
    	try {
    		// 先清理markdown标记
    		String cleanedJson = trimMarkdown(editJson);
    		//先尝试用fullcode模式
    		Map<String, Object> fullCodeMode = JacksonFormator.parse(cleanedJson, Map.class);
    		// Only the exact string "full_code" selects this mode, and a JSON object with another
    		// mode or none falls through to the list parse. A missing "code" keeps oldContent,
    		// whereas a full_code item inside an edit list without "code" throws.
    		if("full_code".equals(fullCodeMode.get("mode"))) {
    			String code = (String) fullCodeMode.get("code");
    			return code != null? code : oldContent;
    		}
    	}catch(Exception e) {
    		//不是完整代码模式，按编辑指令数组处理
		}
        
        // 解析为编辑指令列表
        List<Map<String, Object>> edits = JacksonFormator.parse(trimMarkdown(editJson), List.class);
        // The list was parsed from a second trimMarkdown call because cleanedJson lives only
        // inside the try block. The edits then go through the list overload, which picks line or
        // sequential mode.
        return merge(oldContent, edits);
    }

    /**
     * 合并代码编辑指令 - 主入口（含行号操作时使用行号模式，否则顺序应用）
     * 
     */    
    public static String merge(String oldContent, List<Map<String, Object>> edits)  {
        // A null or empty list returns oldContent untouched, even a null oldContent, and no edit
        // is checked.
        if (edits == null || edits.isEmpty()) {
            return oldContent;
        }

        // 检测是否包含行号模式
        boolean hasLineBasedOps = false;
        // One line-based edit anywhere switches the whole list to line mode, where replace,
        // insert, delete and replace_regex are rejected, so the two families cannot share a list.
        // An edit without a type does not trigger the switch.
        for (Map<String, Object> edit : edits) {
            String type = (String) edit.get("type");
            if ("replace_by_line".equals(type) || "insert_before_line".equals(type) || "insert_after_line".equals(type)) {
                hasLineBasedOps = true;
                break;
            }
        }

        if (hasLineBasedOps) {
            return mergeWithLineNumberedMode(oldContent, edits);
        } else {
            return mergeLegacy(oldContent, edits);
        }
    }
    
    /**
     * 行号模式合并（支持任意行范围替换）
     */
    private static String mergeWithLineNumberedMode(String pureCode, List<Map<String, Object>> edits)
            {
        // 1. 收集所有行号操作
        List<Map<String, Object>> sortedOps = new ArrayList<>();
        // This first pass checks types before anything is applied. An unknown or text-based type
        // met before the first full_code fails the whole merge. A full_code edit returns its code
        // at once, discarding line edits collected earlier and ignoring every edit after it.
        for (Map<String, Object> edit : edits) {
            String type = (String) edit.get("type");
            if (type == null) {
                throw new IllegalArgumentException("编辑指令缺少 'type' 字段: " + edit);
            }
            switch (type) {
                case "replace_by_line":
                case "insert_before_line":
                case "insert_after_line":
                    sortedOps.add(edit);
                    break;
                case "full_code":
                    return applyFullCode(pureCode, edit);
                default:
                    throw new IllegalArgumentException(
                        "在行号模式下不支持操作类型 '" + type + "'，请使用 replace_by_line / insert_before_line / insert_after_line / full_code。");
            }
        }

        if (sortedOps.isEmpty()) {
            return pureCode;
        }

        // 2. 排序：从下往上，而且按照优先级排序
        sortedOps.sort((a, b) -> {
        	int lineA = getSortKey(a);
        	int lineB = getSortKey(b);
        	// Equal keys fall back to type priority. List.sort is stable, so edits with the same
        	// key and type keep their list order.
        	if (lineA != lineB) {
        		// 按行号降序（下行号先处理）
        		return Integer.compare(lineB, lineA);
        	} else {
        		// 行号相同时，按操作类型优先级排序
        		return Integer.compare(getTypePriority(a), getTypePriority(b));
        	}
        });

        // 3. 依次应用每个操作（每次基于最新的code）
        String code = pureCode;
        // Each apply call re-splits the text produced by the previous one, so its range check
        // counts lines as they stand after the lower edits. With bottom-up order only lines below
        // the current key have moved.
        for (Map<String, Object> edit : sortedOps) {
            String type = (String) edit.get("type");
            try {
                switch (type) {
                    case "replace_by_line":
                        code = applyReplaceByLine(code, edit);
                        break;
                    case "insert_before_line":
                        code = applyInsertBeforeLine(code, edit);
                        break;
                    case "insert_after_line":
                        code = applyInsertAfterLine(code, edit);
                        break;
                    default:
                        throw new IllegalArgumentException("未处理的行号操作类型: " + type);
                }
            } catch (Exception e) {
                // Failures, range errors included, are rewrapped with a common prefix and the
                // original as cause; unlike the sequential mode, the message does not say which
                // edit failed.
                throw new IllegalArgumentException("应用行号操作失败: " + e.getMessage(), e);
            }
        }
        return code;
    }

    /**
     * 获取排序键：对于 replace_by_line 取 end_line，其他取 line，以确保从下往上处理。
     */
    private static int getSortKey(Map<String, Object> edit) {
        // replace_by_line is keyed by its last line so the whole range ranks below edits above it;
        // a missing end_line falls back to start_line. Missing or unparseable numbers give 0,
        // which sorts last, and the apply step then rejects the edit. Example: replace 4-6 gets
        // key 6 and so runs before insert_before 5.
        String type = (String) edit.get("type");
        switch (type) {
            case "replace_by_line":
                Integer end = getAsInteger(edit.get("end_line"));
                if (end == null) end = getAsInteger(edit.get("start_line"));
                return end != null ? end : 0;
            case "insert_before_line":
            case "insert_after_line":
                Integer line = getAsInteger(edit.get("line"));
                return line != null ? line : 0;
            default:
                return 0;
        }
    }
    
    /**
     * 获取操作类型优先级（用于相同行号时的排序）
     * 数值越小越先执行
     */
    private static int getTypePriority(Map<String, Object> edit) {
        // At the same key, insert_after runs first, then replace, then insert_before. insert_after
        // adds lines below line N and leaves N where it was, so a following replace ending at N
        // or insert_before on N still finds the original line N.
        String type = (String) edit.get("type");
        switch (type) {
            case "replace_by_line":
                return 1;  // 替换优先级次之（在 insert_after_line 之后，仍替换原来的行）
            case "insert_after_line":
                return 0;  // 插入在后面的优先级最高（不移动 line 及其上方的行）
            case "insert_before_line":
                return 2;  // 插入在前面的优先级最低（最后执行）
            default:
                return 3;
        }
    }

    /**
     * 计算实际行数（考虑 split 产生的空字符串）。
     * 例如 "abc\n" split 产生 ["abc", ""]，实际行数应为 1。
     */
    private static int getActualLineCount(String code, String[] lines) {
        // split with limit -1 keeps a trailing empty piece, which is not a line. Examples: "a\nb"
        // has 2 pieces and 2 lines, "a\nb\n" has 3 pieces and 2 lines, and "\n" counts as one
        // empty line. "" counts as 0, so every line edit on empty text fails its range check.
        if (code.isEmpty()) {
            return 0;
        }
        // 如果原始代码以换行符结尾，最后一个元素是空字符串，需要排除
        if (code.endsWith("\n")) {
            return lines.length - 1;
        }
        return lines.length;
    }
    /**
     * 应用 replace_by_line 操作
     */
    private static String applyReplaceByLine(String code, Map<String, Object> edit) {
        Integer startLine = getAsInteger(edit.get("start_line"));
        Integer endLine = getAsInteger(edit.get("end_line"));
        String newContent = (String) edit.get("new_content");
        if (startLine == null) {
            throw new IllegalArgumentException("replace_by_line 缺少 'start_line'");
        }
        if (endLine == null) {
            endLine = startLine;
        }
        if (newContent == null) {
            newContent = "";  // 删除指定行范围
        }

        // Splitting only on \n keeps any \r inside the line text, so CRLF text is written back
        // with its \r characters in place.
        String[] lines = code.split("\n", -1);
        int actualLineCount = getActualLineCount(code, lines);
        // Both bounds must lie within 1..line count, and end_line may not precede start_line. The
        // count comes from getActualLineCount, so a trailing newline never adds an addressable
        // line.
        if (startLine < 1 || startLine > actualLineCount) {
            throw new IllegalArgumentException("start_line 超出范围: " + startLine + "，总行数: " + actualLineCount);
        }
        if (endLine < startLine || endLine > actualLineCount) {
            throw new IllegalArgumentException("end_line 超出范围: " + endLine + "，总行数: " + actualLineCount);
        }

        StringBuilder result = new StringBuilder();
        // 前半部分（startLine 之前的行）
        for (int i = 0; i < startLine - 1; i++) {
            result.append(lines[i]).append("\n");
        }
        // 替换区
        result.append(newContent);
        // 如果后面还有行，且新内容不为空且不以换行结尾，添加换行符
        if (endLine < actualLineCount) {
            if (!newContent.isEmpty() && !newContent.endsWith("\n")) {
                result.append("\n");
            }
            // 后半部分（endLine 之后的行）
            for (int i = endLine; i < actualLineCount; i++) {
                result.append(lines[i]);
                // 除了最后一行，每行后面都加换行符
                if (i < actualLineCount - 1) {
                    result.append("\n");
                }
            }
            // 如果原始代码以换行符结尾，保持换行符
            if (code.endsWith("\n")) {
                result.append("\n");
            }
        } else {
            // endLine 是最后一行，如果原始代码以换行符结尾，保持换行符（删除或新内容已以换行结尾时不再补）
            if (code.endsWith("\n") && !newContent.isEmpty() && !newContent.endsWith("\n")) {
                result.append("\n");
            }
        }
        return result.toString();
    }

    /**
     * 应用 insert_before_line 操作
     */
    private static String applyInsertBeforeLine(String code, Map<String, Object> edit) {
        Integer line = getAsInteger(edit.get("line"));
        String content = (String) edit.get("content");
        if (line == null) {
            throw new IllegalArgumentException("insert_before_line 缺少 'line'");
        }
        if (content == null) {
            throw new IllegalArgumentException("insert_before_line 缺少 'content'");
        }

        String[] lines = code.split("\n", -1);
        int actualLineCount = getActualLineCount(code, lines);
        if (line < 1 || line > actualLineCount) {
            throw new IllegalArgumentException("line 超出范围: " + line + "，总行数: " + actualLineCount);
        }

        StringBuilder result = new StringBuilder();
        // 在 line 之前的所有行
        for (int i = 0; i < line - 1; i++) {
            result.append(lines[i]).append("\n");
        }
        // 插入 content（自动确保换行）
        result.append(content);
        if (!content.endsWith("\n")) {
            result.append("\n");
        }
        // 后半部分（从 line 开始）
        for (int i = line - 1; i < actualLineCount; i++) {
            result.append(lines[i]);
            if (i < actualLineCount - 1) {
                result.append("\n");
            }
        }
        // 如果原始代码以换行符结尾，保持换行符
        if (code.endsWith("\n")) {
            // The original trailing newline, if any, is restored after the last copied line.
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * 应用 insert_after_line 操作
     */
    private static String applyInsertAfterLine(String code, Map<String, Object> edit) {
        Integer line = getAsInteger(edit.get("line"));
        String content = (String) edit.get("content");
        if (line == null) {
            throw new IllegalArgumentException("insert_after_line 缺少 'line'");
        }
        if (content == null) {
            throw new IllegalArgumentException("insert_after_line 缺少 'content'");
        }

        String[] lines = code.split("\n", -1);
        int actualLineCount = getActualLineCount(code, lines);
        if (line < 1 || line > actualLineCount) {
            throw new IllegalArgumentException("line 超出范围: " + line + "，总行数: " + actualLineCount);
        }

        StringBuilder result = new StringBuilder();
        // 前半部分（包括 line 自身）
        for (int i = 0; i < line; i++) {
            result.append(lines[i]);
            // Each copied line, N included, is followed by a newline, as the loop index stays
            // below the line count.
            if (i < actualLineCount || !content.isEmpty()) {
                result.append("\n");
            }
        }
        // 插入 content
        result.append(content);
        if (!content.endsWith("\n")) {
            result.append("\n");
        }
        // 后半部分（从 line+1 开始）
        for (int i = line; i < actualLineCount; i++) {
            result.append(lines[i]);
            if (i < actualLineCount - 1) {
                result.append("\n");
            }
        }
        // 如果原始代码以换行符结尾，保持换行符（插在最后一行之后时，content 的换行已是结尾）
        if (code.endsWith("\n") && line < actualLineCount) {
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * 应用 full_code 类操作（直接替换整个代码）
     */
    private static String applyFullCode(String code, Map<String, Object> edit) {
        // Unlike the full_code object accepted by merge(String, String), a full_code edit without
        // "code" throws instead of keeping the old text.
        String newCode = (String) edit.get("code");
        if (newCode == null) {
            throw new IllegalArgumentException("full_code 缺少 'code'");
        }
        // 直接返回指定的完整代码，忽略原 code
        return newCode;
    }

    /**
     * 基于字符串/正则/插入/删除/全量代码的顺序合并逻辑
     */
    private static String mergeLegacy(String code, List<Map<String, Object>> edits) {
        // Each edit works on the text left by the previous one, so later edits must describe that
        // text, not the original. Any failure is rethrown with the 1-based position of the edit in
        // the list, and the results of edits that did succeed are not returned.
        for (int i = 0; i < edits.size(); i++) {
            Map<String, Object> edit = edits.get(i);
            String type = (String) edit.get("type");
            if (type == null) {
                throw new IllegalArgumentException("编辑指令缺少 'type' 字段: " + edit);
            }
            try {
            	switch (type) {
	                case "replace":
	                    code = applyReplaceSequential(code, edit);
	                    break;
	                case "insert":
	                    code = applyInsertSequential(code, edit);
	                    break;
	                case "delete":
	                    code = applyDeleteSequential(code, edit);
	                    break;
	                case "replace_regex":
	                    code = applyReplaceRegexSequential(code, edit);
	                    break;
	                case "full_code":
	                	code = applyFullCode(code, edit);
	                	break;
	                case "replace_by_line":
	                	code = applyReplaceByLine(code, edit);
	                	break;
	                case "insert_before_line":
	                	code = applyInsertBeforeLine(code, edit);
	                	break;
	                case "insert_after_line":
	                	code = applyInsertAfterLine(code, edit);
	                	break;
	                	
	                default:
	                    throw new IllegalArgumentException("不支持的编辑类型: " + type);
	            }
            	
            } catch (Exception e) {
                // 所有异常都转为 IllegalArgumentException
                throw new IllegalArgumentException("应用第 " + (i + 1) + " 个编辑指令失败: " + e.getMessage(), e);
            }
        }
        
        return code;
    }
    
    /**
     * 顺序应用替换操作
     */
    private static String applyReplaceSequential(String code, Map<String, Object> edit)  {
        // Replaces one occurrence of old_string with new_string. fuzzy defaults to false and, when
        // true, hands over to line-similarity matching. Otherwise up to three matching tiers run,
        // the later two only while ignore_leading_trailing_spaces, default true, is on. A missing,
        // zero or negative occurrence means the first.
        String oldString = (String) edit.get("old_string");
        String newString = (String) edit.get("new_string");
        Boolean fuzzy = getAsBoolean(edit.get("fuzzy"), false);
        Boolean ignoreLeadingTrailingSpaces = getAsBoolean(edit.get("ignore_leading_trailing_spaces"), true);
        Integer occurrence = getAsInteger(edit.get("occurrence"));
        
        if (oldString == null) throw new IllegalArgumentException("replace操作缺少 'old_string'");
        if (newString == null) throw new IllegalArgumentException("replace操作缺少 'new_string'");

        if (fuzzy) {
            return applyFuzzyReplaceSequential(code, oldString, newString, occurrence);
        }
        
        int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
        
        int index = -1;
        String matchedOldString = oldString;
        
        // 第一层：精准匹配原始字符串
        for (int i = 0; i < occur; i++) {
            // Each search starts one character after the previous hit, so occurrences may overlap:
            // in "aaa" the second "aa" is found at index 1.
            index = code.indexOf(matchedOldString, index + 1);
            if (index == -1) break;
        }
        
        // 第二层（可选，默认开启）：忽略左右空格，但保留中间空格
        if (index == -1 && ignoreLeadingTrailingSpaces) {
            // Tier two runs only when trimming changes old_string and leaves something. The
            // matched text is then exactly the trimmed string, so whitespace around it in code
            // stays and only the core is replaced.
            String trimmed = oldString.trim();
            if (!trimmed.equals(oldString) && !trimmed.isEmpty()) {
                // 尝试匹配trim后的字符串
                int trimmedIndex = -1;
                for (int i = 0; i < occur; i++) {
                    trimmedIndex = code.indexOf(trimmed, trimmedIndex + 1);
                    if (trimmedIndex == -1) break;
                }
                if (trimmedIndex != -1) {
                    index = trimmedIndex;
                    // 使用实际在code中匹配到的字符串
                    matchedOldString = code.substring(trimmedIndex, trimmedIndex + trimmed.length());
                }
            }
        }
        
        // 第三层：移除左侧空格后匹配
        if (index == -1 && ignoreLeadingTrailingSpaces) {
            // Tier three strips shared left indentation from old_string.
            // findMatchedStringAtPosition then measures how much of code the match spans, because
            // indentation inside code may differ from old_string, and old_string's length is the
            // fallback.
            index = findMatchWithLeftSpaceRemoval(code, oldString, occur);
            if (index != -1) {
                // 根据实际匹配位置提取code中的原始字符串
                matchedOldString = findMatchedStringAtPosition(code, index, oldString);
                // 如果findMatchedStringAtPosition返回null，回退使用原始oldString
                if (matchedOldString == null) {
                    matchedOldString = oldString;
                }
            }
        }
        
        if (index == -1) {
            // The error carries the most similar line or paragraph of code, when one scores high
            // enough, so the caller can correct old_string.
            String suggestion = findSimilarString(code, oldString);
            throw new IllegalArgumentException("未找到第 " + occur + " 个要替换的代码: \n" + oldString + (suggestion != null ? "\n\n相似的代码段:\n" + suggestion : ""));
        }

        // The splice skips matchedOldString's length, which may differ from old_string's after
        // tiers two and three.
        return code.substring(0, index) + newString + code.substring(index + matchedOldString.length());
    }
    
    /**
     * 尝试移除old_string中每行的最小左侧空格数来匹配code
     * @return 匹配位置的索引，如果无法匹配则返回-1
     */
    private static int findMatchWithLeftSpaceRemoval(String code, String oldString, int occurrence) {
        // Only space characters count as indentation, and a tab ends the count. If any line of
        // old_string, an empty one included, has no leading space, the minimum is 0 and this tier
        // gives up at once.
        String[] oldLines = oldString.split("\n", -1);
        
        // 计算每行的左侧空格数
        int[] leftSpaceCounts = new int[oldLines.length];
        for (int i = 0; i < oldLines.length; i++) {
            String line = oldLines[i];
            int cnt = 0;
            for (int j = 0; j < line.length(); j++) {
                if (line.charAt(j) == ' ') cnt++;
                else break;
            }
            leftSpaceCounts[i] = cnt;
        }
        
        // 找出最小的左侧空格数
        int minSpace = Integer.MAX_VALUE;
        for (int c : leftSpaceCounts) {
            if (c < minSpace) minSpace = c;
        }
        
        // 如果最小空格数为0，说明没有多余空格，无需处理
        if (minSpace == 0) return -1;
        
        // 从最小数开始逐级尝试移除（从大到小依次尝试）
        for (int remove = minSpace; remove >= 0; remove--) {
            // 生成去除指定数量空格后的字符串
            StringBuilder sb = new StringBuilder();
            // remove starts at the minimum, so it never exceeds a line's own count and every line
            // loses exactly remove spaces. Example: old "    if (x) {\n        y();\n    }" is
            // tried first as "if (x) {\n    y();\n}", then with 3, 2, 1 and 0 spaces removed.
            for (int i = 0; i < oldLines.length; i++) {
                String line = oldLines[i];
                int r = Math.min(remove, leftSpaceCounts[i]);
                if (r > 0 && line.length() >= r) {
                    sb.append(line.substring(r));
                } else {
                    sb.append(line);
                }
                if (i < oldLines.length - 1) sb.append("\n");
            }
            
            String adj = sb.toString();
            
            // 尝试匹配
            int idx = -1;
            int cnt;
            for (cnt = 0; cnt < occurrence; cnt++) {
                idx = code.indexOf(adj, idx + 1);
                if (idx == -1) break;
            }
            
            // cnt reaches occurrence only when that many hits were found. The first removal amount
            // that yields the requested occurrence wins.
            if (cnt == occurrence) {
                return idx;
            }
        }
        
        return -1;
    }
    
    /**
     * 根据实际匹配位置提取code中对应的原始字符串
     */
    private static String findMatchedStringAtPosition(String code, int start, String oldString) {
        // Walks code line by line from start, comparing each old_string line after trimming, and
        // returns the stretch of code covered, or null when a line does not fit. Example: code "
        // if (x) {\n    y();\n  }" matched at 0 by old "    if (x) {\n      y();\n    }" takes 11,
        // 9 and 3 characters, the whole 23-character text.
        String[] oldLines = oldString.split("\n", -1);
        
        // 从start位置开始，逐行匹配
        int pos = start;
        StringBuilder matched = new StringBuilder();
        
        for (int i = 0; i < oldLines.length; i++) {
            String oldLine = oldLines[i];
            // 找到当前行的结束位置（换行符或字符串结尾）
            String remainder = code.substring(pos);
            int nlIdx = remainder.indexOf("\n");
            String curLine = nlIdx != -1 ? remainder.substring(0, nlIdx) : remainder;
            
            // 使用trim后的oldLine进行前缀匹配
            String trimmedOld = oldLine.trim();
            String trimmedCur = curLine.trim();
            
            // A line whose trimmed text begins with the trimmed old line is taken whole, including
            // trailing text and its newline, except the last line, which is taken only up to the
            // end of the old text. An empty old line matches any line.
            if (trimmedCur.startsWith(trimmedOld)) {
                int len = nlIdx != -1 ? nlIdx + 1 : curLine.length();
                if (i == oldLines.length - 1) len = curLine.indexOf(trimmedOld) + trimmedOld.length();
                matched.append(code, pos, pos + len);
                pos += len;
            } else if (curLine.contains(trimmedOld)) {
                // old_string在当前行中，只取匹配的部分
                int matchIdx = curLine.indexOf(trimmedOld);
                matched.append(code, pos, pos + matchIdx + trimmedOld.length());
                pos += matchIdx + trimmedOld.length();
                if (nlIdx != -1) pos += 1; // 跳过换行符
            } else {
                // 无法匹配
                return null;
            }
        }
        
        return matched.toString();
    }
    
    /**
     * 应用正则替换（顺序版本）
     */
    private static String applyReplaceRegexSequential(String code, Map<String, Object> edit)  {
        // DOTALL lets . cross newlines. quoteReplacement makes $ and \ in new_string literal, so
        // group references such as $1 are not expanded. Only the occurrence-th match is replaced:
        // occurrence 2 of "foo" in "foo foo foo" with "X" gives "foo X foo".
        String regex = (String) edit.get("regex");
        String newString = (String) edit.get("new_string");
        Integer occurrence = getAsInteger(edit.get("occurrence"));
        
        if (regex == null) throw new IllegalArgumentException("replace_regex操作缺少 'regex'");
        if (newString == null) throw new IllegalArgumentException("replace_regex操作缺少 'new_string'");

        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer(code.length());
        int cnt = 0;
        int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
        boolean found = false;
        while (m.find()) {
            cnt++;
            if (cnt == occur) {
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(newString));
                found = true;
                break;  // 找到后停止查找
            }
        }
        if (!found) {
            throw new IllegalArgumentException("未找到第 " + occur + " 个匹配正则表达式的代码: " + regex);
        }
        // 将剩余部分追加到 StringBuffer 中
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * 模糊匹配替换（顺序版本，按行替换）
     */
    private static String applyFuzzyReplaceSequential(String code, String oldString, String newString, Integer occurrence)  {
        // Compares old_string with each single line after collapsing whitespace. The occurrence-th
        // line scoring above 60 is replaced whole by new_string, which may span several lines. A
        // multi-line old_string is still compared with one line at a time, and the -1 split with
        // the join keeps a trailing newline.
        String normalizedOld = normalizeWhitespace(oldString);
        String[] lines = code.split("\n", -1);  // 保留原始格式
        int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
        int cnt = 0;

        for (int i = 0; i < lines.length; i++) {
            String normalizedLine = normalizeWhitespace(lines[i]);
            if (calculateSimilarity(normalizedOld, normalizedLine) > 60) {
                cnt++;
                if (cnt == occur) {
                    // 直接用新内容替换该行
                    lines[i] = newString;
                    return String.join("\n", lines);
                }
            }
        }
        throw new IllegalArgumentException("模糊匹配未找到第 " + occur + " 个相似的代码: \n" + oldString);
    }
    
    /**
     * 顺序应用插入操作
     */
    private static String applyInsertSequential(String code, Map<String, Object> edit)  {
        // Inserts content at the start or end of the text, or before or after the occurrence-th
        // match of regex or target_string, with one newline between content and its neighbour.
        // Example: in "a\nb", before "b" with "X" gives "a\nX\nb", and after "a" with "X" gives
        // the same.
        String position = (String) edit.get("position");
        String targetString = (String) edit.get("target_string");
        String content = (String) edit.get("content");
        String regex = (String) edit.get("regex");
        Boolean ignoreLeadingTrailingSpaces = getAsBoolean(edit.get("ignore_leading_trailing_spaces"), true);
        Integer occurrence = getAsInteger(edit.get("occurrence"));
        
        if (position == null) throw new IllegalArgumentException("insert操作缺少 'position'");
        if (content == null) throw new IllegalArgumentException("insert操作缺少 'content'");

        // 处理 start/end 位置插入
        if ("start".equals(position)) {
            // start and end need no target. Content is joined to the existing text with one
            // newline, or returned alone for empty text: end on "a" with "X" gives "a\nX".
            return content + (code.isEmpty() ? "" : "\n" + code);
        }
        if ("end".equals(position)) {
            return code.isEmpty() ? content : code + "\n" + content;
        }

        // 查找目标位置（before/after）
        int targetIndex = -1;
        int targetLength = 0;
        
        // A regex, when given, takes precedence over target_string; DOTALL lets it span lines, and
        // occurrence picks the n-th match.
        if (regex != null) {
            // 正则匹配
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            Matcher m = p.matcher(code);
            int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
            int cnt = 0;
            while (m.find()) {
                cnt++;
                if (cnt == occur) {
                    targetIndex = m.start();
                    targetLength = m.end() - m.start();
                    break;
                }
            }
        } else if (targetString != null) {
            // 字符串匹配（支持 ignore_leading_trailing_spaces）
            int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
            // 实际匹配到的长度
            int matchedLength = targetString.length();
            
            // 第一层：精准匹配原始字符串
            int idx = -1;
            for (int i = 0; i < occur; i++) {
                idx = code.indexOf(targetString, idx + 1);
                if (idx == -1) break;
            }
            
            // 第二层：trim后匹配
            if (idx == -1 && ignoreLeadingTrailingSpaces) {
                String trimmed = targetString.trim();
                if (!trimmed.equals(targetString) && !trimmed.isEmpty()) {
                    idx = -1;
                    for (int i = 0; i < occur; i++) {
                        idx = code.indexOf(trimmed, idx + 1);
                        if (idx == -1) break;
                    }
                    if (idx != -1) {
                        matchedLength = trimmed.length();
                    }
                }
            }
            
            // 第三层：移除左侧空格后匹配
            if (idx == -1 && ignoreLeadingTrailingSpaces) {
                idx = findMatchWithLeftSpaceRemoval(code, targetString, occur);
                if (idx != -1) {
                    // When the matched span cannot be measured, the length of target_string is
                    // used as is.
                    String matchedString = findMatchedStringAtPosition(code, idx, targetString);
                    if (matchedString != null) {
                        matchedLength = matchedString.length();
                    }
                }
            }
            
            if (idx == -1) {
                throw new IllegalArgumentException("未找到第 " + occur + " 个参照代码: \n" + targetString);
            }
            targetIndex = idx;
            targetLength = matchedLength;
        } else {
            throw new IllegalArgumentException("insert操作需要 'target_string' 或 'regex'");
        }

        // 根据 position 插入
        if ("before".equals(position)) {
            // 在目标之前插入：自动确保换行
            return code.substring(0, targetIndex) + content + "\n" + code.substring(targetIndex);
        } else if ("after".equals(position)) {
            // 在目标之后插入：自动确保换行
            return code.substring(0, targetIndex + targetLength) + "\n" + content + code.substring(targetIndex + targetLength);
        } else {
            // Position values other than start, end, before and after fail only here, after the
            // target was found. A bad position with a missing target therefore reports the missing
            // target.
            throw new IllegalArgumentException("不支持的 position: " + position);
        }
    }
    
    /**
     * 顺序应用删除操作
     */
    private static String applyDeleteSequential(String code, Map<String, Object> edit)  {
        // Deletes the occurrence-th match of regex, which wins when both keys are given, or of
        // old_string through the same three tiers as replace. Only the match is removed, so the
        // newline ending a removed line stays unless old_string included it. Afterwards every run
        // of three or more newlines in the whole text, not just near the deletion, collapses to
        // two.
        String oldString = (String) edit.get("old_string");
        String regex = (String) edit.get("regex");
        Boolean ignoreLeadingTrailingSpaces = getAsBoolean(edit.get("ignore_leading_trailing_spaces"), true);
        Integer occurrence = getAsInteger(edit.get("occurrence"));
        
        if (oldString == null && regex == null) {
            throw new IllegalArgumentException("delete操作缺少 'old_string' 或 'regex'");
        }

        // 用于存储找到的目标位置和长度
        int targetIndex = -1;
        int targetLength = 0;

        if (regex != null) {
            // 正则匹配
            Pattern p = Pattern.compile(regex, Pattern.DOTALL);
            Matcher m = p.matcher(code);
            int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
            int cnt = 0;
            while (m.find()) {
                cnt++;
                if (cnt == occur) {
                    targetIndex = m.start();
                    targetLength = m.end() - m.start();
                    break;
                }
            }
        } else {
            // 字符串匹配（支持 ignore_leading_trailing_spaces 功能）
            int occur = (occurrence != null && occurrence > 0) ? occurrence : 1;
            
            // 第一层：精准匹配原始字符串
            int idx = -1;
            for (int i = 0; i < occur; i++) {
                idx = code.indexOf(oldString, idx + 1);
                if (idx == -1) break;
            }
            
            // 第二层（可选，默认开启）：trim后匹配
            if (idx == -1 && ignoreLeadingTrailingSpaces) {
                String trimmed = oldString.trim();
                if (!trimmed.equals(oldString) && !trimmed.isEmpty()) {
                    // 尝试匹配
                    idx = -1;
                    for (int i = 0; i < occur; i++) {
                        idx = code.indexOf(trimmed, idx + 1);
                        if (idx == -1) break;
                    }
                    if (idx != -1) {
                        // 使用trim后的字符串长度作为删除长度
                        targetLength = trimmed.length();
                    }
                }
            }
            
            // 第三层（如果第二层失败）：移除左侧空格后匹配
            if (idx == -1 && ignoreLeadingTrailingSpaces) {
                idx = findMatchWithLeftSpaceRemoval(code, oldString, occur);
                if (idx != -1) {
                    // 找到了匹配位置，需要确定匹配的code部分的实际长度
                    String matchedString = findMatchedStringAtPosition(code, idx, oldString);
                    // If the matched span cannot be measured, old_string's own length is deleted
                    // from idx.
                    targetLength = matchedString != null ? matchedString.length() : oldString.length();
                }
            }
            
            if (idx == -1) {
                throw new IllegalArgumentException("未找到第 " + occur + " 个要删除的代码: \n" + oldString);
            }
            targetIndex = idx;
            // targetLength is still 0 after an exact first-tier match, so the length of old_string
            // is used.
            if (targetLength == 0) {
                targetLength = oldString.length();
            }
        }

        // 执行删除
        String result = code.substring(0, targetIndex) + code.substring(targetIndex + targetLength);
        
        // 清理多余的空行（将连续的3个或更多换行符替换为2个）
        return cleanupEmptyLines(result);
    }
    
    /**
     * 清理多余的空行
     * 将连续的3个或更多换行符替换为2个换行符（保留一个空行）
     */
    private static String cleanupEmptyLines(String code) {
        // 匹配3个或更多连续的换行符，替换为2个换行符
        return code.replaceAll("\\n{3,}", "\n\n");
    }

    /**
     * Collapses every run of whitespace, newlines and tabs included, to one space and trims, so "a
     * \n\t b" becomes "a b"; null gives an empty string.
     */
    private static String normalizeWhitespace(String s) {
        if (s == null) return "";
        return s.replaceAll("\\s+", " ").trim();
    }

    /**
     * Scores 0..100 as distinct shared characters over distinct characters in either string,
     * ignoring order and repetition: "ab" and "ba" score 100, "ab" and "ac" score 33. Equal
     * strings, two empty ones included, return 100 before the division, so the union is never
     * empty there.
     */
    private static int calculateSimilarity(String s1, String s2) {
        if (s1 == null || s2 == null) return 0;
        if (s1.equals(s2)) return 100;

        Set<Character> set1 = new HashSet<>();
        Set<Character> set2 = new HashSet<>();
        for (char c : s1.toCharArray()) set1.add(c);
        for (char c : s2.toCharArray()) set2.add(c);

        Set<Character> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        Set<Character> union = new HashSet<>(set1);
        union.addAll(set2);

        return (int) ((double) intersection.size() / union.size() * 100);
    }

    /**
     * Looks for the best single line scoring above 50. Only if none qualifies does it look for the
     * best blank-line-separated block scoring above 40, cut to 200 characters plus "...". Ties
     * keep the earlier candidate because a score must strictly beat the best, and null means
     * nothing qualified.
     */
    private static String findSimilarString(String code, String target) {
        String normalizedTarget = normalizeWhitespace(target);
        String bestMatch = null;
        int bestScore = 0;

        String[] lines = code.split("\n");
        for (String line : lines) {
            int score = calculateSimilarity(normalizedTarget, normalizeWhitespace(line));
            if (score > bestScore && score > 50) {
                bestScore = score;
                bestMatch = line;
            }
        }

        // 如果按行找不到，尝试按块
        if (bestMatch == null) {
            String[] blocks = code.split("\n\n");
            for (String block : blocks) {
                int score = calculateSimilarity(normalizedTarget, normalizeWhitespace(block));
                if (score > bestScore && score > 40) {
                    bestScore = score;
                    bestMatch = block.length() > 200 ? block.substring(0, 200) + "..." : block;
                }
            }
        }

        return bestMatch;
    }

    /**
     * JSON numbers arrive as Number instances and are truncated, so 2.9 gives 2. Other values are
     * parsed as decimal text: "3" gives 3, while " 3" or "abc" give null, which callers treat as
     * absent.
     */
    private static Integer getAsInteger(Object value) {
        if (value == null) return null;
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so only text equal to "true", ignoring
     * case, gives true; "yes" or 1 give false, and null gives the default.
     */
    private static Boolean getAsBoolean(Object value, Boolean defaultValue) {
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(value.toString());
    }

    // ==================== 快捷 API（便捷封装） ====================
    /**
     * 快速替换
     */
    public static String quickReplace(String oldContent, String oldString, String newString) {
        // The text helpers each build one edit map and go through merge(String, List), so matching
        // tiers, defaults and IllegalArgumentException failures are those of the sequential path.
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "replace");
        edit.put("old_string", oldString);
        edit.put("new_string", newString);
        return merge(oldContent, Collections.singletonList(edit));
    }
    
    /**
     * 快速替换第N个
     */
    public static String quickReplace(String oldContent, String oldString, String newString, int occurrence) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "replace");
        edit.put("old_string", oldString);
        edit.put("new_string", newString);
        // An occurrence of 0 or below falls back to the first match.
        edit.put("occurrence", occurrence);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 快速替换正则
     */
    public static String quickReplaceRegex(String oldContent, String regex, String newString) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "replace_regex");
        edit.put("regex", regex);
        edit.put("new_string", newString);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 快速在目标字符串后插入
     */
    public static String quickInsertAfter(String oldContent, String targetString, String content) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "insert");
        edit.put("position", "after");
        edit.put("target_string", targetString);
        edit.put("content", content);
        return merge(oldContent, Collections.singletonList(edit));
    }
    
    /**
     * 快速在目标字符串前插入
     */
    public static String quickInsertBefore(String oldContent, String targetString, String content) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "insert");
        edit.put("position", "before");
        edit.put("target_string", targetString);
        edit.put("content", content);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 快速删除
     */
    public static String quickDelete(String oldContent, String oldString) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "delete");
        edit.put("old_string", oldString);
        return merge(oldContent, Collections.singletonList(edit));
    }
    
    /**
     * 快速删除第N个
     */
    public static String quickDelete(String oldContent, String oldString, int occurrence) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "delete");
        edit.put("old_string", oldString);
        edit.put("occurrence", occurrence);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 快速删除正则
     */
    public static String quickDeleteRegex(String oldContent, String regex) {
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "delete");
        edit.put("regex", regex);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 快速全量代码
     */
    public static String quickFullCode(String newContent) {
        // Returns its argument as is, without going through merge.
        return newContent;  // 直接返回新代码
    }
    
    /**
     * 快速替换特定行（按行号）
     * 
     * @param oldContent 原始代码
     * @param startLine 起始行号（1-based）
     * @param endLine 结束行号（1-based）
     * @param newContent 新内容
     * @return 修改后的代码
     */
    public static String quickReplaceByLine(String oldContent, int startLine, int endLine, String newContent) {
        // A single replace_by_line edit routes through line mode. Both bounds are 1-based and
        // inclusive, and a null newContent deletes the range.
        Map<String, Object> edit = new HashMap<>();
        edit.put("type", "replace_by_line");
        edit.put("start_line", startLine);
        edit.put("end_line", endLine);
        edit.put("new_content", newContent);
        return merge(oldContent, Collections.singletonList(edit));
    }

    /**
     * 为代码添加行号（用于LLM理解上下文）
     *
     * @param code 原始代码
     * @return 带行号的代码
     */
    public static String addLineNumbers(String code){
        // Numbers are 1-based like the line operations and are right-aligned to the width of the
        // largest number, so with 10 lines, line 1 reads " 1: ". The empty piece after a trailing
        // newline is not numbered, so "a\n" becomes "1: a\n".
        if (code == null || code.isEmpty()) return "";
        String[] lines = code.split("\n", -1);
        int lineCount = getActualLineCount(code, lines);
        StringBuilder sb = new StringBuilder();
        int width = String.valueOf(lineCount).length(); // 自适应宽度
        for (int i = 0; i < lineCount; i++) {
            sb.append(String.format("%"+width+"d", (i+1))).append(": ").append(lines[i]);
            // Comparing against the piece count, not the line count, puts a newline after the last
            // numbered line only when the text ended with one.
            if (i < lines.length - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * 校验合并指令的合法性（不返回合并结果）
     * @param oldContent 原始代码
     * @param edits 编辑指令列表
     * @return ValidationResult 对象，包含是否合法、错误信息
     */
    public static ValidationResult validate(String oldContent, List<Map<String, Object>> edits){
        // Runs a complete merge and discards the result, so validation costs as much as merging.
        // Any Exception, not only IllegalArgumentException, becomes a failure carrying its
        // message, which can be null for exceptions created without one.
        try {
            merge(oldContent, edits);
            return ValidationResult.success();
        } catch (Exception e) {
            return ValidationResult.failure(e.getMessage());
        }
    }
    
    /**
     * Immutable outcome of validate, created only through success() and failure(); success leaves
     * errorMessage null.
     */
    public static class ValidationResult {
        private final boolean valid;
        private final String errorMessage;
        private ValidationResult(boolean valid, String msg) {
            this.valid = valid;
            this.errorMessage = msg;
        }
        public static ValidationResult success() { return new ValidationResult(true, null); }
        public static ValidationResult failure(String msg) { return new ValidationResult(false, msg); }
        public boolean isValid() { return valid; }
        public String getErrorMessage() { return errorMessage; }
    }

}
