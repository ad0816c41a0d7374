/*
 * Runs one round trip in a single process. It starts an NGAS server on a fresh temporary directory
 * and a Sybase test database, archives a small text file through NgasArchiveClient, retrieves it
 * by name into a downloads folder, then saves a transfer request describing the retrieved copy and
 * prints every INCOMING request read back. The NGAS server is stopped in the finally block even if
 * a step fails.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ngas.NgasServer;

import org.renvivel.util.archive.FixedListNgasActiveNodesService;
import org.renvivel.util.archive.NgasArchiveClient;
import org.renvivel.util.archive.NgasHost;
import org.renvivel.util.dal.DefaultTransferRequestValidator;
import org.renvivel.util.dal.SybaseTestDatabase;
import org.renvivel.util.dal.TransferRequest;
import org.renvivel.util.dal.TransferRequestDAO;
import org.renvivel.util.dal.TransferRequestDAOSyb;

/**
 * The README's example: archives a file on an NGAS node, retrieves it, and records
 * a transfer request for it in the Sybase database; both servers are the stand-ins
 * of stubs/, started in this process.
 */
public class ArchiveExample {

	public static void main(String[] args) throws Exception {
		File work = Files.createTempDirectory("archive-example").toFile();
		File downloads = new File(work, "downloads");
		downloads.mkdir();
		NgasServer ngas = new NgasServer(new File(work, "ngas"), 0);
		ngas.start();
		String database = SybaseTestDatabase.create();
		try {
			File file = new File(work, "hello.txt");
			Files.write(file.toPath(), "Hello, archive!\n".getBytes());
			// The client is given a fixed list holding only the local node, at the port the server
			// reports after start().
			NgasArchiveClient client = new NgasArchiveClient(downloads.getPath(),
					new FixedListNgasActiveNodesService(Arrays.asList(new NgasHost("127.0.0.1", ngas.getPort()))), 2, 5000);
			client.archive(file);
			System.out.println("Archived  " + file + " on NGAS node 127.0.0.1:" + ngas.getPort());
			// The file is fetched back under the same name it was archived with, so the plain file
			// name acts as its id on both sides.
			File retrieved = client.retrieve(file.getName());
			System.out.println("Retrieved " + retrieved + " (" + retrieved.length() + " bytes)");

			// The table is named in Sybase's database..table form: database sara, table
			// transfer_requests.
			TransferRequestDAO requests = new TransferRequestDAOSyb(database, SybaseTestDatabase.USER,
					SybaseTestDatabase.PASSWORD, "sara..transfer_requests", new DefaultTransferRequestValidator());
			TransferRequest request = new TransferRequest();
			request.setRequestId("REQ-1");
			request.setFileId(file.getName());
			// fileId keeps the archived name, while fileName and size describe the downloaded
			// copy.
			request.setFileName(retrieved.getPath());
			request.setSize(retrieved.length());
			request.setStatus(TransferRequest.Status.INCOMING);
			requests.save(request);
			for (TransferRequest found : requests.findByStatus(TransferRequest.Status.INCOMING)) {
				System.out.println("Found     transfer request " + found.getRequestId() + " for " + found.getFileId()
						+ " (" + found.getSize() + " bytes), status " + found.getStatus());
			}
		} finally {
			ngas.stop();
		}
	}
}
