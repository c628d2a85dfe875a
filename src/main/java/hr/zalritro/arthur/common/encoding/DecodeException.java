package hr.zalritro.arthur.common.encoding;

/**
 * Thrown by HexEncoder.decode on text that is not hex.
 */
public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
