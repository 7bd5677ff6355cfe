package sylelor.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extrahiert ein .zip-File.
 */
public class Decompress {
	private String _zipFile;
	private String _location;

	/**
	 * Paths are built by string concatenation, so location has to end with a separator.
	 */
	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		SystemUtils.chkDir(location);

		_dirChecker("");
	}

	/**
	 * @return true when every entry was extracted, false on any error
	 */
	public boolean unzip() {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(_zipFile))) {
			// The trailing separator keeps a sibling directory with the same name prefix from
			// passing the check below.
			String locationPath = new File(_location).getCanonicalPath() + File.separator;
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				// Eintraege ausserhalb des Zielverzeichnisses ueberspringen
				if (!new File(_location + ze.getName()).getCanonicalPath().startsWith(locationPath)) {
					continue;
				}

				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// An archive need not list a file's folders as entries of their own
					SystemUtils.chkDir(_location + ze.getName());
					try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
						for (int c = zin.read(); c != -1; c = zin.read()) {
							fout.write(c);
						}
					}

					zin.closeEntry();
				}

			}
			return true;
		} catch(Exception e) {
			// Any failure stops extraction. Files written so far stay, and the caller gets false.
			Log.e("Decompress", "unzip", e);
		}
		return false;
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
