/*
 * Saves the body of an HTTP download response as a file in downloadDir, named by the filename
 * parameter of the Content-Disposition header. A 303 response becomes an
 * NgasRedirectResponseException carrying the Location target, which works with the client turning
 * off automatic redirects. Any other status besides 200 throws ClientProtocolException.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.log4j.Logger;

public class NgasFileResponseHandler implements ResponseHandler<File> {
	static final Logger logger = Logger.getLogger(NgasFileResponseHandler.class);
	private final String downloadDir;
	private final boolean overwrite;

	public NgasFileResponseHandler(String downloadDir, boolean overwrite) {
		this.downloadDir = downloadDir;
		this.overwrite = overwrite;
	}
	
	public NgasFileResponseHandler(String downloadDir) {
		this.downloadDir = downloadDir;
		this.overwrite = true;
	}

	public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode == HttpStatus.SC_SEE_OTHER) {
			// Double quotes are stripped from the Location value. A 303 without that header throws
			// NullPointerException.
			String newLocation = response.getFirstHeader("location").getValue().replace("\"", "");
			throw new NgasRedirectResponseException(newLocation, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		} else if (statusCode != HttpStatus.SC_OK) {
			throw new ClientProtocolException(response.getStatusLine().toString());
		}
        
        String filename = response.getFirstHeader("content-disposition").getElements()[0].getParameterByName("filename").getValue();
        File fileDestination = new File(downloadDir + System.getProperty("file.separator") + filename);
        // Rejects names that resolve outside downloadDir. For example, "../x" canonicalises to the
        // parent directory and fails the prefix test.
        if (!isInsideDirectory(new File(downloadDir + System.getProperty("file.separator")), fileDestination)) {
        	throw new ClientProtocolException("Invalid filename in response: " + filename);
        }
        // With overwrite false, an existing file is kept only if its length equals Content-Length.
        // Any other size falls through and the file is written again.
        if (!overwrite && fileDestination.exists()) {
        	if(fileDestination.length() == Long.valueOf(response.getFirstHeader("content-length").getValue())) {
            	logger.info(filename + " already downloaded: skipping it");
            	return fileDestination;
            }
        }
        HttpEntity resEntity = response.getEntity();
        // try-with-resources closes both the response stream and the file, even if the copy fails.
        try (InputStream body = resEntity.getContent(); OutputStream out = new FileOutputStream(fileDestination)) {
            IOUtils.copy(body, out);
        }
        
        return fileDestination;
   }

	private static boolean isInsideDirectory(File directory, File target) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		// The trailing separator stops a directory such as /data/dl from also matching
		// /data/dl2/f.
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath += File.separator;
		}
		return target.getCanonicalPath().startsWith(directoryPath);
	}
}
