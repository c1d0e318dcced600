/*
 * Backs IProcessBuilder with the standard java.lang.ProcessBuilder. Each create call wraps a new
 * ProcessBuilder in an anonymous adapter whose methods forward to it and return the adapter for
 * chaining.
 */
package telbedor.lang.util.systsem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JavaProcessBuilderFactory implements IProcessBuilderFactory {

    @Override
    public IProcessBuilder create() {
        // A new ProcessBuilder per call, so builders from separate create calls never share
        // command, directory, environment or redirect state.
        return new IProcessBuilder() {
            ProcessBuilder pb = new ProcessBuilder();

            @Override
            public List<String> command() {
                // Returns the ProcessBuilder's own list, not a copy, so editing it changes the
                // command that start will run.
                return pb.command();
            }

            @Override
            public IProcessBuilder command(List<String> command) {
                pb.command(command);
                return this;
            }

            @Override
            public IProcessBuilder command(String... command) {
                pb.command(command);
                return this;
            }

            @Override
            public File directory() {
                return pb.directory();
            }

            @Override
            public IProcessBuilder directory(File directory) {
                pb.directory(directory);
                return this;
            }

            @Override
            public Map<String, String> environment() {
                // The live environment map of the ProcessBuilder, seeded from the current process;
                // edits apply to processes started afterwards.
                return pb.environment();
            }

            @Override
            public boolean redirectErrorStream() {
                return pb.redirectErrorStream();
            }

            @Override
            public IProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
                // When true, the child's error output is merged into its standard output stream.
                pb.redirectErrorStream(redirectErrorStream);
                return this;
            }

            @Override
            public Process start() throws IOException {
                return pb.start();
            }

            @Override
            public IProcessBuilder inheritIO() {
                // Sets all three streams to the parent's; a later redirectError, redirectOutput or
                // redirectInput call replaces only that one stream.
                pb.inheritIO();
                return this;
            }

            @Override
            public IProcessBuilder redirectError(File outputErrorFile) {
                pb.redirectError(outputErrorFile);
                return this;
            }

            @Override
            public IProcessBuilder redirectOutput(File outputFile) {
                pb.redirectOutput(outputFile);
                return this;
            }

            @Override
            public IProcessBuilder redirectInput(File source) {
                pb.redirectInput(source);
                return this;
            }

            // setConsole, setCygwin and setUseWinConPty ignore their argument and only return the
            // adapter, so these options have no effect with this factory.
            @Override
            public IProcessBuilder setConsole(boolean console) {
                return this;
            }

            @Override
            public IProcessBuilder setCygwin(boolean cygwin) {
                return this;
            }

            @Override
            public IProcessBuilder setUseWinConPty(boolean useWinConPty) {
                return this;
            }
        };
    }

    /**
     * Returns true for every ui key, null included.
     */
    @Override
    public boolean isSupport(String ui) {
        return true;
    }
}
