/*
 * Looks up chat service things under the configuration thing at CONFIG_PATH and creates a
 * ChatService through the chosen thing's create action. The group is the child named by type, or
 * Default when type is null or empty. Inside the group the service is the child named by name, or
 * else the group's first child.
 */
package telbedor.lang.ai.chat;

import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;
import org.xmeta.World;

/**
 * 默认聊天服务的配置是事物_local.telbedor.config.DefaultChatService，它的子节点按类型分组，
 * 分组的子节点是聊天服务，比如_local.telbedor.config.DefaultChatService/@Default/@DeepSeek-default。
 */
public class ChatServiceUtil {
	public static final String CONFIG_PATH = "_local.telbedor.config.DefaultChatService";
	/** 没有指定类型时使用的分组 */
	public static final String DEFAULT_TYPE = "Default";
	
	/**
	 * 默认的聊天服务事物：Default分组中的第一个聊天服务，没有配置时返回null。
	 */
	public static Thing getDefaultChatService() {
		return getChatServiceThing(null, null);
	}
	
	/**
	 * 按名称和类型创建聊天服务，名称为空时取该类型的第一个，类型为空时是Default，没有配置时返回null。
	 */
	public static ChatService getDefaultChatService(String name, String type, ActionContext actionContext) {
		Thing chatServiceThing = getChatServiceThing(name, type);
		if(chatServiceThing == null) {
			return null;
		}
		return (ChatService) chatServiceThing.doAction("create", actionContext);
	}
	
	/**
	 * Returns null at each missing level: no config thing, no group child, or an empty group when
	 * no name is given. With a name, the group's getThing result is returned as it is.
	 */
	private static Thing getChatServiceThing(String name, String type) {
		Thing config = World.getInstance().getThing(CONFIG_PATH);
		if(config == null) {
			return null;
		}
		Thing group = config.getThing(type == null || type.isEmpty() ? DEFAULT_TYPE : type);
		if(group == null) {
			return null;
		}
		if(name != null && !name.isEmpty()) {
			return group.getThing(name);
		}
		List<Thing> childs = group.getChilds();
		return childs.isEmpty() ? null : childs.get(0);
	}
}
