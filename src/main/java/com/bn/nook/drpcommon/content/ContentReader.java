/*
 * Opens one book source at a time and serves its resources through an IContentLoader picked for
 * that source. A path that is a regular file is an archive: the CBZ mimetype gets ZipResources,
 * anything else is parsed as an EPUB, and an encrypted EPUB must first have its license unsealed
 * with a device fingerprint (SHA-1 over the optional salt file bytes, then the device ID bytes),
 * falling back to the activity's unlockContent. Any other path is treated as a directory and
 * served by FileResources. The file name is recorded only after the loader opens, and get, getSize
 * and getNames return null, 0 and null until then. getReadingDirection needs a loader set by a
 * prior open.
 */
package com.bn.nook.drpcommon.content;

import android.util.Log;

import com.bn.app.deviceinfo.DeviceInfo;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.epub.ActivationInfo;
import com.bn.nook.epub.EPUBFile;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ContentReader {
	/**
	 * DECRYPTION_FAILED means an encrypted EPUB was unlocked neither by activation info nor by the
	 * activity; OPEN_FAILED covers a loader that would not open and a missing SHA-1 digest.
	 */
	public enum OpenResult {
		SUCCESS, OPEN_FAILED, DECRYPTION_FAILED
	}

	private String CONFIG_DEVICE_SALT_FILE = "/media/.devicesalt";
	private String fileName;
	private IContentLoader contentLoader;
	/**
	 * Created eagerly and shared by every caller, so opening a different file closes whatever
	 * another caller was reading.
	 */
	private static ContentReader instance = new ContentReader();
	
	public IContentLoader getContentLoader() {
		return contentLoader;
	}

	private ContentReader() {
	}

	public String getFileName() {
		return fileName;
	}
	
	public static ContentReader getInstance() {
		return instance;
	}
	
	/**
	 * The do/while(false) lets break jump to the single return; the encrypted paths return early
	 * instead, leaving both fileName and contentLoader null.
	 */
	public OpenResult open(String fileName, String mimetype, DRPCommonActivity activity) throws IOException {
		OpenResult result;
		do {
			// currently open on the same file, just return
			if (this.fileName != null && this.fileName.equals(fileName)) {
				result = OpenResult.SUCCESS;
				break;
			}
			// close current one first; its name goes with it, so a failed open leaves none
			this.fileName = null;
			if (contentLoader != null) {
				contentLoader.close();
				contentLoader = null;
			}
			// source is zipped file
			if (new File(fileName).isFile()) {
				Log.d(ContentReader.class.getName(), "open zip source");
				// CBZ comics are plain zip archives served entry by entry, with no license step.
				if (mimetype.equals(activity.getCBZMIMEType())) {
					contentLoader = new ZipResources();
				} else {
					EPUBFile epubFile = new EPUBFile(fileName);
					if (!epubFile.usesEncryption()) {
						contentLoader = new EpubResources(epubFile);
					} else {
						License license = epubFile.getDocumentLicense();
						byte[] fingerprint = null;
						boolean unsealResult = false;
						// get the salted device fingerprint and unlock the content
						try {
							String deviceId = DeviceInfo.getDeviceId();
							MessageDigest md = MessageDigest.getInstance("SHA-1");
							byte[] salt = null;
							try {
								// A missing salt file gives null and a read error is only logged;
								// either way the digest then covers the device ID bytes alone.
								salt = getBytesFromFile(new File(CONFIG_DEVICE_SALT_FILE));
							} catch (IOException e) {
								Log.e(ContentReader.class.getName(), "Error retrieving salt when decrypting the cchash.");
							}
							if (salt != null) {
								md.update(salt);
							}
							md.update(deviceId.getBytes());
							fingerprint = md.digest();
						} catch (NoSuchAlgorithmException e) {
							return OpenResult.OPEN_FAILED;
						}
						ActivationInfo activationInfo = null;
						// Activation info may be null, in which case the activity's unlockContent
						// is the only way to unseal the license.
						activationInfo = ActivationInfo.createActivationInfo(fingerprint, activity.getActivationLocation());
						if (activationInfo != null) {
							unsealResult = activationInfo.decryptEncryptionKey(license);
						}
						if (!unsealResult) {
							unsealResult = activity.unlockContent(license);
						}
						if (unsealResult) {
							contentLoader = new EpubResources(epubFile);
						} else {
							return OpenResult.DECRYPTION_FAILED;
						}
					}
				}
			} else {
				Log.d(ContentReader.class.getName(), "open unzipped source");
				contentLoader = new FileResources();
			}
			if (contentLoader != null) {
				// On the EPUB paths the loader already holds the EPUBFile, so its open reuses that
				// instead of parsing the file again.
				boolean opened = contentLoader.open(fileName);
				if (opened) {
					// After a failed open the loader object stays set but fileName stays null, so
					// the accessors return nothing and the next open closes that loader.
					this.fileName = fileName;
				}
				result = opened ? OpenResult.SUCCESS : OpenResult.OPEN_FAILED;
			} else {
				result = OpenResult.OPEN_FAILED;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Clearing the name first makes the accessors return empty results even while the loader is
	 * being closed.
	 */
	public void close() {
		fileName = null;
		if (contentLoader != null) {
			contentLoader.close();
			contentLoader = null;
		}
	}
	
	public InputStream get(String name) throws IOException {
		return (contentLoader != null && fileName != null) ? contentLoader
				.get(name) : null;
	}

	/**
	 * With a file open the value depends on the loader: EpubResources always gives 0, ZipResources
	 * gives -1 for unknown names.
	 */
	public long getSize(String name) throws IOException {
		return (contentLoader != null && fileName != null) ? contentLoader
				.getSize(name) : 0;
	}

	public List<String> getNames() {
		return (contentLoader != null && fileName != null) ? contentLoader
				.getNames() : null;
	}

	/**
	 * Method for reading a file into a byte array
	 * 
	 * @param f
	 *            The file to convert to a byte array
	 * @return The file as an array of bytes, or null if the file does not exist
	 * @throws IOException
	 */
	private static byte[] getBytesFromFile(File f) throws IOException {
		// A missing file is not an error here; null tells the caller to digest without salt.
		if (!f.exists()) {
			return null;
		} else {
			long length = f.length();

			// Fail if the file is too large for a byte array.
			if (length > Integer.MAX_VALUE) {
				throw new IOException("File is too big");
			}

			byte[] bytes = new byte[(int) length];
			InputStream is = new FileInputStream(f);
			int offset = 0;
			int numRead = 0;
			// read may deliver fewer bytes than asked, so it is called until the buffer is full or
			// the stream reports its end.
			while (offset < bytes.length && numRead >= 0) {
				numRead = is.read(bytes, offset, bytes.length - offset);
				offset += numRead;
			}
			is.close();
			// Fewer bytes than the length taken earlier, for example when the file shrank while
			// being read.
			if (offset < bytes.length) {
				throw new IOException("Failed to read all contents of file");
			}

			return bytes;
		}
	}

	public Meta.ReadingDirection getReadingDirection() {
		return contentLoader.getReadingDirection();
	}
}
