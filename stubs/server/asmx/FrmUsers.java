// Stand-in for the FrmUsers.asmx web service (SOAP 1.1, .NET style, over HTTPS), which can't be had here.
// Run: java stubs/server/asmx/FrmUsers.java [port], from the project folder; the news comes from stubs/server/news.txt.
// The port is an HTTP proxy that tunnels each CONNECT to the service; its certificate, for api.service.example, is new each run.
package asmx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class FrmUsers {
    public static final String THANKS = "Thank you, your message has reached us!";
    public static final String ALREADY = "Your message had already reached us, we will contact you soon.";
    /** Every message received, as its device id, a line break and the message. */
    public static final Set<String> messages = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final String PASSWORD = "changeit";
    /** The keystore file, and its contents, that hold the service's key and certificate; clients trust it. */
    public static Path keystore;
    public static KeyStore keys;

    public static void main(String[] args) throws Exception {
        ServerSocket proxy = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get("stubs/server/news.txt"));
        System.out.println("FrmUsers.asmx proxy on 127.0.0.1:" + proxy.getLocalPort() + ", certificate in " + keystore
                + " (password " + PASSWORD + ")");
    }

    /** Starts the service on a free loopback port and, on port, the proxy to it; closing the proxy cuts the service off. */
    public static ServerSocket start(int port, final Path news) throws Exception {
        if (keystore == null) {
            Path file = Files.createTempDirectory("frmusers").resolve("keystore.p12");
            new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keyalg", "RSA", "-dname", "CN=api.service.example", "-ext", "san=dns:api.service.example",
                    "-keystore", file.toString(), "-storepass", PASSWORD).inheritIO().start().waitFor();
            keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            keystore = file;
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/FrmUsers.asmx", exchange -> {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String method = action.substring(action.lastIndexOf('/') + 1);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
                String result = answer(method, request, news).replace("&", "&amp;").replace("<", "&lt;");
                reply(exchange, 200, "<" + method + "Response xmlns=\"" + action.substring(0, action.length() - method.length())
                        + "\"><" + method + "Result>" + result + "</" + method + "Result></" + method + "Response>");
            } catch (Exception e) {
                reply(exchange, 500, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e
                        + "</faultstring></soap:Fault>");
            }
        });
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()) {
            @Override
            public void close() throws IOException {
                super.close();
                server.stop(0);
            }
        };
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    tunnel(proxy.accept(), server.getAddress().getPort());
                } catch (IOException e) {
                }
            }
        }).start();
        return proxy;
    }

    /** Reads the CONNECT request up to its empty line, answers it and pipes the bytes both ways. */
    static void tunnel(Socket client, int port) throws IOException {
        InputStream in = client.getInputStream();
        // The loop reads and discards the CONNECT request up to its first empty line (a "\r" is
        // skipped, so "\r\n\r\n" counts as two line breaks in a row), and stops early if the
        // stream ends. The host and port named in that request are never read: every tunnel goes
        // to the local service. A standard HTTP CONNECT proxy would instead open a connection to
        // the host and port the request names.
        for (int last = 0, c = 0; c >= 0 && (c != '\n' || last != '\n'); c = in.read()) {
            last = c == '\r' ? last : c;
        }
        Socket service = new Socket(InetAddress.getLoopbackAddress(), port);
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        pipe(client, service);
        pipe(service, client);
    }

    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (Socket in = from; Socket out = to) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.getInputStream().read(buffer)) > 0; ) {
                    out.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
            }
        }).start();
    }

    static String answer(String method, Document request, Path news) throws IOException {
        if (method.equals("Users_Message")) {
            String deviceid = param(request, "deviceid"), message = param(request, "message");
            boolean isNew = messages.add(deviceid + "\n" + message);
            if (isNew) {
                System.out.println("Message from " + deviceid + " (" + param(request, "phone") + ", "
                        + param(request, "country") + "): " + message);
            }
            return "{\"message\": " + quote(isNew ? THANKS : ALREADY) + ", \"nowdate\": "
                    + quote(LocalDateTime.now().withNano(0).toString().replace('T', ' ')) + "}";
        }
        if (method.equals("Apps_GetNewes")) {
            for (String line : Files.readAllLines(news, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (fields[0].equals(param(request, "apptype"))) {
                    return "{\"success\": 1, \"newesar\": " + quote(fields[1]) + ", \"newesen\": " + quote(fields[2])
                            + ", \"neweslink\": " + quote(fields[3]) + "}";
                }
            }
            return "{\"success\": 0}";
        }
        throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + method);
    }

    static String param(Document request, String name) {
        return request.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
