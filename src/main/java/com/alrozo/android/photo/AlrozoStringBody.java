/*
 * Multipart string part whose text goes to StringBody unchanged while getMimeType returns whatever
 * MIME type the caller passed.
 */
package com.alrozo.android.photo;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.content.StringBody;

public class AlrozoStringBody extends StringBody
{
	private final String mimeType;

	public AlrozoStringBody(final String text, final String mimeType) throws UnsupportedEncodingException 
	{
		super(text);
		this.mimeType = mimeType;
	}
	
	public String getMimeType() 
	{
		return mimeType;
	}
}
