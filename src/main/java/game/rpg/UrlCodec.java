package game.rpg;

/**
 * Percent-encodes text for the arena's request URLs. The callers turn each '%' into ',' before
 * the text goes into a URL.
 */
public final class UrlCodec {

    /**
     * Letters, digits and "-_.*" stay as they are; every other UTF-8 byte becomes %XX.
     */
    public static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 255;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
                    sb.append((char) b);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
