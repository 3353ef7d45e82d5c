package snap.websocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class for listening to a WebSocket connection for incoming call.
 */
public class WebSocketInputStream extends InputStream {

    private DataInputStream dataInputStream;

    // the number of bytes until the next frame of information.
    private long bytesToNextFrame = 0;
    /**
     * Four-byte key of the current frame, or null when the frame is unmasked. maskPos indexes it
     * and is reset whenever a new key is read.
     */
    private byte[] mask;
    private int maskPos = 0;
    // a field for containing any closing message received.
    private String closeMessage = null;
    // a field to contain the corresponding output stream to use when pings are received.
    private WebSocketOutputStream webSocketOutputStream;

    /**
     * The constructor for the WebSocketInputStream.
     * 
     * @param dataInputStream The DataInputStream for reading incoming bytes
     * @param webSocketOutputStream the corresponding outputStream to send appropriate replies to
     *        certain calls.
     */
    WebSocketInputStream(final DataInputStream dataInputStream,
            WebSocketOutputStream webSocketOutputStream) {
        this.dataInputStream = dataInputStream;
        this.webSocketOutputStream = webSocketOutputStream;
    }

    /**
     * Reads one frame header. Any opcode other than 8, 9 or 10, including continuation 0, is
     * treated as data and sets bytesToNextFrame. Control frames are consumed whole and leave
     * bytesToNextFrame at 0, so callers loop to the next header.
     */
    private void readFrameHeader() throws IOException {
        // The first two header bytes are read big-endian. The high byte holds FIN and the opcode;
        // the low byte holds the mask bit and the 7-bit length.
        int firstPart = dataInputStream.readShort() & 0xffff;
        boolean fin = ((firstPart & 0x8000) != 0);
        int opcode = (firstPart & 0x0f00) >> 8;
        boolean hasMask = (firstPart & 0x0080) != 0;
        int len = (firstPart & 0x007f);

        boolean controlFrame = false;
        switch (opcode) {
            case (1):
            case (2):
                break;
            case (8):
            case (9):
            case (10):
                controlFrame = true;
                break;
        }

        if (!controlFrame) {

            // 126 means an unsigned 16-bit length follows (0 to 65535). 127 means a 64-bit length
            // follows, whose sign bit must be clear.
            if (len == 126) {
                bytesToNextFrame = dataInputStream.readChar();
            } else if (len == 127) {
                bytesToNextFrame = dataInputStream.readLong();
                if (bytesToNextFrame < 0) {
                    throw new IOException("Invalid WebSocket frame length [" + bytesToNextFrame + "]");
                }
            } else {
                bytesToNextFrame = len;
            }

            if (hasMask) {
                mask = new byte[4];
                maskPos = 0;
                dataInputStream.readFully(mask);
            } else {
                mask = null;
            }
        }

        else {
            if (hasMask) {
                mask = new byte[4];
                maskPos = 0;
                dataInputStream.readFully(mask);
            } else {
                mask = null;
            }
            // Control frame payloads use only the 7-bit length, so they are at most 127 bytes.
            byte[] restOfFrame = new byte[len];
            dataInputStream.readFully(restOfFrame);
            if (mask != null) {
                for (int t = 0; t < restOfFrame.length; t++) {
                    restOfFrame[t] ^= mask[t & 3];
                }
            }
            switch (opcode) {
                case (8):
                    // -1 marks the end of the stream; both read methods return -1 from then on.
                    bytesToNextFrame = -1;
                    closeMessage = new String(restOfFrame);
                    // CLOSE -> mark the end of the stream and echo the payload back in a CLOSE.
                    webSocketOutputStream.closeFrame(restOfFrame);
                    break;
                case (9):
                    // PING -> respond with a PONG.
                    webSocketOutputStream.pong(restOfFrame);
                case (10):
                    // PONG -> do nothing.
            }
        }
    }

    /**
     * Returns any close message received.
     *
     * @return the closeMessage, or null if none.
     */
    public String getCloseMessage() {
        return closeMessage;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // control frames carry no data, so keep reading headers until a data frame starts
        while (bytesToNextFrame == 0) {
            readFrameHeader();
        }
        if (bytesToNextFrame == -1) {
            return -1;
        } else {
            // Never reads past the current frame, so the result may be shorter than len even when
            // more frames follow.
            int read = (int) Math.min(bytesToNextFrame, len);
            for (int t = 0; t < read; t++) {
                b[t + off] = (byte) read();
            }
            return read;
        }
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // control frames carry no data, so keep reading headers until a data frame starts
        while (bytesToNextFrame == 0) {
            readFrameHeader();
        }
        if (bytesToNextFrame == -1) {
            return -1;
        }

        bytesToNextFrame--;
        int b = dataInputStream.read();
        if (b != -1 && mask != null) {
            // The key cycles every four payload bytes and continues across read calls within one
            // frame.
            b ^= mask[(maskPos++) & 3];
        }
        return b;
    }

}
