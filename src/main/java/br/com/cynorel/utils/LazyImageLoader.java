/*
 * Shows remote images in ImageViews, using a memory cache keyed by url, a disk cache in the app's
 * cache directory and one background thread that works through a queue of requests. displayImage
 * tags the view with its url and either shows a cached bitmap or queues a request, and queuePhoto
 * starts the thread lazily. The thread loads from memory, disk or network and posts the bitmap to
 * the UI thread only if the view's tag still matches. The queue's list is the lock and wait object
 * shared by queuePhoto, clean and the loader. The instance is a singleton from getInstance until
 * stopThread clears it.
 */
package br.com.cynorel.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LazyImageLoader {

    /**
     * Every download shares these settings: 10-second connect and read timeouts, with the
     * platform's http.agent property as the user agent.
     */
    private final static HttpParams httpParams = new BasicHttpParams();

    static {
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, System
                .getProperty("http.agent"));
    }

    /**
     * Memory cache keyed by url; displayImage reads it on the caller's thread and the loader
     * thread writes to it.
     */
    private SoftHashMap<String, Bitmap> cache;
    private PhotosQueue photosQueue;
    private PhotosLoader photoLoaderThread;
    private BitmapFactory.Options opts;
    private File cacheDir;
    /**
     * Single instance, created by getInstance and cleared by stopThread.
     */
    private static LazyImageLoader me;

    private LazyImageLoader(Context context) {
        this.cache = new SoftHashMap<String, Bitmap>();
        this.photosQueue = new PhotosQueue();
        this.photoLoaderThread = new PhotosLoader();
        // The thread runs one priority step below normal, and only the first queued request starts
        // it.
        this.photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        this.cacheDir = context.getCacheDir();
        this.opts = new BitmapFactory.Options();
        // A sample size of 1 decodes images at full resolution.
        this.opts.inSampleSize = 1;
    }

    public static LazyImageLoader getInstance(Context context) {
        // The context matters only when the instance is created, for its cache directory. Later
        // calls return the existing instance whatever context they pass.
        if (LazyImageLoader.me == null) {
            LazyImageLoader.me = new LazyImageLoader(context);
        }

        return LazyImageLoader.me;
    }

    public void clearCache() {
        this.cache.clear();
        // Deletes every file directly in the app's cache directory, not only the images written
        // here.
        File[] files = this.cacheDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    public void displayImage(String url, ImageView imageView) {
        Bitmap bm = this.cache.get(url);
        // The tag is set before any lookup so the loader thread can tell whether the view still
        // wants this url when a download finishes. A cache hit is shown at once and a miss is
        // queued.
        imageView.setTag(url);

        if (bm != null) {
            imageView.setImageBitmap(bm);
        } else if (imageView != null) {
            this.queuePhoto(url, imageView);
        }
    }
    
    public void removeImage(String url) {
        this.cache.remove(url);
        // The file name is derived exactly as in getBitmap, so this removes both the memory and
        // the disk copy of that url.
        String filename = String.valueOf(url.hashCode());
        File file = new File(this.cacheDir, filename);
        file.delete();
    }

    public void stopThread() {
        if (this.photoLoaderThread != null) {
            this.photoLoaderThread.interrupt();
        }

        // Clearing the singleton makes the next getInstance build a fresh loader with a new
        // thread, since a thread can be started only once.
        LazyImageLoader.me = null;
    }

    // Loads from the disk cache, otherwise downloads into it and decodes
    private Bitmap getBitmap(String url) {
        // Disk files are named by the url's hashCode inside the cache directory.
        String filename = String.valueOf(url.hashCode());
        File f = new File(this.cacheDir, filename);
        Bitmap bitmap;
        if (f.exists()) {
            bitmap = decodeFile(f);
            // A file that exists but fails to decode falls through and is downloaded again over
            // itself.
            if (bitmap != null) {
                return bitmap;
            }
        }

        bitmap = null;
        try {
            HttpClient httpClient = new DefaultHttpClient(LazyImageLoader.httpParams);
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            InputStream is = response.getEntity().getContent();

            // The body is streamed straight into the cache file and then decoded from disk; an
            // IOException anywhere yields null.
            OutputStream os = new FileOutputStream(f);
            byte[] buffer = new byte[1024 * 2];
            int l;
            while ((l = is.read(buffer)) > 0) {
                os.write(buffer, 0, l);
            }
            os.close();
            is.close();

            bitmap = decodeFile(f);
        } catch (IOException e) {
        }

        return bitmap;
    }

    private void queuePhoto(String url, ImageView imageView) {
        // Any older request for the same view is removed first, so a recycled view receives only
        // its latest url.
        this.photosQueue.clean(imageView);
        PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
        synchronized (this.photosQueue.photosToLoad) {
            this.photosQueue.photosToLoad.offer(photoToLoad);
            // notifyAll is called inside the lock, which wakes the loader if it is waiting on an
            // empty queue.
            this.photosQueue.photosToLoad.notifyAll();
        }

        // Starts the thread only while it has never run, i.e. on the first request after
        // construction.
        if (this.photoLoaderThread.getState() == Thread.State.NEW) {
            this.photoLoaderThread.start();
        }
    }

    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            InputStream is = new FileInputStream(f);
            // Yields null when the file can't be decoded; a failed open or read is swallowed and
            // also gives null.
            bitmap = BitmapFactory.decodeStream(is, null,
                    this.opts);
            is.close();
        } catch (IOException e) {

        }

        return bitmap;
    }

    /**
     * Carries one request to the loader. Once bitmap is set it is posted to the UI thread, where
     * run sets the image only if a bitmap was loaded.
     */
    private class PhotoToLoad implements Runnable {
        public String url;
        public ImageView imageView;
        public Bitmap bitmap;

        public PhotoToLoad(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        public void run() {
            if (bitmap != null) {
                this.imageView.setImageBitmap(bitmap);
            }
        }
    }

    private class PhotosQueue {
        private LinkedList<PhotoToLoad> photosToLoad;

        public PhotosQueue() {
            this.photosToLoad = new LinkedList<PhotoToLoad>();
        }

        // Drops pending requests for the given view
        public void clean(ImageView imageView) {
            synchronized (LazyImageLoader.this.photosQueue.photosToLoad) {
                int j = 0;
                while (j < this.photosToLoad.size()) {
                    // Removal shifts later entries down, so j advances only when nothing was
                    // removed.
                    if (this.photosToLoad.get(j).imageView == imageView) {
                        this.photosToLoad.remove(j);
                        continue;
                    }
                    j++;
                }
            }
        }
    }

    private class PhotosLoader extends Thread {
        public void run() {
            // Loops until interrupted. stopThread's interrupt ends it either through the
            // isInterrupted check or through the InterruptedException that wait throws.
            while (true) {
                try {
                    if (isInterrupted()) {
                        break;
                    }

                    // The size check is inside the lock, so a notifyAll from queuePhoto cannot
                    // fall between it and the wait. A spurious wake-up only leads to the second
                    // size check.
                    synchronized (LazyImageLoader.this.photosQueue.photosToLoad) {
                        if (LazyImageLoader.this.photosQueue.photosToLoad.size() < 1) {
                            LazyImageLoader.this.photosQueue.photosToLoad.wait();
                        }
                    }

                    if (LazyImageLoader.this.photosQueue.photosToLoad.size() > 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (LazyImageLoader.this.photosQueue.photosToLoad) {
                            photoToLoad = LazyImageLoader.this.photosQueue.photosToLoad
                                    .poll();
                        }
                        // clean may have emptied the queue since the size check.
                        if (photoToLoad == null) {
                            continue;
                        }

                        // The memory cache is checked again because an earlier request may have
                        // loaded the same url since this one was queued.
                        Bitmap bmp = LazyImageLoader.this.cache
                                .get(photoToLoad.url);
                        if (bmp == null) {
                            bmp = LazyImageLoader.this
                                    .getBitmap(photoToLoad.url);
                            LazyImageLoader.this.cache.put(photoToLoad.url, bmp);
                        }

                        // Only deliver if the view still expects this url
                        Object tag = photoToLoad.imageView.getTag();
                        if (tag != null && tag.equals(photoToLoad.url)) {
                            photoToLoad.bitmap = bmp;
                            // The cast requires the view's context to be an Activity, so the
                            // request can be posted with runOnUiThread and PhotoToLoad.run sets
                            // the image on the UI thread.
                            Activity activity = (Activity) photoToLoad.imageView
                                    .getContext();
                            activity.runOnUiThread(photoToLoad);
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
