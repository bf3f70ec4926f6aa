/*
 * Working replacement of the operator's website, which no machine here reaches: a local HTTP
 * server that answers a request for any host by its path and query from the files of
 * stubs/site/www ("/default.aspx?id=291" is default.aspx_id=291.html, "/rss.aspx" is
 * rss.aspx.xml, "/UserDocsImages/tram_6.pdf" is that file). The app is pointed at it with the
 * JVM's proxy settings (http.proxyHost, http.proxyPort), which OkHttp honours.
 * Run alone: java site.SiteServer [port] (stubs/site/www is found from the working directory).
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class SiteServer {
    private final HttpServer mServer;
    private final File mRoot;

    public SiteServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on a free port and points this JVM's HTTP proxy at it.
     */
    public static SiteServer startAsProxy() throws IOException {
        SiteServer server = new SiteServer(new File("stubs/site/www"), 0);
        server.mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The file that answers a request: the path, then "_" and the query when there is one, as it
     * stands or with .html or .xml added.
     */
    File fileFor(URI uri) throws IOException {
        String name = uri.getPath().substring(1);
        if (uri.getRawQuery() != null) {
            name += "_" + uri.getRawQuery();
        }
        for (String suffix : new String[] {"", ".html", ".xml"}) {
            File file = new File(mRoot, name + suffix);
            if (file.isFile() && file.getCanonicalPath().startsWith(mRoot.getCanonicalPath())) {
                return file;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = fileFor(exchange.getRequestURI());
        if (file == null) {
            byte[] body = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
        } else {
            String name = file.getName();
            String type = name.endsWith(".pdf") ? "application/pdf"
                    : name.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : "text/html; charset=utf-8";
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        SiteServer server = new SiteServer(new File("stubs/site/www"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.mServer.start();
        System.out.println("Website replacement on 127.0.0.1:" + server.getPort());
    }
}
