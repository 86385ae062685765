/*
 * Lazily loads one shared MIME type map from a classpath resource on first use and returns it
 * afterwards.
 */
package com.xk72.charles.gui.lib;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

public class MimeTypes {

	private static MimetypesFileTypeMap mimeTypes;

	public static FileTypeMap getFileTypeMap() {
		if (mimeTypes == null) {
			mimeTypes = new MimetypesFileTypeMap(
				MimeTypes.class.getResourceAsStream("/META-INF/charles.maplocal.mime.types")
			);
		}
		return mimeTypes;
	}
}
