/*
 * Replacement for the app's content web servers on the *.example hosts: the package list
 * (the20/packages/packages.json) and package files (the20/packages/<filename>) that UpdaterDialog,
 * PackagesLoader and DownloadPackageTask fetch, the image list (the20/img/list.json) and images
 * (the20/img/<folder>/<file>) of ImageListLoader and FolderAdapter, the sheet placeholder image
 * (the20/img/chars/hooded_stealth.png), and the supporters list (data/supporters_v2.json) of
 * SupportersTask. It serves, to GET or POST, the files of a folder
 * (default stubs/www, which holds a small example of each; the .rpp package is a one-feat export,
 * made by the app, with the feat's dice set, and the .png files plain placeholders), and the party
 * endpoints of PartyServer on the same address.
 * Start it from the project folder with
 *     java -cp target/classes com.lorvivan.roleplayerpages.server.ContentServer [port] [folder]
 * or ContentServer.start(port, folder) from a test, then run the app with
 * -Droleplayerpages.server=http://127.0.0.1:<port> (see ServerAddress).
 */
package com.lorvivan.roleplayerpages.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "stubs/www");
        System.out.println("Content and party server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static HttpServer start(int port, String folder) throws IOException {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                PartyServer.send(exchange, 404, "null", "text/plain; charset=utf-8");
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            PartyServer.send(exchange, 200, Files.readAllBytes(file), type);
        });
        PartyServer.attach(server);
        server.start();
        return server;
    }
}
