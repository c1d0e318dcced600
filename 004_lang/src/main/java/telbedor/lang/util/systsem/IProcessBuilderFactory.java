/*
 * Creates IProcessBuilder instances; isSupport tells whether a factory handles a ui key such as
 * the constants below.
 */
package telbedor.lang.util.systsem;

public interface IProcessBuilderFactory {
    String UI_EDITOR = "editor";
    String UI_SYSTEM = "system";
    String UI_SHELL = "shell";

    IProcessBuilder create();
    boolean isSupport(String ui);
}
