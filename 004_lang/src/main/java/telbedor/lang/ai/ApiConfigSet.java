/*
 * Finds a child ApiConfig of the action context's "self" thing by its metadata name.
 */
package telbedor.lang.ai;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * 事物telbedor.lang.ai.ApiConfigSet的动作：一组API配置（url、apiKey），子节点ApiConfig按名字查找。
 */
public class ApiConfigSet {
	/**
	 * 返回名字是name的ApiConfig，没有时返回null。
	 */
	public static Thing getApiConfig(ActionContext actionContext) {
		Thing self = (Thing) actionContext.getObject("self");
		String name = (String) actionContext.getObject("name");
		for(Thing config : self.getChilds("ApiConfig")) {
			// The first child with that name is returned, and a null name matches none, giving
			// null.
			if(config.getMetadata().getName().equals(name)) {
				return config;
			}
		}
		return null;
	}
}
