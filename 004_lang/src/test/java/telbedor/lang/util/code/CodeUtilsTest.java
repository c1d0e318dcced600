package telbedor.lang.util.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class CodeUtilsTest {

	@Test
	public void mergesFencedEditsFromModelReply() throws Exception {
		String reply = "##RESPONSE##: ```json\n"
			+ "[{\"type\":\"replace\",\"old_string\":\"  int a = 1;\",\"new_string\":\"int a = 2;\"},"
			+ "{\"type\":\"insert\",\"position\":\"after\",\"target_string\":\"int a = 2;\",\"content\":\"int b = 3;\"}]\n```";
		assertEquals("class A {\nint a = 2;\nint b = 3;\n}\n", CodeUtils.merge("class A {\nint a = 1;\n}\n", reply));
		assertEquals("{\"mode\":\"full_code\"}", CodeUtils.trimMarkdown("```json\n{\"mode\":\"full_code\"}\n```"));
	}

	@Test
	public void lineEditsOnLastLineKeepOneTrailingNewline() {
		assertEquals("", CodeUtils.trimMarkdown("##RESPONSE##:"));
		assertEquals("a\nb\nX\n", CodeUtils.merge("a\nb\n", List.of(Map.of("type", "insert_after_line", "line", 2, "content", "X"))));
		assertEquals("a\n", CodeUtils.quickReplaceByLine("a\nb\n", 2, 2, ""));
		assertEquals("a\nX\n", CodeUtils.quickReplaceByLine("a\nb\n", 2, 2, "X\n"));
		assertEquals("a\nX\nb\nc\n", CodeUtils.merge("a\nb\nc\n", List.of(Map.of("type", "insert_after_line", "line", 1, "content", "X"))));
	}

	@Test
	public void editsKeepTheRequestedLinesAndText() {
		assertEquals("a\nX\nY\nZ\nc\n", CodeUtils.merge("a\nb\nc\n", List.of(
			Map.of("type", "replace_by_line", "start_line", 2, "end_line", 2, "new_content", "X\nY"),
			Map.of("type", "insert_after_line", "line", 2, "content", "Z"))));
		assertEquals("class A {\n    int c = 2;\n}\n", CodeUtils.merge("class A {\n    int a = 1;\n    int b = 2;\n}\n",
			List.of(Map.of("type", "replace", "old_string", "        int a = 1;\n        int b", "new_string", "    int c"))));
	}
}
