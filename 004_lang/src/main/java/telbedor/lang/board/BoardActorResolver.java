/*
 * Finds who is calling a board operation using only entries in the ActionContext. It reaches chat
 * objects by reflection, so no chat classes are referenced at compile time. resolve chooses one
 * service object, first asks its listeners for a session Thing path, then the service's config
 * Thing path, and only then reads the boardActor entry. require turns a missing identity into an
 * exception, and describe reports each step as text. Nothing is cached, so every call repeats all
 * the reflective lookups.
 */
package telbedor.lang.board;

import java.lang.reflect.Field;
import java.util.List;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

/**
 * 公示板调用者身份解析器（service 级）。
 *
 * <h3>核心原则：身份必须来自"执行上下文"，不是"调用参数"</h3>
 * <p>公有板的写/删/续期操作被强制 {@code actor.equals(owner)}。如果 actor 由调用方
 * "声明"，任何人传别人的名字，就能写"他的"公示内容。</p>
 *
 * <p>因此调用者身份从执行上下文（ActionContext）中取得，不接受调用参数。</p>
 *
 * <h3>解析顺序（全部来自执行上下文，不接受外部参数）</h3>
 * <ol>
 *   <li><b>会话级</b>：{@code ActionContext:request}.getChatService() 拿到 ChatService
 *       （取不到则用 {@code ActionContext:chatService}），遍历 listener，由暴露
 *       {@code getSessionThing()} 的 listener 取得会话 Thing，再取其 metadata.path 作为调用者身份。</li>
 *   <li><b>配置级</b>：ChatService 的配置 Thing 全路径（回退，无会话时）。</li>
 *   <li><b>注入级</b>：{@code ActionContext:boardActor}（测试环境注入用）。</li>
 * </ol>
 *
 * <p>三级都拿不到 → {@link #require(ActionContext)} 抛错。</p>
 */
public class BoardActorResolver {

    /**
     * 解析调用者身份；解析不到返回 null（不接受任何外部参数）。
     */
    public static String resolve(ActionContext actionContext) {
        if(actionContext == null) {
            return null;
        }
        // 先取会话级，拿不到才回退配置级，再回退注入级
        Object request = actionContext.get("request");
        // The direct chatService entry is used only when the request yields no service. A service
        // reached through the request wins even when both are present.
        Object direct = actionContext.get("chatService");
        Object svc = serviceOf(request);
        if(svc == null) {
            svc = direct;
        }
        // The session and config lookups both use this one chosen service, so a service offering
        // neither falls through to the injected value.
        String sessionPath = fromSession(svc);
        if(sessionPath != null) {
            return sessionPath;
        }
        String configPath = fromChatService(svc);
        if(configPath != null) {
            return configPath;
        }
        Object injected = actionContext.get("boardActor");
        // Any non-null object can serve as identity through its string form. An object whose
        // string form is empty counts as absent.
        if(injected != null && String.valueOf(injected).length() > 0) {
            return String.valueOf(injected);
        }
        return null;
    }

    /**
     * 解析调用者身份；解析不到则抛错（不 fallback 外部参数，避免冒用）。
     */
    public static String require(ActionContext actionContext) {
        String actor = resolve(actionContext);
        if(actor == null) {
            // IllegalStateException is unchecked, so board callers receive it without declaring
            // it.
            throw new IllegalStateException(
                "无法确定调用者身份：公示板要求身份来自执行上下文（request/chatService → ChatAgent.getSessionThing() 或 getConfig()），"
              + "不接受由调用参数自行声明。测试环境可在 ActionContext 注入 boardActor。");
        }
        return actor;
    }

    /**
     * 诊断描述：返回身份解析各环节的实际取值摘要（static 解析，可独立调用）。
     */
    public static String describe(ActionContext actionContext) {
        StringBuilder sb = new StringBuilder();
        // Unlike resolve, a null context yields a printable message rather than null.
        if(actionContext == null) {
            return "actionContext 为 null";
        }
        Object request = actionContext.get("request");
        Object direct = actionContext.get("chatService");
        sb.append("request = ").append(request == null ? "null" : request.getClass().getName()).append("\n");
        sb.append("chatService(直接) = ").append(direct == null ? "null" : direct.getClass().getName()).append("\n");
        Object svc = serviceOf(request);
        if(svc == null) {
            svc = direct;
        }
        sb.append("chatService(解析) = ").append(svc == null ? "null" : svc.getClass().getName()).append("\n");
        sb.append("会话级 → ").append(nullSafe(fromSession(svc))).append("\n");
        sb.append("配置级 → ").append(nullSafe(fromChatService(svc))).append("\n");
        // The raw boardActor value is shown here, so an empty string prints as empty even though
        // resolve would ignore it.
        sb.append("注入级 → ").append(nullSafe(actionContext.get("boardActor") == null ? null : String.valueOf((Object) actionContext.get("boardActor")))).append("\n");
        // Calls resolve again, repeating every reflective lookup above instead of reusing those
        // results.
        sb.append("最终身份 → ").append(nullSafe(resolve(actionContext)));
        return sb.toString();
    }

    private static String nullSafe(String s) {
        return s == null ? "(无)" : s;
    }

    /** 反射调用 request.getChatService()，无则 null。 */
    private static Object serviceOf(Object request) {
        if(request == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included. A missing method, an
            // access failure or an exception thrown by the method all end in null.
            return request.getClass().getMethod("getChatService").invoke(request);
        }catch(Throwable t) {
            return null;
        }
    }

    /**
     * 从会话 Thing 取调用者身份。
     * 遍历 ChatService.listenerList，找到暴露 {@code getSessionThing()} 的 listener。
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static String fromSession(Object service) {
        if(service == null) {
            return null;
        }
        List listeners = listenerListOf(service);
        if(listeners == null) {
            return null;
        }
        // Listeners are tried in list order, and the first non-empty session path wins. A listener
        // returning a non-Thing, returning an empty path or throwing is passed over.
        for(Object listener : listeners) {
            if(listener == null) {
                continue;
            }
            try {
                Object session = listener.getClass().getMethod("getSessionThing").invoke(listener);
                if(!(session instanceof Thing)) {
                    continue;
                }
                String path = ((Thing) session).getMetadata().getPath();
                if(path != null && path.length() > 0) {
                    return path;
                }
            }catch(Throwable e) {
                // 此 listener 无 getSessionThing()，跳过
            }
        }
        return null;
    }

    /** 反射拿 ChatService 的 listenerList 字段值（含超类字段），失败返回 null。 */
    private static List listenerListOf(Object service) {
        Class<?> cls = service.getClass();
        // Climbs from the runtime class through its superclasses, stopping before Object, so a
        // field declared by a parent class is found. The first class declaring listenerList
        // decides the result, and a non-List value gives null without looking further up.
        while(cls != null && cls != Object.class) {
            try {
                Field f = cls.getDeclaredField("listenerList");
                // Needed to read a non-public field. If the runtime refuses, the Throwable branch
                // returns null.
                f.setAccessible(true);
                Object v = f.get(service);
                return (v instanceof List) ? (List) v : null;
            }catch(NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }catch(Throwable t) {
                return null;
            }
        }
        return null;
    }

    /** 从 ChatService 的配置 Thing 取调用者身份（回退，无会话时）。 */
    private static String fromChatService(Object service) {
        if(service == null) {
            return null;
        }
        try {
            // The config must be a Thing with a non-empty path. An empty path becomes null, so
            // resolve moves on to the injected value.
            Object config = service.getClass().getMethod("getConfig").invoke(service);
            if(!(config instanceof Thing)) {
                return null;
            }
            String path = ((Thing) config).getMetadata().getPath();
            return (path == null || path.length() == 0) ? null : path;
        }catch(Throwable t) {
            return null;
        }
    }

}
