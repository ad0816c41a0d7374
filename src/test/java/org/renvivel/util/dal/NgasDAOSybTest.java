/*
 * Exercises the Sybase data access objects for NGAS files and disks, safe files, md files,
 * replication requests and staging tables, plus the file ingestion service, against a schema
 * created once for the class. Most tests share that database through server, so each works on its
 * own disk and file ids and its counts stay independent of the others. ngasFile and disk build
 * fully filled entities that the tests save, change and read back. The missing-table test and the
 * empty-disk check create their own databases so their failures and empty results cannot touch the
 * shared rows.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NgasDAOSybTest {

	private static String server;

	@BeforeClass
	public static void createDatabase() throws Exception {
		server = SybaseTestDatabase.create();
	}

	/**
	 * Seeds tables that no DAO in these tests writes to, such as the safe-file, md-file and
	 * staging tables.
	 */
	private static void execute(String sql) throws Exception {
		SybaseTestDatabase.execute(server, sql);
	}

	/**
	 * Package-private so PackageServiceTest can reuse it. The file name is fileId plus ".fits",
	 * both sizes equal size, and ingestion is now; ("disk-1", "F1", 1, 100) gives F1.fits, version
	 * 1, 100 bytes.
	 */
	static NgasFile ngasFile(String diskId, String fileId, int version, long size) {
		NgasFile file = new NgasFile();
		file.setDiskId(diskId);
		file.setFileId(fileId);
		file.setFileName(fileId + ".fits");
		file.setFormat("image/x-fits");
		file.setFileSize(size);
		file.setUncompressedFileSize(size);
		file.setIngestionDate(new java.util.Date());
		file.setFileVersion(version);
		return file;
	}

	/**
	 * installed must be in yyyy-mm-dd form, since Date.valueOf throws IllegalArgumentException on
	 * anything else; counters start at zero with 1000 MB available.
	 */
	private static NgasDisk disk(String id, String logicalName, String installed) {
		NgasDisk disk = new NgasDisk();
		disk.setDiskId(id);
		disk.setArchive("ARCH");
		disk.setInstallationDate(Date.valueOf(installed));
		disk.setType("MAGNETIC");
		disk.setLogicalName(logicalName);
		disk.setNumberOfFiles(0);
		disk.setAvailableMb(1000);
		disk.setBytesStored(BigDecimal.ZERO);
		disk.setCompleted((short) 0);
		return disk;
	}

	@Test
	public void ngasFilesAreSavedOnceAndFoundThroughTheInterface() throws Exception {
		NgasFileDAO dao = new NgasFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files");
		dao.save(ngasFile("disk-1", "F1", 1, 100));
		// true means the row already existed: the first call stores version 2 and returns false,
		// and the second finds it and adds nothing, which keeps findByFileId at three rows below.
		assertFalse(dao.saveIfNotFound(ngasFile("disk-1", "F1", 2, 150)));
		assertTrue(dao.saveIfNotFound(ngasFile("disk-1", "F1", 2, 150)));
		dao.save(ngasFile("disk-2", "F1", 1, 100));

		// F1 is stored on both disks, yet asking for disk-2 returns only the copy saved there.
		List<NgasFile> onDisk2 = dao.find("disk-2", "F1", null);
		assertEquals(1, onDisk2.size());
		assertEquals("disk-2", onDisk2.get(0).getDiskId());
		assertEquals(Integer.valueOf(2), dao.findMostRecentByFileId("F1").getFileVersion());
		assertEquals(3, dao.findByFileId("F1").size());
		// The three F1 rows hold 100, 150 and 100 bytes; 250 rather than 350 means one of the two
		// 100-byte version-1 copies is left out of the total.
		assertEquals(Long.valueOf(250), dao.getSize(Arrays.asList("F1")));
	}

	@Test
	public void aDaoOnTheCallersConnectionLeavesItOpenAndAsItWas() throws Exception {
		Connection conn = SybaseConnectionService.getConnection(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		try {
			// Autocommit is turned off first so the last check can show that the DAO left the
			// caller's setting alone.
			conn.setAutoCommit(false);
			NgasFileDAO dao = new NgasFileDAOSyb(conn, "ngas..ngas_files");
			assertFalse(dao.saveIfNotFound(ngasFile("disk-3", "C1", 1, 20)));
			assertEquals(1, dao.find("disk-3", "C1", null).size());
			// A mutable list of 101 ids, C1 plus 100 that match nothing; the total stays at C1's
			// 20 bytes, so a long list works and unknown ids add nothing.
			List<String> ids = new ArrayList<>(Arrays.asList("C1"));
			for (int i = 0; i < 100; i++) {
				ids.add("none-" + i);
			}
			assertEquals(Long.valueOf(20), dao.getSize(ids));
			assertFalse(conn.getAutoCommit());
		} finally {
			// The test opened this connection and handed it to the DAO, so closing it here is the
			// test's job.
			SybaseConnectionService.closeConnection(conn);
		}
	}

	/**
	 * Fifteen failing calls run in five rounds of three; if later calls cannot get a connection,
	 * the 30-second timeout fails the test instead of letting it hang.
	 */
	@Test(timeout = 30000)
	public void failedStatementsGiveTheirConnectionsBack() throws Exception {
		// A separate database keeps these errors and the final lookup away from the shared rows.
		String other = SybaseTestDatabase.create();
		String user = SybaseTestDatabase.USER;
		String password = SybaseTestDatabase.PASSWORD;
		// Each of these tables is absent from the schema, so each call below is expected to throw
		// DAOException.
		NgasFileDAO files = new NgasFileDAOSyb(other, user, password, "ngas..no_such_table");
		ReplicationRequestDAO replications = new ReplicationRequestDAOSyb(other, user, password, "sara..no_such_table");
		DataProductsDAOSyb products = new DataProductsDAOSyb(other, user, password, "observations..no_such_table");
		for (int i = 0; i < 5; i++) {
			try {
				files.saveIfNotFound(ngasFile("disk-1", "L1", 1, 1));
				fail("saved into a missing table");
			} catch (DAOException e) {
				// expected
			}
			try {
				replications.findByStatus(ReplicationRequest.Status.PENDING);
				fail("read a missing table");
			} catch (DAOException e) {
				// expected
			}
			try {
				products.getDpId("x.fits");
				fail("read a missing table");
			} catch (DAOException e) {
				// expected
			}
		}
		// After all the failures, a DAO on a real table of the same database still answers, and
		// the failed saves left no L1 row.
		assertTrue(new NgasFileDAOSyb(other, user, password, "ngas..ngas_files").findByFileId("L1").isEmpty());
	}

	@Test
	public void ingestionCommitsAFileAndRollsBackADuplicate() throws Exception {
		FileIngestionService service = new FileIngestionService(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD,
				"ngas..ngas_disks", "ngas..ngas_files");
		NgasDisk disk = disk("disk-9", "NGAS-9", "2020-01-01");
		service.ingestIntoDb(ngasFile("disk-9", "I1", 1, 10), disk);
		try {
			// Ingesting the same file, version and disk again must fail with a message naming the
			// file id.
			service.ingestIntoDb(ngasFile("disk-9", "I1", 1, 10), disk);
			fail("duplicate ingested");
		} catch (DAOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("I1"));
		}
		NgasFileDAO dao = new NgasFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files");
		// Only one I1 row remains, so the first ingestion was committed and the duplicate's writes
		// did not survive.
		assertEquals(1, dao.findByFileId("I1").size());
	}

	@Test
	public void disksAreStoredFoundUpdatedAndDeleted() throws Exception {
		NgasDiskDAO empty = new NgasDiskDAOSyb(SybaseTestDatabase.create(), SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_disks", "ngas..ngas_files");
		// On a fresh schema with no disks, findLastEntry returns null.
		assertNull(empty.findLastEntry());
		NgasDiskDAO dao = new NgasDiskDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_disks", "ngas..ngas_files");
		dao.save(disk("disk-a", "NGAS-A", "2021-01-01"));
		dao.save(disk("disk-b", "NGAS-B", "2023-06-01"));
		dao.save(disk("disk-c", "NGAS-C", "2022-03-01"));
		assertEquals("NGAS-B", dao.findByDiskId("disk-b").get(0).getLogicalName());
		assertEquals("disk-c", dao.findByLogicalName("NGAS-C").get(0).getDiskId());
		// disk-b was saved second and has neither the highest id nor the highest logical name, but
		// it has the latest installation date of the three.
		assertEquals("disk-b", dao.findLastEntry().getDiskId());

		NgasDisk a = dao.findByDiskId("disk-a").get(0);
		a.setNumberOfFiles(7);
		// Only numberOfFiles changes; reading the disk back shows that update writes it.
		dao.update(a);
		assertEquals(Integer.valueOf(7), dao.findByDiskId("disk-a").get(0).getNumberOfFiles());

		// A file placed on disk-a lets findFilesByDiskId be checked through the files table given
		// to the disk DAO.
		new NgasFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files").save(ngasFile("disk-a", "D1", 1, 5));
		assertEquals("D1", dao.findFilesByDiskId("disk-a").get(0).getFileId());

		dao.delete(a);
		assertTrue(dao.findByDiskId("disk-a").isEmpty());
	}

	@Test(expected = DAOException.class)
	public void aDiskWithoutItsMandatoryFieldsIsRefused() throws Exception {
		NgasDisk disk = disk("disk-x", "NGAS-X", "2021-01-01");
		disk.setLogicalName(null);
		new NgasDiskDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_disks", "ngas..ngas_files").save(disk);
	}

	@Test
	public void safeFilesAreFoundByIdAndVersion() throws Exception {
		execute("insert into ngas..ngas_files_safe values ('S1', 1, '2024-01-01')");
		execute("insert into ngas..ngas_files_safe values ('S1', 2, '2024-01-02')");
		// S1 exists in two versions, while S2 has a null version, which is needed for the null
		// lookup below.
		execute("insert into ngas..ngas_files_safe values ('S2', null, '2024-01-03')");
		NgasFileSafeDAO dao = new NgasFileSafeDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files_safe");
		assertEquals(2, dao.findByFileIdIgnoreVersion("S1").size());
		// Both S1 rows match when the version is ignored, but findByFileId returns one row; which
		// one is not checked here.
		assertEquals(1, dao.findByFileId("S1").size());
		assertEquals(Integer.valueOf(2), dao.findByFileIdAndVersion("S1", 2).get(0).getFileVersion());
		// Passing a null version finds the row stored with a null version.
		assertEquals("S2", dao.findByFileIdAndVersion("S2", null).get(0).getFileId());
	}

	@Test
	public void mdFilesAreDeletedByDiskNameAndFileId() throws Exception {
		execute("insert into tempdb..mdfiles (file_id, diskname) values ('M1', 'USB-1')");
		execute("insert into tempdb..mdfiles (file_id, diskname) values ('M2', 'USB-1')");
		MdFileDAO dao = new MdFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "tempdb..mdfiles");
		// The return value counts the deleted rows: M1 goes the first time, the second call finds
		// nothing, and M2 stays.
		assertEquals(1, dao.deleteByDiskNameAndFileId("USB-1", "M1"));
		assertEquals(0, dao.deleteByDiskNameAndFileId("USB-1", "M1"));
	}

	@Test
	public void replicationRequestsAreInsertedFoundUpdatedAndDeleted() throws Exception {
		ReplicationRequestDAO dao = new ReplicationRequestDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "sara..replication_requests");
		ReplicationRequest rr = new ReplicationRequest();
		rr.setFileId("RR1");
		rr.setFileVersion(1);
		rr.setSubmitterId("tester");
		// Built from a Timestamp with a time of day, so the later equality of getTime() shows that
		// hours, minutes and seconds survive the round trip, not only the day.
		rr.setSubmissionTime(new Date(java.sql.Timestamp.valueOf("2024-02-01 10:30:15").getTime()));
		rr.setStatusId(ReplicationRequest.Status.PENDING);
		dao.insert(rr);
		assertEquals("RR1", dao.findByStatus(ReplicationRequest.Status.PENDING).get(0).getFileId());
		rr.setStatusId(ReplicationRequest.Status.REPLICATED);
		rr.setMessage("done");
		dao.update(rr);
		// The update moved the request out of PENDING, and its message is kept for the check
		// below.
		assertTrue(dao.findByStatus(ReplicationRequest.Status.PENDING).isEmpty());
		ReplicationRequest found = dao.findByStatus(ReplicationRequest.Status.REPLICATED).get(0);
		assertEquals("done", found.getMessage());
		assertEquals(rr.getSubmissionTime().getTime(), found.getSubmissionTime().getTime());
		dao.delete(rr);
		assertTrue(dao.findByStatus(ReplicationRequest.Status.REPLICATED).isEmpty());
	}

	@Test
	public void stagingTableWriterHandsTheActiveTableToTheProcess() throws Exception {
		// The row holds the process id, then the table expected to be handed over as active.
		execute("insert into sara..staging_tables values ('ods_headers', 'stage_headers_b', 'ods_headers_a')");
		// A one-element array, because the anonymous class can capture only effectively final
		// locals; process() publishes the active table through it.
		final String[] active = new String[1];
		StagingTableProcess process = new StagingTableProcess() {
			private String table;
			// Answers ods_headers until process() has run once, then "unknown", so the second
			// writer.process() looks up an id with no row and is expected to fail with a message
			// naming it.
			public String getProcessId() { return active[0] == null ? "ods_headers" : "unknown"; }
			public void setActiveTable(String table) { this.table = table; }
			public boolean process() { active[0] = table; return true; }
		};
		StagingTableWriter writer = new StagingTableWriterSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "sara..staging_tables", process);
		assertTrue(writer.process());
		assertEquals("stage_headers_b", active[0]);
		try {
			writer.process();
			fail("unknown process accepted");
		} catch (DAOException e) {
			assertTrue(e.getMessage().contains("unknown"));
		}
	}
}
