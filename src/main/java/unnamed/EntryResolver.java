/*
 * Matches names against an account's existing list items and contacts. The constructor copies the
 * owner's items into an unclaimed array. Each findEntry call claims one matching item or creates a
 * new one. collectPending then moves the items still unclaimed into the shared pending vector, so
 * it only reflects claims made before it runs. Contact lookups search the owner's contacts vector
 * first and fall back to the owner. resolveCached also keeps a separate cache of the contacts it
 * has found.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

public final class EntryResolver {
    private Account owner;
    public Vector groups;
    public Vector items;
    public ListItem[] unclaimed;
    public Vector groupCache = new Vector();
    public Vector pending = new Vector();

    static {
        MultiME.classLoaded("by");
    }

    /**
     * Takes a one-time snapshot of owner.items. Later changes to that vector are not seen by
     * unclaimed, but groups and items remain the owner's own vectors.
     */
    public EntryResolver(Account owner) {
        this.owner = owner;
        this.groups = owner.contacts;
        this.items = owner.items;
        this.unclaimed = new ListItem[this.items.size()];
        this.items.copyInto(this.unclaimed);
    }

    /**
     * A match's slot is set to null, so each snapshot item is returned at most once. A later call
     * with the same address falls through to owner.createItem, which gets the name as both
     * arguments.
     */
    public final ListItem findEntry(String name) {
        for (int i = 0; i < this.unclaimed.length; i++) {
            ListItem item;
            if ((item = this.unclaimed[i]) != null && name.equals(item.getAddress())) {
                this.unclaimed[i] = null;
                return item;
            }
        }
        return this.owner.createItem(name, name);
    }

    /**
     * Scans from the end, so when names repeat, the most recently added contact wins.
     */
    private static Contact findInList(Vector vector, String name) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            Contact contact = (Contact) vector.elementAt(i);
            if (name.equals(contact.name)) {
                return contact;
            }
        }
        return null;
    }

    public final Contact findByName(String name) {
        if (name == null) {
            return null;
        } else {
            Contact contact;
            // Groups here take precedence over the owner's own lookup.
            if ((contact = findInList(this.groups, name)) == null) {
                return this.owner.findContact(name);
            }
            return contact;
        }
    }

    public final Contact resolveCached(String name) {
        if (name == null) {
            return null;
        } else {
            Contact contact;
            // On a cache miss the name is resolved through findByName and a contact found is
            // appended to the cache.
            if ((contact = name == null ? null : findInList(this.groupCache, name)) == null) {
                contact = findByName(name);
                if (contact != null) {
                    cacheGroup(contact);
                }
            }
            return contact;
        }
    }

    /**
     * Returns the pending vector itself rather than a new one, so items queued earlier through
     * addPending are included. When flag 147 is off, nothing is added.
     */
    public final Vector collectPending() {
        Vector result = this.pending;

        if (FlagSettings.isEnabled(147)) {
            for (int i = this.unclaimed.length - 1; i >= 0; i--) {
                ListItem item;
                if ((item = this.unclaimed[i]) != null && !(item instanceof SpecialNode)) {
                    // Items that are not ComboNodes keep a null contact. Offline ComboNodes are
                    // left out of pending entirely.
                    Contact contact = null;
                    if (item instanceof ComboNode) {
                        if (item.isOffline()) {
                            continue;
                        }
                        contact = resolveCached(item.getContactName());
                    }

                    // Collected items end up detached with UNAUTHORIZED cleared, whereas
                    // addPending marks its items as not detached.
                    item.setContact(contact);
                    item.setDetached(true);
                    item.setFlag(ListItem.UNAUTHORIZED, false);
                    result.addElement(item);
                }
            }
        }

        return result;
    }

    public final void cacheGroup(Contact contact) {
        this.groupCache.addElement(contact);
    }

    public final void addPending(ListItem item) {
        item.setDetached(false);
        this.pending.addElement(item);
    }

    /**
     * Searches only the groups vector, last entry first. It skips the owner's lookup and the
     * cache.
     */
    public final Contact findById(int id) {
        for (int i = this.groups.size() - 1; i >= 0; i--) {
            Contact contact;
            if ((contact = (Contact) this.groups.elementAt(i)).id == id) {
                return contact;
            }
        }

        return null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("by");
    }

    public static void staticSuperCleaningRoutine() {}
}
