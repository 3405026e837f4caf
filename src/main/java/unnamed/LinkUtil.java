package unnamed;

/** Link addresses: a link's stored form is the address, then '|' and its extras. */
final class LinkUtil {
    private LinkUtil() {
    }

    static String[] split(String link) {
        if (link == null) return new String[] {null};
        return NetUtil.split(link, "|");
    }

    /** Addresses of this device's own files (AdCache.localSchemes: "file|mdisk://"). */
    static boolean isLocal(String url) {
        if (url == null) return false;
        String[] schemes = NetUtil.split(AdCache.localSchemes, "|");
        for (int i = 0; i < schemes.length; i++) {
            if (schemes[i].length() > 0 && url.startsWith(schemes[i])) return true;
        }
        return false;
    }

    /** What the browser can open: web addresses, its own "ext:" pages and local files. */
    static boolean isSupported(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("ext:") || isLocal(url) || url.indexOf(':') == -1 && url.length() > 0);
    }
}
