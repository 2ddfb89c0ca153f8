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

    /** A server that answers every request with a forecast line each 100 ms, to keep a download going. */
    public static ContentStub slow() throws Exception {
        return new ContentStub();
    }

    private ContentStub() throws Exception {
        final ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        silent = server;
        Thread accept = new Thread() {
            public void run() {
                try {
                    java.io.OutputStream out = server.accept().getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("US-ASCII"));
                    for (int i = 0; i < 100; i++) {
                        out.write("LON|Th|48|39|1100|80\n".getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (Exception closed) {
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        process = null;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    private ServerSocket silent;

    public void stop() throws Exception {
        if (process != null) {
            process.destroy();
        } else {
            silent.close();
        }
    }
}
