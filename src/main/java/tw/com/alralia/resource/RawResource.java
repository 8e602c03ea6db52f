/*
 * Resolves a resource name in the raw folder to its identifier after stripping the file extension,
 * then either opens that resource as a stream or returns the bare id. All callers go through one
 * lazily created shared instance.
 */
package tw.com.alralia.resource;

import android.content.res.Resources;

import java.io.InputStream;

public class RawResource {

	private static RawResource rawResource = null;

	public static RawResource getInstance() {
		if (rawResource == null)
			rawResource = new RawResource();
		return rawResource;
	}

	private RawResource() {

	}

	/** get raw txt */
	public InputStream getTxt(String txtName, Resources resources,
			String clsName) {
		int txtID = resources.getIdentifier(txtName.replaceAll("\\.txt", ""),
				"raw", clsName);
		return resources.openRawResource(txtID);
	}

	/** get raw */
	public InputStream getFileString(String resName, Resources resources,
			String clsName) {
		// Unlike getTxt and getMusic, which remove only their literal extension, this pattern
		// drops everything from the first dot onward, so 'intro.ogg' and 'intro.v2.ogg' both look
		// up 'intro'.
		int resID = resources.getIdentifier(resName.replaceAll("\\..*", ""),
				"raw", clsName);
		return resources.openRawResource(resID);
	}

	/** get raw */
	public int getMusic(String mp3Name, Resources resources, String clsName) {
		int mp3ID = resources.getIdentifier(mp3Name.replaceAll("\\.mp3", ""),
				"raw", clsName);
		// getIdentifier returns 0 when no raw resource has that name, so callers receive 0 rather
		// than an exception.
		return mp3ID;
	}
}
