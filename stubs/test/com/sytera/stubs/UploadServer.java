package com.sytera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the upload server behind https://videotest.example/upload, on this machine: HTTPS
 * on 127.0.0.1:443, with the certificate of the JVM's key store. The runs map videotest.example to
 * 127.0.0.1 (jdk.net.hosts.file) and trust that certificate (javax.net.ssl.trustStore). It takes
 * the multipart POST at /upload, stores the bytes of its "video" part in a folder under the file
 * name it was sent with, and answers 200 with what it stored.
 */
public class UploadServer implements AutoCloseable
{
    private static final Pattern VideoPart = Pattern.compile("name=\"video\"; filename=\"([^\"]+)\"");

    public final File folder;
    private final HttpsServer server;

    public UploadServer(File folder) throws Exception
    {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/upload", this::Upload);
        server.start();
    }

    private void Upload(HttpExchange exchange) throws IOException
    {
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        // ISO-8859-1 keeps each byte as one char, so the video's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);

        int status = 400;
        String answer = "no video part";
        for (String part : body.split(Pattern.quote(boundary)))
        {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher matcher = VideoPart.matcher(part);
            if (headersEnd < 0 || !matcher.find() || matcher.start() > headersEnd)
                continue;

            // The part's bytes end with the CRLF that comes before the next boundary.
            byte[] video = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            File file = new File(folder, new File(matcher.group(1)).getName());
            Files.write(file.toPath(), video);
            status = 200;
            answer = "stored " + file.getName() + " (" + video.length + " bytes)";
        }

        byte[] response = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
