/*
 * Converts between bytes and standard base64 text with the JDK codec; decoding malformed text
 * throws IllegalArgumentException.
 */
import java.util.Base64;

// Standard base64 for the data, signatures and certificate chains that MumzaApplet
// exchanges with the page.
public class Base64Utils {
    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
