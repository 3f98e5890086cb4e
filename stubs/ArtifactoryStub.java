/*
 * A stand-in for JFrog Artifactory, which cannot be had here: a small working server for the part of its REST
 * interface that the staging plugin and Maven's deploy use. It is not Artifactory.
 *
 *   PUT  /artifactory/<repo>/<path>   stores the file; matrix parameters (;key=value) on any segment become properties
 *   GET, HEAD of such a path          the stored file, or 404
 *   POST /artifactory/api/search/aql  items.find({...}) with "repo" and "@<property>" criteria ($eq)
 *   POST /artifactory/api/move/<repo>/<path>?to=<repo>/<path>   moves a file and its properties
 *
 * Every call but GET and HEAD needs HTTP Basic credentials. Files live in the storage folder, properties in memory.
 * Start: java stubs/ArtifactoryStub.java <port> <storage folder> <user> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArtifactoryStub
{
    private static final String CONTEXT = "/artifactory/";

    private static final Pattern CRITERION = Pattern.compile("\"(@?[^\"]+)\"\\s*:\\s*\\{\\s*\"\\$eq\"\\s*:\\s*\"([^\"]*)\"\\s*}");

    /** "repo/path" of every stored item, to its properties */
    private static final Map<String, Map<String, String>> ITEMS = new ConcurrentHashMap<>();

    private static Path storage;

    private static String credentials;

    public static void main(String[] args) throws IOException
    {
        storage = Paths.get(args[1]);
        credentials = "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(CONTEXT, ArtifactoryStub::handle);
        server.start();
        System.out.println("Artifactory stand-in at http://localhost:" + args[0] + CONTEXT + ", storage " + storage.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length());
            boolean read = method.equals("GET") || method.equals("HEAD");
            if (!read && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Artifactory\"");
                send(exchange, 401, "");
            }
            else if (read)
            {
                Path file = storage.resolve(item(path, null));
                if (!Files.isRegularFile(file))
                {
                    send(exchange, 404, "");
                }
                else if (method.equals("HEAD"))
                {
                    exchange.sendResponseHeaders(200, -1);
                }
                else
                {
                    send(exchange, 200, Files.readAllBytes(file));
                }
            }
            else if (method.equals("PUT"))
            {
                Map<String, String> properties = new HashMap<>();
                String item = item(path, properties);
                Path file = storage.resolve(item);
                Files.createDirectories(file.getParent());
                Files.write(file, exchange.getRequestBody().readAllBytes());
                ITEMS.put(item, properties);
                send(exchange, 201, "");
            }
            else if (method.equals("POST") && path.equals("api/search/aql"))
            {
                search(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            else if (method.equals("POST") && path.startsWith("api/move/"))
            {
                move(exchange, item(path.substring("api/move/".length()), null));
            }
            else
            {
                send(exchange, 405, "");
            }
        }
        catch (RuntimeException | IOException e)
        {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    /** The item's "repo/path" without matrix parameters, which go into properties when it is not null. */
    private static String item(String rawPath, Map<String, String> properties)
    {
        StringJoiner item = new StringJoiner("/");
        for (String segment : rawPath.split("/"))
        {
            String[] parts = segment.split(";");
            for (int i = 1; i < parts.length && properties != null; i++)
            {
                String[] property = parts[i].split("=", 2);
                properties.put(decode(property[0]), property.length > 1 ? decode(property[1]) : "");
            }
            if (!parts[0].isEmpty())
            {
                item.add(decode(parts[0]));
            }
        }
        return item.toString();
    }

    private static void search(HttpExchange exchange, String aql) throws IOException
    {
        Map<String, String> criteria = new HashMap<>();
        for (Matcher m = CRITERION.matcher(aql); m.find(); )
        {
            criteria.put(m.group(1), m.group(2));
        }
        StringJoiner results = new StringJoiner(",", "{\"results\":[", "]}");
        for (Map.Entry<String, Map<String, String>> entry : ITEMS.entrySet())
        {
            String item = entry.getKey();
            int repoEnd = item.indexOf('/');
            int nameStart = item.lastIndexOf('/');
            String repo = item.substring(0, repoEnd);
            boolean matches = true;
            for (Map.Entry<String, String> criterion : criteria.entrySet())
            {
                String key = criterion.getKey();
                // Keys other than "repo" and "@property" never match in this stub, whereas real
                // Artifactory AQL also accepts item fields such as name and path as criteria.
                String actual = key.startsWith("@") ? entry.getValue().get(key.substring(1)) : key.equals("repo") ? repo : null;
                matches &= criterion.getValue().equals(actual);
            }
            if (matches)
            {
                String folder = nameStart > repoEnd ? item.substring(repoEnd + 1, nameStart) : ".";
                // Each result here carries only repo, path and name; real Artifactory AQL results
                // by default also include fields such as type, size and created.
                results.add("{\"repo\":\"" + repo + "\",\"path\":\"" + folder + "\",\"name\":\"" + item.substring(nameStart + 1) + "\"}");
            }
        }
        send(exchange, 200, results.toString());
    }

    private static void move(HttpExchange exchange, String from) throws IOException
    {
        String to = null;
        for (String parameter : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
        {
            if (parameter.startsWith("to="))
            {
                to = item(parameter.substring(3), null);
            }
        }
        Path source = storage.resolve(from);
        if (to == null || !Files.isRegularFile(source))
        {
            send(exchange, 404, "{\"errors\":[{\"message\":\"No such item: " + from + "\"}]}");
            return;
        }
        Path target = storage.resolve(to);
        Files.createDirectories(target.getParent());
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        Map<String, String> properties = ITEMS.remove(from);
        ITEMS.put(to, properties == null ? new HashMap<>() : properties);
        send(exchange, 200, "{\"messages\":[{\"level\":\"INFO\",\"message\":\"moved " + from + " to " + to + "\"}]}");
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException
    {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
