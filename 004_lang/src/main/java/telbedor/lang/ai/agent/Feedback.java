/*
 * Holds one feedback entry with final fields for its name, content and time.
 */
package telbedor.lang.ai.agent;

import java.util.Date;

/**
 * 反馈信息，由Agent.addFeedback创建并按添加的顺序保存在Agent中。
 */
public class Feedback {
	public final String name;
	public final Object content;
	public final Date time;
	
	public Feedback(String name, Object content, Date time) {
		this.name = name;
		this.content = content;
		this.time = time;
	}
}
