import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts the content-server stand-in (stubs/ContentServer.java) on a free port of 127.0.0.1
 * and points this JVM's HTTP proxy at it, as the README's start command does with -D options.
 */
public final class ContentStub {

    private final Process process;

    private ContentStub(String folder) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "stubs/ContentServer.java", String.valueOf(port), folder).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("Serving")) {
            throw new IllegalStateException("content stub did not start: " + line);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Serves the published files. */
    public static ContentStub published() throws Exception {
        return new ContentStub("stubs/published");
    }

    /** Serves an empty folder: every file is missing. */
    public static ContentStub empty() throws Exception {
        File folder = File.createTempFile("empty", "");
        folder.delete();
        folder.mkdir();
        folder.deleteOnExit();
        return new ContentStub(folder.getPath());
    }

    public void stop() {
        process.destroy();
    }
}
