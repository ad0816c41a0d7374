/*
 * Exercises the NGAS archive client against two local NgasServer nodes, started fresh for each
 * test in a temporary folder, with node1 given node2 as its peer. Each test builds a client over
 * the nodes it names, archives small files written by newFile, and reads them back from the
 * downloads folder with read. Separate tests cover retrieving one file and a set, uncompressing
 * after retrieval, redirection between peers, streaming, restoring a version, flag and argument
 * checks, and the order in which nodes are used.
 */
package org.renvivel.util.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import ngas.NgasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NgasArchiveClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NgasServer node1;
	private NgasServer node2;
	private File downloads;

	@Before
	public void startNodes() throws Exception {
		// Port 0 is given here; the client helper reads each node's port through getPort() after
		// start, not this 0.
		node1 = new NgasServer(tmp.newFolder("node1"), 0);
		node2 = new NgasServer(tmp.newFolder("node2"), 0);
		// Only node1 is told of node2; aRetrieveIsRedirectedToTheNodeHoldingTheFile relies on this
		// to reach a file held on node2 through node1.
		node1.addPeer(node2);
		node1.start();
		node2.start();
		downloads = tmp.newFolder("downloads");
	}

	@After
	public void stopNodes() {
		node1.stop();
		node2.stop();
	}

	/**
	 * Builds a client whose node list is exactly the given servers, in order, at the loopback
	 * address; with no servers the constructor throws ArchiveException, as
	 * irafKeywordsNeedHotflyAndNodesAreNeeded checks.
	 */
	private NgasArchiveClient client(NgasServer... nodes) throws ArchiveException {
		NgasHost[] hosts = new NgasHost[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			hosts[i] = new NgasHost("127.0.0.1", nodes[i].getPort());
		}
		return new NgasArchiveClient(downloads.getPath(), new FixedListNgasActiveNodesService(Arrays.asList(hosts)), 2, 5000);
	}

	private File newFile(String name, String content) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// Written with the default charset, as read decodes it, so contents compare as the same
		// strings.
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void archivedFilesAreRetrievedOneByOneAndAsASet() throws Exception {
		NgasArchiveClient client = client(node1);
		// P1.fits is archived with no mime type or id and is retrieved by its file name; q and r
		// get Q1 and Q2 explicitly, once through MimeType.OCTET_STREAM and once as a literal
		// string.
		client.archive(newFile("P1.fits", "first"));
		client.archive(newFile("q.fits", "second"), MimeType.OCTET_STREAM.toString(), "Q1");
		client.archive(newFile("r.fits", "third"), "application/octet-stream", "Q2");

		assertEquals("first", read(client.retrieve("P1.fits")));
		// Retrieving a set gives a map keyed by id, one entry for each id asked for.
		Map<String, File> files = client.retrieve(new HashSet<>(Arrays.asList("Q1", "Q2")));
		assertEquals(2, files.size());
		assertEquals("second", read(files.get("Q1")));
		assertEquals("third", read(files.get("Q2")));
	}

	@Test
	public void aCompressedFileIsUncompressedAfterRetrieval() throws Exception {
		File gz = new File(tmp.getRoot(), "data.txt.gz");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("plain text".getBytes());
		}
		NgasArchiveClient client = client(node1);
		client.archive(gz);
		// The command is keyed by the extension gz, and $FILENAME is the placeholder for the
		// downloaded file; gunzip -f replaces data.txt.gz with data.txt, the file the retrieve
		// must return.
		client.setUncompressCommands(Collections.singletonMap("gz", "gunzip -f $FILENAME"));
		File retrieved = client.retrieve("data.txt.gz", true);
		assertEquals(new File(downloads, "data.txt"), retrieved);
		assertEquals("plain text", read(retrieved));
	}

	@Test
	public void aRetrieveIsRedirectedToTheNodeHoldingTheFile() throws Exception {
		// The file is archived through a client knowing only node2 and retrieved through one
		// knowing only node1, so node1 must send the request on to its peer.
		client(node2).archive(newFile("far.fits", "far away"));
		assertEquals("far away", read(client(node1).retrieve("far.fits")));
	}

	@Test
	public void aStreamGivesTheFileAndAnUnknownIdThrows() throws Exception {
		NgasArchiveClient client = client(node1);
		client.archive(newFile("s.fits", "streamed"));
		// far.fits is put on node2 so that streaming it through node1 below goes through a
		// redirect.
		client(node2).archive(newFile("far.fits", "far away"));
		try (InputStream in = client.retrieveStream("s.fits")) {
			assertArrayEquals("streamed".getBytes(), in.readAllBytes());
		}
		// redirects and errors give their connection back: the pool holds two per node
		for (int i = 0; i < 3; i++) {
			// Each of the three rounds makes one redirected and one failed request, six in all,
			// more than the two connections per node; any connection kept would exhaust the pool
			// before the loop ends.
			try (InputStream in = client.retrieveStream("far.fits")) {
				assertArrayEquals("far away".getBytes(), in.readAllBytes());
			}
			try {
				client.retrieveStream("nothing.fits");
				fail("unknown id streamed");
			} catch (ArchiveException e) {
				// The exception for an unknown id must carry the HTTP status 404 in its message.
				assertTrue(e.getMessage(), e.getMessage().contains("404"));
			}
		}
	}

	@Test
	public void aRestoredVersionIsRetrievedAndAnUnknownIdIsRefused() throws Exception {
		NgasArchiveClient client = client(node1);
		client.archive(newFile("v.fits", "version one"));
		// restore is given the new file, the existing id v.fits and 2; a plain retrieve then
		// returns the restored content.
		client.restore(newFile("v.fits", "version two"), "v.fits", 2);
		assertEquals("version two", read(client.retrieve("v.fits")));
		try {
			// Restoring an id that was never archived must throw.
			client.restore(newFile("w.fits", "lost"), "w.fits", 1);
			fail("unknown id restored");
		} catch (ArchiveException e) {
			// expected
		}
	}

	@Test
	public void irafKeywordsNeedHotflyAndNodesAreNeeded() throws Exception {
		NgasArchiveClient client = client(node1);
		client.archive(newFile("h.fits", "header"));
		assertEquals("header", read(client.retrieve("h.fits", false, true)));
		try {
			// The fourth flag, IRAF keywords, with the third, hotfly, false is refused with a
			// message naming hotfly.
			client.retrieve("h.fits", false, false, true);
			fail("IRAF keywords without hotfly");
		} catch (ArchiveException e) {
			assertTrue(e.getMessage().contains("hotfly"));
		}
		try {
			client(new NgasServer[0]);
			fail("client without nodes");
		} catch (ArchiveException e) {
			// expected
		}
	}

	@Test
	public void nodesAreUsedInTurn() throws Exception {
		// With both nodes listed, the first archive goes to node1 and the second to node2; each
		// node keeps an archived file as a directory named after it under its own folder.
		NgasArchiveClient client = client(node1, node2);
		client.archive(newFile("a.fits", "a"));
		client.archive(newFile("b.fits", "b"));
		assertTrue(new File(tmp.getRoot(), "node1/a.fits").isDirectory());
		assertTrue(new File(tmp.getRoot(), "node2/b.fits").isDirectory());
	}
}
