// Stand-in for the engine, written from the project's callers: only the members they call.
package org.xmeta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An action thing made runnable. Its type name says what it does:
 * JavaAction (className, methodName: a public static method taking ActionContext; methodName
 * defaults to the action's name), GetString/GetBoolean/GetInt/GetLong/GetFloat/GetDouble
 * (attributeName, defaultValue: the attribute of self as that boxed type), GetThing (the attribute
 * holds a thing path, or childPath names a child of self) and GetObject (the raw attribute).
 * The action things under an `actions` child of the action itself are bound as Action variables
 * by their names while it runs.
 */
public class Action {
	static final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

	final Thing thing;

	Action(Thing thing) {
		this.thing = thing;
	}

	/** Params are name/value pairs (or one Map). */
	public Object run(ActionContext actionContext, Object... params) {
		return run(actionContext, null, toMap(params));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> toMap(Object[] params) {
		if (params == null || params.length == 0) {
			return null;
		}
		if (params.length == 1 && params[0] instanceof Map) {
			return (Map<String, Object>) params[0];
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			map.put(String.valueOf(params[i]), params[i + 1]);
		}
		return map;
	}

	/** Pushes a scope with self (when given) and the params, runs, pops. */
	Object run(ActionContext actionContext, Thing self, Map<String, Object> params) {
		Bindings bindings = new Bindings();
		for (Thing child : thing.getChilds()) {
			if (child.isActions()) {
				for (Thing action : child.getChilds()) {
					bindings.put(action.getMetadata().getName(), new Action(action));
				}
			}
		}
		if (self != null) {
			bindings.put("self", self);
		}
		if (params != null) {
			bindings.putAll(params);
		}
		actionContext.push(bindings);
		try {
			return execute(actionContext);
		} finally {
			actionContext.pop();
		}
	}

	Object execute(ActionContext actionContext) {
		String type = thing.getThingName();
		if ("JavaAction".equals(type)) {
			return invoke(actionContext);
		}
		Object selfObject = actionContext.getObject("self");
		Thing self = selfObject instanceof Thing ? (Thing) selfObject : null;
		String attributeName = thing.getString("attributeName");
		Object value = self != null && attributeName != null ? self.get(attributeName) : null;
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			value = null;
		}
		Object defaultValue = thing.get("defaultValue");
		switch (type) {
		case "GetString": {
			Object v = value != null ? value : defaultValue;
			return v == null ? null : v instanceof Thing ? ((Thing) v).getMetadata().getPath() : String.valueOf(v);
		}
		case "GetObject":
			return value != null ? value : defaultValue;
		case "GetBoolean": {
			Boolean v = Thing.toBoolean(value);
			v = v != null ? v : Thing.toBoolean(defaultValue);
			return v != null ? v : Boolean.FALSE;
		}
		case "GetInt":
		case "GetLong":
		case "GetFloat":
		case "GetDouble": {
			Number v = Thing.toNumber(value);
			v = v != null ? v : Thing.toNumber(defaultValue);
			if (v == null) {
				return null;
			}
			switch (type) {
			case "GetInt": return Integer.valueOf(v.intValue());
			case "GetLong": return Long.valueOf(v.longValue());
			case "GetFloat": return Float.valueOf(v.floatValue());
			default: return Double.valueOf(v.doubleValue());
			}
		}
		case "GetThing": {
			String childPath = thing.getStringBlankAsNull("childPath");
			if (childPath != null) {
				return self != null ? self.getThing(childPath) : null;
			}
			if (value instanceof Thing) {
				return value;
			}
			Object path = value != null ? value : defaultValue;
			return path != null ? World.getInstance().getThing(String.valueOf(path).trim()) : null;
		}
		default:
			// Only JavaAction and the Get* types are run by this stub; any other action type
			// throws here, while the engine runs other kinds of action things too.
			throw new ActionException("Unknown action type " + type + ": " + thing.getMetadata().getPath());
		}
	}

	Object invoke(ActionContext actionContext) {
		String className = thing.getStringBlankAsNull("className");
		String methodName = thing.getStringBlankAsNull("methodName");
		if (methodName == null) {
			methodName = thing.getMetadata().getName();
		}
		if (className == null) {
			throw new ActionException("JavaAction without className: " + thing.getMetadata().getPath());
		}
		Method method = methods.get(className + "#" + methodName);
		if (method == null) {
			method = findMethod(className, methodName);
			methods.put(className + "#" + methodName, method);
		}
		try {
			return method.invoke(null, actionContext);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new ActionException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		} catch (IllegalAccessException e) {
			throw new ActionException(className + "." + methodName + " is not accessible", e);
		}
	}

	Method findMethod(String className, String methodName) {
		Class<?> cls;
		try {
			cls = Class.forName(className, true, World.getInstance().getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			try {
				cls = Class.forName(className, true, context != null ? context : Action.class.getClassLoader());
			} catch (ClassNotFoundException e2) {
				throw new ActionException("Class not found: " + className + " (" + thing.getMetadata().getPath() + ")", e2);
			}
		}
		try {
			Method method = cls.getMethod(methodName, ActionContext.class);
			if (!Modifier.isStatic(method.getModifiers())) {
				throw new ActionException(className + "." + methodName + "(ActionContext) is not static");
			}
			return method;
		} catch (NoSuchMethodException e) {
			throw new ActionException("No public static " + className + "." + methodName + "(ActionContext) ("
					+ thing.getMetadata().getPath() + ")", e);
		}
	}
}
