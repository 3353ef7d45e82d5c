/*
 * Tests the WebSocket handshake and the frame streams against bytes held in memory. A Socket
 * subclass feeds a fixed request and captures what is sent, and a helper builds client frames
 * masked with a fixed key. The tests cover the upgrade answer and URI, the refusal of bad
 * requests, and reading both forms of payload length. They also cover writing short and long
 * frames, and handling ping, text and close frames in order.
 */
package snap.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class WebSocketTest {

    /**
     * Collects every byte the code under test writes; the fake socket and the stream helpers share
     * it, and each test instance gets its own.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /**
     * Overrides only the two stream getters, so the WebSocket never connects to anything.
     */
    private Socket socket(byte[] request) {
        return new Socket() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(request);
            }

            @Override
            public OutputStream getOutputStream() {
                return sent;
            }
        };
    }

    /**
     * Builds one final client frame (FIN bit 0x80) with the mask bit set. Payloads under 126 bytes
     * carry their length in the second byte; longer ones write 126, then a two-byte big-endian
     * length, so 300 bytes give 0xFE, 0x01, 0x2C.
     */
    private static byte[] maskedFrame(int opcode, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] mask = {1, 2, 3, 4};
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xff);
        }
        frame.write(mask, 0, 4);
        for (int t = 0; t < payload.length; t++) {
            // Each byte is XORed with mask[t & 3], cycling through the four mask bytes: 'h' with
            // 1, 'i' with 2.
            frame.write(payload[t] ^ mask[t & 3]);
        }
        return frame.toByteArray();
    }

    /**
     * Joins the frames into one input and gives the reader an output over sent, where control
     * replies such as pongs show up.
     */
    private WebSocketInputStream input(byte[]... frames) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            all.write(frame, 0, frame.length);
        }
        return new WebSocketInputStream(new DataInputStream(new ByteArrayInputStream(all.toByteArray())),
                new WebSocketOutputStream(new DataOutputStream(sent)));
    }

    @Test
    public void handshakeAnswersWithAcceptAndReadsFrames() throws IOException {
        // The frame follows the blank line that ends the request in the same bytes, so reading
        // "hi" afterwards shows that the handshake stops at that line.
        String request = "GET /chat HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n";
        byte[] frame = maskedFrame(1, "hi".getBytes());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(request.getBytes(), 0, request.length());
        all.write(frame, 0, frame.length);
        WebSocket webSocket = new WebSocket(socket(all.toByteArray()));
        assertEquals("/chat", webSocket.getUri());
        assertTrue(sent.toString().startsWith("HTTP/1.1 101"));
        // This is the accept value expected for the key sent in the request.
        assertTrue(sent.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        byte[] buffer = new byte[10];
        // The read gives the unmasked payload of the one frame, 2 bytes.
        assertEquals(2, webSocket.getInputStream().read(buffer));
        assertEquals("hi", new String(buffer, 0, 2));
    }

    @Test
    public void handshakeWithoutUpgradeOrEndIsRefused() {
        // The first request lacks the Upgrade header and the second lacks the closing blank line;
        // sent stays empty, so refusal writes no answer.
        try {
            new WebSocket(socket("GET / HTTP/1.1\r\nSec-WebSocket-Key: abc\r\n\r\n".getBytes()));
            fail();
        } catch (IOException expected) {
            assertEquals(0, sent.size());
        }
        try {
            new WebSocket(socket("GET / HTTP/1.1\r\nUpgrade: websocket\r\n".getBytes()));
            fail();
        } catch (IOException expected) {
            assertEquals(0, sent.size());
        }
    }

    @Test
    public void readsMaskedFramesOfBothLengthForms() throws IOException {
        byte[] longPayload = new byte[300];
        for (int t = 0; t < longPayload.length; t++) {
            longPayload[t] = (byte) t;
        }
        // A 3-byte text frame and a 300-byte binary frame follow each other; each read returns one
        // frame's payload, as the counts 3 and 300 show.
        WebSocketInputStream in = input(maskedFrame(1, "abc".getBytes()), maskedFrame(2, longPayload));
        byte[] buffer = new byte[400];
        assertEquals(3, in.read(buffer));
        assertEquals("abc", new String(buffer, 0, 3));
        assertEquals(300, in.read(buffer));
        for (int t = 0; t < 300; t++) {
            assertEquals((byte) t, buffer[t]);
        }
    }

    @Test
    public void writesShortAndLongFrames() throws IOException {
        WebSocketOutputStream out = new WebSocketOutputStream(new DataOutputStream(sent));
        out.write("ok".getBytes());
        // A server frame is unmasked: 0x81 marks a final text frame, followed by length 2 and the
        // bytes.
        assertArrayEquals(new byte[] {(byte) 0x81, 2, 'o', 'k'}, sent.toByteArray());
        sent.reset();
        out.write(new byte[300]);
        byte[] frame = sent.toByteArray();
        // 300 bytes take the extended form: four header bytes (0x01, 0x2C makes 300) plus the
        // payload, 304 in all.
        assertEquals(304, frame.length);
        assertArrayEquals(new byte[] {(byte) 0x81, 126, 0x01, 0x2C}, java.util.Arrays.copyOf(frame, 4));
    }

    @Test
    public void pingIsAnsweredWithPongAndCloseEndsTheStream() throws IOException {
        WebSocketInputStream in = input(maskedFrame(9, "p".getBytes()), maskedFrame(1, "x".getBytes()),
                maskedFrame(8, "bye".getBytes()));
        // The first read passes the ping, answering it, and returns the text byte.
        assertEquals('x', in.read());
        // The pong is 0x8a and echoes the ping's payload.
        assertArrayEquals(new byte[] {(byte) 0x8a, 1, 'p'}, sent.toByteArray());
        // The close frame ends the stream, and later reads keep giving -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4]));
        assertEquals("bye", in.getCloseMessage());
        // Closing answers with a close frame 0x88 that carries the same "bye" payload, right after
        // the pong.
        assertArrayEquals(new byte[] {(byte) 0x8a, 1, 'p', (byte) 0x88, 3, 'b', 'y', 'e'}, sent.toByteArray());
    }
}
