package com.alrozo.android.photo;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;

public class AlrozoMultipartEntity extends MultipartEntity {
	
	@Override
	protected String generateContentType(String boundary, Charset charset) {
		
		// Always reports multipart/related with boundary END_OF_PART, ignoring both arguments.
		return "multipart/related; boundary="+"END_OF_PART";
	}
}
