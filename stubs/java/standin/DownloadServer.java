/*
 * Stand-in for the app's download server, which cannot be had here. GET /productdownloads/<iapId>
 * answers the zip of the content folder's <iapId>/ files: 403 without a PlayToken header, 404 for
 * an id it has no folder for. Start it with: java -cp target/classes standin.DownloadServer <port> <content folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Listens on localhost only and closes each exchange after answering, even when answering throws.
 * A matching request's files are zipped whole in memory before the length is sent, and each
 * subfolder becomes a "name/" entry followed by its files under that prefix.
 */
public class DownloadServer {

    private static final String PATH = "/productdownloads/";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Download server on http://localhost:" + server.getAddress().getPort() + PATH);
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, File content) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            try {
                answer(exchange, content);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File content) throws IOException {
        String iapId = exchange.getRequestURI().getPath().substring(PATH.length());
        File folder = new File(content, iapId);
        if (exchange.getRequestHeaders().getFirst("PlayToken") == null) {
            exchange.sendResponseHeaders(403, -1);
        } else if (iapId.isEmpty() || !folder.isDirectory()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] zip = zip(folder);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip);
            }
        }
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addFiles(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                addFiles(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
            zip.closeEntry();
        }
    }
}
