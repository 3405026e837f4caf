/*
 * Keeps a Vector of SortableItem children, which may themselves be groups, so items form a tree.
 * Adding skips duplicates and re-sorts when auto-sort is on. Removal tries this group first and
 * then nested groups depth-first. Sorting orders by ascending priority, then by
 * StringUtil.compareNames.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

/** Helper base class for sorters holding others */
public abstract class SortedItemGroup extends SortableItem {
  /** Whether to sort immediately after insertion. */
  public boolean autoSort = false;
  
  /** Items in this group. */
  public final Vector items = new Vector();

  static {
    MultiME.classLoaded("dh");
  }

  /** @return auto-sort flag */
  public final boolean getAutoSort() {
    return autoSort;
  }
  
  /** Sets new auto-sort flag, and sorts immediately if activated.
   * @param autoSort
   */
  public final void setAutoSort(boolean autoSort) {
    this.autoSort = autoSort;
    // Enabling sorts right away, so items added while the flag was off get ordered too; disabling
    // keeps the current order.
    if (this.autoSort) {
      sortItems();
    }
  }
  
  /** @return sortable item in this group */
  public final SortableItem getItem(int index) {
    return (SortableItem)items.elementAt(index);
  }
  
  /** @see Vector#addElement
   * @param item
   */
  final synchronized void addItem(SortableItem item) {
    // An item already held, as judged by the Vector's equals-based contains, is not added again,
    // but the sort still runs when auto-sort is on.
    if (!items.contains(item)) {
      items.addElement(item);
    }
    if (autoSort) {
      sortItems();
    }
  }

  /** Removes an item from this group or from any nested group.
   * @param item
   */
  final synchronized boolean removeItem(SortableItem item) {
    int count = items.size();
    if (count <= 0) {
      return false;
    }
    
    // Direct children are tried first. Nested groups are searched only if this group does not hold
    // the item, and the search stops at the first removal.
    if (items.removeElement(item)) {
      return true;
    }
    // recursive search
    for (int i = 0; i < count; i++) {
      SortableItem sortableItem = getItem(i);
      if (sortableItem instanceof SortedItemGroup) {
        if (((SortedItemGroup)sortableItem).removeItem(item)) {
          return true;
        }
      }
    }
    // not found
    return false;
  }
  
  /** sorts items by priority, then by name (insertion sort) */
  private void sortItems() {
    // i is the number of sorted elements
    for (int i = 1; i < items.size(); i++) {
      SortableItem movingItem = ((SortableItem)items.elementAt(i));
      // Find location to insert and insert it there
      int j = i - 1;
      for (; j >= 0; j--) {
        SortableItem item = ((SortableItem)items.elementAt(j));
        // Example with priorities [3,1,2]: moving 1 shifts 3 right and lands at 0, giving [1,3,2];
        // moving 2 shifts 3 and stops at 1 because diff is negative, giving [1,2,3]. Stopping on
        // diff <= 0 keeps equal items in insertion order.
        int diff = item.getPriority() - movingItem.getPriority();
        if (diff == 0) {
          diff = StringUtil.compareNames(item.getName(), movingItem.getName());
        }
        if (diff <= 0) {
          break;
        }
        items.setElementAt(item, j + 1);
      }
      // Store in empty location
      if (j + 1 != i) {
        // The write is skipped when the item never moved.
        items.setElementAt(movingItem, j + 1);
      }
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("dh");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
