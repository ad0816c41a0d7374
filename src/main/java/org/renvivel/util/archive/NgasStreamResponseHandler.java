/*
 * Turns an HTTP response into the entity's input stream when the status is 200. Any other status
 * throws. A 303 becomes NgasRedirectResponseException carrying the Location header value with
 * double quotes removed, and any other status becomes a ClientProtocolException holding the status
 * line. The returned stream stays open for the caller to read and close.
 */
package org.renvivel.util.archive;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class NgasStreamResponseHandler implements ResponseHandler<InputStream> {
	static final Logger logger = Logger.getLogger(NgasStreamResponseHandler.class);

	public InputStream handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode == HttpStatus.SC_SEE_OTHER) {
			String newLocation = response.getFirstHeader("location").getValue().replace("\"", "");
			// Consuming the entity before throwing frees the underlying connection for reuse by
			// the client.
			EntityUtils.consume(response.getEntity());
			throw new NgasRedirectResponseException(newLocation, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		} else if (statusCode != HttpStatus.SC_OK) {
			// The body is read and thrown away here too, so that error responses also release the
			// connection.
			EntityUtils.consume(response.getEntity());
			throw new ClientProtocolException(response.getStatusLine().toString());
		}

		return response.getEntity().getContent();
    }
}
