/*
 * Exercises ArchiveStatisticsDAOSyb and DataProductsDAOSyb against one test Sybase database
 * created once for the class. Tests insert rows directly with SQL, then check the backlog between
 * successive stages, transfer times and bandwidth per interval, the lookup of a file in each
 * stage, and data product lookups. The database is shared by all tests, so each test uses its own
 * ids: A, B, L and P with T2.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveStatisticsDAOSybTest {

	private static final long HOUR = 3600L * 1000;
	private static String server;
	private static ArchiveStatisticsDAOSyb dao;

	@BeforeClass
	public static void createDatabase() throws Exception {
		server = SybaseTestDatabase.create();
		// The seven table names are given in the order the constructor takes them; the tests
		// insert into the same names.
		dao = new ArchiveStatisticsDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD,
				"observations..data_products", "sara..dts_files", "sara..dts_files_pastage", "sara..pa_files",
				"ngas..ngas_files_safe", "sara..transfer_requests", "sara..usb_disk_files");
	}

	private static void execute(String sql) throws Exception {
		SybaseTestDatabase.execute(server, sql);
	}

	private static List<String> fileIds(List<Map<String, String>> rows) {
		List<String> ids = new ArrayList<>();
		for (Map<String, String> row : rows) {
			ids.add(row.get("file_id"));
		}
		return ids;
	}

	/** A time as the tables hold it: UTC wall-clock time. */
	private static String utc(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in UTC keeps the inserted strings apart from the machine's zone, so the
		// hour-long windows below line up with start.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new java.util.Date(millis));
	}

	@Test
	public void eachBacklogListsTheFilesOfOneStageMissingFromTheNext() throws Exception {
		// The observation time is two days back, turned from epoch seconds (milliseconds times
		// 1e-3) into MJD, like the recent timestamps below.
		double mjdTwoDaysAgo = ArchiveStatisticsDAOSyb.epochToMjd(1e-3 * System.currentTimeMillis() - 2 * 24 * 3600);
		String recent = utc(System.currentTimeMillis() - 2 * 24 * HOUR);
		// APEX.1 is in no later table, yet the first backlog lists only A1.
		for (String id : new String[] {"A1", "A2", "A3", "A4", "A5", "APEX.1"}) {
			execute("insert into observations..data_products (dp_id, mjd_obs) values ('" + id + "', " + mjdTwoDaysAgo + ")");
		}
		for (String id : new String[] {"A2", "A3", "A4", "A5"}) {
			execute("insert into sara..dts_files values ('" + id + "', '" + recent + "', 10)");
		}
		for (String id : new String[] {"A3", "A4", "A5"}) {
			execute("insert into sara..dts_files_pastage values ('" + id + "', '" + recent + "', 10)");
		}
		// A_6 is in pa_files but not in ngas_files_safe, yet fromPAToSA lists only A4.
		for (String id : new String[] {"A4", "A5", "A_6"}) {
			execute("insert into sara..pa_files values ('" + id + "', '" + recent + "', 10)");
		}
		execute("insert into ngas..ngas_files_safe values ('A5', 1, '" + recent + "')");
		// The transfer request for A2 carries priority 30, which the DT backlog row reports as
		// file_priority.
		execute("insert into sara..transfer_requests (request_id, file_id, transfer_priority, submission_time, last_update_time)"
				+ " values ('T2', 'A2', 30, '" + recent + "', '" + recent + "')");

		// Each id stops one table further: A1 only in data_products, A2 up to dts_files, A3 up to
		// dts_files_pastage, A4 up to pa_files, A5 everywhere, so each backlog holds one id and A5
		// is in none.
		assertEquals(List.of("A1"), fileIds(dao.fromOLASToDT(5)));
		List<Map<String, String>> dtBacklog = dao.fromDTToPAStage(5);
		assertEquals(List.of("A2"), fileIds(dtBacklog));
		assertEquals("30", dtBacklog.get(0).get("file_priority"));
		assertEquals(List.of("A3"), fileIds(dao.fromPAStageToPA(5)));
		assertEquals(List.of("A4"), fileIds(dao.fromPAToSA(5)));
		// With the argument 1 instead of 5, the two-day-old rows are left out.
		assertTrue(dao.fromDTToPAStage(1).isEmpty());
	}

	@Test
	public void finishedTransfersGiveTimesAndBandwidth() throws Exception {
		long start = 1704103200000L; // 2024-01-01 10:00 UTC
		// B1 moves 614400 bytes between 10:05 and 10:15 and B2 1228800 bytes between 10:30 and
		// 10:40, both with status 6; B3 has status 4 and is not counted, so transmissionTime gives
		// two rows.
		execute("insert into sara..transfer_requests (request_id, file_id, size, transfer_catg, transfer_status, submission_time, last_update_time)"
				+ " values ('B1', 'B1', 614400, 'rawfile', 6, '" + utc(start + HOUR / 12) + "', '" + utc(start + HOUR / 4) + "')");
		execute("insert into sara..transfer_requests (request_id, file_id, size, transfer_catg, transfer_status, submission_time, last_update_time)"
				+ " values ('B2', 'B2', 1228800, 'too', 6, '" + utc(start + HOUR / 2) + "', '" + utc(start + HOUR / 2 + HOUR / 6) + "')");
		execute("insert into sara..transfer_requests (request_id, file_id, size, transfer_catg, transfer_status, submission_time, last_update_time)"
				+ " values ('B3', 'B3', 999, 'rawfile', 4, '" + utc(start + HOUR / 2) + "', '" + utc(start + HOUR) + "')");

		assertEquals(2, dao.transmissionTime(new Timestamp(start), new Timestamp(start + HOUR)).size());
		// The argument 10 gives ten-minute bins, so each rate times 1024 and 600 seconds is the
		// bytes in that bin, and the bins add up to B1 plus B2.
		Map<Timestamp, Double> usage = dao.bandwidthUsage(new Timestamp(start), new Timestamp(start + HOUR), 10);
		double total = 0;
		for (double kbPerSecond : usage.values()) {
			total += kbPerSecond * 1024 * 600;
		}
		assertEquals(614400 + 1228800, total, 1e-3);
		// The first bin, 10:00 to 10:10, holds half of B1's 10:05 to 10:15 transfer: 307200 bytes
		// over 600 s, 0.5 KB/s.
		assertEquals(614400 / 2 / 1024.0 / 600, usage.get(new Timestamp(start)), 1e-9);
		// With 1440-minute bins over 30 days the map has 30 keys, each the start of a bin, the
		// last 29 days after start.
		SortedMap<Timestamp, Double> month = dao.bandwidthUsage(new Timestamp(start), new Timestamp(start + 30 * 24 * HOUR), 1440);
		assertEquals(30, month.size());
		assertEquals(new Timestamp(start + 29 * 24 * HOUR), month.lastKey());
	}

	@Test
	public void filesAreLookedUpInEachStage() throws Exception {
		execute("insert into observations..data_products (dp_id, cdbfile, origfile) values ('L1', 'M.L1.fits', 'orig_l1.fits')");
		execute("insert into sara..pa_files values ('L1', '2024-01-01', 1)");
		execute("insert into sara..usb_disk_files values ('L1', 'USB-1')");
		execute("insert into sara..usb_disk_files values ('L1', 'USB-2')");
		execute("insert into sara..transfer_requests (request_id, file_id, transfer_status, submission_time, last_update_time)"
				+ " values ('L1', 'L1', 5, '2024-01-01', '2024-01-01')");

		assertEquals("L1", dao.orignameToFileId("orig_l1.fits"));
		assertTrue(dao.searchInOLAS("L1"));
		// The table name is a new String instance, so the lookup must match a name equal to, not
		// identical with, the one given the constructor.
		assertTrue(dao.searchInTable("L1", new String("observations..data_products")));
		assertTrue(dao.searchInPA("L1"));
		// L1 is only in data_products, pa_files, usb_disk_files and transfer_requests with status
		// 5: SA and Chile staging give false, Garching staging gives true.
		assertFalse(dao.searchInSA("L1"));
		assertFalse(dao.searchInStagingChile("L1"));
		assertTrue(dao.searchInStagingGarching("L1"));
		assertFalse(dao.searchInStagingGarching("L2"));
		// The disks holding a file are joined with a comma and a space; a file on none gives ---.
		assertEquals("USB-1, USB-2", dao.searchInUSBDisks("L1"));
		assertEquals("---", dao.searchInUSBDisks("L2"));
		// An unknown original name must throw DAOException: the return in the catch passes the
		// test, and reaching the AssertionError means nothing was thrown.
		try {
			dao.orignameToFileId("absent.fits");
		} catch (DAOException e) {
			return;
		}
		throw new AssertionError("absent original name found");
	}

	@Test
	public void dataProductsAreFoundByIdAndCdbFile() throws Exception {
		execute("insert into observations..data_products (dp_id, cdbfile) values ('P1', 'M.P1.fits')");
		DataProductsDAOSyb products = new DataProductsDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "observations..data_products");
		assertEquals("M.P1.fits", products.getCdbFile("P1"));
		assertEquals("P1", products.getDpId("M.P1.fits"));
		assertTrue(products.findDpId("P1"));
		assertFalse(products.findDpId("P9"));
		// An unknown dp_id gives null from getCdbFile, as it gave false from findDpId.
		assertNull(products.getCdbFile("P9"));
	}
}
