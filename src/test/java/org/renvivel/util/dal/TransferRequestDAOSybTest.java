/*
 * Checks the Sybase transfer request DAO for saving, finding by status and by date, updating and
 * deleting, with the default locale set to French around each test so any date handling that
 * relies on English month names shows up.
 */
package org.renvivel.util.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransferRequestDAOSybTest {

	private final Locale locale = Locale.getDefault();

	@Before
	public void useMonthNamesThatAreNotEnglish() {
		Locale.setDefault(Locale.FRANCE);
	}

	@After
	public void restoreTheLocale() {
		Locale.setDefault(locale);
	}

	private static TransferRequest request(String id, String fileId, long created) {
		TransferRequest tr = new TransferRequest();
		tr.setRequestId(id);
		tr.setFileId(fileId);
		tr.setFileName(fileId + ".fits");
		tr.setSize(100L);
		tr.setTransferPriority(10);
		tr.setTransferCatg(TransferRequest.RAW_FILE_CATG);
		tr.setStatus(TransferRequest.Status.INCOMING);
		tr.setCreationTime(created);
		return tr;
	}

	@Test
	public void requestsAreSavedFoundUpdatedAndDeleted() throws Exception {
		TransferRequestDAO dao = new TransferRequestDAOSyb(SybaseTestDatabase.create(), SybaseTestDatabase.USER,
				SybaseTestDatabase.PASSWORD, "sara..transfer_requests", new DefaultTransferRequestValidator());
		long day = 24L * 3600 * 1000;
		// Integer division floors the epoch millis to a whole UTC day, then twelve hours are
		// added; R1 is created an hour after this noon, and R2 an hour after the noon of the day
		// before.
		long noon = 1700000000000L / day * day + 12 * 3600 * 1000; // 12:00 UTC
		assertEquals(1, dao.save(request("R1", "FORS.2023-11-14T14:00:00.000", noon + 3600 * 1000)));
		assertEquals(1, dao.save(request("R2", "UVES.2023-11-13T14:00:00.000", noon - day + 3600 * 1000)));

		List<TransferRequest> incoming = dao.findByStatus(TransferRequest.Status.INCOMING);
		assertEquals(2, incoming.size());

		// Instruments are given space-separated; only R1 was created after noon, so it is the
		// single match.
		List<TransferRequest> after = dao.findByDateGreaterThan(new Date(noon), "FORS UVES", TransferRequest.Status.ALL,
				TransferRequest.FIELDS.SUBMISSION_TIME, TransferRequestDAO.SortingOrder.ASCENDING);
		assertEquals(1, after.size());
		assertEquals("R1", after.get(0).getRequestId());
		// The creation time comes back to the millisecond.
		assertEquals(Long.valueOf(noon + 3600 * 1000), after.get(0).getCreationTime());

		// Finds the earlier day's UVES requests that are still incoming and match "fits", sorted
		// by request id in descending order, which yields R2 alone.
		List<TransferRequest> night = dao.findByDate(new Date(noon - day), "UVES",
				Arrays.asList(TransferRequest.Status.INCOMING), "fits",
				Arrays.asList(TransferRequest.FIELDS.REQUEST_ID), TransferRequestDAO.SortingOrder.DESCENDING);
		assertEquals(1, night.size());
		assertEquals("R2", night.get(0).getRequestId());

		assertEquals(1, dao.updateStatus(after.get(0), TransferRequest.Status.PROCESSED));
		assertEquals("R1", dao.findByStatus(TransferRequest.Status.PROCESSED).get(0).getRequestId());
		assertEquals(1, dao.delete(night.get(0)));
		assertTrue(dao.findByStatus(TransferRequest.Status.INCOMING).isEmpty());
	}

	@Test(expected = DAOException.class)
	public void aRequestWithoutIdIsRefused() throws Exception {
		// Port 4999 lies below those SybaseTestDatabase hands out, so no schema was created there.
		TransferRequestDAO dao = new TransferRequestDAOSyb("localhost:4999", SybaseTestDatabase.USER,
				SybaseTestDatabase.PASSWORD, "sara..transfer_requests", new DefaultTransferRequestValidator());
		dao.save(request(null, "FORS.1", 0));
	}
}
