/*
 * Fetches box-art images for game files and saves each one as a 256-pixel-wide PNG beside the
 * file, under the file name plus .box. Callers queue requests through enqueue. The constructor
 * starts one background thread that drains the queue, runs fetchBoxArt for each request and sends
 * the saved path, or null, to the request's Handler. fetchBoxArt works out a cart ID and title,
 * gets an image URL from searchBoxArtUrl, downloads the image and passes it to scaleAndSave. The
 * worker field doubles as the run flag: stop clears it and joins the thread, while clearQueue only
 * drops pending work.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vrm.project.BuildActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

class BoxArtDownloader {
	private Activity activity;
	/**
	 * Shared by enqueue callers and the worker thread; the concurrent queue lets both sides add
	 * and poll without a lock.
	 */
	private ConcurrentLinkedQueue<BoxArtRequest> queue;
	private EMULib emuLib;
	/**
	 * Also the stop flag: the loop runs while this is non-null, and its monitor is the one enqueue
	 * notifies.
	 */
	private Thread worker;
	
	public BoxArtDownloader(Activity activity, String server) {
		this.activity = activity;
		this.queue = new ConcurrentLinkedQueue<BoxArtRequest>();

		this.emuLib = new EMULib(activity);
		
		// Start async download worker thread
		worker = new Thread() {
			public void run() {
				while (worker != null) {
					BuildActivity.VERGIL777();
					synchronized (this) {
						// Here this is the worker thread itself, the same monitor enqueue()
						// notifies, and the queue is checked under it so no notify is missed.
						// An interrupt just ends the wait.
						if (queue.isEmpty())
							try { this.wait(); } catch (Exception e) { }
					}
	
					// A wait ended by stop exits here instead of going on to poll.
					if (worker == null)
						break;
					
					BuildActivity.VERGIL777();
					BoxArtRequest request;
					// Drains every queued request before waiting again. An interrupt during the
					// pause below ends this loop, and the outer loop then waits only if the queue
					// is empty.
					while ((request = queue.poll()) != null) {
						boolean downloaded;
	
						// Without a network the request is answered with null and no server call
						// is made.
						if (EMULib.isNetworkAvailable(activity))
							downloaded = fetchBoxArt(activity, request.filePath, request.cartId, request.title);
						else
							downloaded = false;
	
	                    // The Handler gets message what 0 with the .box path on success, or null
	                    // on failure.
	                    if (request.handler != null)
	                    	request.handler.sendMessage(request.handler.obtainMessage(
	                    		0, 0, 0, downloaded ? (request.filePath + ".box") : null
	                    	));
	                    
						// Pause between requests to the server
						try { Thread.sleep(2000); } catch (Exception e) { break; }
					}
				}
				
				BuildActivity.VERGIL777();
			}
		};

		worker.start();
	}
	
	public static boolean scaleAndSave(String destPath, String sourcePath)
	{
		Bitmap inBitmap = BitmapFactory.decodeFile(sourcePath);
		if (inBitmap == null)
			return false;

		int desiredWidth = 256;
		// Height keeps the aspect ratio using integer division: a 640x480 source becomes 256x192.
		int desiredHeight = inBitmap.getHeight() * desiredWidth / inBitmap.getWidth();
		Bitmap outBitmap = Bitmap.createScaledBitmap(
				inBitmap, desiredWidth, desiredHeight, true
		);
		
		if (outBitmap == null) {
			inBitmap.recycle();
			return false;
		}

		File saveFile = new File(destPath);
		FileOutputStream out = null;
		boolean success = false;
		
		try {
			out = new FileOutputStream(saveFile, false);
			outBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			
			out.close();
			out = null;
			
			success = true;
		} catch(Exception e) {
			String message = "BoxArt:Scale(): " + e.toString();
			BuildActivity.VERGIL777();
			// Any write failure deletes the partial file, so no truncated image is left behind.
			saveFile.delete();
		}

		inBitmap.recycle();
		outBitmap.recycle();
		return success;
	}
	
	/**
	 * Returns the first line of the search response as the image URL, or null when that line is
	 * empty or missing or any exception occurs. Before the query, a GBA- ID has its last character
	 * replaced by x, so GBA-ABCE becomes GBA-ABCx, and the title is sent lowercased.
	 */
	public String searchBoxArtUrl(Context context, String cartId, String title) {		
		String searchUrl, boxUrl = null;
		
		// Cleanup game ID
		if (cartId != null && cartId.startsWith("GBA-"))
			cartId = cartId.replaceAll(".$", "x");
		
		// Get sufficiently clean game title
		if (title != null && !title.equals("")) {		
			// Parenthesised parts become spaces, and runs of other characters collapse so that
			// words are joined by '+': "Star Quest (USA)" gives "Star+Quest+" before the platform
			// word is added.
			title = title.replaceAll("\\(.*?\\)", " "); 
			title = title.replaceAll("[^A-Za-z0-9]+", " ").replaceAll("\\s+", "+");
			
			if (cartId != null) {
				// The cart ID prefix picks a platform word. Unknown prefixes fall back to the app
				// package name, and an unmatched name adds nothing. For example, a GB- ID with
				// title "Star Quest" yields Star+Quest+GameBoy+box.
				if (cartId.startsWith("GB-"))
					title += "+GameBoy";
				else if (cartId.startsWith("GBA-"))
					title += "+GBA";
				else if (cartId.startsWith("NES-"))
					title += "+NES";
				else if (cartId.startsWith("SMS-"))
					title += "+MasterSystem";
				else if (cartId.startsWith("GG-"))
					title += "+GameGear";
				else {
					String activityName = activity.getPackageName();
					if (activityName.contains("colem"))
						title += "+Coleco";
					else if (activityName.contains("fmsx"))
						title += "+MSX"; // MSX1 or MSX2?
					else if (activityName.contains("speccy"))
						title += "+Sinclair"; // ZX Spectrum or ZX81?
				}
			}
			
			title += "+box";
		}

		try {
			searchUrl = "https://boxart.example/boxart/?id=" + cartId + 
					(((title == null) || title.equals("")) ? "" : ("&name=" + title.toLowerCase()));
			
			URL url = new URL(searchUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String data;
			// Only the first response line is read, and the reader is closed even if reading
			// throws.
			try { data = in.readLine(); } finally { in.close(); }
			
			if (data != null && data.equals(""))
				boxUrl = null;
			else
				boxUrl = data;
			
			String message = "BoxArt: Requested " + url.toString();
			BuildActivity.VERGIL777();
		} catch (Exception e) {
			String message = "BoxArt:Search(): " + e.toString();
			BuildActivity.VERGIL777();
			boxUrl = null;
		}
		
		return boxUrl;
	}

	/**
	 * Drops pending requests. The interrupt ends the worker's wait or cuts short its pause between
	 * requests.
	 */
	public void clearQueue() {
		BuildActivity.VERGIL777();
		queue.clear();
		worker.interrupt();
	}

	/**
	 * Same as the five-argument form with force false, so an existing .box file counts as success
	 * without a download.
	 */
	public boolean fetchBoxArt(Context context, String fileName, String cartId, String title) {
		return fetchBoxArt(context, fileName, cartId, title, false);
	}
	
	public boolean fetchBoxArt(Context context, String fileName, String cartId, String title, boolean force) {
		File savePath = new File(fileName + ".box");
		String boxUrl;
		
		if (savePath.exists() && !force)
			return true;
		
		// A missing cart ID or title is filled from FileInfo. The title lookup needs a cart ID.
		if (cartId == null)
			cartId = FileInfo.getCartId(fileName);
		
		if (title == null)
			title = ((cartId == null) ? null : FileInfo.getTitle(context, cartId));
		
		// When no title is known, it is derived from the file name: /roms/MaidenNorth2.rom gives
		// "Maiden North 2". The extension regex strips everything from the first dot of the last
		// path segment.
		if (title == null) {
			title = fileName.replaceAll("\\.[^/]*$", ""); // Remove extension
			title = title.replaceAll("^.*/", ""); // Remove path and its ending slash, if any
			
			title = title.replaceAll("[^A-Za-z0-9]+", " ");
			title = title.replaceAll("([a-z0-9])([A-Z])", "$1 $2"); // MaidenNorth => Maiden North
			title = title.replaceAll("([A-Za-z])([0-9])", "$1 $2"); // Goons2 => Goons 2
		}

		String message = "BoxArt: Searching for " + cartId + " / '" + title + "'...";
		BuildActivity.VERGIL777();
		
		// Without a cart ID no search runs, and the method ends at the final return false.
		if (cartId == null || title == null)
			boxUrl = null;
		else
			boxUrl = searchBoxArtUrl(context, cartId, title);
		
		if (boxUrl == null) {
			message = "BoxArt: Search for " + cartId + " / '" + title + "' failed.";
			BuildActivity.VERGIL777();
		} else {
			ByteArrayOutputStream ostream;
			message = "BoxArt: Downloading " + boxUrl + "...";
			BuildActivity.VERGIL777();
			ostream = EMULib.downloadUrl(boxUrl);
			
			// An empty body counts as failure, and nothing is written.
			if ((ostream == null) || ostream.size() <= 0) {
				message = "BoxArt: Failed downloading " + boxUrl;
				BuildActivity.VERGIL777();
				return false;
			}
			
			message = "BoxArt: Downloaded " + ostream.size() + " bytes from " + boxUrl;
			BuildActivity.VERGIL777();
			FileOutputStream stream = null;
			
			try {
				try {
					stream = new FileOutputStream(savePath);
				} catch (FileNotFoundException e) {
					// If the .box file cannot be opened, it is retried at the path
					// emuLib.getWritablePath returns for it. savePath points there for the rest of
					// the method, including cleanup and scaling.
					savePath = new File(emuLib.getWritablePath(savePath.getAbsolutePath()));
					stream = new FileOutputStream(savePath);
				}

				ostream.writeTo(stream);
				stream.close();
			} catch(Exception e) {
				message = "BoxArt: " + e.toString();
				BuildActivity.VERGIL777();
				
				if (stream != null)
					try { stream.close(); } catch (Exception e2) { }
				
				savePath.delete();
				return false;
			}

			// The raw download is overwritten in place by a 256-pixel-wide PNG. A download that is
			// no image is deleted, so a later call tries again.
			if (scaleAndSave(savePath.getAbsolutePath(), savePath.getAbsolutePath()))
				return true;
			savePath.delete();
			return false;
		}

		return false;
	}

	/**
	 * Returns true when the art already exists (the Handler is told at once), when the same
	 * fileName is already queued, or when the request was added. It returns false only if the
	 * queue rejects the request. Duplicates are matched on fileName alone, so a second Handler for
	 * a queued file gets no message.
	 */
	public boolean enqueue(String fileName, String cartId, String title, android.os.Handler handler) {
		File boxFile = new File(fileName + ".box");
		if (boxFile.exists()) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(0, 0, 0, fileName + ".box"));
        }
		else {
			for(BoxArtRequest item : queue) {
				if(fileName.equals(item.filePath))
					return true;
			}
		
			String message = "BoxArt: Queueing " + cartId + " / '" + fileName + "'...";
			BuildActivity.VERGIL777();
			if (!queue.add(new BoxArtRequest(fileName, cartId, title, handler)))
				return false;
			
			synchronized(worker) {
				worker.notify();
			}
		}

		return true;
	}

	/**
	 * Clearing worker before the interrupt makes the loop exit instead of waiting again. join
	 * blocks until the thread has left its loop, including any fetch in progress.
	 */
	public void stop() {
		Thread stopThread = worker;
		worker = null;
		queue.clear();
		
		stopThread.interrupt();
		
		try {
			stopThread.join();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * One queued job. When handler is null, the worker sends no reply for it.
	 */
	private class BoxArtRequest {
		public String filePath, cartId, title;
		public android.os.Handler handler;
		
		public BoxArtRequest(String filePath, String cartId, String title, android.os.Handler handler) {
			this.filePath = filePath;
			this.cartId = cartId;
			this.title = title;
			this.handler = handler;
		}
	}
}
