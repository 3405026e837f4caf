package unnamed;

import java.util.Vector;

import multime.MultiME;

final class WorkerThread extends Thread {
    Vector queue;
    Object lock;
    private final AppContext scheduler;

    static {
        MultiME.classLoaded("c");
    }

    WorkerThread(AppContext scheduler) {
        this.scheduler = scheduler;
        this.queue = new Vector();
        this.lock = new Object();
    }

    /**
     * Never exits. The outer catch swallows every Throwable, so the thread survives any failure.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    // Sleeps until something calls notify on lock. The queue is checked under the
                    // lock that the producer notifies under, so an entry queued just before the
                    // wait still wakes it. A wakeup that finds the queue still empty runs an empty
                    // pass and then waits again.
                    try {
                        synchronized (this.lock) {
                            if (this.queue == null || this.queue.size() == 0) {
                                this.lock.wait();
                            }
                        }
                    } catch (InterruptedException ex) {
                    }

                    if (AppContext.isOptionSet(262144)) {
                        try {
                            // Traces only the first queued entry. Any failure is ignored.
                            AppContext.trace(1, (Message) ((Object[]) this.queue.elementAt(0))[1]);
                        } catch (Throwable ex) {
                        }
                    }

                    // If reading one entry's geometry throws, these keep the values from the
                    // previous entry, or -1.
                    short x = -1;
                    int y = -1;
                    short width = -1;
                    int height = -1;
                    int viewX = -1;
                    int viewY = -1;
                    int viewWidth = -1;
                    int viewHeight = -1;
                    long lastRepaint = System.currentTimeMillis();
                    Object[] entry;
                    int item;
                    int row;
                    Message page;
                    int index;

                    for (index = 0; index < this.queue.size(); index++) {
                        try {
                            // Each entry is an Object[3] holding int[]{item, row}, a Message
                            // and a cache key. Any entry of another shape is skipped.
                            if ((entry = (Object[]) this.queue.elementAt(index)) != null && entry.length == 3) {
                                item = ((int[]) entry[0])[0];
                                row = ((int[]) entry[0])[1];
                                // Bit 2 in the page state stops the whole pass. The remaining
                                // entries are still discarded by the clear below.
                                if (NetUtil.hasFlag((page = (Message) entry[1]).state, 2)) {
                                    index = this.queue.size();
                                    break;
                                }

                                try {
                                    x = page.itemX[item];
                                    y = page.itemY[item];
                                    width = page.itemWidth[item];
                                    height = page.itemHeight[item];
                                    boolean zoomed;
                                    // When the page is zoomed, the viewport comes from the zoom
                                    // fields. Otherwise it comes from the scroll position and raw
                                    // size.
                                    viewX = (zoomed = page.isZoomed()) ? page.zoomX : page.scrollX;
                                    viewY = zoomed ? page.zoomY : page.scrollY;
                                    viewWidth = zoomed ? page.zoomWidth(page.width) : page.width;
                                    viewHeight = zoomed ? page.zoomHeight(page.height) : page.height;
                                } catch (Exception ex) {
                                }

                                // Renders only items that intersect the viewport and are not
                                // cached yet.
                                if (NetUtil.intersects(x, y, width, height, viewX, viewY, viewWidth, viewHeight) && AppContext.getCached(entry[2]) == null) {
                                    AppContext.putCached(entry[2], page.decodeImage(row, item));
                                }

                                // Request a repaint at most every 300 ms, and once after the last entry
                                if (System.currentTimeMillis() - lastRepaint >= 300L) {
                                    page.dirtyFlags |= 2;
                                    this.scheduler.requestRepaint();
                                    lastRepaint = System.currentTimeMillis();
                                } else if (index == this.queue.size() - 1) {
                                    page.dirtyFlags |= 2;
                                    this.scheduler.requestRepaint();
                                }
                            }
                        } catch (Throwable ex) {
                        }
                    }

                    // Clears every entry the pass reached, whether it was rendered, skipped or cut
                    // off by the break; entries queued after that wait for the next pass.
                    while (index-- > 0) {
                        this.queue.removeElementAt(0);
                    }
                }
            } catch (Throwable ex) {
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("c");
    }

    public static void staticSuperCleaningRoutine() {}
}
