package snap.websocket;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of an OutputStream for a WebServer. Any outgoing bytes that are passed to the
 * write methods are packaged into WebSocket frames and sent. The result of writing a
 * single byte will almost certainly be less then efficient since each byte will be sent in it's
 * own tiny frame.
 * 
 */
public class WebSocketOutputStream extends OutputStream {

    private DataOutputStream dataOutputStream;

    /**
     * The constructor stores the DataOutputStream in local fields for future reference.
     * 
     * @param dataOutputStream the stream to write bytes to
     */
    public WebSocketOutputStream(final DataOutputStream dataOutputStream) {
        this.dataOutputStream = dataOutputStream;
    }

    /**
     * An extended version of the method that takes an array of bytes to write to the output stream.
     * Builds and sends a WebSocket message frame with the bytes specified.
     * 
     * @param b the array to send
     * @param off the array element to start at
     * @param len the number of bytes to send.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Locked so that a pong sent from the reading thread cannot interleave with the bytes of a
        // data frame.
        synchronized (this) {
            // 0x81 means FIN set with the text opcode. Each call sends one complete, unmasked
            // frame.
            dataOutputStream.writeByte(0x81);
            // Lengths under 126 fit in one byte. Up to 65535 is written as 126 plus 16 bits;
            // anything larger is 127 plus 64 bits. For example, 300 bytes gives 126, 0x01, 0x2C.
            if (len < 126) {
                dataOutputStream.writeByte(len);
            } else if (len < 65536) {
                dataOutputStream.writeByte(126);
                dataOutputStream.writeChar(len);
            } else {
                dataOutputStream.writeByte(127);
                dataOutputStream.writeLong(len);
            }
            for (int t = 0; t < len; t++) {
                dataOutputStream.writeByte(b[t + off]);
            }
        }
    }

    /**
     * An extended version of the method that takes an array of bytes to write to the output stream.
     * Builds and sends a WebSocket message frame with the bytes specified.
     * 
     * @param b the array to send
     */
    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * One-byte scratch array for write(int), so every single byte goes out as its own frame.
     */
    private byte[] buffer = new byte[1];

    /**
     * An extended version of the method that writes the one byte specified to the output stream.
     * Builds and sends a WebSocket message frame with the byte specified in it.
     * 
     * @param b the integer to convert to byte and send.
     */
    @Override
    public void write(int b) throws IOException {
        buffer[0] = (byte) (b & 0xff);
        write(buffer);
    }

    /**
     * A method that writes the bytes specified back in a frame with the PONG opcode.
     * 
     * @param restOfFrame the array to send
     */
    public void pong(final byte[] restOfFrame) throws IOException {
        synchronized (this) {
            int len = restOfFrame.length;
            // 0x8a means FIN set with the pong opcode. The payload is sent back unchanged and
            // unmasked.
            dataOutputStream.writeByte(0x8a);
            if (len < 126) {
                dataOutputStream.writeByte(len);
            } else if (len < 65536) {
                dataOutputStream.writeByte(126);
                dataOutputStream.writeChar(len);
            } else {
                dataOutputStream.writeByte(127);
                dataOutputStream.writeLong(len);
            }
            for (int t = 0; t < len; t++) {
                dataOutputStream.writeByte(restOfFrame[t]);
            }
        }
    }

    /**
     * A method that writes the bytes specified back in a frame with the CLOSE opcode, which
     * answers the CLOSE received.
     * 
     * @param restOfFrame the array to send, at most 125 bytes as in every control frame
     */
    public void closeFrame(final byte[] restOfFrame) throws IOException {
        synchronized (this) {
            // 0x88 means FIN set with the close opcode.
            dataOutputStream.writeByte(0x88);
            dataOutputStream.writeByte(restOfFrame.length);
            dataOutputStream.write(restOfFrame);
        }
    }

}
