/*
 * Base for tasks that POST a local file to one archive node. Subclasses set command, and
 * optionally mimeType, fileId and version, and supply the Content-Disposition value. call builds
 * the URL from the host and command, sends the file as the body and checks the reply. On success
 * call returns null, so the Pair result carries nothing for these tasks.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class PostTask implements Callable<Pair<String,File>> {
	
	static final Logger logger = Logger.getLogger(PostTask.class);
	
	protected HttpClient httpClient;
	protected NgasHost host;
	protected File file;
	
	protected String command;
	protected String mimeType = MimeType.AUTO.toString();
	protected String fileId = null;
	protected Integer version = null;
	
	public PostTask(HttpClient httpClient, NgasHost host, File file) {
		this.httpClient = httpClient;
		this.host = host;
		this.file = file;
	}

	public Pair<String,File> call() throws Exception {
		HttpPost post = new HttpPost("http://" + host.host + ":" + host.port + "/" + command);
		post.addHeader("User-Agent", "NG/AMS J-API");
		post.addHeader("Content-Type", mimeType);
		post.addHeader("Content-Disposition",createContentDisposition());
		FileEntity entity = new FileEntity(file, mimeType);
		post.setEntity(entity);
		logger.debug("Executing request " + post.getRequestLine());

        try {
		    HttpResponse response = httpClient.execute(post);
		    HttpEntity resEntity = response.getEntity();
		    int statusCode = response.getStatusLine().getStatusCode();
		    // The body is read into a string before the status check, so it is ready to serve as
		    // the error message and the entity is consumed either way.
		    String ngasStatus = EntityUtils.toString(resEntity);
			
			if (statusCode != HttpStatus.SC_OK)
				throw new ClientProtocolException(ngasStatus);
			
	        return null;
        } catch (Exception e) {
            // Every failure, including the non-200 case above, is rethrown as a plain Exception
            // naming the file and host, keeping only the original message.
            throw new Exception("Error while archiving " + file.getAbsolutePath() + " to " + host + ". " + e.getMessage());
        }
	}
	
	protected abstract String createContentDisposition() throws IOException;
	
}
