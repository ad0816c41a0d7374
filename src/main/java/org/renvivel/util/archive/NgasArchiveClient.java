/*
 * Carries out downloads, streams, uploads and restores against a set of archive nodes, giving each
 * request the next node from a RoundRobin iterator. init loads the node list first, then builds a
 * fixed pool of worker threads and one shared HTTP client whose connect and read timeouts both
 * come from the timeout argument. File retrievals, archiving and restoring run as tasks on that
 * pool while the caller blocks for the result. Stream retrieval runs on the calling thread. The
 * many retrieve overloads fill in false for the missing flags and end in the four-argument forms.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.renvivel.util.misc.DefaultDaemonThreadFactory;

public class NgasArchiveClient implements ArchiveClient {

	static final Logger logger = Logger.getLogger(NgasArchiveClient.class);
	private String downloadDir;
	private NgasActiveNodesService ngasActiveNodesService;
	private RoundRobin<NgasHost> ngasHosts;
	/**
	 * refreshArchiveNodes replaces this together with ngasHosts. Every request takes its node from
	 * one next() call on it.
	 */
	private Iterator<NgasHost> ngasHostsIterator;
	private HttpClient httpclient;
	private ExecutorService execService;
	/**
	 * Wraps execService so the batch retrieve can take results in the order the tasks finish
	 * rather than the order they were submitted.
	 */
	private CompletionService<Pair<String,File>> completionService;
	/**
	 * The four-argument constructor passes true here, so by default files that already exist are
	 * downloaded again.
	 */
	private boolean overwrite = false;
	private Map<String,String> uncompressCommands;
	
	
	public NgasArchiveClient(String downloadDir, NgasActiveNodesService ngasActiveNodesService, int numThreads, int timeout, boolean overwrite) throws ArchiveException {
		init(downloadDir, ngasActiveNodesService, numThreads, timeout, overwrite);
	}	
	
	public NgasArchiveClient(String downloadDir, NgasActiveNodesService ngasActiveNodesService, int numThreads, int timeout) throws ArchiveException {
		init(downloadDir, ngasActiveNodesService, numThreads, timeout, true);
	}
	
	public void init(String downloadDir, NgasActiveNodesService ngasActiveNodesService, int numThreads, int timeout, boolean overwrite) throws ArchiveException {
		this.downloadDir = downloadDir;
		this.ngasActiveNodesService = ngasActiveNodesService;
		// Runs before the pool and client are built, so an empty node list fails with
		// ArchiveException before any threads or connections exist.
		refreshArchiveNodes();
		
		// numThreads caps how many transfers run at the same time across all callers of this
		// client.
		execService = Executors.newFixedThreadPool(numThreads, new DefaultDaemonThreadFactory());
		completionService = new ExecutorCompletionService<Pair<String,File>>(execService);
		this.overwrite = overwrite;
		
		// Timeout & Connection setup
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		// The same timeout, in milliseconds, limits both opening a connection and waiting for data
		// on it.
		HttpConnectionParams.setSoTimeout(params, timeout);
		// Support plain http connection
		SchemeRegistry r = new SchemeRegistry();
		r.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		// The thread-safe manager lets every worker thread share the single httpclient built
		// below.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, r);
		
		httpclient = new DefaultHttpClient(cm, params);
		//Need to handle redirects manually
		httpclient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		
		// Every init call registers one more hook. At JVM exit the hook stops the pool from
		// accepting new tasks, while tasks already queued may still run.
		Thread runtimeHookThread = new Thread() {
			public void run() {
				logger.debug("Shutting down executor service...");
				execService.shutdown();
				logger.debug("Done");
			}
		};
		Runtime.getRuntime().addShutdownHook(runtimeHookThread);
	}
	
	
	@Override
	public Map<String, File> retrieve(Set<String> fileids, boolean uncompress, boolean hotfly, boolean addIrafKeywords) throws ArchiveException {
		// addIrafKeywords is allowed only together with hotfly, and this is checked before any
		// task is submitted.
		if (!hotfly && addIrafKeywords) {
			throw new ArchiveException("Add IRAF keywords option requires hotfly to be enabled");
		}
		
		Map<String,File> downloadedFiles = new HashMap<String,File>();
		
		for (String id : fileids) {
			// Every id takes its own node from the iterator, so the files of one batch may come
			// from different nodes.
			RetrieveFileTask t = new RetrieveFileTask(httpclient, ngasHostsIterator.next(), id, hotfly, addIrafKeywords);
			t.setDownloadDir(downloadDir);
			t.setOverwrite(overwrite);
			t.setUncompress(uncompress);
			t.setUncompressCommands(uncompressCommands);
			completionService.submit(t);
		}
		
		boolean success = true;
		// Takes exactly one result per submitted task. A failure is logged and recorded rather
		// than ending the loop, so every task is waited for before the single ArchiveException is
		// thrown, and files that did download are not returned in that case.
		for (int i=0; i<fileids.size(); i++) {
			try {
				Pair<String,File> downloadedFile = completionService.take().get();
				logger.info("Successfully downloaded id ["+downloadedFile.getFirst()+"] to ["+downloadedFile.getSecond().getAbsolutePath()+"]");
				// The map is keyed by the id the task reports with its file.
				downloadedFiles.put(downloadedFile.getFirst(), downloadedFile.getSecond());
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
				success = false;
			} catch (ExecutionException e) {
				logger.error(e.getMessage());
				success = false;
			}
		}
		if (!success)
			throw new ArchiveException("Errors occurred while retrieving some of the files");
		
		logger.info("All files successfully downloaded");
		return downloadedFiles;
	}

	@Override
	public File retrieve(String fileid, boolean uncompress, boolean hotfly, boolean addIrafKeywords) throws ArchiveException {
		if (!hotfly && addIrafKeywords) {
			throw new ArchiveException("Add IRAF keywords option requires hotfly to be enabled");
		}
		RetrieveFileTask t = new RetrieveFileTask(httpclient, ngasHostsIterator.next(), fileid, hotfly, addIrafKeywords);
		t.setDownloadDir(downloadDir);
		t.setOverwrite(overwrite);
		t.setUncompress(uncompress);
		t.setUncompressCommands(uncompressCommands);
		// Submitted straight to the pool rather than through completionService, so this result
		// never reaches the batch take loop.
		Future<Pair<String,File>> res = execService.submit(t);
		
		try {
			Pair<String, File> downloadedFile = res.get();
			logger.info("Successfully downloaded id ["+downloadedFile.getFirst()+"] to ["+downloadedFile.getSecond().getAbsolutePath()+"]");
			return downloadedFile.getSecond();
		} catch (InterruptedException e) {
			throw new ArchiveException(e);
		} catch (ExecutionException e) {
			throw new ArchiveException(e);
		}
	}
	
	
	@Override
	public InputStream retrieveStream(String fileid, boolean hotfly, boolean addIrafKeywords) throws ArchiveException {
		// Runs the task directly on the calling thread. Unlike the file retrieves, there is no
		// hotfly check here, and any exception is wrapped in ArchiveException.
		RetrieveStreamTask t = new RetrieveStreamTask(httpclient, ngasHostsIterator.next(), fileid, hotfly, addIrafKeywords);
		try {
			return t.call();
		} catch (Exception e) {
			throw new ArchiveException(e);
		}
	}

	
	@Override
	public File retrieve(String fileid) throws ArchiveException {
		// Goes through the three-argument file retrieve, which in turn passes addIrafKeywords as
		// false.
		return retrieve(fileid, false, false);
	}
	
	@Override
	public File retrieve(String fileid, boolean uncompress) throws ArchiveException {
		return retrieve(fileid, uncompress, false, false);
	}

	@Override
	public Map<String, File> retrieve(Set<String> fileids) throws ArchiveException {
		// Chains through the two- and three-argument batch forms down to the four-argument one,
		// with every flag false.
		return retrieve(fileids, false, false);
	}
	
	@Override
	public Map<String, File> retrieve(Set<String> fileids, boolean uncompress) throws ArchiveException {
		return retrieve(fileids, uncompress, false, false);
	}
	
	@Override
	public Map<String,File> retrieve(Set<String> fileids, boolean uncompress, boolean hotfly) throws ArchiveException {
		return retrieve(fileids, uncompress, hotfly, false);
	}
	
	@Override
	public File retrieve(String fileid, boolean uncompress, boolean hotfly) throws ArchiveException {
		return retrieve(fileid, uncompress, hotfly, false);
	}
	
	@Override
	public InputStream retrieveStream(String fileid) throws ArchiveException {
		return retrieveStream(fileid, false, false);
	}

	@Override
	public InputStream retrieveStream(String fileid, boolean hotfly) throws ArchiveException {
		return retrieveStream(fileid, hotfly, false);
	}
	
	@Override
	public void archive(File file, String mimetype, String fileid) throws ArchiveException {
		// The result is discarded. get() is called only so that the caller waits and any upload
		// failure comes back as ArchiveException.
		Future<?> res = execService.submit(new ArchiveTask(httpclient, ngasHostsIterator.next(), file, mimetype, fileid));
		
		try {
			res.get();
		} catch (InterruptedException e) {
			throw new ArchiveException(e);
		} catch (ExecutionException e) {
			throw new ArchiveException(e);
		}
	}
	
	@Override
	public void archive(File file, String mimetype) throws ArchiveException {
		archive(file, mimetype, null);
	}
	
	@Override
	public void archive(File file) throws ArchiveException {
		archive(file, MimeType.AUTO.toString(), null);
	}

	@Override
	public void restore(File file, String fileid, int version) throws ArchiveException {
		// Same blocking pattern as archive: wait on the Future and wrap any failure.
		Future<?> res = execService.submit(new RestoreTask(httpclient, ngasHostsIterator.next(), file, fileid, version));

		try {
			res.get();
		} catch (InterruptedException e) {
			throw new ArchiveException(e);
		} catch (ExecutionException e) {
			throw new ArchiveException(e);
		}
	}

	@Override
	public void refreshArchiveNodes() throws ArchiveException {
		List<NgasHost> nodes = ngasActiveNodesService.getActiveNodes();
		// An empty list is rejected before the current nodes are replaced, so a failed refresh
		// leaves the old rotation in place.
		if (nodes.size() == 0) {
			throw new ArchiveException("No active archiving node found, please check the configuration");
		}
		// Tasks already created keep the host they were given, and only later requests see the new
		// list.
		ngasHosts = new RoundRobin<NgasHost>(nodes);
		ngasHostsIterator = ngasHosts.iterator();
	}

	public Map<String, String> getUncompressCommands() {
		return uncompressCommands;
	}

	public void setUncompressCommands(Map<String, String> uncompressCommands) {
		this.uncompressCommands = uncompressCommands;
	}
}
