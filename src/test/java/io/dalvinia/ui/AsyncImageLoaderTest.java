/*
 * Exercises AsyncImageLoader against a local ImageServer: loading into a view, serving cached
 * images synchronously, cancelling an earlier load for the same view, sending request headers, and
 * updating and evicting cache entries. It also covers SimpleImageCache's size limit and
 * case-insensitive keys. loadAndWait runs a load through a Visitor that records which thread each
 * callback ran on, then idles the main looper until postVisit fires. The size of server.requests
 * shows whether a load was answered from the cache or went to the network.
 */
package io.dalvinia.ui;

import static io.dalvinia.ui.ImageServer.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dalvinia.ui.utils.AsyncImageLoader;
import io.dalvinia.ui.utils.SimpleImageCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageLoaderTest {

    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    /**
     * Filled in call order by the visitor in loadAndWait, one entry per visit and per postVisit,
     * true when that call ran on the main looper.
     */
    private final List<Boolean> onMainThread = new ArrayList<>();
    private ImageServer server;

    @Before
    public void setUp() throws Exception {
        server = new ImageServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadSetsTheViewAndALaterLoadCancelsTheEarlierOne() throws Exception {
        String red = server.serve("/red.png", solid(4, 4, Color.RED));
        assertEquals(Color.RED, loadAndWait(red, view).getPixel(0, 0));
        assertEquals(Color.RED, shown());
        // Only one visit and postVisit pair has run so far, so the list holds exactly these two
        // entries.
        assertEquals(Arrays.asList(false, true), onMainThread); // visit in the background

        // Cleared so the checks below show only what the later loads put into the view.
        view.setImageDrawable(null);
        // Blue is not cached, so its download is queued; the cached red load for the same view
        // then replaces it at once, and blue must never reach the view.
        AsyncImageLoader.load(server.serve("/blue.png", solid(4, 4, Color.BLUE)), view);
        AsyncImageLoader.load(red, view);
        assertEquals(Color.RED, shown()); // cached: at once, on this thread
        // Once this later download finishes, the blue one has already finished, so red still
        // showing proves that blue was cancelled.
        loadAndWait(server.serve("/green.png", solid(4, 4, Color.GREEN)), null); // the queue is serial
        assertEquals(Color.RED, shown());

        // A URL of a single space loads nothing: postVisit receives null and the view keeps its
        // image.
        assertNull(loadAndWait(" ", view));
        assertEquals(Color.RED, shown());
    }

    @Test
    public void requestSendsTheHeadersAndCachesTheImage() throws Exception {
        String url = server.serve("/red.png", solid(4, 4, Color.RED));
        // Downloads into the cache with the given headers and no target view.
        AsyncImageLoader.request(url, Collections.singletonMap("Authorization", "Bearer t"));
        loadAndWait(server.serve("/green.png", solid(4, 4, Color.GREEN)), null);
        // The first recorded request is red's, because it was queued before green.
        assertEquals("Bearer t", server.requests.get(0).getFirst("Authorization"));

        AsyncImageLoader.load(url, view);
        assertEquals(Color.RED, shown());
        // Only the red and green downloads happened, so the load above was answered from the
        // cache.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void updateReplacesAndEvictDropsTheCachedImage() throws Exception {
        String url = server.serve("/red.png", solid(4, 4, Color.RED));
        loadAndWait(url, null);
        // Replaces the cached bitmap under the URL without a download, so the next load shows
        // green at once.
        AsyncImageLoader.update(url, solid(4, 4, Color.GREEN));
        AsyncImageLoader.load(url, view);
        assertEquals(Color.GREEN, shown());

        AsyncImageLoader.evict(url);
        // After evict the URL downloads again, giving red from the server and a second request.
        assertEquals(Color.RED, loadAndWait(url, view).getPixel(0, 0));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void simpleImageCacheDropsTheOldestAndIgnoresCase() {
        SimpleImageCache cache = new SimpleImageCache(2);
        cache.setImageForUrl("http://x/A", solid(1, 1, Color.RED));
        // Equal to the previous key once case is ignored, so green replaces red instead of adding
        // a second entry.
        cache.setImageForUrl("http://x/a", solid(1, 1, Color.GREEN));
        cache.setImageForUrl("http://x/b", solid(1, 1, Color.BLUE));
        assertEquals(Color.GREEN, cache.getImageForUrl("http://X/A").getPixel(0, 0)); // a hit: no longer the oldest

        // A third distinct key drops the least recently used entry, which is b because a was just
        // read.
        cache.setImageForUrl("http://x/c", solid(1, 1, Color.BLUE));
        assertNull(cache.getImageForUrl("http://x/b"));
        assertEquals(Color.GREEN, cache.getImageForUrl("http://x/a").getPixel(0, 0));
    }

    private int shown() {
        // 0 stands for an empty view; otherwise the drawable is read as a BitmapDrawable and its
        // top-left pixel returned.
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /** Loads through a visitor and waits for postVisit, noting on which thread each call ran. */
    private Bitmap loadAndWait(String url, ImageView into) throws InterruptedException {
        // Single-element arrays let the anonymous visitor hand back values that this method reads
        // after waiting.
        final Bitmap[] result = new Bitmap[1];
        final boolean[] done = new boolean[1];
        AsyncImageLoader.load(url, into, new AsyncImageLoader.Visitor() {
            @Override
            public Bitmap visit(Bitmap input) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                return input;
            }

            @Override
            public void postVisit(Bitmap bitmap) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                result[0] = bitmap;
                done[0] = true;
            }
        });
        // postVisit arrives through the main looper, which Robolectric runs only when idled, so
        // await idles it in a loop.
        ImageServer.await(() -> done[0]);
        return result[0];
    }
}
