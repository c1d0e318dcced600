/*
 * Carries data along a chain of handlers. Each handler overwrites the source, output name and data
 * through addEventData before dispatching. copy takes a snapshot of those three fields for
 * asynchronous use.
 */
package telbedor.lang.event;

/**
 * 在事件处理器之间传递的事件，保存当前的数据、输出它的处理器和输出的名称。
 */
public class Event {
	/** 最后输出数据的处理器 */
	Object source;
	/** 当前数据所在的输出，下一个处理器由它决定 */
	String outputName;
	Object data;
	
	public Event(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public String getOutputName() {
		return outputName;
	}
	
	/**
	 * 设置处理器的输出，下一次分发使用这里的输出名称和数据。
	 */
	public void addEventData(Object sourceHandler, String outputName, Object data) {
		this.source = sourceHandler;
		this.outputName = outputName;
		this.data = data;
	}
	
	/**
	 * 复制一个事件，用于异步的分发，之后对原事件的修改不影响副本。
	 */
	public Event copy() {
		Event event = new Event(data);
		event.source = source;
		event.outputName = outputName;
		return event;
	}
}
