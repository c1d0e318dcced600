/*
 * Thing action that starts the stage returned by the calling thing's getStage action, creating it
 * through StageManager when needed, and returns it.
 */
package telbedor.lang.stage;

import java.text.ParseException;

import org.xmeta.ActionContext;
import org.xmeta.Thing;

public class StageActions {
    /**
     * 启动舞台
     */
    public static Stage start(ActionContext actionContext) throws ParseException {
        Thing self = (Thing) actionContext.getObject("self");
        Thing stageThing = (Thing) self.doAction("getStage", actionContext);

        Stage stage = Stage.getInstance(stageThing);
        stage.start();

        return stage;
    }
}
