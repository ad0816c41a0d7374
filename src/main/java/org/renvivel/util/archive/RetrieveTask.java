/*
 * Base for archive retrieval tasks: it holds the HTTP client, target host, file id and processing
 * flags for subclasses, and builds the RETRIEVE request from them.
 */
package org.renvivel.util.archive;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.log4j.Logger;

public abstract class RetrieveTask {
    
    protected static final String NGAS_HEADONFLY_PLUGIN = "ngamsHeaderOnTheFlyDppi";
    protected static final String ADD_IRAF_KEYWORDS = "add_iraf_keywords";

    static final Logger logger = Logger.getLogger(RetrieveTask.class);

    protected HttpClient httpClient;
    protected NgasHost host;
    protected String fileId;
    protected boolean hotflyEnabled;
    protected boolean addIrafKeywords;

    public RetrieveTask(HttpClient httpClient, NgasHost host, String fileId, boolean hotfly, boolean irafKeywords) {
        this.httpClient = httpClient;
        this.host = host;
        this.fileId = fileId;
        this.hotflyEnabled = hotfly;
        this.addIrafKeywords = irafKeywords;
    }

    protected HttpGet prepareHttpCall() throws URISyntaxException {
        // The file id is concatenated without encoding; for example, id X with both flags set
        // gives file_id=X&processing=ngamsHeaderOnTheFlyDppi&processing_pars=add_iraf_keywords.
        String query = "file_id="+fileId;
        if (hotflyEnabled) {
            query += "&processing="+NGAS_HEADONFLY_PLUGIN;
            // The IRAF keyword parameter is only sent together with the header-on-the-fly
            // processing, so irafKeywords has no effect when hotfly is false.
            if (addIrafKeywords) {
                query += "&processing_pars="+ADD_IRAF_KEYWORDS;
            }
        }
        URI uri = URIUtils.createURI("http", host.host, host.port, "/RETRIEVE", query, null);
        return new HttpGet(uri);
    }

}
