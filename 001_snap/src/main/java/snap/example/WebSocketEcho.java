/*
 * Serves one WebSocket client. It accepts a single connection and builds a WebSocket on it, whose
 * constructor answers the handshake, as WebSocketTest shows. It then copies each chunk read from
 * the socket's input stream back to its output stream until read returns -1, and closes the
 * socket.
 */
package snap.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import snap.websocket.WebSocket;

/**
 * Example: accepts one WebSocket on the given port (default 8080) and echoes each text it reads
 * until the client closes.
 */
public class WebSocketEcho {

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port; a non-numeric one throws
        // NumberFormatException before any socket opens.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            System.out.println("Waiting for a WebSocket on port " + port);
            Socket socket = serverSocket.accept();
            WebSocket webSocket = new WebSocket(socket);
            System.out.println("Connected on " + webSocket.getUri());
            InputStream in = webSocket.getInputStream();
            OutputStream out = webSocket.getOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            // Read gives -1 once the stream ends; WebSocketTest shows that a close frame from the
            // client ends it this way.
            while ((read = in.read(buffer)) != -1) {
                System.out.println("Echo: " + new String(buffer, 0, read, "UTF-8"));
                // Each chunk goes back as the bytes just read, and WebSocketTest shows each write
                // leaving as one text frame.
                out.write(buffer, 0, read);
            }
            System.out.println("Closed");
            webSocket.close();
        }
    }

}
