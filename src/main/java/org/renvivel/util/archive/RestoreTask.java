/*
 * POST task for the RESTORE command, which sends a file under a given file id and version number
 * in the Content-Disposition header.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class RestoreTask extends PostTask {
	
	static final Logger logger = Logger.getLogger(RestoreTask.class);

	public RestoreTask(HttpClient httpClient, NgasHost host, File file, String fileid, int version) {
		super(httpClient, host, file);
		command = "RESTORE";
		this.fileId = fileid;
		this.version = version;
	}

	protected String createContentDisposition() throws IOException {
		String contentDisposition = "attachment;";
		contentDisposition += "filename=\"" + file.getName() + "\";";
		contentDisposition += "wait=\"1\";";
		// Unlike the archive header, file_id and file_version are always written and no checksum
		// is added; for example, version 3 yields file_version="3".
		contentDisposition += "file_id=\"" + fileId + "\";";
		contentDisposition += "file_version=\"" + version + "\";";

		return contentDisposition;
	}
	
}
