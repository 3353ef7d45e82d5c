package snap.websocket;

/**
 * Base64 encoding for the handshake's accept value.
 */
public class Base64 {

    /**
     * @param data the bytes to encode
     * @return the standard Base64 text of the bytes
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

}
