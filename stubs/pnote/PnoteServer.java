// Stand-in for the Pnote push server (not to be had here): a small HTTP server that answers
// PnoteUtil's three form POSTs, keeping each app's registered devices and counting each message's
// opens. Run: java -cp target/classes pnote.PnoteServer [port]
package pnote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PnoteServer
{
    private final HttpServer server;
    private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
    private final Map<String, Integer> opens = new HashMap<String, Integer>();

    public PnoteServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public synchronized Set<String> devices(String appId)
    {
        return new LinkedHashSet<String>(devices.getOrDefault(appId, new LinkedHashSet<String>()));
    }

    public synchronized int opens(String mid) { return opens.getOrDefault(mid, 0); }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String app = form.get("app_id");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        if (!"POST".equals(ex.getRequestMethod()) || app == null) status = 400;
        else if (path.equals("/regist")) devices.computeIfAbsent(app, k -> new LinkedHashSet<String>()).add(form.get("registration_id"));
        else if (path.equals("/unregist")) devices.getOrDefault(app, new LinkedHashSet<String>()).remove(form.get("registration_id"));
        else if (path.equals("/counter")) opens.merge(form.get("mid"), 1, Integer::sum);
        else status = 404;
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println("Pnote stand-in at " + new PnoteServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }
}
