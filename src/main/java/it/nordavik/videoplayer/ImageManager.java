/*
 * Caches images as JPEG files in one folder on external storage. Each instance is bound to one URL
 * and to a file name fixed at construction: the MD5 hex of the URL or of a separate name plus
 * ".jpg", or the URL's last path segment. fileExists, getImage and both saveImage overloads all
 * act on that single file. saveImage() downloads from the stored URL and writes the result;
 * saveImage(Bitmap) writes a bitmap the caller supplies. removeAll deletes the whole folder.
 */
package it.nordavik.videoplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image manager for save and load images
 *
 */
public class ImageManager {
	protected static final String STORAGE_PATH = Environment.getExternalStorageDirectory().toString();
	private static String APP_FOLDER_NAME = "/BackgroundVideoPlayer/";
	/**
	 * Computed once when the class loads, from the external storage root.
	 */
	private static String basepath = STORAGE_PATH + APP_FOLDER_NAME;

	private String imgUrl;
	private String fn;

	/**
	 * Remove all cached images and their folder
	 */
	public static boolean removeAll() {
		File f = new File(basepath);
		if (f.exists()) {
			File[] files = f.listFiles();
			// Deletes only direct children; a non-empty subfolder survives, and the folder delete
			// below then returns false.
			for (File f2 : files) {
				if (f2 != null && f2.exists()){
					f2.delete();
				}
			}
			return f.delete();
		}
		// Reports success when the folder was never created.
		return true;
	}

	/**
	 * Set file name
	 */
	public ImageManager(String imgUrl) {
		this.setImgUrl(imgUrl);
		// Gives 32 hex characters plus ".jpg", so any URL maps to a fixed-length, path-safe name.
		fn = md5(imgUrl) + ".jpg";
	}

	/**
	 * Set filename from the second parameter
	 */
	public ImageManager(String imgUrl, String name) {
		this.setImgUrl(imgUrl);
		// The file name comes from name, so callers can pick the cache key apart from the URL.
		fn = md5(name) + ".jpg";
	}

	/**
	 * Save filename for the following operation
	 */
	public ImageManager(String imgUrl, boolean md5) {
		this.setImgUrl(imgUrl);
		if (!md5) {
			fn = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		}
		else {
			fn = md5(imgUrl) + ".jpg";
		}
	}

	/**
	 * Return file full path
	 */
	public String getFilename() {
		return basepath + fn;
	}

	/**
	 * Download bitmap from internet
	 */
	protected Drawable getImageFromURL(String url) {
		InputStream inputStream;
		Drawable d;
		try {
			inputStream = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(inputStream, "src name");
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			d = null;
		}
		return d;
	}

	/**
	 * Check if file exists
	 */
	public boolean fileExists() {
		File f = new File(basepath + fn);
		return f.exists();
	}

	/**
	 * MD5 for filename
	 */
	public static String md5(String s) {
		// Fallback result: without MD5 the input itself is returned; for null input, getBytes
		// throws, and the catch returns null.
		String digest = s;
		try {
			// MD5 hash
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(s.getBytes());
			byte[] hash = digester.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0A becomes "0a", not "a".
				hexString.append(Integer.toHexString(0x100 | (0xFF & hash[i])).substring(1));
			}
			digest = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (NullPointerException n) {
		}
		return digest;
	}


	/**
	 * Return bitmap from file
	 */
	public Bitmap getImage() {
		Bitmap b = BitmapFactory.decodeFile(basepath + fn);
		if (b != null) {
			// A decoded bitmap with zero width and height counts as missing.
			if (b.getWidth() == 0 && b.getHeight() == 0) {
				b = null;
			}
		}
		return b;

	}

	
	/**
	 * Save downloaded bitmap from internet
	 */
	public Bitmap saveImage() {
		Drawable d = getImageFromURL(imgUrl);
		Bitmap b;
		if (d == null) {
			b = null;
		} else {
			// Assumes the stream decoded to a BitmapDrawable.
			b = ((BitmapDrawable) d).getBitmap();
			if (b == null) {
				b = null;
			} else {
				if (b.getWidth() == 0 && b.getHeight() == 0) {
					b = null;
				} else {
					File directory = new File(basepath);
					if (!directory.exists()) {
						directory.mkdirs();
					}
					try {
						File file = new File(directory, fn);
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						try {
							// Quality 99; write errors are swallowed, so the bitmap is returned
							// even if nothing was saved.
							b.compress(Bitmap.CompressFormat.JPEG, 99, fileOutputStream);
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
						}

					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

				}
			}
		}
		return b;
	}

	/**
	 * Save bitmap image
	 */
	public void saveImage(Bitmap b) {
		
		if (b != null) {
			if (!(b.getWidth() == 0 && b.getHeight() == 0)) {
				File directory = new File(basepath);
				if (!directory.exists()) {
					directory.mkdirs();
				}
				try {
					File file = new File(directory, fn);
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					try {
						b.compress(Bitmap.CompressFormat.JPEG, 99, fileOutputStream);
						fileOutputStream.flush();
					} finally {
						fileOutputStream.close();
					}

				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
