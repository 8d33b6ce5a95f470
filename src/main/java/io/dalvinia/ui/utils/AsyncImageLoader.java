/*
 * Loads bitmaps by URL through an in-memory cache and a queue that downloads one image at a time.
 * A load first cancels any task tagged on the target view. It then answers blank URLs and cache
 * hits synchronously, and otherwise queues an ImageTask. Each task rechecks the cache, downloads,
 * decodes and stores the bitmap in the background, and passes it through the Visitor before
 * delivering it to the view and to postVisit. Finishing or cancelling a task removes it from the
 * shared static queue and starts the next one.
 */
package io.dalvinia.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public final class AsyncImageLoader {

    private static final String TAG = "AsyncImageLoader";

    /**
     * Key under which the pending ImageTask is stored on an ImageView, so a later load for the
     * same view can find and cancel it.
     */
    private static final int TAG_ID = 394578473;
    /**
     * Tasks that are waiting or running; only the head is ever started, so downloads run one after
     * another.
     */
    private static final ArrayList<ImageTask> queue = new ArrayList<ImageTask>();
    private static final Cache cache = new SimpleImageCache();

    private AsyncImageLoader() {
        // Intentionally empty
    }

    public static void load(String url, Visitor visitor) {
        load(url, null, visitor);
    }

    public static void load(String url, ImageView into) {
        load(url, into, null);
    }

    /**
     * If the image is cached, the visitor will be called synchronously.
     */
    public static void load(String url, ImageView into, Visitor visitor) {
        Bitmap result = null;

        if (into != null) {
            // A reused view would otherwise let an older, slower download overwrite the new image.
            cancelTaskOnView(into);
        }

        // For a null or blank URL, the visitor visits null and postVisit gets its result at once;
        // any view is left unchanged.
        if (url == null || url.trim().isEmpty()) {
            if (visitor != null) {
                result = visitor.visit(null);
                visitor.postVisit(result);
            }
            return;
        }

        if (cache != null) {
            result = cache.getImageForUrl(url);
        }

        if (result != null) {
            if (visitor != null) {
                // On a cache hit, visit, setImageBitmap and postVisit all run on the calling
                // thread before load returns.
                result = visitor.visit(result);
            }
            if (into != null) {
                into.setImageBitmap(result);
            }
            if (visitor != null) {
                visitor.postVisit(result);
            }
        } else {
            request(url, into, visitor, null);
        }
    }

    /**
     * Fetches with extra headers only to fill the cache; there is no view or visitor to deliver
     * to.
     */
    public static void request(String url, Map<String, String> webRequestHeaders) {
        request(url, null, null, webRequestHeaders);
    }

    private static void request(String url, ImageView into, Visitor visitor, Map<String, String> webRequestHeaders) {
        ImageTask task = new ImageTask(url, into, visitor, webRequestHeaders);
        if (into != null) {
            setTaskOnView(into, task);
        }
        queue.add(task);
        startNextTask();
    }

    public static void evict(String url) {
        if (cache != null) {
            cache.evict(url);
        }
    }

    /**
     * Replaces whichever bitmap is stored in the repo at this time, if any, with the specified bitmap.
     */
    public static void update(String url, Bitmap bitmap) {
        if (cache != null) {
            cache.setImageForUrl(url, bitmap);
        }
    }


    private static void cancelTaskOnView(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Object taskObj = imageView.getTag(TAG_ID);
        if (taskObj == null) {
            return;
        }
        ((ImageTask) taskObj).cancelLoad();
        imageView.setTag(TAG_ID, null);
    }

    private static void setTaskOnView(ImageView imageView, ImageTask task) {
        if (imageView == null) {
            return;
        }
        imageView.setTag(TAG_ID, task);
    }

    private static void startNextTask() {
        if (!queue.isEmpty()) {
            ImageTask task = queue.get(0);
            // If the head is already running nothing happens; the next task starts only after the
            // head leaves the queue.
            if (!task.isStarted()) {
                task.start();
            }
        }
    }

    private static class ImageTask extends AsyncTask<Void, Integer, Bitmap> {

        private final String url;
        private final ImageView view;
        private final Visitor visitor;
        private final Map<String, String> headers;

        private boolean started;
        private boolean cancelled;

        public ImageTask(String url, ImageView view, final Visitor visitor, final Map<String, String> headers) {
            this.url = url;
            this.view = view;
            this.visitor = visitor;
            this.headers = headers;
            started = false;
            cancelled = false;
        }

        public boolean isStarted() {
            return started;
        }

        public void cancelLoad() {
            cancelled = true;
            this.cancel(true);
            // A started task is removed by onCancelled, but a waiting one gets no callback, so it
            // is taken out of the queue here.
            if (!started) {
                queue.remove(this);
            }
        }

        private void start() {
            started = true;
            execute((Void) null);
        }

        @SuppressWarnings("deprecation")
        protected Bitmap loadBitmap(Void... params) {
            // The cache is checked again because an earlier queued task may have stored the same
            // URL; here visit runs on the background thread.
            Bitmap result = cache.getImageForUrl(url);

            if (result != null) {
                if (visitor != null) {
                    return visitor.visit(result);
                }
                return result;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) (new URL(url).openConnection());

                if(headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> item : headers.entrySet()) {
                        connection.setRequestProperty(item.getKey(), item.getValue());
                    }
                }

                connection.setReadTimeout(15000);
                connection.setDoInput(true);
                connection.connect();

                // A status other than 200, or a stream that cannot be decoded, leaves result null;
                // null is not cached but is still visited.
                if (connection.getResponseCode() == 200) {
                    Log.d(TAG, "Loading image from: " + url);
                    InputStream stream = connection.getInputStream();
                    result = BitmapFactory.decodeStream(stream);
                    stream.close();
                    if (result != null && cache != null) {
                        cache.setImageForUrl(url, result);
                    }
                }

                // A cancelled task returns null without visiting, and AsyncTask then calls
                // onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }
                if (visitor != null) {
                    return visitor.visit(result);
                }
                return result;
            } catch (Exception e) {
                // A failed download visits null like a non-200 response, so the visitor can fall back.
                if (visitor != null && !isCancelled()) {
                    return visitor.visit(null);
                }
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        protected void deliverResult(Bitmap result) {
            // The queue advances before delivery, so the next download starts even if postVisit is
            // slow.
            queue.remove(this);
            startNextTask();
            if (view != null) {
                // A null result leaves the view's image unchanged; the tag is cleared either way
                // so a later load does not cancel a finished task.
                if (!cancelled && !isCancelled()) {
                    if (result != null) {
                        view.setImageBitmap(result);
                    }
                }
                setTaskOnView(view, null);
            }
            if (visitor != null) {
                visitor.postVisit(result);
            }
        }

        /**
         * Runs in place of deliverResult for a cancelled task, so neither the view nor postVisit
         * is touched.
         */
        protected void onCancelled() {
            queue.remove(this);
            startNextTask();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }
    }

    public static interface Cache {

        public Bitmap getImageForUrl(String url);

        public void setImageForUrl(String url, Bitmap bitmap);

        public void evict(String url);
    }

    /**
     * visit may transform the bitmap and gets null when there is no image; it runs on the caller's
     * thread for blank URLs and cache hits but on the background thread after a download, and
     * postVisit receives what it returned.
     */
    public static interface Visitor {

        public Bitmap visit(Bitmap input);

        public void postVisit(Bitmap result);
    }
}
