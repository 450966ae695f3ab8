package com.telmevia.brochure.galapagos.utils;

import android.net.Uri;
import android.os.StatFs;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

	/*
	 * If possible, the method API should mirror the File and FileUtils classes functions, e.g. to create
	 * a new FileUtils.recursiveDelete(File, FileFilter), create FileUtils.recursiveDelete(String, String) first
	 * to encapsulate the File() conversion, and then update the logic to support the filter.
	 */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {
        Normalizer.Form.NFD, Normalizer.Form.NFC
    };

	/**
	 * Passed in by the constructor so handleAbsoluteHtmlResourcesLink can open files outside the
	 * WebView.
	 */
	private ExternalIntentHandler _externalIntentHandler;

	public static final String HTML_RESOURCES = "HTMLResources";

	@Inject
	public FileUtils(ExternalIntentHandler externalIntentHandler) {
		_externalIntentHandler = externalIntentHandler;
	}

	/**
	 * Depth-first: children are deleted before their parent, since a non-empty directory cannot be
	 * removed. Throws NullPointerException for a null root.
	 */
	public boolean recursiveDelete(File fileOrDirectory, FileFilter fileFilter) {
		if( fileOrDirectory == null )
			throw new NullPointerException();

		boolean success = true;

		if( fileOrDirectory.isDirectory() ) {
			File[] children = fileOrDirectory.listFiles();
			if( children != null ) {
				for( File child : children ) {
					// Recursion runs first so every child is attempted even after an earlier
					// failure; success only records that some deletion failed.
					success = recursiveDelete( child, fileFilter ) && success;
				}
			}
		}

		// A directory whose children were all filtered out or failed to delete is left in place,
		// and a filter-rejected entry is kept without counting as failure.
		if( success && ( fileFilter == null || fileFilter.accept( fileOrDirectory ) ) ) {
			success = fileOrDirectory.delete();
		}

		return success;
	}

	public File createTempFile(String prefix, String suffix, File dir) throws IOException {
		return File.createTempFile(prefix, suffix, dir);
	}

	public File createFile(String pathname) {
		return new File(pathname);
	}

	public File appendPathToFile(File file, String extra) {
		// Joins with the platform separator; an extra with a leading separator gives a doubled
		// one, which File tolerates.
		return createFile(file.getAbsolutePath() + File.separatorChar + extra);
	}

	public StatFs createStatFs(String path) {
		return new StatFs(path);
	}

	public boolean pathExists( String path ) {
		File file = new File( path );
		return file.exists();
	}
	
	/**
	 * Paths from different sources may store accented characters decomposed (NFD) or composed
	 * (NFC). If the path as given does not exist, each form is tried and the first existing one
	 * wins; otherwise the input is returned unchanged.
	 */
	public String normalizeUnicodeInFilePath( String path ) {
		String normalizedPath;

		if( pathExists( path ) ) {
			normalizedPath = path;
		} else {
			normalizedPath = path;
			for( Normalizer.Form form : UNICODE_NORMALIZATION_FORMS ) {
				// A path already in this form would give the same string, so the extra disk check
				// is skipped.
				if(!Normalizer.isNormalized( path, form ) ) {
					String currentNormalizedPath = Normalizer.normalize( path, form );
					if( pathExists( currentNormalizedPath ) ) {
						normalizedPath = currentNormalizedPath;
						break;
					}
				}
			}
		}

		return normalizedPath;
	}

	/**
	 * Evaluate the size of a directory in bytes
	 *
	 * Note: this is fairly expensive call from the perspective of access to the storage device
	 * don't do this in the UI thread.
	 *
	 * @param dir (may be a file)
	 * @return size in bytes
	 */
	public long getDirectorySize( File dir ) {
		// A missing path gives 0. For a plain file listFiles returns null, so a file passed in
		// also gives 0, not its length.
		long size = 0;

		if( dir.exists() ) {
			File[] files = dir.listFiles();

			if( files != null ) {
				for( int i = 0; i < files.length; i++ ) {
					// Recursive call if it's a directory
					if( files[ i ].isDirectory() ) {
						size += getDirectorySize( files[ i ] );
					} else {
						// Sum the file size in bytes
						size += files[ i ].length();
					}
				}
			}
		}

		return size;
	}

	/**
	 * Links to "HTMLResources" should be opened natively, not in the WebView.
	 *
	 * @param href Absolute link starting with "HTMLResources"
	 * @return True if the link was handled; otherwise, false.
	 */
	public boolean handleAbsoluteHtmlResourcesLink( String href, File volumeDir ) {
		boolean handled = false;

		// The check is a plain prefix match and is case sensitive.
		if( href.startsWith( HTML_RESOURCES ) ) {
			File htmlResourcesPath = appendPathToFile( volumeDir, HTML_RESOURCES );

			href = href.replaceFirst( HTML_RESOURCES, "file://" + htmlResourcesPath.getAbsolutePath() );
			Uri uri = Uri.parse(href);
			File file = UriUtils.fileFromUri(uri);
			if( file.exists() ) {
				if( !_externalIntentHandler.handleFileUri( uri ) ) {
					DpsLog.w( DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that cannot be handled: %s", uri );
				} else {
					handled = true;
				}
			} else {
				DpsLog.w( DpsLogCategory.FOLIO_VIEW, "link to an HTMLResources file that does not exist: %s", uri );
			}
		} else {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "not an HTMLResources link: %s", href );
		}

		return handled;
	}
}
