/*
 * Declares a chainable process-launch contract shaped like java.lang.ProcessBuilder. Each setter
 * returns the builder so calls can be chained, the no-argument forms read settings back, and start
 * launches the configured command. setConsole, setCygwin and setUseWinConPty add three boolean
 * options beyond that API.
 */
package telbedor.lang.util.systsem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IProcessBuilder {

    List<String> command();

    IProcessBuilder command(List<String> command);

    IProcessBuilder command(String... command);

    File directory();

    IProcessBuilder directory(File directory);

    Map<String, String> environment();

    boolean redirectErrorStream();

    IProcessBuilder redirectErrorStream(boolean redirectErrorStream);

    Process start() throws IOException;

    IProcessBuilder inheritIO();

    IProcessBuilder redirectError(File outputErrorFile);

    IProcessBuilder redirectOutput(File outputFile);

    IProcessBuilder redirectInput(File source);

    IProcessBuilder setConsole(boolean console);

    IProcessBuilder setCygwin(boolean cygwin);

    IProcessBuilder setUseWinConPty(boolean useWinConPty);

}
