/*
 * Performs the server side of a WebSocket opening handshake over an already connected Socket, then
 * exposes streams that decode and encode frames. The constructor reads the HTTP request up to its
 * blank line, records the request target and each header, checks that an upgrade was requested,
 * and writes the 101 response with the computed accept key. The framing streams are created only
 * after that response is written. The input stream is given the output stream so it can answer
 * control frames, and closing goes straight to the socket.
 */
package snap.websocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a web socket connection between a web-browser and a web-server using an
 * underlying Socket. It performs the handshake and offers a simple interface to an InputStream and
 * an OutputStream.
 */
public class WebSocket {

    /**
     * Fixed value the WebSocket handshake appends to the client's key before hashing; if it
     * changes, browsers reject the accept key.
     */
    private static final String SEC_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private Socket socket;
    private WebSocketInputStream webSocketInputStream;
    private WebSocketOutputStream webSocketOutputStream;
    private InputStream inputStream;
    private OutputStream outputStream;

    private String uri;

    /**
     * Keyed by the exact, trimmed text before the first colon, so lookups are case-sensitive and a
     * repeated header keeps its last value.
     */
    private Map<String, String> attributes = new HashMap<>();

    public WebSocket(Socket socket) throws IOException {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        negotiate();
    }

    public String getUri() {
        return uri;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    private void negotiate() throws IOException {

        DataInputStream dataInputStream = new DataInputStream(inputStream);
        String line = dataInputStream.readLine();
        // The same DataInputStream later carries the frames, so frame reading starts right after
        // the header block.
        while (!"".equals(line)) {
            if (line == null) {
                throw new IOException("The request ended before the blank line that ends its headers.");
            }
            // A line with a colon is a header, and any other line must be the request line.
            int index = line.indexOf(":");
            if (index != -1) {
                attributes.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            } else {
                if (!line.startsWith("GET ")) {
                    throw new IOException("Unknown HTTP Header record [" + line + "]");
                }
                if (!line.endsWith("HTTP/1.1")) {
                    throw new IOException("HTTP GET can not be deciphered. [" + line + "]");
                }
                // Strips "GET " and the trailing "HTTP/1.1", so "GET /chat HTTP/1.1" yields
                // "/chat".
                uri = line.substring(4, line.length() - 8).trim();
            }
            line = dataInputStream.readLine();
        }

        String secWebSocketKey = attributes.get("Sec-WebSocket-Key");
        boolean upgraderRequested = "websocket".equals(attributes.get("Upgrade"));
        // Upgrade must be exactly "websocket" in lower case.
        if (!upgraderRequested || secWebSocketKey == null) {
            throw new IOException("WebSocket does not include Upgrade and Sec-WebSocket-Key.");
        }

        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 101 Switching Protocols\r\n");
        sb.append("Upgrade: websocket\r\n");
        sb.append("Connection: Upgrade\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        sb.append("Access-Control-Allow-Credentials: true\r\n");
        sb.append("Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE\r\n");
        sb.append("Access-Control-Allow-Credentials: true\r\n");
        sb.append("Access-Control-Max-Age: 3600\r\n");
        sb.append(
                "Access-Control-Allow-Headers: Upgrade, Content-Type, Accept, X-Requested-With, remember-me\r\n");
        sb.append("Sec-WebSocket-Accept: ");
        // Base64 of the SHA-1 of the key plus SEC_GUID, which the browser recomputes to confirm
        // the handshake.
        sb.append(buildSh1ForMessage(secWebSocketKey + SEC_GUID));
        sb.append("\r\n\r\n");
        byte[] output = sb.toString().getBytes();
        outputStream.write(output, 0, output.length);

        // Built only after the 101 response is sent, so no frame bytes can come before it.
        webSocketOutputStream = new WebSocketOutputStream(new DataOutputStream(outputStream));
        // Gets the output stream so it can reply to PING and CLOSE frames itself.
        webSocketInputStream = new WebSocketInputStream(dataInputStream, webSocketOutputStream);
    }

    private static String buildSh1ForMessage(final String message) throws IOException {
        try {
            final MessageDigest crypt = java.security.MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(message.getBytes("UTF-8"));
            return Base64.encode(crypt.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Wraps the checked digest and encoding exceptions so callers only handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * Returns the same stream on every call; it is set whenever the constructor returned normally.
     */
    public InputStream getInputStream() throws IOException {
        if (webSocketInputStream != null) {
            return webSocketInputStream;
        } else {
            throw new IOException("WebSocket was not negotiated correctly.");
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (webSocketOutputStream != null) {
            return webSocketOutputStream;
        } else {
            throw new IOException("WebSocket was not negotiated correctly.");
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * Also ends both framing streams, since they sit on this socket's streams.
     */
    public void close() throws IOException {
        socket.close();
    }


}
