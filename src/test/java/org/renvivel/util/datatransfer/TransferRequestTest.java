/*
 * Exercises TransferRequest as a keyed set of properties that is saved to, and parsed back from, a
 * text file bracketed by TRANSFER.REQUEST.BEGIN and TRANSFER.REQUEST.END lines. The tests
 * round-trip a saved request and check it against a validator. They also check that a file without
 * its end marker or with only a file id is refused, that setting an unknown key is refused, and
 * that TransferRequestPriorityComparator puts the lowest priority value first.
 */
package org.renvivel.util.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets the four properties the tests read back or sort on; setProperty takes ints as well as
	 * strings.
	 */
	private static TransferRequest request(String id, int priority) throws TransferRequestException {
		TransferRequest tr = new TransferRequest();
		tr.setProperty(TransferRequest.FILEID, id);
		tr.setProperty(TransferRequest.FILENAME, "/data/" + id + ".fits");
		tr.setProperty(TransferRequest.SIZE, 1024);
		tr.setProperty(TransferRequest.TRANSFER_PRIORITY, priority);
		return tr;
	}

	@Test
	public void aSavedRequestIsLoadedBackAndValidated() throws Exception {
		TransferRequest tr = request("F1", 10);
		// A negative checksum checks that the sign survives saving and parsing.
		tr.setProperty(TransferRequest.CHECKSUM, -12345);
		String path = new File(tmp.getRoot(), "F1.trq").getPath();
		tr.save(path);

		TransferRequest loaded = new TransferRequest(path);
		assertEquals("/data/F1.fits", loaded.getPropertyAsString(TransferRequest.FILENAME));
		assertEquals(Integer.valueOf(1024), loaded.getPropertyAsInt(TransferRequest.SIZE));
		assertEquals(Integer.valueOf(-12345), loaded.getPropertyAsInt(TransferRequest.CHECKSUM));
		assertEquals(path, loaded.getRequestFilename());
		// Loading with a validator checks the parsed properties; this fully set request must pass.
		assertTrue(new TransferRequest(path, new DefaultTransferRequestValidator()).isValid());
	}

	@Test
	public void malformedOrIncompleteRequestsAreRefused() throws Exception {
		File noEnd = tmp.newFile("noend.trq");
		Files.write(noEnd.toPath(), "TRANSFER.REQUEST.BEGIN\nFILEID = F1\n".getBytes());
		File incomplete = tmp.newFile("incomplete.trq");
		// Both markers are present but only FILEID is set, so this file must be refused even
		// though it parses.
		Files.write(incomplete.toPath(), "TRANSFER.REQUEST.BEGIN\nFILEID = F1\nTRANSFER.REQUEST.END\n".getBytes());
		for (File file : new File[] {noEnd, incomplete}) {
			try {
				new TransferRequest(file.getPath(), new DefaultTransferRequestValidator());
				fail(file + " accepted");
			} catch (TransferRequestException e) {
				// expected
			}
		}
		try {
			new TransferRequest().setProperty("NO.SUCH.KEY", "x");
			fail("unknown key accepted");
		} catch (TransferRequestException e) {
			// expected
		}
	}

	@Test
	public void requestsAreOrderedByPriority() throws Exception {
		// Priorities 30, 10 and 20: the lowest value sorts first, so the order becomes B, C, A.
		List<TransferRequest> requests = new ArrayList<>(Arrays.asList(request("A", 30), request("B", 10), request("C", 20)));
		requests.sort(new TransferRequestPriorityComparator());
		assertEquals("B", requests.get(0).getPropertyAsString(TransferRequest.FILEID));
		assertEquals("A", requests.get(2).getPropertyAsString(TransferRequest.FILEID));
	}
}
