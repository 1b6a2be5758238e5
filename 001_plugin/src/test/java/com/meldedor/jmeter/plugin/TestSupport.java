package com.meldedor.jmeter.plugin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.apache.jmeter.util.JMeterUtils;

/** Set-up the tests share: a JMeter home from the ApacheJMeter_config resources, and a loopback HTTP server. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Lays out a temporary JMeter home (bin/*.properties) and loads its properties and locale. */
    public static void jmeterHome() throws Exception {
        Path home = Files.createTempDirectory("jmeter-home");
        Files.createDirectories(home.resolve("bin"));
        for (String name : new String[]{"jmeter.properties", "saveservice.properties", "upgrade.properties"}) {
            try (InputStream in = TestSupport.class.getResourceAsStream("/bin/" + name)) {
                Files.copy(in, home.resolve("bin").resolve(name));
            }
        }
        JMeterUtils.setJMeterHome(home.toString());
        JMeterUtils.loadJMeterProperties(home.resolve("bin/jmeter.properties").toString());
        JMeterUtils.initLocale();
    }

    /** Starts a server on 127.0.0.1 (free port) answering each request with 200 and answer's body, 404 where null. */
    public static HttpServer serve(Function<HttpExchange, byte[]> answer) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange);
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
