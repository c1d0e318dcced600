/*
 * Runs the tool calls produced by one chat response and, once every call counts as done, notifies
 * the chat service's listeners and sends the same request again so the model sees the tool
 * results. Callbacks are registered with addToolCallback before execute, which runs each tool in
 * the shared action context and stores a result or a structured failure text on its callback.
 * Completion is checked in checkAllFinished. That check is reached through onToolCallFinished, and
 * also at the end of execute when some calls already had results. The completed flag limits the
 * follow-up to a single run, and stop blocks it. If the request was stopped or aborted, the
 * callbacks are marked canceled and the interrupted session is saved instead of re-sent.
 */
package telbedor.lang.ai.chat;

import java.util.ArrayList;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.util.ExceptionUtil;

import telbedor.lang.executor.Executor;
import telbedor.lang.util.JacksonFormator;

public class ToolExecutor {
	private static final String TAG = "telbedor.lang.ai.chat.ToolExecutor";
	/**
	 * Insertion order is the order in which tools run and in which tool-executed events are fired.
	 */
	private List<ToolCallback> toolCallbackList = new ArrayList<ToolCallback>();
	ChatRequest request;
	ChatResponse response;
	/**
	 * Set only by stop(); once true, checkAllFinished never fires events or a follow-up request.
	 */
	boolean stop = false;
	/**
	 * Guards against a second follow-up when several finish notifications arrive after all calls
	 * are done.
	 */
	boolean completed = false;
	ActionContext actionContext;
	/** 产生这些工具调用的请求方式，后续请求以同样的方式发送 */
	boolean stream = true;
	/**
	 * Consulted only when stream is false; with both false the follow-up uses the blocking
	 * request.
	 */
	boolean async = false;
	
	public ToolExecutor(ChatRequest request, ChatResponse response, ActionContext actionContext) {
		this.request = request;
		this.response = response;
		this.actionContext = actionContext;
	}

	
	/**
	 * The flag is set before canceling, so any completion check that runs afterward returns
	 * immediately.
	 */
	public void stop() {
		this.stop = true;
		for(ToolCallback toolCallback : toolCallbackList) {
			toolCallback.cancel();
		}
	}

	/**
	 * 增加一个新的Tool Call
	 */
	void addToolCallback(ToolCallback toolCallback) {
		toolCallbackList.add(toolCallback);
	}
	
	/**
	 * 当一个ToolCall进行完成事调用，检查整个流程是否完毕，没有完毕不做其它处理，完毕后调用后续处理。
	 */
	void onToolCallFinished(ToolCallback toolCallback) {
		// The callback argument is not used; the check re-scans the whole list.
		checkAllFinished();
	}
	
	/**
	 * 检查整个流程否完毕，没有完毕不做其它处理，完毕后调用后续处理。
	 */
	void checkAllFinished() {
		if(stop) return;
		if(completed) return;
		
		// An empty list skips this loop and counts as complete at once.
		for(ToolCallback toolCallback : toolCallbackList) {
			if(!isFinished(toolCallback)) {
				return;
			}
		}
		
		// Marked before listeners and the follow-up run, so a completion check that re-enters
		// during them stops at the guard above.
		completed = true;

		AbstractChatService abstractChatService = (AbstractChatService) request.getChatService();
		// Listeners are the outer loop, so each listener gets every tool event before the next
		// one; a failing event is logged and the rest still fire.
		for(ChatListener listener : abstractChatService.listenerList) {
			for(ToolCallback toolCallback : toolCallbackList) {
				try {
					ChatMessage toolMessage = toolCallback.getToolMessage();
					listener.onToolCallExecuted(abstractChatService, request, response, toolCallback.toolCall, toolMessage);
				}catch (Exception e) {
					Executor.warn(TAG, "fire tool call executed event exception", e);
				}
			}
		}

		//Tool执行完成后发送请求消息
		if(!request.getStop() && !request.isAborted()) {
			// Follow-up mode priority is stream, then async, then the blocking request.
			if(stream) {
				request.getChatService().requestStream(request);
			}else if(async) {
				request.getChatService().requestAsync(request);
			}else {
				request.getChatService().request(request);
			}
		}else{
			//请求已中断：把所有工具标记为已取消，并保存中断的会话
			for(ToolCallback toolCallback : toolCallbackList) {
				// Marks every callback canceled so isFinished treats the whole batch as done.
				toolCallback.canceled = true;
			}
			try {
				ChatService chatService = request.getChatService();
				// saveOnInterrupt exists only on AbstractChatService; any failure here is logged
				// and not rethrown.
				if(chatService instanceof AbstractChatService) {
					((AbstractChatService)chatService).saveOnInterrupt(request, response);
				}
			}catch (Throwable e) {
				Executor.warn(TAG, "保存中断会话失败", e);
			}
		}
	}
	
	/**
	 * A callback counts as done if it is null, flagged finished or canceled, has no tool call, or
	 * its tool call already reports a result.
	 */
	private boolean isFinished(ToolCallback toolCallback) {
		if(toolCallback == null) return true;
		if(toolCallback.finished || toolCallback.canceled) return true;
		//工具调用已有结果时直接视为完成
		return toolCallback.toolCall == null || toolCallback.toolCall.isHasResult();
	}

	/**
	 * Stricter than isFinished: only the finished flag counts, so canceled callbacks make this
	 * false. An empty list gives true.
	 */
	public boolean isAllFinished() {
		boolean ok = true;
		for(ToolCallback callback : toolCallbackList) {
			ok &= callback.finished; 
		}
		return ok;
	}
	
	public void execute() {
		// Placed in the top scope so every tool run in this batch can read the originating request
		// and response.
		actionContext.peek().put("request", request);
		actionContext.peek().put("response", response);
		boolean skippedAny = false;
		for(ToolCallback toolCallback : toolCallbackList) {
			ToolCall toolCall = toolCallback.toolCall;
			//已有结果的工具调用：跳过执行，直接标记完成
			if(toolCall.getResult() != null) {
				toolCallback.finished = true;
				// Remembers that at least one call needs no finish notification, so completion
				// must be checked here.
				skippedAny = true;
				continue;
			}
			try {
				actionContext.peek().put("tool", toolCall);
				actionContext.peek().put("function", toolCall.getFunction());
				actionContext.peek().put("callback", toolCallback);
				actionContext.peek().put("toolExecutor", this);
				//向工具暴露发起本次请求的 owner
				Object owner = null;
				// Any failure to read the owner is treated as having no owner.
				try { owner = request.getOwner(); } catch (Throwable t) { /* ignore */ }
				if(owner != null) {
					actionContext.peek().put("agentOwner", owner);
					if(owner instanceof org.xmeta.Thing) {
						org.xmeta.Thing ownerThing = (org.xmeta.Thing) owner;
						actionContext.peek().put("agentThing", ownerThing);
						//同时给出 owner 事物的路径
						try { actionContext.peek().put("agentPersonPath", ownerThing.getMetadata().getPath()); } catch (Throwable t) { /* ignore */ }
						//同时给出对应的 ChatAgent
						try { actionContext.peek().put("agent", telbedor.lang.ai.app.ChatAgent.getChatAgent(ownerThing)); } catch (Throwable t) { /* ignore */ }
					}
				}
				// Duration is measured only for successful runs; failures are recorded with a cost
				// of 0.
				long t0 = System.currentTimeMillis();
				Object result = toolCall.execute(actionContext);
				recordSkillUsage(toolCall, true, System.currentTimeMillis() - t0, null);
				// Non-string results are serialized to JSON. A null result from an async callback
				// is left unset, because its result is expected to arrive later.
				if(result != null) {
					if(result instanceof String)
						toolCallback.setResult((String)result);
					else
						toolCallback.setResult(JacksonFormator.formatObject(result, true));
				}else if(!toolCallback.isAsync())
					//同步调用无返回值：给一个非空占位结果
					toolCallback.setResult("工具已执行，无返回值。");
			} catch (Exception e) {
				// One level of cause is unwrapped below, so the category reflects the underlying
				// error rather than a wrapper.
				Executor.info(TAG, "execute tool " + toolCall.function.name + " exception", e);
				//有 cause 时取 cause，再结构化包装
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				toolCallback.setResult(formatFailure(toolCall, cause));
				recordSkillUsage(toolCall, false, 0, e);
			}
		}
		//有跳过执行的工具时，检查是否已全部完成
		if(skippedAny) checkAllFinished();
	}
	
	/** 若被调用工具是 Skill，回写一次使用结果（失败不影响工具调用本身） */
	private void recordSkillUsage(ToolCall toolCall, boolean ok, long costMs, Throwable error) {
		// Errors anywhere in recording are caught and only logged at debug level, so usage
		// tracking cannot fail the tool call.
		try {
			if(toolCall == null) return;
			org.xmeta.Thing toolThing = toolCall.getToolThing();
			if(toolThing == null) return;
			//只对 Skill 生效：其子节点中存在 Verify
			boolean isSkill = false;
			// A tool counts as a skill when any of its children is named Verify.
			List<org.xmeta.Thing> childs = toolThing.getChilds();
			if(childs != null) {
				for(org.xmeta.Thing child : childs) {
					if(child != null && "Verify".equals(child.getMetadata().getName())) { isSkill = true; break; }
				}
			}
			if(!isSkill) return;
			// If the SkillTools thing cannot be found, nothing is recorded.
			org.xmeta.Thing skillTools = org.xmeta.World.getInstance().getThing("telbedor.apprentice.SkillTools");
			if(skillTools == null) return;
			// A fresh context keeps recordUsage from seeing or changing the tool's own variables.
			ActionContext ac = new ActionContext();
			ac.put("skill", toolThing);
			ac.put("ok", ok);
			ac.put("costMs", costMs);
			if(error != null) ac.put("error", error.toString());
			skillTools.doAction("recordUsage", ac);
		}catch (Throwable e) {
			//记录失败不中断工具调用
			Executor.debug(TAG, "记录技能使用失败: " + e.toString());
		}
	}

	/**
	 * 把工具执行异常包装成结构化的反馈（类别、意思、下一步、原始错误和堆栈），回给 LLM 使用。
	 */
	private String formatFailure(ToolCall toolCall, Throwable e) {
		// Falls back to "?" when the function or its name is missing or reading it throws.
		String toolName = "?";
		try { if(toolCall != null && toolCall.getFunction() != null && toolCall.getFunction().name != null) toolName = toolCall.getFunction().name; } catch (Exception ignored) {}
		String cls = e.getClass().getName();
		String msg = e.getMessage();
		String simple = e.getClass().getSimpleName();
		// With no message, lower is empty, so the return/null check below cannot match.
		String lower = msg == null ? "" : msg.toLowerCase();

		String category, meaning, nextStep;
		// Categories are tested in order and the first match wins. Most matches use the exact
		// class name, so subclasses do not inherit a category. For example, NumberFormatException
		// extends IllegalArgumentException, but it fails this exact-name test and lands in the
		// data-format branch.
		if (cls.equals("groovy.lang.MissingMethodException") || cls.equals("groovy.lang.MissingPropertyException")
				|| cls.endsWith("GroovyCastException") || cls.equals("java.lang.IllegalArgumentException")
				|| cls.equals("java.lang.ClassCastException")) {
			category = "参数 / 调用方式不对";
			meaning = "工具被调用时给的参数不对（名字、类型、必填项、或方法本身用错了）。";
			nextStep = "改参数，不要改工具内部的逻辑。把参数名、类型、必填项对一遍再试。";
		} else if (cls.equals("java.io.FileNotFoundException") || cls.equals("java.nio.file.NoSuchFileException")
				|| cls.equals("java.net.ConnectException") || cls.equals("java.net.SocketTimeoutException")
				|| cls.equals("java.net.UnknownHostException") || cls.endsWith("AccessDeniedException")) {
			category = "环境问题（文件 / 网络 / 权限）";
			meaning = "工具本身可能没错，是它要用的东西不在那儿或拿不到。";
			nextStep = "先去确认路径存在、服务可达、权限足够。确认前不要反复重试——那是撞同一面墙。";
		} else if (cls.startsWith("com.fasterxml.jackson.") || cls.equals("java.lang.NumberFormatException")
				|| cls.equals("java.time.format.DateTimeParseException")) {
			category = "数据格式不对";
			meaning = "输入的数据本身不合要求（不是合法 JSON、不是数字、日期格式不对）。";
			nextStep = "先看一眼实际数据长什么样，再决定是修数据还是改解析方式。改代码前先看数据。";
		} else if (cls.equals("java.lang.NullPointerException") || cls.equals("java.lang.IndexOutOfBoundsException")
				|| cls.equals("java.lang.StackOverflowError") || cls.equals("java.lang.ArithmeticException")) {
			category = "代码本身有问题";
			meaning = "换成别的参数也大概率还是会错——这是实现的缺陷。";
			nextStep = "不要靠换参数重试。要么修正实现（重新 learn_skill 覆盖），要么换一种做法。";
		} else if (lower.contains("return") && lower.contains("null")) {
			category = "返回值不对";
			meaning = "执行完了，但没拿到预期的结果。";
			nextStep = "看看工具要求返回什么、实际返回了什么。";
		} else {
			category = "未归类";
			meaning = "没认出来是哪一类。";
			nextStep = "先看原始堆栈判断，别默认它只是\u201c偶然失败\u201d。";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("工具执行失败（").append(toolName).append("）\n");
		sb.append("【类别】").append(category).append("\n");
		sb.append("【意思】").append(meaning).append("\n");
		sb.append("【下一步】").append(nextStep).append("\n");
		sb.append("【原始错误】").append(simple);
		// The message is capped at 500 characters plus "...": an 800-character message keeps its
		// first 500.
		if (msg != null) sb.append(": ").append(msg.length() > 500 ? msg.substring(0, 500) + "..." : msg);
		//附上完整堆栈
		sb.append("\n【堆栈】").append(ExceptionUtil.toString(e));
		return sb.toString();
	}
}
