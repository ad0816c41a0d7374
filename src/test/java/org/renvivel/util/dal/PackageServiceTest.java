/*
 * Tests PackageService end to end on a schema created fresh before each test, with one server used
 * for both sets of connection arguments, so every configured table lives in the same database.
 * packageOf builds a package of a raw file and a science file acquired ten days apart, two aux
 * files for the science file and one report per night. The tests insert that package, read it back
 * by run, instrument and acquisition window, size it and delete part of it. They also check
 * package and request ids, the header update decision and release date changes, the last with a
 * local SMTP server receiving the mail.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class PackageServiceTest {

	/**
	 * Milliseconds in a day, 86,400,000; the long literal keeps products such as 20 * DAY from
	 * overflowing int.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Set anew before each test, so every test starts from an empty schema and its counts are
	 * exact.
	 */
	private String server;
	private PackageService service;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void createService() throws Exception {
		server = SybaseTestDatabase.create();
		service = newService();
	}

	/**
	 * configureTables receives the table names in the order PackageService takes them, with
	 * observations..data_products given twice.
	 */
	private PackageService newService() {
		PackageService ps = new PackageService(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD,
				server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		ps.configureTables("archive..pkg_info", "archive..pkg_reports", "archive..pkg_files", "observations..data_products",
				"observations..data_products", "archive..pkg_aux_files", "ngas..ngas_files", "dbcm.dp_tracking", "archive..opc_get_key");
		return ps;
	}

	/**
	 * Ingestion is one DAY after acquisition, and path serves as the night folder; file(7, "RAW1",
	 * RAW, p, t0) is acquired at t0 and ingested at t0 + DAY.
	 */
	private static PackageFile file(int pkgId, String id, PackageFile.Type type, String path, long acquired) {
		PackageFile f = new PackageFile();
		f.setPackageId(pkgId);
		f.setFileId(id);
		f.setFileName(id + ".fits");
		f.setFilePath(path);
		f.setFileType(type);
		f.setIngestionDate(new Timestamp(acquired + DAY));
		f.setAcquisitionDate(new Timestamp(acquired));
		return f;
	}

	/** A package of two files acquired ten days apart, one with aux files, and one report per night. */
	private Package packageOf(int pkgId, long t0) {
		Package pkg = new Package();
		PackageInfo info = new PackageInfo();
		info.setPackageId(pkgId);
		info.setRunId("060.A-0001");
		info.setInstrument("FORS");
		info.setStatus(PackageInfo.Status.OPEN);
		pkg.setInfo(info);
		pkg.setFiles(new ArrayList<>(Arrays.asList(file(pkgId, "RAW1", PackageFile.Type.RAW, "2024-01-01", t0),
				file(pkgId, "SCI1", PackageFile.Type.SCIENCEPROD, "2024-01-11", t0 + 10 * DAY))));
		Map<String, List<String>> aux = new HashMap<>();
		// Aux files are keyed by file id, and only SCI1 has any.
		aux.put("SCI1", Arrays.asList("SCI1.log", "SCI1.txt"));
		pkg.setAuxFiles(aux);
		List<PackageReport> reports = new ArrayList<>();
		for (String night : Arrays.asList("2024-01-01", "2024-01-11")) {
			PackageReport report = new PackageReport();
			report.setPackageId(pkgId);
			report.setFileUrl(night + "/night.txt");
			// Each report body is 20 bytes, a length the package size check relies on.
			report.setReport(("report of " + night).getBytes());
			reports.add(report);
		}
		pkg.setReports(reports);
		return pkg;
	}

	/**
	 * The table text is appended as is, so a caller can add a where clause, as the release date
	 * test does.
	 */
	private int count(String table) throws Exception {
		Connection conn = SybaseConnectionService.getConnection(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		try {
			ResultSet rs = SybaseConnectionService.executeStatement(conn, "select count(*) from " + table);
			rs.next();
			return rs.getInt(1);
		} finally {
			SybaseConnectionService.closeConnection(conn);
		}
	}

	@Test
	public void packageIdsComeFromTheKeyProcedureUntilThePackageIsStored() throws Exception {
		int first = service.getPackageId("060.A-0001", "FORS");
		int second = service.getPackageId("060.A-0001", "FORS");
		// Until the package is stored, each call returns a new id from the key procedure and
		// writes nothing to pkg_info.
		assertNotEquals(first, second);
		assertEquals(0, count("archive..pkg_info"));
		service.insertPackage(packageOf(first, Timestamp.valueOf("2024-01-01 03:00:00").getTime()));
		// Once stored, the run and instrument map to the stored package's id.
		assertEquals(Integer.valueOf(first), service.getPackageId("060.A-0001", "FORS"));
	}

	@Test
	public void anInsertedPackageIsReadBackInItsTimeWindow() throws Exception {
		long t0 = Timestamp.valueOf("2024-01-01 03:00:00").getTime();
		service.insertPackage(packageOf(7, t0));
		// The same package is inserted twice, yet the read-back below still has two files and two
		// reports.
		service.insertPackage(packageOf(7, t0));

		// The window from t0 - DAY to t0 + 20 DAY covers both acquisitions, at t0 and t0 + 10 DAY.
		Package found = service.findPackage("060.A-0001", "FORS", new Timestamp(t0 - DAY), new Timestamp(t0 + 20 * DAY));
		assertEquals(Integer.valueOf(7), found.getInfo().getPackageId());
		assertEquals(PackageInfo.Status.OPEN, found.getInfo().getStatus());
		assertEquals(2, found.getFiles().size());
		assertEquals(2, found.getReports().size());
		assertEquals(Arrays.asList("SCI1.log", "SCI1.txt"), found.getAuxFiles().get("SCI1"));
		// Ending the window at t0 + DAY keeps only RAW1.
		assertEquals(1, service.findPackage("060.A-0001", "FORS", new Timestamp(t0 - DAY), new Timestamp(t0 + DAY)).getFiles().size());

		new NgasFileDAOSyb(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD, "ngas..ngas_files")
				.save(NgasDAOSybTest.ngasFile("disk-1", "RAW1", 1, 1000));
		// 1040 is RAW1's 1000 NGAS bytes plus the two 20-byte reports; SCI1 has no NGAS row here.
		assertEquals(Long.valueOf(1000 + 2 * "report of 2024-01-01".length()), service.getPackageSize(found));

		assertTrue(service.findByQCFilename(7, "2024-01-11", "SCI1.fits"));
		// The QC file is matched by package, path and name, and SCI1 sits only under the second
		// night's path.
		assertFalse(service.findByQCFilename(7, "2024-01-01", "SCI1.fits"));

		SybaseTestDatabase.execute(server, "insert into observations..data_products (dp_id, cdbfile) values ('FORS.2024-01-01T03:00:00.000', 'M.FORS.2024-01-01T03:00:00.000.fits')");
		assertEquals("FORS.2024-01-01T03:00:00.000", service.fileIdFromFilename("FORS.2024-01-01T03:00:00.000.fits"));
		// The plain file name and the M.-prefixed cdbfile name both resolve to the same dp_id.
		assertEquals("FORS.2024-01-01T03:00:00.000", service.fileIdFromFilename("M.FORS.2024-01-01T03:00:00.000.fits"));

		try {
			service.findPackage("999.Z-9999", "FORS", new Timestamp(0), new Timestamp(t0));
			fail("unknown package found");
		} catch (ServiceException e) {
			// An unknown run throws ServiceException, and the message names the run.
			assertTrue(e.getMessage().contains("999.Z-9999"));
		}
	}

	@Test
	public void filesGivenOnlyTheirPathNameAndTypeAreInserted() throws Exception {
		Connection conn = SybaseConnectionService.getConnection(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		try {
			PackageFilesDAO dao = new PackageFilesDAOSyb(conn, "archive..pkg_files");
			// Only package id, path, name and type are set; with no dates given, the insert must
			// still accept the file.
			PackageFile f = new PackageFile();
			f.setPackageId(5);
			f.setFilePath("2024-01-01");
			f.setFileName("N1.fits");
			f.setFileType(PackageFile.Type.RAW);
			dao.insert(Arrays.asList(f));
			assertTrue(dao.findByQCFilename(5, "2024-01-01", "N1.fits"));
		} finally {
			SybaseConnectionService.closeConnection(conn);
		}
	}

	@Test
	public void deletingThePackagesLastFilesRemovesItsReportsAndInfo() throws Exception {
		long t0 = Timestamp.valueOf("2024-01-01 03:00:00").getTime();
		service.insertPackage(packageOf(8, t0));

		// This window holds only SCI1; afterwards RAW1 remains, SCI1's aux files and the later
		// night's report are gone, and the info stays because a file is left.
		assertEquals(0, service.deletePackage("060.A-0001", "FORS", new Timestamp(t0 + 5 * DAY), new Timestamp(t0 + 20 * DAY)));
		assertEquals(1, count("archive..pkg_files"));
		assertEquals(0, count("archive..pkg_aux_files"));
		assertEquals(1, count("archive..pkg_reports"));
		assertEquals(1, count("archive..pkg_info"));

		// Removing RAW1, the last file, also takes the remaining report and the package info.
		service.deletePackage("060.A-0001", "FORS", new Timestamp(t0 - DAY), new Timestamp(t0 + DAY));
		assertEquals(0, count("archive..pkg_files"));
		assertEquals(0, count("archive..pkg_reports"));
		assertEquals(0, count("archive..pkg_info"));
	}

	@Test
	public void aHeaderIsToBeUpdatedWhenModifiedAndOfGoodQuality() throws Exception {
		SybaseTestDatabase.execute(server, "insert into dbcm.dp_tracking values ('H1', '2024-01-01', '2024-02-01', 4)");
		// H1's second date is a month after its first, while H2's two dates are equal; both carry
		// quality 4.
		SybaseTestDatabase.execute(server, "insert into dbcm.dp_tracking values ('H2', '2024-01-01', '2024-01-01', 4)");
		PackageFile h1 = file(1, "H1", PackageFile.Type.RAW, "x", 0);
		assertTrue(service.isHeaderToBeUpdated(h1));
		// A header due for update also gets its quality flag copied from the tracking row.
		assertEquals(Integer.valueOf(4), h1.getKeyRepQualityFlag());
		assertFalse(service.isHeaderToBeUpdated(file(1, "H2", PackageFile.Type.RAW, "x", 0)));
	}

	private Timestamp date(String sql) throws Exception {
		Connection conn = SybaseConnectionService.getConnection(server, SybaseTestDatabase.USER, SybaseTestDatabase.PASSWORD);
		try {
			ResultSet rs = SybaseConnectionService.executeStatement(conn, sql);
			rs.next();
			return rs.getTimestamp(1);
		} finally {
			SybaseConnectionService.closeConnection(conn);
		}
	}

	@SuppressWarnings("deprecation")
	@Test(timeout = 10000)
	public void requestIdsFollowOneAnotherAndGiveTheirConnectionBack() throws Exception {
		// the pool holds four connections
		for (int i = 1; i <= 5; i++) {
			// Request ids count up from 1, padded to five digits; the five calls exceed the pool's
			// four connections, so a call that kept its connection would stall into the timeout.
			assertEquals("DBPI0000" + i, service.getRequestId());
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void releaseDatesMoveOnDownloadAndAHandMadeOneIsReportedByMail() throws Exception {
		SybaseTestDatabase.execute(server, "insert into opc70..obs_runs values ('060.A-0001', 's')");
		SybaseTestDatabase.execute(server, "insert into opc70..obs_runs values ('060.B-0002', 's')");
		// D1 and D3 were exposed 30 days ago, with release one year after exposure.
		for (String dp : new String[] {"D1", "D3"}) {
			SybaseTestDatabase.execute(server, "insert into observations..data_products (dp_id, exp_start, rel_date, dp_cat) values ('" + dp
					+ "', dateadd(dd, -30, getdate()), dateadd(yy, 1, dateadd(dd, -30, getdate())), 'SCIENCE')");
		}
		// D3's release is moved by hand to two years from now, which is the case the mail should
		// report.
		SybaseTestDatabase.execute(server, "update observations..data_products set rel_date = dateadd(yy, 2, getdate()) where dp_id = 'D3'");
		// D2 was exposed 10 days ago and is due for release in 20 days.
		SybaseTestDatabase.execute(server, "insert into observations..data_products (dp_id, exp_start, rel_date, dp_cat) values ('D2',"
				+ " dateadd(dd, -10, getdate()), dateadd(dd, 20, getdate()), 'SCIENCE')");
		java.io.File periods = tmp.newFile("periods.txt");
		// The periods file names run 060.B-0002 with 30 in its third field, matching the 30 days
		// D2 is expected to get.
		java.nio.file.Files.write(periods.toPath(), "060.B-0002 x 30 y\n".getBytes());
		String requestId = service.getRequestId();
		assertEquals("DBPI00001", requestId);

		// Port 0 lets GreenMail pick a free port, which is passed on through mail.smtp.port and
		// cleared in finally so no other test inherits it.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		try {
			service.updateReleaseDates("060.A-0001", Arrays.asList(file(1, "D1", PackageFile.Type.RAW, "x", 0),
					file(1, "D3", PackageFile.Type.RAW, "x", 0)), requestId, "dbcm@archive.example", "release dates", periods.getPath());
			service.updateReleaseDates("060.B-0002", Arrays.asList(file(1, "D2", PackageFile.Type.RAW, "x", 0)),
					service.getRequestId(), "dbcm@archive.example", "release dates", periods.getPath());
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			// Only one mail arrives, and it names D3, the file whose release date was set by hand.
			assertTrue(mails[0].getContent().toString().contains("D3"));
		} finally {
			System.clearProperty("mail.smtp.port");
			smtp.stop();
		}
		long now = System.currentTimeMillis();
		// D1's release now runs a year from the download (within two days), D2 gets 30 days from
		// now, and D3 keeps its hand-set two years.
		assertEquals(now + 365 * DAY, date("select rel_date from observations..data_products where dp_id = 'D1'").getTime(), 2 * DAY);
		assertEquals(now + 30 * DAY, date("select rel_date from observations..data_products where dp_id = 'D2'").getTime(), DAY);
		assertEquals(now + 2 * 365 * DAY, date("select rel_date from observations..data_products where dp_id = 'D3'").getTime(), 2 * DAY);
		// There is one rel_files row per file, and one rel_progs row per run, with run A recorded
		// under the first request id.
		assertEquals(3, count("observations..rel_files"));
		assertEquals(2, count("archive..rel_progs"));
		assertEquals(1, count("archive..rel_progs where prog_id = '060.A-0001' and req_id = 'DBPI00001'"));
	}
}
