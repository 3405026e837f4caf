package unnamed;

/** Helpers for the texts of history entries. */
public final class EntryUtils {
    private static final String[] STARTS = {"http://", "https://", "www."};

    private EntryUtils() {
    }

    /** The first web address in the text, up to the next white space; null when there is none. */
    public static String findUrl(String text) {
        String lower = StringUtil.toLowerCase(text);
        int start = -1;
        for (int i = 0; i < STARTS.length; i++) {
            int at = lower.indexOf(STARTS[i]);
            if (at >= 0 && (start < 0 || at < start)) start = at;
        }
        if (start < 0) return null;
        int end = start;
        while (end < text.length() && text.charAt(end) > ' ') end++;
        return text.substring(start, end);
    }
}
