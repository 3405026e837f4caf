package unnamed;

import java.util.Vector;

/**
 * Interim: the favourites view that ai's "favor_admin" block, ad's "lp_favor" tab and PopupMenu's
 * bookmark rules call. It lists no bookmarks yet: the bookmarks screen (BookmarkScreen, ported in
 * its own issue) takes its place and its callers are pointed at it.
 */
public final class FavoritesView {
    public final Vector entries = new Vector();

    public FavoritesView(AppContext context, Object view, int mode) {
    }

    public void load() {
    }

    public void attach(Message page) {
        page.setPanel(this);
    }

    public void attach(Message page, ai typesetter) {
    }

    public Control getSelectedItem() {
        return null;
    }

    public CacheNode findNode(int key) {
        return null;
    }
}
