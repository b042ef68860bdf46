/*
 * Wraps a file and its mime type as a multipart body part, adding nothing to FileBody.
 */
package com.alrozo.android.photo;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

/**
 * The picture part of a multipart upload: the file with its mime type.
 */
public class AlrozoFileBody extends FileBody {

	public AlrozoFileBody(final File file, final String mimeType) {
		super(file, mimeType);
	}
}
