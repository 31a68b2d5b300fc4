/*
 * Stand-in for the course's lesson server, which cannot be reached here; it is not part of the
 * app. A small HTTP server on 127.0.0.1 that serves the files of one folder by the last segment
 * of the requested path (audio/mpeg, with Content-Length), and 404 for a file it lacks. It takes
 * requests in proxy form too, so the app's own links reach it through the JVM's proxy settings.
 */
package com.drarodor.belajarbahasajepang;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LessonServer {
    private final File folder;
    private final ServerSocket serverSocket;

    public LessonServer(File folder) throws IOException {
        this.folder = folder;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "lesson-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread answer = new Thread(() -> answer(socket), "lesson-server-request");
                answer.setDaemon(true);
                answer.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                // headers are not needed
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            OutputStream out = s.getOutputStream();
            if (!file.isFile()) {
                out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + file.length()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(parts[0])) {
                Files.copy(file.toPath(), out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }
}
