/*
 * Stand-in for the weather and currency content servers (srvN.content.example), which cannot be
 * had here. A small HTTP server on 127.0.0.1 that answers a GET with the file under FOLDER at the
 * request's path, and 404 when there is none. The app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive with absolute URLs and
 * are served by their path.
 *
 * Usage: java stubs/ContentServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

    public static void main(String[] args) throws Exception {
        final File root = new File(args[1]).getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
                boolean found = exchange.getRequestMethod().equals("GET") && file.isFile()
                        && file.getPath().startsWith(root.getPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found\n".getBytes("US-ASCII");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
                System.out.println(exchange.getRequestURI() + " " + (found ? 200 : 404));
            }
        });
        server.start();
        System.out.println("Serving " + root + " on 127.0.0.1:" + args[0]);
    }
}
