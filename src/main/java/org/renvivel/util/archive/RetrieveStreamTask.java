/*
 * Fetches one archived file as an InputStream from the host given at construction, through a
 * Callable. call builds the GET with the inherited prepareHttpCall, runs it on the shared
 * HttpClient and passes the response to NgasStreamResponseHandler. One redirect is followed, and
 * protocol or I/O failures surface as ArchiveException.
 */
package org.renvivel.util.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

public class RetrieveStreamTask extends RetrieveTask implements Callable<InputStream> {
    
    static final Logger logger = Logger.getLogger(RetrieveStreamTask.class);

    public RetrieveStreamTask(HttpClient httpClient, NgasHost host, String fileId, boolean hotfly, boolean irafKeywords) {
        super(httpClient, host, fileId, hotfly, irafKeywords);
    }

    @Override
    public InputStream call() throws Exception {
        logger.info("Donwloading file "+fileId);
        HttpGet get = prepareHttpCall();
        try {
            InputStream in = null;
            try {
                in = new NgasStreamResponseHandler().handleResponse(httpClient.execute(get));
            } catch (HttpResponseException e) {
                // An HttpResponseException from the first request is read as a redirect and
                // retried once at its location; a second HttpResponseException is a
                // ClientProtocolException, so the outer handler wraps it.
                String newLocation = ((NgasRedirectResponseException) e).getRedirectLocation();
                get = new HttpGet(newLocation);
                in = new NgasStreamResponseHandler().handleResponse(httpClient.execute(get));
            }
            return in;
        } catch (ClientProtocolException e) {
            throw new ArchiveException(e);
        } catch (IOException e) {
            throw new ArchiveException(e);
        }
    }

}
