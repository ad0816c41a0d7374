package org.renvivel.util.dal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.renvivel.util.filesystem.FileSystemOperations;

	/**
	 * File system DAO.
	 * 
	 */
	public class TransferRequestDAOFile implements TransferRequestDAO {

		/** Logger for this class. */
		static final Logger logger = Logger.getLogger(TransferRequestDAOFile.class);
		/** File system DAO class name. */
		private static final String classLogName = "TransferRequestDAOFile";

		/** Begin keyword used in the transfer request file */
		private static final String BEGIN = "TRANSFER.REQUEST.BEGIN";
		/** End keyword used in the transfer request file */
		private static final String END = "TRANSFER.REQUEST.END";
		
		/**
		 * System-dependent string for separating lines.
		 */
		private static final String EOL = System.getProperty("line.separator");

		/**
		 *  Associates a transfer request status with a directory.
		 */
		Map<TransferRequest.Status, File> statusDirMap = null;

		/** File id keyword for transfer requests */
		final String FILEID = "FILEID";
		/** File name keyword for transfer requests */
		final String FILENAME = "FILENAME";
		/** Uncompressed file name keyword for transfer requests */
		final String UNCOMPRESSED_FILENAME = "UNCOMPRESSED.FILENAME";
		/** Transfer method keyword for transfer requests */
		final String TRANSFER_METHOD = "TRANSFER.METHOD";
		/** Transfer priority keyword for transfer requests */
		final String TRANSFER_PRIORITY = "TRANSFER.PRIORITY";
		/** Compression method keyword for transfer requests */
		final String COMPRESSION_METHOD = "COMPRESSION.METHOD";
		/** Size keyword for transfer requests */
		final String SIZE = "SIZE";
		/** Uncompressed size keyword for transfer requests */
		final String UNCOMPRESSED_SIZE = "UNCOMPRESSED.SIZE";
		/** Check sum keyword for transfer requests */
		final String CHECKSUM = "CHECKSUM";
		/** Transfer catagory keyword for transfer requests */
		final String TRANSFER_CATG = "TRANSFER.CATG";
		/** User keyword for transfer requests */
		final String USER = "USER";
		/** Destination directory keyword for transfer requests */
		final String DESTDIR = "DESTDIR";
		/** Multi-file keyword for transfer requests */
		final String MULTI_FILE_COMPONENTS = "MULTI.FILE.COMPONENTS";
		/** Creation time keyword for transfer requests */
		final String CREATION_TIME = "CREATION.TIME";

		
		/** Incoming directory. */
		final File incomingDirectory;
		/** Processing directory. */
		final File processingDirectory;
		/** Processed directory. */
		final File processedDirectory;
		/** Rejected directory. */
		final File rejectedDirectory;
		/** Transfer request extension. */
		String transferRequestExtension;
		
		/** Transfer request object validator. */
		TransferRequestValidator transferRequestValidator = null;

		/** Date format to use to write TRQ creation date in file */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		
		/**
		 * File system DAO constructor. Checks that given directories exist.
		 * 
		 * @param incomingDirectory
		 *            incoming directory
		 * @param processingDirectory
		 *            processing directory
		 * @param processedDirectory
		 *            processed directory
		 * @param rejectedDirectory
		 *            rejected directory
		 * @param transferRequestExtension
		 *            transfer request file extension
		 * @param transferRequestValidator
		 *            transfer request object validator
		 * 
		 * @throws IllegalArgumentException
		 *             if a parameter is missing to instantiate the object
		 * @throws DAOException
		 *             if a directory does not exist
		 */
		public TransferRequestDAOFile(File incomingDirectory,
				File processingDirectory, File processedDirectory,
				File rejectedDirectory, String transferRequestExtension,
				TransferRequestValidator transferRequestValidator)
				throws DAOException {
			String message = null;

			if (incomingDirectory == null || processingDirectory == null
					|| processedDirectory == null || rejectedDirectory == null
					|| transferRequestExtension == null
					|| transferRequestValidator == null) {
				message = "Missing parameter to instantiate a "
						+ TransferRequestDAOFile.class.getSimpleName()
						+ " object";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			// Only existence and being a directory are checked. Read and write access are found
			// out only when files are used.
			if (!incomingDirectory.exists() || !incomingDirectory.isDirectory()) {
				message = incomingDirectory + " does not exist ";
				logger.error(message);
				throw new DAOException(message);
			}
			if (!processingDirectory.exists()
					|| !processingDirectory.isDirectory()) {
				message = processingDirectory + " does not exist ";
				logger.error(message);
				throw new DAOException(message);
			}
			if (!processedDirectory.exists() || !processedDirectory.isDirectory()) {
				message = processedDirectory + " does not exist ";
				logger.error(message);
				throw new DAOException(message);
			}
			if (!rejectedDirectory.exists() || !rejectedDirectory.isDirectory()) {
				message = rejectedDirectory + " does not exist ";
				logger.error(message);
				throw new DAOException(message);
			}
			this.incomingDirectory = incomingDirectory;
			this.processingDirectory = processingDirectory;
			this.processedDirectory = processedDirectory;
			this.rejectedDirectory = rejectedDirectory;

			this.transferRequestValidator = transferRequestValidator;

			statusDirMap = new HashMap<TransferRequest.Status, File>();
			// Each status maps to one directory. Moving a request file between these directories
			// is how its status is changed.
			statusDirMap.put(TransferRequest.Status.INCOMING, incomingDirectory);
			statusDirMap.put(TransferRequest.Status.PROCESSING, processingDirectory);
			statusDirMap.put(TransferRequest.Status.PROCESSED, processedDirectory);
			statusDirMap.put(TransferRequest.Status.REJECTED, rejectedDirectory);

			this.transferRequestExtension = transferRequestExtension;
		}

		/**
		 * File system DAO constructor. Checks that the given directory exists.
		 * 
		 * @param incomingDirectory
		 *            incoming directory
		 * @param transferRequestExtension
		 *            transfer request file extension
		 * @param transferRequestValidator
		 *            transfer request object validator
		 * 
		 * @throws IllegalArgumentException
		 *             if a parameter is missing to instantiate the object
		 * @throws DAOException
		 *             if the incoming directory does not exist
		 */
		public TransferRequestDAOFile(File incomingDirectory,
				String transferRequestExtension,
				TransferRequestValidator transferRequestValidator)
				throws DAOException {
			String message = null;

			if (incomingDirectory == null || transferRequestExtension == null) {
				message = "Missing parameter to instantiate a "
						+ TransferRequestDAOFile.class.getSimpleName()
						+ " object";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			if (!incomingDirectory.exists() || !incomingDirectory.isDirectory()) {
				message = incomingDirectory + " does not exist ";
				logger.error(message);
				throw new DAOException(message);
			}
			this.incomingDirectory = incomingDirectory;
			// In single-directory mode only INCOMING is mapped. Every lookup for another status
			// gets null and leads to a DAOException.
			this.processingDirectory = null;
			this.processedDirectory = null;
			this.rejectedDirectory = null;

			statusDirMap = new HashMap<TransferRequest.Status, File>();
			statusDirMap.put(TransferRequest.Status.INCOMING, incomingDirectory);

			this.transferRequestExtension = transferRequestExtension;

			this.transferRequestValidator = transferRequestValidator;
		}

		/**
		 * Find transfer requests.
		 * 
		 * @param status
		 *            transfer request status. (e.g. Incoming).
		 * @return a list of transfer requests having the given status
		 * 
		 * @throws IllegalArgumentException
		 *             if status is missing
		 */
		@Override
		public List<TransferRequest> findByStatus(TransferRequest.Status status)
				throws DAOException {
			final String methodLogName = classLogName + "::findByStatus()";
			logger.trace(methodLogName);
			String message = null;
			File destDir = null;
			File[] fileArray = null;
			FileFilter filter = null;
			List<TransferRequest> listFile = null;
			TransferRequest curTransferRequest = null;

			if (status == null) {
				message = "Status is missing";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}

			// List only files matching the transfer request extension which are
			// readable
			filter = new FileFilter() {
				public boolean accept(File file) {
					// The suffix match is case sensitive. Unreadable files are logged and skipped
					// but left where they are, unlike unparsable files, which are moved to the
					// rejected directory.
					boolean accepted = file.getName().endsWith(
							transferRequestExtension);
					if (accepted) {
						if (!file.canRead()) {
							logger.warn(classLogName + "::findByStatus()"
									+ " - Can not read file "
									+ file.getAbsolutePath());
							accepted = false;
						}
					}
					return accepted;
				}
			};
			// With the single-directory constructor, only INCOMING has a directory, so any other
			// status throws here.
			destDir = statusDirMap.get(status);
			if (destDir == null) {
				message = classLogName + "::findByStatus()"
						+ " - No directory associated to status " + status;
				logger.error(message);
				throw new DAOException(message);
			}
			fileArray = destDir.listFiles(filter);
			listFile = new ArrayList<TransferRequest>();
			for (int i = 0; i < fileArray.length; i++) {

				try {
					// A file that cannot be parsed is moved to the rejected directory instead of
					// being returned. With the single-directory constructor there is no rejected
					// directory, so one bad file makes the whole call throw.
					curTransferRequest = load(fileArray[i]);
				}
				catch (DAOException daoe) {
					curTransferRequest = null;
				}
				finally {

					if (curTransferRequest != null) {
						// The status is not stored in the file; it comes from the directory the
						// file was found in.
						curTransferRequest.setStatus(status);
						listFile.add(curTransferRequest);
					}
					else {
						logger
								.error("Could not build a transfer request from "
										+ fileArray[i]);
						// Move request file to rejected directory
						destDir = statusDirMap
								.get(TransferRequest.Status.REJECTED);
						if (destDir == null) {
							message = "No directory associated to "
									+ TransferRequest.Status.REJECTED;
							logger.error(message);
							throw new DAOException(message);
						}

						if (FileSystemOperations.moveToDir(fileArray[i],
								destDir)) {
							logger.info(classLogName + "::findByStatus()"
									+ " - " + fileArray[i] + " moved to "
									+ statusDirMap
											.get(TransferRequest.Status.REJECTED));
						}
						else {
							logger.error(classLogName + "::findByStatus()"
									+ " -  Could not move "
									+ fileArray[i].getAbsolutePath() + "to "
									+ statusDirMap
											.get(TransferRequest.Status.REJECTED));

						}
					}
				}

			}
			return listFile;
		}

		/**
		 * Update status of transfer requests.
		 * 
		 * @param transferRequest
		 *            transfer request object.
		 * @param status
		 *            status to set.
		 * @return the number of updated transfer requests
		 * 
		 * @throws IllegalArgumentException
		 *             if transfer request or status is missing
		 */
		@Override
		public int updateStatus(TransferRequest transferRequest,
				TransferRequest.Status status) throws DAOException {
			final String methodLogName = classLogName + "::updateStatus()";
			logger.trace(methodLogName);
			int nbUpdatedFiles = 0;
			String message = null;

			if (transferRequest == null) {
				message = methodLogName + " No transfer request available";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			if (status == null) {
				message = "No status value available";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			if (transferRequest.getRequestId() == null) {
				message = "Transfer request should get an identifier";
				logger.error(message);
				throw new DAOException(message);
			}

			// Retrieving file associated to the Transfer Request
			String trFileName = transferRequest.getRequestId();
			TransferRequest.Status trStatus = transferRequest.getStatus();
			if (trStatus == null) {
				message = "No status associated to transfer request "
						+ trFileName;
				logger.error(message);
				throw new DAOException(message);
			}

			File currentDir = statusDirMap.get(trStatus);
			if (currentDir == null) {
				message = "No directory associated to status " + trStatus
						+ " for transfer request " + trFileName;

				logger.error(message);
				throw new DAOException(message);
			}

			// The file is looked up in the directory of the object's current status, so that
			// status must match where the file really is.
			File transferRequestFile = new File(currentDir.getAbsolutePath()
					+ File.separatorChar + trFileName);
			if (!transferRequestFile.exists()) {
				message = transferRequestFile + " does not exist";

				logger.error(message);
				throw new DAOException(message);
			}

			File destDir = statusDirMap.get(status);
			if (destDir == null) {
				message = "No directory associated to " + status;

				logger.error(message);
				throw new DAOException(message);
			}

			// The status is changed only after a successful move. A failed move returns 0 instead
			// of throwing, so callers must check the count.
			if (FileSystemOperations.moveToDir(transferRequestFile, destDir)) {
				transferRequest.setStatus(status);
				logger.debug(methodLogName + " - "
						+ transferRequestFile.getAbsolutePath() + " moved to "
						+ statusDirMap.get(status));
				nbUpdatedFiles = 1;
			}
			else {
				logger.error(methodLogName + " -  Could not move "
						+ transferRequestFile.getAbsolutePath() + " to "
						+ statusDirMap.get(status));
				nbUpdatedFiles = 0;
			}
			return nbUpdatedFiles;
		}

		/**
		 * Save a transfer request to a file in the incoming directory.
		 * 
		 * @param transferRequest
		 *            transfer request to save
		 * @return 1, if the transfer request is correctly saved.
		 * 
		 * @throws IllegalArgumentException
		 *             if the transfer request is missing
		 * @throws DAOException
		 *             if any error occurs
		 */
		public int save(TransferRequest transferRequest) throws DAOException {
			final String TEMP_FILE_EXT = ".tmp";
			final String methodLogName = classLogName + "::save()";
			int nbSavedTransferRequest = 0;
			File trDir = null;
			String fileName = null;
			String tempFileName = null;
			File trqTempFile = null;
			File destFile = null;
			FileWriter trFileWriter = null;

			if (transferRequest == null) {
				throw new IllegalArgumentException(methodLogName
						+ " - transferRequest must not be null");
			}

			// Validation happens before any file is created, so an invalid request leaves nothing
			// on disk.
			if (!transferRequestValidator.isValid(transferRequest)) {
				String message = methodLogName
						+ " - Cannot save a non valid TransferRequest.";
				logger.error(message);
				throw new DAOException(message);
			}

			trDir = statusDirMap.get(TransferRequest.Status.INCOMING);
			fileName = transferRequest.getFileName();
			if (fileName == null) {
				String message = "Could not build a file name as file name field is null";
				logger.error(message);
				throw new DAOException(message);
			}

			// Only the last path component of the file name is kept, so "/data/x.fits" becomes
			// "x.fits". Requests whose file names share a last component map to the same request
			// file name.
			File proviFile = new File(fileName);
			fileName = trDir.getAbsolutePath() + File.separatorChar
					+ proviFile.getName() + transferRequestExtension;
			tempFileName = fileName + TEMP_FILE_EXT;
			try {
				trFileWriter = new FileWriter(new File(tempFileName));

				// Writes keywords associated to the transfer request
				trFileWriter.write(BEGIN);
				trFileWriter.write(EOL);

				String key = null;
				String value = null;
				String currentCard = null;

				// Null fields are left out of the file entirely, and load then leaves them unset.
				if (transferRequest.getFileId() != null) {
					key = FILEID;
					value = transferRequest.getFileId();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getFileName() != null) {
					key = FILENAME;
					value = transferRequest.getFileName();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getUncompressedFileName() != null) {
					key = UNCOMPRESSED_FILENAME;
					value = transferRequest.getUncompressedFileName();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getTransferMethod() != null) {
					key = TRANSFER_METHOD;
					value = transferRequest.getTransferMethod();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getTransferPriority() != null) {
					key = TRANSFER_PRIORITY;
					value = String.valueOf(transferRequest.getTransferPriority());
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getCompressionMethod() != null) {
					key = COMPRESSION_METHOD;
					value = transferRequest.getCompressionMethod();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getSize() != null) {
					key = SIZE;
					value = String.valueOf(transferRequest.getSize());
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getUncompressedSize() != null) {
					key = UNCOMPRESSED_SIZE;
					value = String.valueOf(transferRequest.getUncompressedSize());
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getChecksum() != null) {
					key = CHECKSUM;
					value = String.valueOf(transferRequest.getChecksum());
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getTransferCatg() != null) {
					key = TRANSFER_CATG;
					value = transferRequest.getTransferCatg();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getUser() != null) {
					key = USER;
					value = transferRequest.getUser();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getDestDir() != null) {
					key = DESTDIR;
					value = transferRequest.getDestDir();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				if (transferRequest.getMultiFileComponents() != null) {
					key = MULTI_FILE_COMPONENTS;
					value = transferRequest.getMultiFileComponents();
					currentCard = key + " = " + value;
					trFileWriter.write(currentCard);
					trFileWriter.write(EOL);
				}

				key = CREATION_TIME;
				Long creationTime = System.currentTimeMillis();
				value = dateFormat.format(creationTime);
				currentCard = key + " = " + value;
				trFileWriter.write(currentCard);
				// The object gets exactly the millisecond value that was formatted into the file.
				// The pattern keeps milliseconds but no time zone, so load gives back the same
				// value only when it runs in the same default time zone.
				transferRequest.setCreationTime(creationTime);
				trFileWriter.write(EOL);

				trFileWriter.write(END);
				// Closing inside the try makes a failed final flush surface as a DAOException. The
				// finally block closes again only to release the writer when an earlier write
				// failed, and a second close has no effect.
				trFileWriter.close();
			}
			catch (IOException ioe) {
				String message = "Could not open TRQ temporary file "
						+ tempFileName + " IOException " + ioe.getMessage();
				logger.error(message);
				throw new DAOException(message);
			}
			finally {
				try {
					if (trFileWriter != null) {
						trFileWriter.close();
					}
				} catch (IOException ioe) {
					logger.error("Could not close TRQ temporary file " + tempFileName);
				}
			}

			trqTempFile = new File(tempFileName);
			destFile = new File(fileName);
			// The request is written under a ".tmp" name and only renamed to the final name once
			// complete. Because findByStatus accepts only names ending with the request extension,
			// a partly written file in the incoming directory is never picked up. Example:
			// extension ".trq" and file name "/data/x.fits" give "<incoming>/x.fits.trq.tmp",
			// which is renamed to "<incoming>/x.fits.trq".
			if ((trqTempFile.renameTo(destFile))) {
				transferRequest.setStatus(TransferRequest.Status.INCOMING);
				// The request id is the request file's name inside its status directory.
				// updateStatus, delete and deleteByStatus rebuild the path as status directory
				// plus this id, so the id must stay a bare file name.
				transferRequest.setRequestId(destFile.getName());
				logger.debug(destFile.getAbsolutePath() + " successfully created");
				nbSavedTransferRequest = 1;
			}
			else {
				String message = "Could not rename " + tempFileName + " to "
						+ fileName;
				logger.error(message);
				// When the rename fails, the object is marked REJECTED but no file is moved. The
				// ".tmp" file stays in the incoming directory and is never listed, because its
				// name lacks the extension.
				transferRequest.setStatus(TransferRequest.Status.REJECTED);
				throw new DAOException(message);
			}
			return nbSavedTransferRequest;
		}

		
		/**
		 * Deletes the file of a transfer request.
		 * 
		 * @param transferRequest
		 *            the transfer request to delete
		 * @return the number of deleted transfer requests
		 * 
		 * @throws IllegalArgumentException
		 *             if the transfer request is missing
		 * @throws DAOException
		 *             if the file can not be found or deleted
		 */
		public int delete(TransferRequest transferRequest) throws DAOException {
			final String thisMethod = classLogName + "::delete()";
			int nbDeletedTransferRequests = 0;

			if (transferRequest == null) {
				throw new IllegalArgumentException(thisMethod
						+ " - transferRequest must not be null");
			}
			// A null status looks up no directory and ends in the DAOException below.
			File trDir = statusDirMap.get(transferRequest.getStatus());
			if (trDir == null) {
				String message = thisMethod
						+ " - Status not valid for transfer request";
				logger.error(message);
				throw new DAOException(message);
			}
			String fileName = transferRequest.getRequestId();
			if (fileName == null) {
				String message = "No identifier for the transfer request";
				logger.error(message);
				throw new DAOException(message);
			}
			File trFile = new File(trDir.getAbsolutePath() + File.separatorChar
					+ fileName);
			if (!trFile.exists()) {
				String message = thisMethod + " - file " + trFile
						+ " does not exist";
				logger.error(message);
				throw new DAOException(message);
			}
			// Unlike updateStatus, a failed delete throws instead of returning 0.
			if (FileSystemOperations.delete(trFile)) {
				logger.debug(trFile + " successfully deleted");
				nbDeletedTransferRequests = 1;
			}
			else {
				String message = "Could not delete " + trFile;
				logger.error(message);
				throw new DAOException(message);
			}
			return nbDeletedTransferRequests;
		}

		
		/**
		 *  Checks if the transfer request to save contains the minimum set of parameters.
		 * Delegates the validation to the transfer request validator object.
		 * 
		 * @param transferRequest
		 *            transfer request to save
		 * @return true if transferRequest contains the minimum set of mandatory data
		 * 
		 * @throws IllegalArgumentException
		 *             if the transfer request is missing
		 */
		public Boolean isValid(TransferRequest transferRequest) {
			final String methodLogName = classLogName + "::isValid";
			if (transferRequest == null) {
				throw new IllegalArgumentException(methodLogName
						+ " - transferRequest must not be null");
			}

				return transferRequestValidator.isValid(transferRequest);
		}

		/**
		 * Loads a transfer request from a file.
		 * 
		 * @param transferRequestFile
		 *            file to parse
		 * @return a transfer request
		 * 
		 * @throws DAOException
		 *             if the file can not be read or is not a valid transfer request
		 */
		private TransferRequest load(File transferRequestFile)
				throws DAOException {
			final String methodLogName = classLogName + "::load";
			logger.trace(methodLogName);
			// The request id is taken from the file name, matching what save assigns after the
			// rename.
			TransferRequest transferRequest = new TransferRequest();
			transferRequest.setRequestId(transferRequestFile.getName());

			BufferedReader trFileReader;
			try {
				logger.debug(methodLogName + " - Opening file "
						+ transferRequestFile);
				trFileReader = new BufferedReader(new FileReader(
						transferRequestFile));
			}
			catch (FileNotFoundException fnfe) {
				String message = "Could not open file " + transferRequestFile
						+ " : " + fnfe.getMessage();
				logger.error(methodLogName + " - " + message);
				throw new DAOException(message);
			}

			String currentLine = null;
			String message = null;

			boolean endKeywordFound = false;

			try {
				// The first line must equal BEGIN exactly, with no trimming. Leading spaces or an
				// empty file make the whole request invalid.
				currentLine = trFileReader.readLine();
				if (currentLine == null) {
					message = "File " + transferRequestFile + " is empty.";
					logger.error(methodLogName + " - " + message);
					throw new DAOException(message);
				}
				if (!currentLine.equals(BEGIN)) {
					message = "File " + transferRequestFile
							+ " is not a valid TransferRequest"
							+ " because it doesn't start with '" + BEGIN + "'.";
					logger.error(methodLogName + " - " + message);
					throw new DAOException(message);
				}
				while ((currentLine = trFileReader.readLine()) != null) {
					// The 'END' keyword must be the last line of a well formed
					// TRQ file
					logger.debug(methodLogName + " - Parsing line: "
							+ currentLine);

					// This check comes before the blank-line check, so any line after END, even an
					// empty one, rejects the file. END must therefore be the last line.
					if (endKeywordFound) {
						message = "File '"
								+ transferRequestFile
								+ "' is not a valid TransferRequest"
								+ " because it doesn't end with '" + END + "'.";
						logger.error(methodLogName + " - " + message);
						throw new DAOException(message);
					}
					if (currentLine.equals(END)) {
						endKeywordFound = true;
						continue;
					}

					// Blank or whitespace-only lines between BEGIN and END are ignored.
					if (currentLine.trim().equals("")) {
						// Empty line
						continue;
					}
					// The limit of 2 splits only at the first '=', so values that contain '=' are
					// kept whole. Example: "DESTDIR = a=b" gives key "DESTDIR" and value "a=b".
					// Key and value are trimmed before use.
					String[] currentCard = currentLine.split("=", 2);
					if (currentCard.length != 2) {
						message = "Could not parse line " + currentLine;
						logger.error(methodLogName + " - " + message);
						throw new DAOException(message);
					}
					// Seting up TRQ fields
					if (setTrField(transferRequest, currentCard[0].trim(),
							currentCard[1].trim()) != 0) {
						message = "Failed to set value " + currentCard[1]
								+ " associated to " + currentCard[0] + " from "
								+ transferRequestFile;
						logger.error(message);
						throw new DAOException(message);
					}
				}
				if (!endKeywordFound) {
					message = "File '"
							+ transferRequestFile
							+ "' is not a valid TransferRequest"
							+ " because it doesn't end with '" + END + "'.";
					logger.error(methodLogName + " - " + message);
					throw new DAOException(message);
				}
			}
			catch (IOException ioe) {
				message = "An IO error occurred whilst reading from TRQ file '"
						+ transferRequestFile + "' : " + ioe.getMessage();
				logger.error(methodLogName + " - " + message);
				throw new DAOException(message);
			}
			finally {
				try {
					logger.debug(methodLogName + " - Closing file "
							+ transferRequestFile);
					// The reader is closed on every path, including after a parse error.
					trFileReader.close();
				}
				catch (IOException ioe) {
					message = "Could not close file " + transferRequestFile
							+ " : " + ioe.getMessage();
					logger.error(methodLogName + " - " + message);
					throw new DAOException(message);
				}
			}
			return transferRequest;
		}

		/**
		 * Depending on key, set the corresponding value to transferRequest.
		 * 
		 * @param transferRequest
		 *            Transfer Request
		 * @param key
		 *            field keyword
		 * @param value
		 *            field value
		 * @return 0, if the set operation succeeded, -1 if the keyword key is
		 *         not associated to any field of TRANSFER_REQUEST or if the
		 *         value could not be parsed
		 */
		private int setTrField(TransferRequest transferRequest, String key,
				String value) {
			// Failure is signalled by the return value rather than an exception, and load turns -1
			// into a DAOException that names the file.
			int retStatus = 0;
			try {
				// compareTo(...) == 0 is an exact, case-sensitive match, so "fileid" is treated as
				// an unknown keyword.
				if (key.compareTo(FILEID) == 0) {
					transferRequest.setFileId(value);
				} else if (key.compareTo(FILENAME) == 0) {
					transferRequest.setFileName(value);
				} else if (key.compareTo(UNCOMPRESSED_FILENAME) == 0) {
					transferRequest.setUncompressedFileName(value);
				} else if (key.compareTo(TRANSFER_METHOD) == 0) {
					transferRequest.setTransferMethod(value);
				} else if (key.compareTo(TRANSFER_PRIORITY) == 0) {
					// Integer.valueOf and Long.valueOf throw NumberFormatException on bad or
					// out-of-range text, which is turned into -1 below.
					transferRequest.setTransferPriority(Integer.valueOf(value));
				} else if (key.compareTo(COMPRESSION_METHOD) == 0) {
					transferRequest.setCompressionMethod(value);
				} else if (key.compareTo(SIZE) == 0) {
					transferRequest.setSize(Long.valueOf(value));
				} else if (key.compareTo(UNCOMPRESSED_SIZE) == 0) {
					transferRequest.setUncompressedSize(Long.valueOf(value));
				} else if (key.compareTo(CHECKSUM) == 0) {
					transferRequest.setChecksum(value);
				} else if (key.compareTo(TRANSFER_CATG) == 0) {
					transferRequest.setTransferCatg(value);
				} else if (key.compareTo(USER) == 0) {
					transferRequest.setUser(value);
				} else if (key.compareTo(DESTDIR) == 0) {
					transferRequest.setDestDir(value);
				} else if (key.compareTo(MULTI_FILE_COMPONENTS) == 0) {
					transferRequest.setMultiFileComponents(value);
				} else if (key.compareTo(CREATION_TIME) == 0) {
					// The value must match the same pattern that save writes, for example
					// "2000-01-02T03:04:05.678". It is stored as epoch milliseconds.
					transferRequest.setCreationTime(new Long(dateFormat.parse(value).getTime()));
				} else {
					logger.error(key + " is not a valid keyword");
					retStatus = -1;
				}
			}
			catch (NumberFormatException ne) {
				logger.error("NumberFormatException raised for " + key + " Bad value : " + value);
				retStatus = -1;
			}
			catch(ParseException e) {
				logger.error("ParseException raised for " + key + " Bad value : " + value);
				retStatus = -1;				
			}
			return retStatus;
		}

		/**
		 * Does nothing
		 * 
		 */
		@Override
		public List<TransferRequest> findByDateGreaterThan(Date startDate, String instrumentList,
				                                           TransferRequest.Status status, TransferRequest.FIELDS orderBy,
				                                           TransferRequestDAO.SortingOrder sortingOrder)
				                                           throws DAOException {
			final String methodLogName = classLogName + "::findByDateGreaterThan()";
	        // An empty list is returned rather than null, so callers can iterate without a check.
	        List<TransferRequest> emptyList = new ArrayList<TransferRequest>();
	        logger.warn(methodLogName + " - Method not implemented");
	        return emptyList;
		}
		
		/**
		 * Does nothing
		 * 
		 */
		@Override
		public List<TransferRequest> findByDate(Date obsDate, String instrumentList,
				                                List<TransferRequest.Status> statusList, String fileType,
				                                List<TransferRequest.FIELDS> orderByList,
				                                TransferRequestDAO.SortingOrder sortingOrder)
				                                throws DAOException {
			final String methodLogName = classLogName + "::findByDate()";
	        // An empty list is returned rather than null, so callers can iterate without a check.
	        List<TransferRequest> emptyList = new ArrayList<TransferRequest>();
	        logger.warn(methodLogName + " - Method not implemented");
	        return emptyList;
		}
		
		@Override
		public void deleteByStatus(TransferRequest.Status status) throws DAOException {
			final String methodLogName = classLogName + "::deleteByStatus()";
			logger.trace(methodLogName);

			if (status == null) {
				final String message = "Status is missing";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			
			final File statusDir = statusDirMap.get(status);
			// Going through findByStatus means unparsable files are moved to the rejected
			// directory rather than deleted.
			final List<TransferRequest> trqs = findByStatus(status);
			for (TransferRequest trq : trqs) {
				// The file.separator property holds the same separator as File.separatorChar used
				// elsewhere.
				final File trqFile = new File(statusDir.getAbsolutePath() + System.getProperty("file.separator") + trq.getRequestId());
				// The first failed delete stops the loop, and files already deleted stay deleted.
				if (!trqFile.delete()) {
					throw new DAOException("unable to delete " + trqFile.getAbsolutePath());
				}
				logger.info(trqFile.getAbsolutePath() + " successfully deleted");
			}
				
		}
		
	}
