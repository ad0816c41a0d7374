/*
 * Tests request ordering and two file-based DAOs: transfer requests kept as files moved between
 * incoming, processing, processed and rejected folders, and NGAS disk records kept in an XML file
 * that holds at most one disk. Helpers build a transfer request with an id, a file name under
 * /data, size 10 and a priority, a replication request with an id and priority, and a disk with
 * every field filled. The XML test also checks that values keep their exact form and that a file
 * that cannot be written, or a disk lacking a field, is refused.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDAOTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static TransferRequest request(String fileId, int priority) {
		TransferRequest tr = new TransferRequest();
		tr.setFileId(fileId);
		tr.setFileName("/data/" + fileId + ".fits");
		tr.setSize(10L);
		tr.setTransferPriority(priority);
		return tr;
	}

	private static ReplicationRequest replication(String fileId, Integer priority) {
		ReplicationRequest rr = new ReplicationRequest();
		rr.setFileId(fileId);
		rr.setPriority(priority);
		return rr;
	}

	@Test
	public void requestsWithoutAPriorityAreSortedFirst() {
		TransferRequest none = request("NONE", 0);
		// The priority is set to null after building, as the helper takes an int.
		none.setTransferPriority(null);
		List<TransferRequest> transfers = new ArrayList<>(Arrays.asList(request("B", 2), none, request("A", 1)));
		// Both comparators put the request without priority first and the rest by rising priority:
		// NONE, A (1), B (2).
		transfers.sort(new TransferRequestComparator());
		assertEquals("NONE", transfers.get(0).getFileId());
		assertEquals("B", transfers.get(2).getFileId());

		List<ReplicationRequest> replications = new ArrayList<>(Arrays.asList(replication("B", 2), replication("NONE", null), replication("A", 1)));
		replications.sort(new ReplicationRequestComparator());
		assertEquals("NONE", replications.get(0).getFileId());
		assertEquals("B", replications.get(2).getFileId());
	}

	@Test
	public void requestFilesMoveBetweenTheStatusFolders() throws Exception {
		File incoming = tmp.newFolder("incoming");
		File processing = tmp.newFolder("processing");
		File rejected = tmp.newFolder("rejected");
		// The folders come in status order, then the suffix .trq and the validator applied to
		// requests.
		TransferRequestDAO dao = new TransferRequestDAOFile(incoming, processing, tmp.newFolder("processed"), rejected,
				".trq", new DefaultTransferRequestValidator());
		TransferRequest low = request("LOW", 50);
		TransferRequest high = request("HIGH", 10);
		TransferRequest highLater = request("HIGH2", 10);
		// The destination holds an = sign, which must come back unchanged after reading the file.
		low.setDestDir("/dest/run=1");
		assertEquals(1, dao.save(low));
		assertEquals(1, dao.save(high));
		// The pause separates HIGH2's save from HIGH's; with equal priority 10,
		// TransferRequestComparator then puts HIGH before HIGH2.
		Thread.sleep(5);
		assertEquals(1, dao.save(highLater));
		// The request id is the base name of the file plus the suffix: /data/HIGH.fits gives
		// HIGH.fits.trq.
		assertEquals("HIGH.fits.trq", high.getRequestId());
		// A request file with a non-numeric SIZE is placed in incoming by hand.
		Files.write(new File(incoming, "broken.trq").toPath(), "TRANSFER.REQUEST.BEGIN\nSIZE = many\n".getBytes());

		List<TransferRequest> found = dao.findByStatus(TransferRequest.Status.INCOMING);
		// Reading incoming gives the three good requests and moves broken.trq to the rejected
		// folder.
		assertEquals(3, found.size());
		assertTrue(new File(rejected, "broken.trq").exists());
		found.sort(new TransferRequestComparator());
		assertEquals("HIGH", found.get(0).getFileId());
		assertEquals("HIGH2", found.get(1).getFileId());
		// Reversing the priority comparator puts the largest number first: LOW with 50.
		found.sort(new TransferRequestPriorityComparator().reversed());
		assertEquals("LOW", found.get(0).getFileId());
		assertEquals("/dest/run=1", found.get(0).getDestDir());

		// The status change goes through a clone; the clone's status is updated and the file is
		// then found under PROCESSING.
		TransferRequest copy = found.get(0).clone();
		assertEquals(1, dao.updateStatus(copy, TransferRequest.Status.PROCESSING));
		assertEquals(TransferRequest.Status.PROCESSING, copy.getStatus());
		assertEquals("LOW", dao.findByStatus(TransferRequest.Status.PROCESSING).get(0).getFileId());
		assertEquals(1, dao.delete(copy));
		assertTrue(dao.findByStatus(TransferRequest.Status.PROCESSING).isEmpty());
		// Deleting LOW empties processing; deleteByStatus then removes HIGH and HIGH2, left in
		// incoming.
		dao.deleteByStatus(TransferRequest.Status.INCOMING);
		assertEquals(0, incoming.list().length);

		assertTrue(dao.isValid(request("V", 1)));
		try {
			// An empty request fails validation, and save reports this as DAOException.
			dao.save(new TransferRequest());
			fail("invalid request saved");
		} catch (DAOException e) {
			// expected
		}
	}

	private static NgasDisk disk(String id) {
		NgasDisk disk = new NgasDisk();
		disk.setDiskId(id);
		disk.setArchive("ARCH");
		disk.setInstallationDate(Date.valueOf("2022-05-01"));
		disk.setType("MAGNETIC");
		disk.setLogicalName("USB-" + id);
		disk.setNumberOfFiles(3);
		disk.setAvailableMb(500);
		// A value beyond the int range, read back with longValueExact below, shows bytesStored
		// survives the XML round trip exactly.
		disk.setBytesStored(BigDecimal.valueOf(123456789012L));
		disk.setCompleted((short) 1);
		return disk;
	}

	@Test
	public void theDiskXmlFileHoldsOneDisk() throws Exception {
		String path = new File(tmp.getRoot(), "disk.xml").getPath();
		// initFile creates the empty XML file, on which findAll gives nothing.
		NgasDiskDAOXML.initFile(path);
		NgasDiskDAOXML dao = new NgasDiskDAOXML(path);
		assertTrue(dao.findAll().isEmpty());
		dao.save(disk("D1"));
		try {
			dao.save(disk("D2"));
			fail("second disk saved");
		} catch (DAOException e) {
			// expected
		}

		// A new DAO over the same path reads what the first one wrote, the installation date
		// included.
		NgasDiskDAO reread = new NgasDiskDAOXML(path);
		NgasDisk stored = reread.findByDiskId("D1").get(0);
		assertEquals(Date.valueOf("2022-05-01"), stored.getInstallationDate());
		assertEquals("D1", reread.findByLogicalName("USB-D1").get(0).getDiskId());
		stored.setNumberOfFiles(4);
		reread.update(stored);
		NgasDisk updated = new NgasDiskDAOXML(path).findAll().get(0);
		assertEquals(Integer.valueOf(4), updated.getNumberOfFiles());
		assertEquals(123456789012L, updated.getBytesStored().longValueExact());
		reread.delete(stored);
		assertTrue(new NgasDiskDAOXML(path).findAll().isEmpty());
		// The file is replaced by a directory of the same name, so the next save cannot write and
		// must throw DAOException.
		assertTrue(new File(path).delete() && new File(path).mkdir());
		try {
			reread.save(disk("D4"));
			fail("saved where the file cannot be written");
		} catch (DAOException e) {
			// expected
		}

		NgasDisk incomplete = disk("D3");
		incomplete.setArchive(null);
		try {
			// validate refuses a disk without an archive, with a message naming that field.
			NgasDisk.validate(incomplete);
			fail("disk without archive accepted");
		} catch (DAOException e) {
			assertTrue(e.getMessage().contains("archive"));
		}
	}
}
