// Stand-in for the update server: serves a folder's files over HTTP on 127.0.0.1 only.
// Start: java stubs/UpdateServer.java PORT FOLDER
// A file is found by the URL path (query string ignored); a missing one gets 404.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer
{
    public static void main(String[] args) throws IOException
    {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            // Find the file by URL path
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file))
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                // Send its bytes (-1: empty body)
                byte[] data = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server: http://127.0.0.1:" + args[0] + "/ serving " + folder);
    }
}
