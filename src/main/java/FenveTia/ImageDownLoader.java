/*
 * Each loadImage call starts one LoadTask thread. The thread reads the whole response into memory,
 * decodes it at a power-of-two reduced size and posts the result to the main-looper handler. There
 * the task stores the bitmap and calls the listener, but only if its own entry is still in
 * taskCollection. HashMap is unsynchronized and the posted callbacks read and remove entries on
 * the main thread, so loadImage and cancelTasks belong on the main thread too.
 */
package FenveTia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片下载器：每张图在自己的线程里用HttpURLConnection下载，按需要的宽高缩小后解码，
 * 回到主线程放进内存缓存（占应用可用内存的1/8）并通知监听者。
 * 正在下载的任务按url记在getTaskCollection()里；cancelTasks()断开它们的连接，结果不再送达。
 */
public class ImageDownLoader
{
	/**
	 * Keyed by url; the sizeOf override makes the limit a byte count rather than an entry count.
	 */
	private LruCache<String, Bitmap> lruCache;
	/**
	 * Holds the newest task per url. A second loadImage for the same url replaces the entry, and
	 * the older task's result is then discarded when it posts back.
	 */
	private HashMap<String, LoadTask> taskCollection = new HashMap<String, LoadTask>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownLoader( Context context )
	{
		// getMemoryClass is in megabytes; for example 64 gives 64*1024*1024/8 = 8388608 bytes of
		// cache.
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		lruCache = new LruCache<String, Bitmap>(memClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Pixel bytes per row times the number of rows, so each entry costs its real pixel
				// memory.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap getBitmapCache( String url )
	{
		// Null when the url was never loaded or has been evicted.
		return lruCache.get(url);
	}

	/**
	 * Returns the live map rather than a copy, so its size is the number of downloads still
	 * pending.
	 */
	public Map<String, ?> getTaskCollection()
	{
		return taskCollection;
	}

	public void loadImage( String url, int width, int height, AsyncImageLoaderListener listener )
	{
		LoadTask task = new LoadTask(url, width, height, listener);
		// Replacing an existing entry does not stop the older thread; it still downloads and is
		// only ignored on delivery.
		taskCollection.put(url, task);
		task.start();
	}

	public void cancelTasks()
	{
		for (LoadTask task : taskCollection.values()) {
			// Sets the flag and drops the connection; the thread may still post, but after the
			// clear below its callback finds no entry.
			task.cancel();
		}
		taskCollection.clear();
	}

	public interface AsyncImageLoaderListener
	{
		void onImageLoader( Bitmap bitmap );
	}

	/** 一张图的下载线程；取消时断开连接，结果也不再送达。 */
	private class LoadTask extends Thread
	{
		private final String url;
		private final int width;
		private final int height;
		private final AsyncImageLoaderListener listener;
		/**
		 * Volatile because cancel writes it on the caller's thread while download reads it on the
		 * worker thread.
		 */
		private volatile boolean cancelled = false;
		/**
		 * Null until download opens the connection; a cancel before that only sets the flag.
		 */
		private volatile HttpURLConnection conn;

		LoadTask( String url, int width, int height, AsyncImageLoaderListener listener )
		{
			this.url = url;
			this.width = width;
			this.height = height;
			this.listener = listener;
		}

		void cancel()
		{
			cancelled = true;
			HttpURLConnection c = conn;
			if (c != null) {
				c.disconnect();
			}
		}

		@Override
		public void run()
		{
			// Null on failure or cancel; the post still happens so that a live entry gets removed.
			final Bitmap bitmap = download();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 被取消或被同一url的新任务替换时，丢掉这次的结果
					if (taskCollection.get(url) != LoadTask.this) {
						return;
					}
					taskCollection.remove(url);
					if (bitmap != null) {
						lruCache.put(url, bitmap);
					}
					// The listener receives null when the download or the decode failed.
					listener.onImageLoader(bitmap);
				}
			});
		}

		private Bitmap download()
		{
			InputStream is = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
				is = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				// The flag is checked before each 4096-byte read, so a cancel stops at the next
				// chunk; a read cut off by disconnect throws into the catch instead.
				while (!cancelled && (len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				if (cancelled) {
					return null;
				}
				byte[] data = out.toByteArray();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decode fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sampleSize = 1;
				// Doubles while one more halving still meets both targets. For a 1000x800 image
				// and a 200x200 request: 500x400 fits, so 2; 250x200 fits, so 4; 125 is below 200,
				// so it stops at 4. A zero or negative width or height keeps full size.
				while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
						&& options.outHeight / (sampleSize * 2) >= height) {
					sampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Exception e) {
				// After a cancel, exceptions from the dropped connection are expected and not
				// printed.
				if (!cancelled) {
					e.printStackTrace();
				}
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
