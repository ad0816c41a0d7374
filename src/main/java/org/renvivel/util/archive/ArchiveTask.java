/*
 * POST task for the ARCHIVE command, which builds the Content-Disposition header sent with the
 * uploaded file.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class ArchiveTask extends PostTask {
	static final Logger logger = Logger.getLogger(ArchiveTask.class);

	public ArchiveTask(HttpClient httpClient, NgasHost host, File file, String mimetype, String fileid) {
		super(httpClient, host, file);
		command = "ARCHIVE";
		this.mimeType = mimetype;
		this.fileId = fileid;
	}
		
	protected String createContentDisposition() throws IOException {
		String contentDisposition = "attachment;";
		contentDisposition += "filename=\"" + file.getName() + "\";";
		contentDisposition += "wait=\"1\";";
		// Only octet-stream uploads get file_id, checksum and checksum_cmd; for AUTO the MIME
		// string is empty, so the header stops after wait.
		if (MimeType.OCTET_STREAM.toString().equals(mimeType)) {
			// A null fileId leaves out only file_id, and the checksum is still sent.
			if (fileId != null)
				contentDisposition += "file_id=\"" + fileId + "\";";
			// Computing the CRC reads the file from disk, which is where an IOException can come
			// from.
			contentDisposition += "checksum=\"" + ChecksumUtil.calculateNgamsCrc32(file.getAbsolutePath()) + "\";";
			contentDisposition += "checksum_cmd=\"ngamsGenCrc32\";";
		}
		return contentDisposition;
	}

}
