/*
 * Checks that inserting an NgasFile through a connection service into a test Sybase database
 * reports 1 row, that the row can be read back by file id through a separate DAO, and that an
 * insert into an absent table returns -1 instead of throwing.
 */
package org.renvivel.util.datatransfer;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;
import org.renvivel.util.dal.NgasFile;
import org.renvivel.util.dal.NgasFileDAOSyb;
import org.renvivel.util.dal.SybaseTestDatabase;

public class NgasFileDAOTest {

	@Test
	public void insertWritesOneRowAndAMissingTableGivesMinusOne() throws Exception {
		// The returned server name is passed to both the writing service and the reading DAO, so
		// both sides see the same database.
		String server = SybaseTestDatabase.create();
		SybaseConnectionService service = new SybaseConnectionService(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		NgasFile file = new NgasFile();
		file.setDiskId("disk-1");
		file.setFileId("T1");
		file.setFileName("T1.fits");
		file.setFormat("image/x-fits");
		file.setFileSize(42);
		file.setUncompressedFileSize(42);
		file.setCompression("none");
		file.setIngestionDate(Timestamp.valueOf("2024-03-01 10:00:00"));
		file.setIgnore(0);
		file.setChecksum("123");
		file.setChecksumPlugin("ngamsGenCrc32");
		file.setFileVersion(1);
		file.setFileStatus("00000000");
		file.setCreationDate(Timestamp.valueOf("2024-03-01 09:00:00"));

		// The table name carries the database prefix "ngas.."; the 1 is the row count the insert
		// reports.
		assertEquals(1, new NgasFileDAO("ngas..ngas_files", service).insert(file));
		NgasFile stored = new NgasFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files")
				.findMostRecentByFileId("T1");
		// getFileSize returns a Long, so the expected value is boxed as a Long; an Integer would
		// never equal it in assertEquals.
		assertEquals(Long.valueOf(42), stored.getFileSize());
		// The same file object is reused; only the table differs, so the -1 comes from the missing
		// table alone.
		assertEquals(-1, new NgasFileDAO("ngas..no_such_table", service).insert(file));
	}
}
