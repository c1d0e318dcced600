package telbedor.lang.stage.actors.event;

/**
 * An event put on a stage for the current frame (Stage.putEvent/getEvent).
 */
public interface Event {
}
