package unnamed;

/**
 * Puts user texts into the form they are stored in: never null, line breaks as '\n', tabs as
 * spaces, no other control characters, trimmed. A stored text is read back as it is.
 */
public final class Codec {
    private Codec() {
    }

    public static String encode(String text) {
        return text == null ? "" : StringUtil.cleanUp(StringUtil.stripControlChars(text));
    }
}
