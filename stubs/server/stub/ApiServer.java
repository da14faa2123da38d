// Stand-in for the servers that the app names and that can't be had here: api.example (the XML API),
// vintage-portal.example (postcode positions) and listing-host.example (logos). shared/api.md is its
// design. Every answer is computed from the request and its data file; other paths are served from
// its folder of files. Arguments: the data file and the port (stubs/data.xml and 80 by default).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ApiServer {

    private final List<String> names = new ArrayList<>();
    private final List<Map<String, String>> records = new ArrayList<>();
    private final File files;

    ApiServer(File data) throws Exception {
        files = new File(data.getParentFile(), "files");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        for (Node record = root.getFirstChild(); record != null; record = record.getNextSibling()) {
            if (record instanceof Element) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Node field = record.getFirstChild(); field != null; field = field.getNextSibling()) {
                    if (field instanceof Element) {
                        fields.put(field.getNodeName(), field.getTextContent());
                    }
                }
                names.add(record.getNodeName());
                records.add(fields);
            }
        }
    }

    public static HttpServer start(File data, int port) throws Exception {
        ApiServer api = new ApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/data.xml"), args.length > 1 ? Integer.parseInt(args[1]) : 80);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }

        byte[] body;
        if (path.matches("/getXML\\d+\\.php")) {
            body = xml(query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        } else if (path.equals("/Ajax-PLZGeoGetter.php")) {
            body = positions(query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        } else if (new File(files, path).isFile()) {
            body = Files.readAllBytes(new File(files, path).toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // every record that holds each query parameter it has as a field with the same value
    private String xml(Map<String, String> query) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entries>\n");
        for (int i = 0; i < records.size(); i++) {
            Map<String, String> fields = records.get(i);
            boolean matches = true;
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                String value = fields.get(parameter.getKey());
                matches &= value == null || value.equals(parameter.getValue());
            }
            if (matches) {
                xml.append("  <").append(names.get(i)).append('>');
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                            .append("</").append(field.getKey()).append('>');
                }
                xml.append("</").append(names.get(i)).append(">\n");
            }
        }
        return xml.append("</entries>\n").toString();
    }

    // the positions of the Ort records of the country (atch, else de) whose PLZ starts with name_startsWith
    private String positions(Map<String, String> query) {
        String land = query.getOrDefault("atch", "de");
        String prefix = query.getOrDefault("name_startsWith", "");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            Map<String, String> fields = records.get(i);
            if (names.get(i).equals("Ort") && land.equals(fields.get("Land")) && fields.get("PLZ").startsWith(prefix)) {
                found.add("{\"lat\":\"" + fields.get("lat") + "\",\"lng\":\"" + fields.get("lng") + "\"}");
            }
        }
        return "[" + String.join(",", found) + "]";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
