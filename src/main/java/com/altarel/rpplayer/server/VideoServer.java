/*
 * Serves one local video file, a thumbnail of it, and a default image over HTTP on port 30000, so
 * that cast receivers on the same network can fetch them. resolveCastUri sets the current video,
 * and from the MD5 of its path derives a hash segment that forms the stream and thumbnail URLs,
 * built on the device's IPv4 address. serve() later compares each request path against that same
 * hash, and reads Range headers through ByteRange so the player can seek. start must run before
 * the URLs answer. The video path, hash and bitmap are written by callers and read by the server's
 * request threads.
 */
package com.altarel.rpplayer.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.altarel.RealPlayerMobile.R;
import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.util.MD5;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

public class VideoServer{

	private final static String TAG = "VideoServer";
	private HttpServer mServer = null;
	private static VideoServer INSTANCE = null;
	
	private String mThumbUri;

	
	/**
	 * Lazily creates the shared instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized VideoServer getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new VideoServer();
		}
		return INSTANCE;
	}
	
	/**
	 * Only builds the server; it binds the port when start is called.
	 */
	public VideoServer () {
		mServer = new HttpServer();
	}
	
	public void start() {
			
		// Skips a second start while the server thread is still running.
		if (mServer != null && mServer.isAlive()) {
			Log.d(TAG, "server already started, skip!!!");
			return;
		}

		try {
			// An IOException, for example when the port is already taken, is printed and
			// swallowed, so the caller is not told that start failed.
			mServer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		
		if (mServer != null) {
			mServer.stop();
		}
	}
	
	/**
	 * Passes no bitmap, so changing the path recycles and drops any cached thumbnail; the same
	 * path changes nothing.
	 */
	public void setPath(String path) {
		mServer.setVideoPath(path, null);
	}
	
	public String getPath() {
		return mServer.mVideoPath;
	}
	
	
	public String resolveCastUri(String videoPath, Bitmap bitmap) {
		//set the path to server
		mServer.setVideoPath(videoPath, bitmap);
		//get local stream uri
		String stringBuilder = HttpServer.CAST_URI_PREFIX + '/'
				+ mServer.mUriHash;
		
		String hostUrl = "http://" + getHostAddress() + ":" + HttpServer.PORT;
		
		String urlBuilder = hostUrl + stringBuilder;
		
		mThumbUri = hostUrl + HttpServer.CAST_DEFAULT_IMAGE + "/" + mServer.mUriHash;
		
		Log.d(TAG, "local playback url:" + urlBuilder);
		return urlBuilder;
	}
	
	/**
	 * Null until resolveCastUri has run at least once.
	 */
	public String getThumbnailUri() {
		
		return mThumbUri;
	}
	
	/**
	 * Gives the dotted IPv4 text of the chosen address, or null when none is found or the lookup
	 * throws.
	 */
	public static String getHostAddress() {
        try {
            InetAddress address = getLocalInetAddress();
            return address != null ? address.getHostAddress() : null;
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve my wifi IP address!", e);
        }

        return null;
    }
	
	/**
	 * Walks every interface and returns the first non-loopback site-local IPv4 address at once;
	 * failing that, it returns the last non-loopback IPv4 seen, or null. An exception stops the
	 * walk and returns whatever was found so far.
	 */
	public static InetAddress getLocalInetAddress() {
        InetAddress bestAddr = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                
                Enumeration<InetAddress> addrrs = nif.getInetAddresses();

                while (addrrs.hasMoreElements()) {
                    InetAddress addr = addrrs.nextElement();

                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        // return it if it's a site local address or else best.
                        if (addr.isSiteLocalAddress()) {
                            return addr;
                        }

                        bestAddr = addr;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't resolve my IP address!", e);
        }

        return bestAddr;
    }
	


	private class HttpServer extends NanoHTTPD {
		
		private static final int PORT = 30000;
		private static final String CAST_URI_PREFIX = "/cast";
		private static final String REQUEST_ROOT = "/";
		private static final String CAST_DEFAULT_IMAGE = "/cast/image";
		

		/**
		 * Defaults used until setVideoPath first runs; the constructor hashes this path so
		 * mUriHash is never null.
		 */
		private String mVideoPath = "/sdcard/MP4_H.264_MP_L3.1_720P_2Mbps_30fps_AAC_LC.mp4";
		private String mImagePath = "/sdcard/test.jpeg";
		private String mUriHash;
		
		private Bitmap mCachedBitmap;
		
		public HttpServer() {
			super(PORT);
			
			extractHash(mVideoPath);
			
			mCachedBitmap = null;
		}

		/**
		 * A path equal to the current one returns early, so a bitmap passed with it is ignored and
		 * the old one is kept.
		 */
		public void setVideoPath(String path, Bitmap cachedBitmap) {
			if (path.equals(this.mVideoPath)) {
				Log.d(TAG, "same video reserver:" + path);
				return;
			}
			
			this.mVideoPath = path;
			extractHash(mVideoPath);
			
			//recycle previous cached bitmap
			if (mCachedBitmap != null && cachedBitmap != mCachedBitmap) {
				mCachedBitmap.recycle();
			}
			//replace with new valid bitmap
			mCachedBitmap = cachedBitmap;
		}
		
		
		/**
		 * Removes any "MD5:" marker from the digest string, so only the digest text becomes the
		 * URL path segment.
		 */
		private void extractHash(String path) {
			String md5 = MD5.digest(path);
			mUriHash = md5.contains("MD5:") ? md5.replace("MD5:", ""):md5;
		}
		
		/**
		 * Lowercases the request path, then routes /cast/<hash> to the video, /cast/image/<hash>
		 * to the cached thumbnail and /cast/image to the default image; any other path, the root
		 * included, gets a 404.
		 */
		@Override
		public Response serve(IHTTPSession session) {
			
			Map<String, String> headers = session.getHeaders();
			String castMsg = headers.get("cast-device-capabilities");
			Log.d(TAG, "castmsg:" + castMsg);
			
			 String uri = session.getUri().toLowerCase();
			 //uri with hash code
			 String destStreamUri = CAST_URI_PREFIX + '/' + mUriHash;
			 
			 Log.d(TAG, "OnRequest: " + uri + " headers:" + session.getHeaders().toString());
			 if (uri.startsWith(CAST_URI_PREFIX)) {
				 String destImageUri = CAST_URI_PREFIX + "/image" + '/' + mUriHash;
				 destImageUri = destImageUri.toLowerCase();
				 
				 if (uri.equals(destStreamUri)) {
					 
					 return responseVideoStream(session);
					 
				 } else if (uri.equals(destImageUri)) { 
					 return responseImageThumbnail(session);
				 } else if (uri.equals(CAST_DEFAULT_IMAGE)) {
					 return responseImage(session);

				 }
				 
			 } 
			return response404(session, uri);
		}
		
		/**
		 * Builds an HTML page with a 1280x720 video element whose source is the raw file path.
		 */
		public Response responseRootPage(IHTTPSession session) {
			String startTag = "<!DOCTYPE html>" + "<html>" + "<body>";
			String biggestPartTag = "<video " + "width="
					+ getQuotaStr(String.valueOf(1280)) + " "
					+ "height=" + getQuotaStr(String.valueOf(720))
					+ " " + "controls>" + "<source src="
					+ getQuotaStr(mVideoPath) + " " + "type="
					+ getQuotaStr("video/mp4") + ">" + "Your browser doestn't support HTML5" + "</video>";
			String endTag = "</body>" + "</html>\n";

			String htmlStr = startTag + biggestPartTag + endTag;
			return this.newFixedLengthResponse(htmlStr);
		}
		
		/**
		 * For a 1000-byte file and "Range: bytes=200-", ByteRange gives start 200 and end 999, so
		 * 200 bytes are skipped, status is 206, Content-Length is 800 and Content-Range is "bytes
		 * 200-999/1000"; with no Range header the whole file is sent with 200.
		 */
		public Response responseVideoStream(IHTTPSession session) {
			
			Map<String, String> headers = session.getHeaders();
			String range = headers.get("range");
			
			String uri = mVideoPath;
			Log.d(TAG, "read url:" + mVideoPath);
			try {
				
			
				File file = new File(uri);
				FileInputStream fis = new FileInputStream(file);
				
				ByteRange byteRange = new ByteRange(range, file);
				long contentLength = file.length();
				//we just support tail seeking
				if (byteRange.getStart() > 0) {
					fis.skip(byteRange.getStart());
				}
				int statusCode = byteRange.isFullRangeRequest() ? 200 : 206;
				NanoHTTPD.Response r = newFixedLengthResponse(statusCode == 206 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, "video/mp4", fis,
						contentLength);
				//for seek feature
				r.addHeader("Content-Length", String.valueOf(byteRange
						.getLength()));
				r.addHeader("Accept-Ranges", "bytes");
				
				if (!byteRange.isFullRangeRequest()) {
					String contentRange = "bytes " + byteRange.getStart() + "-"
							+ byteRange.getEnd() + "/" + contentLength;
					r.addHeader("Content-Range", contentRange);
					Log.d(TAG, "contentRange:" + contentRange);
				}
				
				return r;
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// A missing or unreadable file yields a 404 naming the video path.
			return response404(session, uri);
		}
		
		/**
		 * Re-encodes the cached bitmap as JPEG at quality 100 on every request; with no bitmap
		 * cached it answers 404.
		 */
		public Response responseImageThumbnail(IHTTPSession session) {
			Log.d(TAG, "image thumbnail response");
			byte[] imgBytes = null;
			if (mCachedBitmap != null) {
				
				Bitmap bitmap = mCachedBitmap;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				imgBytes = baos.toByteArray();
				Log.d(TAG, "responseImageThumbnail send back size=" + imgBytes.length);
				return newFixedLengthResponse(Response.Status.OK, "image/jpg",
						new ByteArrayInputStream(imgBytes), imgBytes.length);
				
			}
			
			return response404(session, "no bitmap cached");
		}
		
		
		public Response responseImage(IHTTPSession session) {
			
			String uri = mImagePath;
			byte[] imgBytes = null;
			Log.d(TAG, "image read url:" + mImagePath);
			try {
				
				if (true) {
					
					//show default image
					Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.ic_video_dark_cast);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					imgBytes = baos.toByteArray();
					Log.d(TAG, "default reback png size=" + imgBytes.length);
					return newFixedLengthResponse(Response.Status.OK, "image/jpg",
							new ByteArrayInputStream(imgBytes), imgBytes.length);
				} else {
					File file = new File(uri);
					Log.d(TAG, "image size:" + file.length());
					FileInputStream fis = new FileInputStream(file);
					long contentLength = file.length();
					NanoHTTPD.Response r = newFixedLengthResponse(Response.Status.OK, "image/jpg", fis, contentLength);
					return r;
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			return response404(session, uri);
		}
		
		public Response response404(IHTTPSession session, String uri) {
			
			 // The path is HTML-escaped before it is placed in the page body.
			 String result = "Sorry, Can't Found " + TextUtils.htmlEncode(uri) + " !";
			 return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", 
		        		"<!DOCTYPE html>" + "<html>" + "<body>" + result + "</body>" + "</html>\n");
		}
		/**
		 * Wraps the value in double quotes for use as an HTML attribute value.
		 */
		private String getQuotaStr(String msg) {
			
			return "\"" + msg + "\"";
		}
		
	}

}
