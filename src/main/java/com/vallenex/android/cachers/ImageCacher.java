/*
 * Loads images for views and for handler messages through three tiers: an in-memory LruCache keyed
 * by hash, PNG files in app storage named after the hash, and the network. The constructor starts
 * two worker threads, each running an ImageQueueManager. Every request goes to the decoder stage
 * first, which reads the stored file. On a miss it forwards the request to the downloader stage,
 * which fetches over HTTP and writes the file. Results reach an ImageView through a posted
 * BitmapDisplayer that checks the view's tag, or reach a Message through sendToTarget with the
 * Bitmap in obj. Both threads share bitmapCache (locked on itself), cacheDir and the running flag,
 * which stop clears.
 */
package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.EdgeCommunicator;
import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

public class ImageCacher 
{
	private static final String TAG = ImageCacher.class.getSimpleName();
	
	/**
	 * Static, so every instance and both worker threads use whichever client was assigned last, by
	 * a constructor or by setHttpClient.
	 */
	private static EdgeCommunicator  httpClient;
	/**
	 * A Handler built without a Looper binds to the looper of the thread that first initialises
	 * this class; every BitmapDisplayer runs there.
	 */
	private static Handler       imgDisplayerHandler = new Handler();
	
	private LruCache<String, Bitmap> bitmapCache;
	/**
	 * Capacity is in bytes because sizeOf returns each bitmap's byte count; a 512x512 ARGB_8888
	 * bitmap takes 1,048,576 bytes, so about four fit before the least recently used is evicted.
	 */
	private int                      MEM_CACHE_SIZE = 4 * 1024*1024; /* 4Mb */

	/**
	 * Milliseconds, derived from a resource day count in the constructor.
	 */
	private final long FLASH_CACHE_LIFE;
	/**
	 * Bytes, derived from a resource megabyte count in the constructor.
	 */
	private final long FLASH_CACHE_SIZE;

	private File cacheDir;

	/**
	 * Volatile so that clearing it in stop is seen by both worker loops, which test it each
	 * iteration.
	 */
	private volatile boolean running = true;
	
	/**
	 * Comparing rhs to lhs reverses the ascending lastModified order, so sorting puts the newest
	 * files first; writeFile relies on this to keep the most recent files.
	 */
	Comparator<File> dateModifiedComparator  = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			return Long.compare(rhs.lastModified(), lhs.lastModified());
		}
	};
	
	private Thread                 imageDownloaderThread;
	private ImageQueueManager   downloaderQueueManager;
	private Thread                 imageDecoderThread;
	private ImageQueueManager   decoderQueueManager;
	
	/**
	 * Applies a finished bitmap to its view on the handler's thread; a null bitmap does nothing,
	 * so failed loads leave the view unchanged.
	 */
	private class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		String url;
		
		public BitmapDisplayer(Bitmap b, ImageView i, String u) {
			bitmap = b;
			imageView = i;
			url = u;
		}

		@Override
		public void run() {
			if( bitmap != null ) {												
				// Remembers which descendant of the view's grandparent held focus before the image
				// change, so that focus can be requested again afterwards.
				View focus = null;						
				if( imageView != null ) {												
					if( imageView.getParent() != null &&
						imageView.getParent().getParent() != null ) {
						focus = ((ViewGroup)imageView.getParent().getParent()).findFocus();
					}				
				}				
				try {					
					// The tag is the url set by displayImage; if the view has since been bound to
					// another url, this stale bitmap is dropped. A missing tag throws here and is
					// only logged.
					String tag = (String)imageView.getTag(R.id.image_cacher_tag);										
					if( tag.equals( url ) ) {
						imageView.setImageBitmap( bitmap );
						if( imageView.getVisibility() == View.INVISIBLE ) {
							imageView.setVisibility( View.VISIBLE );
						}
					}											
                } catch(Exception ex) {
                    ItvLog.d(TAG, ex.toString());
                }
				if( focus != null ) {
					focus.requestFocus();
				}
			}			
		}
	}
	
	/**
	 * Example: an image_cache_lifetime of 7 gives 604,800,000 ms, and an image_cache_size of 50
	 * gives 52,428,800 bytes.
	 */
	public ImageCacher(Context context, EdgeCommunicator _httpClient) {				
		FLASH_CACHE_LIFE = context.getResources().getInteger(R.integer.image_cache_lifetime)*24*60*60*1000L; 
		FLASH_CACHE_SIZE = context.getResources().getInteger(R.integer.image_cache_size)*1024*1024L;
		boolean logCreatePath = false;		
		try {
			// Uses the app-specific external pictures directory, and falls back to the internal
			// files directory when that returns null or throws.
			cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if( cacheDir != null ) {
				logCreatePath = !cacheDir.exists() && cacheDir.mkdirs();
			} else {
				cacheDir = context.getFilesDir();
				if( !cacheDir.exists() ) {
					logCreatePath = cacheDir.mkdirs();
				}
			}
		} catch( Exception ex ) {
			cacheDir = context.getFilesDir();
			if( !cacheDir.exists() ) {
				logCreatePath = cacheDir.mkdirs();
			}			
		}
		if( logCreatePath ) {
			ItvLog.d( TAG, "cache dir created " + cacheDir.getAbsolutePath() );
		}
		// Last stage: it has no next manager, so misses end here. Socket timeouts are wrapped in
		// GetImageException, which the run loop treats as a retry.
		downloaderQueueManager = new ImageQueueManager("downloader", null ) {
			public Bitmap getBitmap(String url, String hash, boolean cacheImage) throws GetImageException {
				try {
					return getBitmapFromNetwork(url, hash, cacheImage);
				} catch (SocketTimeoutException e) {
				    throw new GetImageException(e);
				}
			}
		};
	    imageDownloaderThread = new Thread(downloaderQueueManager,"Image Downloader Thread");
	    imageDownloaderThread.setPriority(Thread.MIN_PRIORITY);
	    imageDownloaderThread.start();
	    
	    // First stage for every request: it reads stored files and hands misses to the downloader.
	    decoderQueueManager = new ImageQueueManager("decoder", downloaderQueueManager) {
			public Bitmap getBitmap(String url, String eTag, boolean cacheImage) throws GetImageException {
			    ItvLog.d( TAG, "getting bitmap from storage " + url + " hash " + eTag );
				return getBitmapFromStorage(eTag);
			}
			
			// Runs once on the decoder thread before it serves requests. It deletes files older
			// than FLASH_CACHE_LIFE, and empty files, such as those writeFile leaves for null
			// bitmaps.
			public void onPreRun() {
				long lastValidTime = System.currentTimeMillis() - FLASH_CACHE_LIFE; 
				File[] cachedFiles = cacheDir.listFiles();
				int deletedFilesCount = 0;
				long deletedFilesSize = 0;
				long totalFileSize = 0;
				for( File f : cachedFiles ) {
					if( f.lastModified() < lastValidTime ||
					    (f.exists() && f.length() == 0)) {
						deletedFilesSize += f.length();
						if( f.delete() ) {
							deletedFilesCount++;
						}
					} else {
						totalFileSize+=f.length();
					}
				}
				int leftover = cachedFiles.length - deletedFilesCount;
				ItvLog.i(TAG, "deleted " + deletedFilesCount + " old files totaling " + deletedFilesSize + " bytes. remaining cache " + leftover +" files totaling " + totalFileSize + " bytes." );
			}
		}; 
	    imageDecoderThread = new Thread(decoderQueueManager,"Image Decoder Thread");
	    imageDecoderThread.setPriority(Thread.MIN_PRIORITY);
	    imageDecoderThread.start();

	    httpClient         = _httpClient;
		// Sized by bitmap bytes against MEM_CACHE_SIZE, so eviction follows memory use rather than
		// entry count.
		bitmapCache        = new LruCache<String, Bitmap>(MEM_CACHE_SIZE) {
	        @Override
	        public int sizeOf(String key, Bitmap value) {
	            return value.getByteCount();
	         }
		};
	}
	
	/**
	 * Replaces the static client that the downloader thread uses for every instance.
	 */
	public void setHttpClient(EdgeCommunicator _httpClient) {
		httpClient = _httpClient;
	}
	
	/**
	 * Clears any color filter, then resolves the url and hash for the object at the requested
	 * size. Non-positive dimensions are only logged and the view is left untouched.
	 */
	public void displayImage(CommonInfo itvObjectEvent, ImageUsage usage, int width, int height, ImageView imageView) {
		if( width > 0 && height > 0 ) {
			imageView.setColorFilter( null );
			try {
				String url = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnail(itvObjectEvent, usage, width, height);
				String hash = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnailHash(itvObjectEvent, usage, width, height);
				displayImage(url, hash, usage, imageView, itvObjectEvent);
			} catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
			}
        } else {
            ItvLog.e(TAG, "image requested with invalid dimensions " + width + ":" + height );
        }
    }

	/**
	 * The reply arrives through the message's target with the Bitmap in obj; message.arg2 steers
	 * caching and queue priority (see the private overload and MessageRef).
	 */
	public void displayImage(CommonInfo itvObjectEvent, ImageUsage usage, int width, int height, Message message) {
		if( width > 0 && height > 0 ) {
			try {
				String url = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnail(itvObjectEvent, usage, width, height);
				String hash = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnailHash(itvObjectEvent, usage, width, height);
				displayImage(url, hash, message, itvObjectEvent, usage);
			} catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
			}
        } else {
            ItvLog.e(TAG, "image requested with invalid dimensions " + width + ":" + height );
        }
    }
	
	/**
	 * The caller must already have put the image url in message.obj. eTag serves as the cache
	 * hash, and no object is passed, so the no-image check is skipped.
	 */
	public void displayImage(String eTag, int width, int height, Message message) {
		if( width > 0 && height > 0 ) {
			displayImage((String)message.obj, eTag, message, null, null);
        } else {
            ItvLog.e(TAG, "image requested with invalid dimensions " + width + ":" + height );			
        }
    }

    private void displayImage(String url, String hash, Message message, CommonInfo itvObjectEvent, ImageUsage usage) {
		if( message != null ) {
			// An object with neither an image for this usage nor a thumbnail is answered at once
			// with a null obj, without queueing.
			if( itvObjectEvent != null && usage != null && itvObjectEvent.getImage( usage) == null && itvObjectEvent.getThumbnail() == null ) {
				message.obj = null;
				message.sendToTarget();
			} else {
				// A negative arg2 skips the memory lookup and queues directly. obj carries the url
				// for the worker, which replaces it with the bitmap. The worker writes files only
				// when arg2 is exactly 0.
				boolean cacheImage = (message.arg2 >= 0);
				message.obj = url;
				if( cacheImage ) {
					Bitmap cachedBitmap = null;					
					synchronized(bitmapCache) {
						cachedBitmap = bitmapCache.get( hash );
					}
					if( cachedBitmap != null ) {
						message.obj = cachedBitmap;
						message.sendToTarget();
					} else {
						queueImageForDownload(url, hash, message);
					}
				} else {
					queueImageForDownload(url, hash, message);
				}
			}
		}
	}

	/**
	 * Restricted objects get the restricted poster even when they have an image. Objects without
	 * any image get a drawable chosen by type, and channels get none; only the rest are loaded.
	 */
	private void displayImage(String url, String hash, ImageUsage usage, ImageView imageView, CommonInfo itvObjectEvent)
    {
		if( imageView != null ) {            
            if (itvObjectEvent.isRestricted()) {
                imageView.setImageResource( R.drawable.poster_restricted );
                if( imageView.getVisibility() == View.INVISIBLE ) {
                    imageView.setVisibility(View.VISIBLE);
                }
                return;
            } else if (itvObjectEvent.getImage( usage) == null && itvObjectEvent.getThumbnail() == null) {                
                if (itvObjectEvent.getType() == ItvObjectType.CATEGORY || itvObjectEvent.getType() == ItvObjectType.RECOMMENDATION) {
                    imageView.setImageResource( R.drawable.folder );
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }                    
                    return;
                } else if (itvObjectEvent.getType() == ItvObjectType.TV_SCHEDULE) {
                    imageView.setImageResource( R.drawable.default_epg );
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                } else if (itvObjectEvent.getType() == ItvObjectType.RECORDING) {
                    imageView.setImageResource( R.drawable.default_epg );
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                } else if (itvObjectEvent.getType() == ItvObjectType.TV_CHANNEL) {
                    imageView.setImageBitmap(null);
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                } else {
                    imageView.setImageResource(R.drawable.default_vod);
                    if (imageView.getVisibility() == View.INVISIBLE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
            // The tag is set before lookup and queueing so that BitmapDisplayer can reject late
            // results meant for an earlier url of this view.
            imageView.setTag(R.id.image_cacher_tag, url);
			Bitmap cachedBitmap = null;					
			synchronized(bitmapCache) {
				cachedBitmap = bitmapCache.get( hash );
			}
			if( cachedBitmap != null ) {
				imageView.setImageBitmap( cachedBitmap );
				if( imageView.getVisibility() == View.INVISIBLE ) {
					imageView.setVisibility( View.VISIBLE );
				}
			} else {
				queueImage(url, hash, imageView);
			}
		}
	}
	
	/**
	 * Clears only the memory tier; files stay until clearHardCache. It always returns -1.
	 */
	public int purgeCache() {
		bitmapCache.evictAll();		
		return -1;
	}
	
	/**
	 * Wrapped with its hash; schedule drops it if a request for the same hash is already queued.
	 */
	private void queueImageForDownload(String url, String hash, Message message) {
        MessageRef request = new MessageRef(message, hash);
		decoderQueueManager.schedule(request);
	}
	
	/**
	 * Through push, this replaces any request still queued for the same ImageView.
	 */
	private void queueImage(String url, String hash, ImageView imageView) {
		ViewRef request = new ViewRef(new UrlHashPair(url, hash), imageView );
		decoderQueueManager.schedule( request );
	}

	private Bitmap getBitmapFromStorage(String eTag)  
	{
        File f = null;

        // The file name is the decimal String.hashCode of eTag; for example, "abc" gives "96354".
        // getBitmapFromNetwork must use the same naming. Distinct hashes with equal codes share
        // one file.
        String filename = String.valueOf(eTag.hashCode());            
        f = new File( cacheDir, filename );
        Bitmap b = null;

        // Missing files, empty files and undecodable data all yield null, which makes the decoder
        // forward the request to the downloader.
        if (f.exists() && f.length() > 0 ) {
            ItvLog.d(TAG, "will load hash " + eTag + " path " + f.getPath() + " size " + f.length() );

            b = BitmapFactory.decodeFile( f.getPath() );
            if (b != null) {
                return b;
            }
        }

		return null;
	}

    /**
     * Only HTTP 200 bodies are decoded. Other codes, decode failures and other exceptions return
     * null, while a socket timeout is rethrown so that the request is retried.
     */
    private Bitmap getBitmapFromNetwork(String url, String hash, boolean cacheImage) throws SocketTimeoutException
	{
		Bitmap b = null;
		try
		{
			long start = System.currentTimeMillis();
			Communicator.HttpResponseStream response = httpClient.getInputStream(new URL(url), null );
			InputStream is = response.stream;
			if( response.code == HttpURLConnection.HTTP_OK ) {
				b = BitmapFactory.decodeStream(is);
				is.close();
				if( b != null ) { 
					ItvLog.d(TAG, "loading "+url+" took "+(System.currentTimeMillis()-start)+"ms");
					if (cacheImage) {
                        // Stored under the name getBitmapFromStorage reads, and only when the
                        // caller asked for caching.
                        writeFile(b, new File(cacheDir, String.valueOf(hash.hashCode())) );
					}
				}
			} else {
				if( is != null )
					is.close();
				b = null;
			}
		}
        catch(SocketTimeoutException e)
		{
            ItvLog.w(TAG, e.toString());
            throw e;
		}
		catch(Exception e)
		{
			ItvLog.w(TAG, e.toString());
			b = null;
		}

		return b;
	}
	
	
	/**
	 * Wraps a socket timeout so that a getBitmap override can signal a retry rather than a miss.
	 */
	private static class GetImageException extends Exception
	{		
		private static final long serialVersionUID = 1L;

		public GetImageException(Throwable ex) {
			super(ex);
		}
	}

	private void writeFile(Bitmap bmp, File f)
	{
		FileOutputStream out = null;
		// A null bitmap leaves an empty file; getBitmapFromStorage ignores it and the decoder's
		// onPreRun deletes it.
		if (bmp == null) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				ItvLog.e(TAG, e.toString() );
			}
			return;
		}
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality argument has no effect. On failure the partial file
			// is deleted.
			bmp.compress( Bitmap.CompressFormat.PNG, 95, out );
		} catch( Exception e ) {
			f.delete();
		} finally {
			try {
				if (out != null)
	    			out.close();

				// keep the newest files up to the flash cache size, delete the rest
				File[] cachedFiles = cacheDir.listFiles();
				long totalFileSize = 0;
				boolean freeSpaceFound = false;
				int deletedFilesCount = 0;
				long deletedFilesSize = 0;
				// Example with a 10 MB limit and newest-first sizes of 4, 4, 3 and 2 MB: the
				// running totals are 4, 8 and 11. The 3 MB file crosses the limit but is kept, and
				// only the 2 MB file is deleted, so the cache can exceed the limit by one file.
				Arrays.sort(cachedFiles, dateModifiedComparator);
				for (File cachedFile : cachedFiles) {
					if (!freeSpaceFound) {
						totalFileSize += cachedFile.length();
						if (totalFileSize > FLASH_CACHE_SIZE) {
							freeSpaceFound = true;
						}
					} else {
						deletedFilesCount++;
						deletedFilesSize += cachedFile.length();
						cachedFile.delete();
					}
				}
				if (deletedFilesCount != 0) {
					ItvLog.i(TAG, "max cache exceeded, removed " + deletedFilesCount + " files, freed " + deletedFilesSize + " bytes. cache trimmed to " + totalFileSize + " bytes");
				}
			} catch (Exception e) {
            }
		}
	}

	/**
	 * Deletes every stored file but leaves the memory cache; purgeCache covers that.
	 */
	public void clearHardCache()
	{
		File[] imageList = cacheDir.listFiles();
		if (imageList != null) {
			for (File image : imageList)
				image.delete();
		}
	}

	/**
	 * Threads are not interrupted, so a worker may sit in its 2-second wait before it sees the
	 * flag and exits.
	 */
	public void stop() {
		running = false;
	}
	
	/**
	 * Runs one pipeline stage on its own thread. Message requests are served before view requests.
	 * Each request is answered from memory or from the stage's getBitmap, or it is passed to
	 * nextManager. Stages customise it by overriding getBitmap and onPreRun.
	 */
	private class ImageQueueManager implements Runnable
	{
	    /**
	     * Used only for wait and notify; each queue is guarded by its own monitor.
	     */
	    private Object lock = new Object();	    
		private ManagerQueue<MessageRef> mQueue;
		private ManagerQueue<ViewRef>    iQueue;
	    private ImageQueueManager  nextManager;
	    private String name;
	    
		public ImageQueueManager(String name, ImageQueueManager next) {
			mQueue  = new ManagerQueue<MessageRef>();
			iQueue  = new ManagerQueue<ViewRef>();
			nextManager = next;
			this.name = name;
		}
		
		/**
		 * Duplicates are found through MessageRef.equals, meaning the same hash, so a second
		 * message for a queued hash is dropped without being sent.
		 */
		public void schedule(MessageRef msg) {
            synchronized (mQueue) {
				if( !mQueue.contains( msg ) ) {
		            mQueue.push(msg);
				}
			}
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		public void schedule(ViewRef ref) {
			synchronized (iQueue) {
				iQueue.push(ref);
			}
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		@Override
		public void run() {
		    try {
		        onPreRun();
				while( running ) {					
					// The timed wait makes the loop recheck running every 2 seconds, even when
					// nothing notifies it.
					if( iQueue.size() == 0 && mQueue.size() == 0 ) {
						synchronized(lock) {
							lock.wait(2*1000);
						}
					}
					
					if( mQueue.size() != 0 ) {
						MessageRef msgRef = null;
						synchronized (mQueue) {
						    msgRef = mQueue.pop();
						}
						Message msg = msgRef.request;
						String hash = msgRef.extra;
						String url = (String)msg.obj;
						boolean cacheImage = (msg.arg2 == 0);
						Bitmap bmp = getBitmapFromLruCache( hash );
						if( bmp == null ) {
							try {
								bmp = getBitmap(url, hash, cacheImage);
							} catch (GetImageException e) {
								ItvLog.w(TAG, e.toString());
								synchronized (mQueue) {
									mQueue.add(0,msgRef);//retry
								}
								continue;
							}
							// In the decoder, a miss forwards the same MessageRef to the
							// downloader. In the downloader, a null result means the message is
							// not sent. Zero-byte bitmaps are kept out of the memory cache.
							if( bmp == null && nextManager != null ) {
								nextManager.schedule(msgRef);
							} else if( bmp != null && bmp.getByteCount() != 0)  {								
								synchronized(bitmapCache) {
									bitmapCache.put( hash, bmp );
								}								
							}
						}
	           			if( bmp != null ) {
	        				msg.obj = bmp;
	           				msg.sendToTarget();
	           			}
					} else if( iQueue.size() != 0 ) {
						ViewRef imageToLoad = null;
						synchronized (iQueue) {
							imageToLoad = iQueue.pop();
						}
						String hash = imageToLoad.hash;
						Bitmap bmp = getBitmapFromLruCache( hash );
						if( bmp == null ) {
							try {
								bmp = getBitmap(imageToLoad.url, hash, true);
							} catch (GetImageException e) {
								ItvLog.w(TAG, e.toString());
								synchronized (iQueue) {
									iQueue.add(0,imageToLoad);//retry
								}
								continue;
							}
							if( bmp == null && nextManager != null ) {
								// Forwarded as the same ViewRef. In the last stage a displayer is
								// posted even for a null bitmap; it then does nothing.
								nextManager.schedule(imageToLoad);
							} else {
								if( bmp != null ) {
										synchronized(bitmapCache) {
											bitmapCache.put( hash, bmp );
										}								
								}
								BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,imageToLoad.extra, imageToLoad.url);
								imgDisplayerHandler.post(bmpDisplayer);
							}
						} else {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp,imageToLoad.extra, imageToLoad.url);
							imgDisplayerHandler.post(bmpDisplayer);
						}
					}
	
					// stop when the thread was interrupted
	                if (Thread.interrupted()) {
	                	return;
	                }

				}
			} catch (InterruptedException e) {
            }
		}
		
        /**
         * The base version returns null, so a stage without an override forwards every memory miss
         * to its next manager.
         */
        public Bitmap getBitmap(String url, String eTag, boolean cache) throws GetImageException {
        	return null;
        }

		/**
		 * Hook run once on the worker thread before the loop starts.
		 */
		public void onPreRun() { }

		/**
		 * Locks the same monitor as displayImage, so access to the LruCache from the UI thread and
		 * both workers is serialized.
		 */
		public final Bitmap getBitmapFromLruCache(String hash) {
            synchronized(ImageCacher.this.bitmapCache) {
                return ImageCacher.this.bitmapCache.get(hash);
            }
        }
	}
	
	/**
	 * Pairs a request with an extra value. getUuid identifies requests that replace each other in
	 * push, recycle releases a replaced one, and getPriority orders pop.
	 */
	private abstract class RequestRef<T, U>
	{
		final T       request;
		final U       extra;
		
		public RequestRef(T r, U e) {
			request = r;
			extra = e;
		}
		
		public abstract U getUuid();
		public abstract void recycle();
		public abstract long getPriority();
	}
	
	private class MessageRef extends RequestRef<Message, String>
	{
		/**
		 * Defaults to the creation time, so newer requests are popped first. A positive arg2
		 * overrides it; for example, arg2 = 5 gives priority 5, far below any current millisecond
		 * timestamp, so that request waits behind all timestamped ones.
		 */
		long priority = System.currentTimeMillis();

		public MessageRef(Message request, String eTag) {
			super(request,eTag);
			if( request.arg2 > 0 ) {
				priority = request.arg2; 
			}
		}

		@Override
		public String getUuid() {
			// A null uuid means push never replaces message requests; duplicates are handled by
			// equals in schedule instead.
			return null;
		}

		@Override
		public void recycle() {
			request.recycle();
		}

		@Override
		public boolean equals(Object o) {
			// Equality rests on the hash alone; a null hash makes a ref unequal to everything,
			// itself included.
			if (o != null && o instanceof MessageRef && extra != null) {
				return extra.equals(((MessageRef) o).extra);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return extra != null ? extra.hashCode() : super.hashCode();
		}

		@Override
		public long getPriority() {
			return priority;
		}
	}
	
	/**
	 * The url and hash are copied out of the pair for the worker. extra is the target view and
	 * also its uuid, so a newer request for the same view replaces queued ones.
	 */
	private class ViewRef extends RequestRef<UrlHashPair, ImageView>
	{
		private final long priority = System.currentTimeMillis();
		private final String url;
        private final String hash;
		
		public ViewRef(UrlHashPair request, ImageView extra) {
			super(request,extra);
			url = request.url;
            hash = request.hash;
		}

		@Override
		public ImageView getUuid() {
			return extra;
		}
		
		@Override
		public void recycle() { }

		@Override
		public long getPriority() {
			return priority;
		}
	}
	
	/**
	 * An ArrayList whose push and pop are synchronized. pop scans linearly for the highest
	 * priority.
	 */
	private class ManagerQueue<T extends RequestRef<?,?>> extends ArrayList<T>
	{
		private static final long serialVersionUID = 1L;

		public synchronized T push(T object) {
			clean(object);
			super.add(object);
            return object;
		}
		
		// removes and returns the request with the highest priority
		public synchronized T pop(){
			int size = size();
			// With ties the earliest index wins. On an empty queue remove(0) throws, so callers
			// check size before popping.
			long maxPriority = -1;
			int position = 0;
			for (int i = 0; i < size; i++) {
				long priority = get(i).getPriority();
				if (priority > maxPriority) {
					maxPriority = priority;
					position = i;
				}
			}
			ItvLog.d(TAG, "max priority at " + position);
			return super.remove(position);
		}
		
		/**
		 * Called only from synchronized push. Replaced refs are recycled, which returns a
		 * MessageRef's Message to its pool.
		 */
		private void clean(T ref) {
			if (ref.getUuid() != null) {
				for (int i = 0; i < size();i++) {
					if (ref.getUuid().equals(get(i).getUuid())) {
						T oldRef = remove(i);
						oldRef.recycle();
					}
				}
			}
		}

		private synchronized int getPosition(T item) {
            int position = 0;
			long itemPriority = item.getPriority();
            int size = size();
            for( int i=0; i<size; i++)  {
                try {
                    T element = get(i);
                    if( element.getPriority() < itemPriority) {                    	
                        ItvLog.d( TAG, "priority is " + itemPriority + " position is " + i);
                        break;
                    }
                } catch( NoSuchElementException ex ) {
                    ItvLog.w(TAG, "could not get item priority, queue modified?");
                    return position;
                }
            }  
            position = size;
            return position;
		}
	}
	
	/**
	 * Immutable pair; the private constructor is reachable only from the enclosing class, which
	 * builds it in queueImage.
	 */
	public static class UrlHashPair {
		private final String url;
		private final String hash;
		
		private UrlHashPair(String url, String hash) {
			this.url  = url;
			this.hash = hash;
		}
	}
}
