/*
 * Holds up to maxEntries bitmaps keyed by URL regardless of case, storing and returning copies
 * rather than the caller's or the cached instance. An insertion-order list chooses which URL to
 * drop once the limit is passed, and all three public methods synchronize on the instance.
 */
package io.dalvinia.ui.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.TreeMap;

public class SimpleImageCache implements AsyncImageLoader.Cache {

    private final TreeMap<String, Bitmap> cache = new TreeMap<String, Bitmap>(String.CASE_INSENSITIVE_ORDER);

    /**
     * URLs in insertion order, oldest first. The head is dropped from the map once the size passes
     * maxEntries.
     */
    private final ArrayList<String> evictor = new ArrayList<String>();
    private final int maxEntries;

    public SimpleImageCache() {
        maxEntries = 15;
    }

    public SimpleImageCache(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized Bitmap getImageForUrl(String url) {
        if (url == null) {
            return null;
        }

        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            // Only the oldest entry is refreshed, and only when the list is full: with 15 entries
            // and a hit on the head, that URL moves to the tail and the next insertion drops the
            // new head instead.
            if (evictor.size() == maxEntries && url.equalsIgnoreCase(evictor.get(0))) {
                evictor.remove(0);
                evictor.add(url);
            }
            return bitmap.copy(bitmap.getConfig(), false);
        }

        return null;
    }

    @Override
    public synchronized void setImageForUrl(String url, Bitmap bitmap) {
        if (url != null) {
            // bitmap must be non-null because it is copied; a replaced bitmap is recycled and its
            // old position dropped, so the URL moves to the tail.
            Bitmap replaced = cache.put(url, bitmap.copy(bitmap.getConfig(), false));
            if (replaced != null) {
                replaced.recycle();
                removeFromEvictor(url);
            }
            evictor.add(url);
            // With the default of 15, adding a sixteenth distinct URL removes the oldest from the
            // map.
            if (evictor.size() > maxEntries) {
                cache.remove(evictor.get(0));
                evictor.remove(0);
            }
        }
    }

    @Override
    public synchronized void evict(String url) {
        Bitmap bitmap = cache.remove(url);
        if (bitmap != null) {
            removeFromEvictor(url);
            bitmap.recycle();
        }
    }

    /**
     * Removes url from the insertion order whatever case it was stored in, as the map's keys
     * ignore case.
     */
    private void removeFromEvictor(String url) {
        for (int i = 0; i < evictor.size(); i++) {
            if (evictor.get(i).equalsIgnoreCase(url)) {
                evictor.remove(i);
                return;
            }
        }
    }
}
