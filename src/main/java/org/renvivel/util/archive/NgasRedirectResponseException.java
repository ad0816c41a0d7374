/*
 * HTTP response exception that also carries a redirect target, so a response handler can pass the
 * new location up together with the status code and reason phrase.
 */
package org.renvivel.util.archive;

import org.apache.http.annotation.Immutable;
import org.apache.http.client.HttpResponseException;

@Immutable
public class NgasRedirectResponseException extends HttpResponseException {
	private static final long serialVersionUID = -7186627969477253933L;
	private String redirectLocation;

	public NgasRedirectResponseException(String redirectionLocation, int statusCode, String reasonPhrase) {
		super(statusCode, reasonPhrase);
		this.redirectLocation = redirectionLocation;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}
}
