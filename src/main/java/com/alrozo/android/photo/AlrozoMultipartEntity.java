package com.alrozo.android.photo;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AlrozoMultipartEntity extends MultipartEntity {

	// the body is written with the boundary that the content type names
	public AlrozoMultipartEntity() {
		super(HttpMultipartMode.STRICT, "END_OF_PART", null);
	}
	
	@Override
	protected String generateContentType(String boundary, Charset charset) {
		
		// Always reports multipart/related with boundary END_OF_PART, ignoring both arguments.
		return "multipart/related; boundary="+"END_OF_PART";
	}
}
