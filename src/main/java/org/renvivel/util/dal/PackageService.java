/*
 * Stores package records (info, reports, files and aux files) in a Sybase database through DAO
 * objects and reads and deletes them again. The constructor takes two sets of connection settings
 * and configureTables supplies the table and procedure names; both are needed before the data
 * methods, which read those fields. Each public method opens its own connection, builds DAOs on
 * it, runs its steps and closes the connection in a finally block, turning DAO, SQL and connection
 * errors into ServiceException. Deprecated methods update release dates with raw SQL, read a
 * period file into a cached map and can send notification mail.
 */
package org.renvivel.util.dal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class PackageService {
	
	static final Logger logger = Logger.getLogger(PackageService.class);
	private static final String classLogName = "PackageService";
	/**
	 * Passed to "set textsize" before reads and inserts, which sets how many bytes of text data
	 * the server returns per value; setMaxTextSize changes it for later calls only.
	 */
	private Integer MAX_TEXT_SIZE = 10000000;
	/**
	 * Set to true by configureTables and otherwise changed only through setConfigured.
	 */
	private boolean d_configured = false;
	
	private String d_dbUrl = null;
	private String d_dbUsername = null;
	private String d_dbPassword = null;

	private String d_dbInfoTable = null;
	private String d_dbReportsTable = null;
	private String d_dbFilesTable = null;
	private String d_dbObsDataProductsTable = null;
	private String d_dbCalibDataProductsTable = null;
	private String d_dbAuxFilesTable = null;
	private String d_dbNgasFilesTable = null;
	
	/**
	 * This second set of connection settings is used only by isHeaderToBeUpdated, which reads the
	 * tracking table from that database.
	 */
	private String d_dbcmDbUrl = null;
	private String d_dbcmDbUserName = null;
	private String d_dbcmDbPassword = null;
	private String d_dbcmDbTrackingTable = null;
	/**
	 * Stays null until the first updateReleaseDates call loads it; maps a run id to a period in
	 * days.
	 */
	private Map<String,Integer> d_specialPeriods = null;
	private String d_dbUniqueIdProcedure;
	
	public PackageService(
		String dbUrl,
		String dbUsername,
		String dbPassword,
		String dbcmDbUrl,
		String dbcmDbUserName,
		String dbcmDbPassword
		) {
		d_dbUrl = dbUrl;
		d_dbUsername = dbUsername;
		d_dbPassword = dbPassword;
		d_dbcmDbUrl = dbcmDbUrl;
		d_dbcmDbUserName = dbcmDbUserName;
		d_dbcmDbPassword = dbcmDbPassword;
	}

	public void configureTables(
		String dbInfoTable,
		String dbReportsTable,
		String dbFilesTable,
		String dbObsDataProductsTable,
		String dbCalibDataProductsTable,
		String dbAuxFilesTable,
		String dbNgasFilesTable,
		String dbcmDbTrackingTable,
		String dbUniqueIdProcedure
		) {
		// Table names are only stored here; each method builds fresh DAOs from them on every call,
		// so changing them affects the next call.
		d_dbInfoTable = dbInfoTable;
		d_dbFilesTable = dbFilesTable;
		d_dbReportsTable = dbReportsTable;
		d_dbObsDataProductsTable = dbObsDataProductsTable;
		d_dbCalibDataProductsTable = dbCalibDataProductsTable;
		d_dbAuxFilesTable = dbAuxFilesTable;
		d_dbNgasFilesTable = dbNgasFilesTable; 
		d_dbcmDbTrackingTable = dbcmDbTrackingTable;
		d_dbUniqueIdProcedure = dbUniqueIdProcedure;
		d_configured = true;
	}
	
	/**
	 * Return database unique id from original filename.
	 * @param filename
	 * @return
	 * @throws ServiceException 
	 */
	public String fileIdFromFilename(String filename) throws ServiceException {
		final String thisMethod = classLogName + "::" + "fileIdFromFilename()";
		logger.trace(thisMethod);
		DataProductsDAOSyb obsDao = new DataProductsDAOSyb(d_dbUrl, d_dbUsername, d_dbPassword, d_dbObsDataProductsTable);
		DataProductsDAOSyb calibDao = new DataProductsDAOSyb(d_dbUrl, d_dbUsername, d_dbPassword, d_dbCalibDataProductsTable);
		try {
			// Observation files are looked up by name without extension, calibration files by full name
			logger.debug(thisMethod + " - looking for file id of file [" + filename + "]");
			// replace drops every ".fits" in the name, not only a trailing one: "obs_001.fits"
			// becomes "obs_001".
			String filenameNoExt = filename.replace(".fits", "");
			// The name without extension is returned as the id only when the observation table
			// holds it; otherwise the calibration DAO resolves the full name, and its result is
			// returned unchanged.
			if (obsDao.findDpId(filenameNoExt)) {
					return filenameNoExt;
			}
			else {
				return calibDao.getDpId(filename);
			}
		}
		catch (DAOException e) {
			throw new ServiceException(e.getMessage());
		}
	}
	
	/**
	 * Return the packageId of the package belonging to run_id and instrument
	 * @param runId
	 * @param instrument
	 * @return Integer, the package_id value 
	 * @throws ServiceException 
	 */
	public Integer getPackageId(String runId, String instrument) throws ServiceException {
		final String thisMethod = classLogName + "::" + "getPackageId()";
		logger.trace(thisMethod);
		Integer res = null;
		Connection conn = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
		}
		catch (ConnectionServiceException e) {
			throw new ServiceException(e.getMessage());
		}
		// The outer try only guarantees the close; if closing fails its ServiceException replaces
		// any exception thrown by the lookup.
		try {
			try {	
				PackageInfoDAO pkgInfoDAO = new PackageInfoDAOSyb(conn, d_dbInfoTable, d_dbUniqueIdProcedure);
				res = pkgInfoDAO.getPackageId(runId, instrument);
			}
			catch (DAOException e) {
				throw new ServiceException(e.getMessage());
			}
		}
		finally {
			try {
				SybaseConnectionService.closeConnection(conn);
			}
			catch (ConnectionServiceException e){
				logger.error(thisMethod + " - " + e.getMessage());
				throw new ServiceException(e.getMessage());

			}
		}		
		return res;		
	}

	/**
	 * Insert all components of a package (info, reports, files and aux files)
	 * @param pkg
	 * @throws ServiceException
	 */
	public void insertPackage(Package pkg) throws ServiceException {
		final String thisMethod = classLogName + "::" + "insertPackage()";
		logger.trace(thisMethod);
		Connection conn = null;
		String message = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
			// Raises the text size limit on this connection before any DAO reads or writes report
			// text.
			SybaseConnectionService.executeStatement(conn, "set textsize " + MAX_TEXT_SIZE);
			PackageInfoDAO pkgInfoDAO = new PackageInfoDAOSyb(conn, d_dbInfoTable, "archive..opc_get_key");
			PackageReportsDAO pkgReportsDAO = new PackageReportsDAOSyb(conn, d_dbReportsTable);
			PackageFilesDAO pkgFilesDAO = new PackageFilesDAOSyb(conn, d_dbFilesTable);
			PackageAuxFilesDAO pkgAuxFilesDAO = new PackageAuxFilesDAOSyb(conn, d_dbAuxFilesTable);
			// Auto-commit is turned off after the DAOs are built so that all four inserts below
			// run in one transaction and commit together.
			conn.setAutoCommit(false);
			logger.debug(thisMethod + " - insert package info");
			// Order matters for the aux files: they are stored under pkg.getInfo().getPackageId(),
			// so the info must be present first.
			pkgInfoDAO.insertIfNotFound(pkg.getInfo());
			logger.debug(thisMethod + " - insert package reports");
			for (PackageReport report: pkg.getReports()) {
				pkgReportsDAO.insertOrUpdate(report);
			}
			logger.debug(thisMethod + " - insert package files");
			pkgFilesDAO.insertIfNotFound(pkg.getFiles());
			logger.debug(thisMethod + " - insert package aux files");
			pkgAuxFilesDAO.insertPackageAuxFilesIfNotFound(pkg.getInfo().getPackageId(), pkg.getAuxFiles());
			logger.debug(thisMethod + "commit transaction");
			conn.commit();
		}
		catch(ConnectionServiceException e) {
			message = e.getMessage();
		} catch (SQLException e) {
			message = e.getMessage();
		} catch (DAOException e) {
			// conn is never null here because every DAO call comes after getConnection succeeded.
			try {
				conn.rollback();
				message = e.getMessage();
				logger.error(thisMethod + " - " + e.getMessage());
				logger.error(thisMethod + " - rollback transaction");
			} catch (SQLException ex) {
				logger.error(thisMethod + " - " + ex.getMessage());
				message = ex.getMessage();
			}
		}
		finally {
			// Auto-commit is restored before the connection is closed; a failure here overwrites
			// any earlier message, so only the last error is thrown.
			if (conn != null) {
				try {
					conn.setAutoCommit(true);
					SybaseConnectionService.closeConnection(conn);
				} catch (ConnectionServiceException ex) {
					logger.error(thisMethod + " - " + ex.getMessage());
					message = ex.getMessage();
				} catch (SQLException ex) {
					logger.error(thisMethod + " - " + ex.getMessage());
					message = ex.getMessage();
				}
			}
			if (message != null)
				throw new ServiceException(message);
		}
	}

	/**
	 * Delete from database the files of the package between start and stop, and the
	 * whole package if no file is left in it
	 * @param run_id
	 * @param instrument
	 * @param start
	 * @param stop
	 * @return 0 if success
	 * @throws ServiceException 
	 */
	public int deletePackage(
		String run_id, 
		String instrument, 
		Timestamp start, 
		Timestamp stop
	) throws ServiceException {
		final String thisMethod = classLogName + "::" + "deletePackage()";
		logger.trace(thisMethod);
		int res = -1;
		//execute complete read of the package
		Package pkg = findPackage(run_id, instrument, start, stop);
		int pkgId = pkg.getInfo().getPackageId();
		Connection conn = null;
		String message = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
			PackageInfoDAO pkgInfoDAO = new PackageInfoDAOSyb(conn, d_dbInfoTable, "archive..opc_get_key");
			PackageReportsDAO pkgReportsDAO = new PackageReportsDAOSyb(conn, d_dbReportsTable);
			PackageFilesDAO pkgFilesDAO = new PackageFilesDAOSyb(conn, d_dbFilesTable);
			PackageAuxFilesDAO pkgAuxFilesDAO = new PackageAuxFilesDAOSyb(conn, d_dbAuxFilesTable);
			// All deletes and the follow-up check share one transaction, so the check sees the
			// rows already removed here.
			conn.setAutoCommit(false);
			logger.debug(thisMethod + " - delete aux files");
			// Aux files and files are deleted only for the ids that findPackage returned for the
			// start/stop window.
			pkgAuxFilesDAO.deletePackageAuxFiles(pkgId, pkg.getAuxFiles());
			logger.debug(thisMethod + " - delete package files");
			pkgFilesDAO.delete(pkg.getFiles());
			logger.debug(thisMethod + " - delete active package reports");
			pkgReportsDAO.delete(pkg.getActiveReports(false));
			// Get again the list of files present in the package. If no more files are present,
			// reports and package info should also be deleted (if package files are empty then
			// keeping the info and reports is rather useless).
			List<PackageFile> remainingFiles = pkgFilesDAO.find(pkgId, new Timestamp(0), new Timestamp(System.currentTimeMillis()));
			if (remainingFiles.size() == 0) {
				logger.info(thisMethod + " - No more file in the package: removing all reports and package information");
				logger.debug(thisMethod + " - delete all package reports");
				// Only when nothing remains are the rest of the reports and the info row deleted,
				// all reports this time rather than just the active ones.
				pkgReportsDAO.delete(pkg.getReports());
				logger.debug(thisMethod + " - delete package info");
				pkgInfoDAO.delete(pkg.getInfo());
			}
			conn.commit();
			// res stays -1 on any failure, but then a ServiceException is thrown, so callers only
			// ever see 0.
			res = 0;
		}
		catch(ConnectionServiceException e) {
			message = e.getMessage();
		} catch (SQLException e) {
			message = e.getMessage();
		} catch (DAOException e) {
			try {
				conn.rollback();
				// The DAO message is replaced by the fixed text "Rollback" when the rollback
				// succeeds.
				message = "Rollback";
			} catch (SQLException ex) {
				message = ex.getMessage();
			}
		}
		finally {
			if (conn != null) {
				try {
					conn.setAutoCommit(true);
					SybaseConnectionService.closeConnection(conn);
				} catch (ConnectionServiceException ex) {
					message = ex.getMessage();
				} catch (SQLException ex) {
					message = ex.getMessage();
				}
			}
			if (message != null) 
				throw new ServiceException(message);
		}
		return res;
	}
	
	/**
	 * Retrieve a package
	 * @param run_id
	 * @param instrument
	 * @param start
	 * @param stop
	 * @return Package: whole package info and files
	 * @throws ServiceException
	 */
	public Package findPackage(
		String run_id, 
		String instrument, 
		Timestamp start, 
		Timestamp stop
	) throws ServiceException {
		final String thisMethod = classLogName + "::" + "findPackage()";
		logger.trace(thisMethod);
		Package result = new Package();
		Connection conn = null;
		String message = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
			SybaseConnectionService.executeStatement(conn, "set textsize " + MAX_TEXT_SIZE);
			PackageInfoDAO pkgInfoDAO = new PackageInfoDAOSyb(conn, d_dbInfoTable, "archive..opc_get_key");
			PackageReportsDAO pkgReportsDAO = new PackageReportsDAOSyb(conn, d_dbReportsTable);
			PackageFilesDAO pkgFilesDAO = new PackageFilesDAOSyb(conn, d_dbFilesTable);
			PackageAuxFilesDAO pkgAuxFilesDAO = new PackageAuxFilesDAOSyb(conn, d_dbAuxFilesTable);
			logger.debug(thisMethod + " - find package info");
			// The info row yields the package id that every following lookup uses.
			PackageInfo info = pkgInfoDAO.find(run_id, instrument);
			if (info == null)
				throw new ServiceException("No information found about run_id " + run_id + " and instrument " + instrument);
			logger.debug(thisMethod + " - find package reports");
			List<PackageReport> reports = pkgReportsDAO.find(info.getPackageId());
			logger.debug(thisMethod + " - find package files");
			List<PackageFile> files = pkgFilesDAO.find(info.getPackageId(), start, stop);
			// Aux files are fetched only for the file ids found in the start/stop window, so the
			// map matches the file list.
			List<String> fileIds = new ArrayList<String>();
			for (PackageFile file: files)
				fileIds.add(file.getFileId());
			logger.debug(thisMethod + " - find package aux files");
			Map<String,List<String>> auxFiles = pkgAuxFilesDAO.getAuxFiles(info.getPackageId(), fileIds);
			result.setInfo(info);
			result.setReports(reports);
			result.setFiles(files);
			result.setAuxFiles(auxFiles);
		}
		catch(ConnectionServiceException e) {
			message = e.getMessage();
		} catch (DAOException e) {
			message = e.getMessage();
		}
		finally {
			if (conn != null) {
				try {
					SybaseConnectionService.closeConnection(conn);
				} catch (ConnectionServiceException ex) {
					message = ex.getMessage();
				}
			}
			// If closing fails after an earlier error, the close message is the one thrown.
			if (message != null) 
				throw new ServiceException(message);
		}
		return result;
	}
	
	@Deprecated
	public void updateReleaseDates(
		String run_id, 
		List<PackageFile> files, 
		String reqId, 
		String dbcmMail, 
		String mailSubject,
		String propPeriodFilename
	) throws ServiceException {
		// The period file is read only once; later calls reuse the cached map and ignore
		// propPeriodFilename.
		if (d_specialPeriods == null)
			readSpecialPeriods(propPeriodFilename);
		Connection conn = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
		}
		catch (ConnectionServiceException e) {
			throw new ServiceException(e.getMessage());
		}
		try {
			conn.setAutoCommit(false);
			// updateReleaseDate must run before logDownload for each file, since it skips any
			// dp_id already present in rel_files and logDownload inserts exactly that row.
			for (PackageFile file: files) {
				updateReleaseDate(conn, run_id, file.getFileId(), dbcmMail, mailSubject);
				logDownload(conn, run_id, file.getFileId());
			}
			// Values are embedded in the SQL text through quoteSql; the second column counts
			// seconds from a fixed reference date to now.
			String query = "INSERT INTO archive..rel_progs SELECT '" + quoteSql(run_id) + "', 'DBPI', ";
			query += " datediff(ss, '1-1-1980', getdate()),'" + quoteSql(reqId) + "', 'FTP', 1";
			logger.debug(query);
			SybaseConnectionService.executeStatement(conn, query);
			conn.commit();
		}
		catch (Exception e) {
			try {
				logger.error(e.getMessage());
				conn.rollback();
				throw new ServiceException(e.getMessage());
			}
			catch (SQLException ex) {
				throw new ServiceException(ex.getMessage());
			}
		}
		finally {
			// Runs even when getConnection failed earlier is impossible here, since that case
			// already threw before this try.
			try {
				SybaseConnectionService.closeConnection(conn);		
			}
			catch (ConnectionServiceException e) {
				throw new ServiceException(e.getMessage());
			}
		}
	}

	@Deprecated
	private void updateReleaseDate(
			Connection conn, 
			String run_id, 
			String dp_id, 
			String dbcmMail, 
			String mailSubject
		) 
		throws ServiceException, ConnectionServiceException {
		String query = "SELECT obs_mode FROM opc70..obs_runs WHERE run_code='" + quoteSql(run_id) + "'";
		logger.debug(query);
		try {
			ResultSet res = SybaseConnectionService.executeStatement(conn, query);
			if (res.next()) {
				// Visitor-mode runs ("v" in any case) keep their release dates untouched; if the
				// run is not found the check is skipped.
				if (res.getString("obs_mode").toLowerCase().equals("v")) {
					logger.debug("Visitor mode: not updating release date");
					return;
				}
			}
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		}
		query = "SELECT COUNT(*) FROM observations..rel_files WHERE dp_id='" + quoteSql(dp_id) + "'";
		logger.debug(query);
		try {
			ResultSet res = SybaseConnectionService.executeStatement(conn, query);
			if (res.next()) {
				// A non-zero count means this file's download was already logged, so its release
				// date has already been handled.
				if (res.getInt(1) != 0) {
					logger.debug("Entry already present in rel_files: not updating");
					return;
				}
			}
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		}

		// Proprietary period in days for this run, if it differs from 1 yr
		Integer propPeriod = d_specialPeriods.get(run_id);
		if (propPeriod == null)
			query = "SELECT dateadd(yy, 1, exp_start), ";
		else
			query = "SELECT dateadd(dd, " + propPeriod + ", exp_start), ";
		query += " rel_date from observations..data_products dp LEFT OUTER JOIN observations..rel_files rf ";
		query += "on dp.dp_id = rf.dp_id WHERE dp.dp_id='" + quoteSql(dp_id) + "' " + "AND rf.dp_id=NULL AND ";
		query += "( dp.dp_cat like 'SCIENCE%' or dp.dp_cat like 'ACQUISITION%' )";
		logger.debug(query);
		try {
			ResultSet res = SybaseConnectionService.executeStatement(conn, query);
			if (res.next()) {
				Date evalRelDate = res.getDate(1);
				Date relDate = res.getDate(2);
				// Present rel_date is the same (+- 1s) that the one obtained from exp_start+1yr. 
				// Otherwise the rel_date has been modified by hand: send an e-mail to the NGAS administrator
				if ((Math.abs(evalRelDate.getTime() - relDate.getTime())) > 1000) {
					sendMail(dbcmMail, mailSubject, "Release date of file " + dp_id + " has been modified by hand, not updating it");
					return;
				}
			}
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		}

		// The new release date is the period counted from now, using the same period as the check
		// above.
		query = "UPDATE observations..data_products SET rel_date = dateadd(";
		if (propPeriod == null)
			query += "yy, 1, getdate()) ";
		else
			query += "dd, " + d_specialPeriods.get(run_id) + ", getdate()) ";
		query += " WHERE dp_id = '" + quoteSql(dp_id) + "'";
		// Only dates still in the future are moved, and only for SCIENCE or ACQUISITION
		// categories, and not when rel_files already lists this run and file.
		query += " AND rel_date > getdate() AND ( dp_cat like 'SCIENCE%' or dp_cat like 'ACQUISITION%' )";
		query += " AND dp_id NOT IN (select dp_id FROM observations..rel_files";
		query += " where prog_id = '" + quoteSql(run_id) + "' AND dp_id = '" + quoteSql(dp_id) + "')";
		logger.debug(query);
		SybaseConnectionService.executeStatement(conn, query);
	}

	@Deprecated
	private void logDownload (Connection conn, String run_id, String dp_id) throws ServiceException, ConnectionServiceException {
		String query = "INSERT INTO observations..rel_files SELECT '" + quoteSql(dp_id) + "',";
		// The stored number is the seconds from a fixed reference date to one year from now.
		query += " datediff(ss, '1-1-1980', dateadd(yy, 1, getdate())), '" + quoteSql(run_id) + "'";
		logger.debug(query);
		SybaseConnectionService.executeStatement(conn, query);		
	}

	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String quoteSql(String value) {
		// Null passes through unchanged; "it's" becomes "it''s" so the quote stays inside the
		// literal.
		return value == null ? null : value.replace("'", "''");
	}

	@Deprecated
	private void readSpecialPeriods(String propPeriodFilename) {
		// Read list of propietary periods differing from 1 yr
		d_specialPeriods = new HashMap<String,Integer>();
		// Each line is split on runs of spaces and tabs and must give exactly four tokens; token 0
		// is the run id and token 2 the day count, so "R1 x 180 y" maps R1 to 180.
		try (BufferedReader buf = new BufferedReader(new FileReader(propPeriodFilename))) {
			int counter = 0;
			String line;
			while ((line = buf.readLine()) != null) {
				// A line with leading whitespace yields an empty first token and five tokens, so
				// it is logged as badly formatted.
				String[] tokens = line.split("[ \\t]+");
				counter++;
				if (tokens.length != 4) {
					logger.warn("PackageService::readSpecialPeriods: line " + counter + " badly formatted");
				}
				else {
					try {
						// A later line for the same run id overwrites the earlier value.
						d_specialPeriods.put(tokens[0], Integer.valueOf(tokens[2]));
					}
					catch (NumberFormatException e) {
						logger.warn("PackageService::readSpecialPeriods: line " + counter + " badly formatted");
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Failing to open or read the file ends the whole process with exit code -1 instead of
			// throwing.
			logger.fatal("PackageService::readSpecialPeriods: cannot read file " + propPeriodFilename + ", " + e.getMessage());
			System.exit(-1);
		} catch (IOException e) {
			logger.fatal("PackageService::readSpecialPeriods: cannot read file " + propPeriodFilename + ", " + e.getMessage());
			System.exit(-1);
		}
	}

	private void sendMail(String receiver, String subject, String body) throws ServiceException {
		try {
			logger.info("Sending e-mail to: " + receiver);
			logger.info("Subject: " + subject);
			logger.info("Body: " + body);
			// The mail session is built from the JVM system properties with debug output on.
			Properties props = System.getProperties();
			Session session = Session.getInstance(props);
			session.setDebug(true);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress("noreply@mailer.example"));
			message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(receiver,false));
			message.setHeader("X-Mailer", "msgsend");
			message.setSentDate(new java.util.Date());
			Transport transport = session.getTransport("smtp");
			message.setSubject(subject);
			message.setText(body);
			try {
				// Connects to an SMTP server on localhost without credentials; the finally closes
				// the transport even when sending fails.
				transport.connect("localhost", null, null);
				message.saveChanges();
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
			logger.info("E-Mail successfully sent");
		} catch (AddressException e) {
			throw new ServiceException(e.getMessage());
		} catch (MessagingException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * Return total size of files and reports included in the package 
	 * @param pkg
	 * @return
	 * @throws ServiceException
	 */
	public Long getPackageSize(
		Package pkg
	) throws ServiceException {
		final String thisMethod = classLogName + "::" + "getPackageSize()";
		logger.trace(thisMethod);
		String message = null;
		Long result = null;
		try {
			NgasFileDAO ngasFilesDAO = new NgasFileDAOSyb(d_dbUrl, d_dbUsername, d_dbPassword, d_dbNgasFilesTable);
			// The NGAS DAO sums the stored sizes of the package's files; each report's content
			// length is then added, so files totalling 5000 plus reports of 100 and 200 give 5300.
			result = ngasFilesDAO.getSize(pkg.getFileIds());
			for (PackageReport report: pkg.getReports())
				result = result + report.getReport().length;
		}
		catch (DAOException e) {
			message = e.getMessage();
		}
		finally {
			if (message != null) 
				throw new ServiceException(message);
		}
		return result;
	}
	
	/**
	 * Return if the file specified by qcFilename is or not included in pkgId/filePath
	 * @param pkgId
	 * @param filePath
	 * @param qcFilename
	 * @return
	 * @throws ServiceException 
	 */
	public boolean findByQCFilename(
		Integer pkgId, 
		String filePath, 
		String qcFilename
		) 
		throws ServiceException {
		final String thisMethod = classLogName + "::" + "findByQCFilename()";
		logger.trace(thisMethod);
		Connection conn = null;
		String message = null;
		boolean result = false;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
			PackageFilesDAO pkgFilesDAO = new PackageFilesDAOSyb(conn, d_dbFilesTable);
			// The DAO answers the query; this method only opens and closes the connection around
			// it.
			result = pkgFilesDAO.findByQCFilename(pkgId, filePath, qcFilename);
		}
		catch(ConnectionServiceException e) {
			message = e.getMessage();
		}
		catch(DAOException e) {
			message = e.getMessage();
		}
		finally {
			if (conn != null) {
				try {
					SybaseConnectionService.closeConnection(conn);
				} catch (ConnectionServiceException ex) {
					message = ex.getMessage();
				}
			}
			if (message != null) 
				throw new ServiceException(message);
		}
		return result;
	}	

	@Deprecated
	public String getRequestId() throws ServiceException {
		Connection conn = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbUrl, d_dbUsername, d_dbPassword);
			conn.setAutoCommit(true);
			// The unique-id procedure gets the key name "PI_REQ_ID" and returns the new number in
			// its second, integer OUT parameter.
			try (CallableStatement cstmt = conn.prepareCall("{ call " + d_dbUniqueIdProcedure + " (?,?)}")) {
				cstmt.setString(1, "PI_REQ_ID");
				cstmt.registerOutParameter(2, Types.INTEGER);
				cstmt.execute();
				// The pattern adds the literal prefix "DBPI" and pads to at least five digits: 42
				// becomes "DBPI00042" and 123456 becomes "DBPI123456".
				return new DecimalFormat("DBPI00000").format(cstmt.getInt(2));
			}
		} catch (ConnectionServiceException e) {
			throw new ServiceException(e.getMessage());
		} catch (SQLException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			// The close runs after the return value is computed; if it fails, its exception
			// replaces the result.
			try {
				SybaseConnectionService.closeConnection(conn);
			} catch (ConnectionServiceException e) {
				throw new ServiceException(e.getMessage());
			}
		}
	}
	
	/**
	 * Fill the hotfly data of a PackageFile object and tell whether its header
	 * has to be updated
	 * @param file
	 * @return
	 * @throws ServiceException 
	 */
	public Boolean isHeaderToBeUpdated (PackageFile file) throws ServiceException {
		Boolean toBeUpdated = false;
		Connection conn = null;
		String message = null;
		try {
			conn = SybaseConnectionService.getConnection(d_dbcmDbUrl, d_dbcmDbUserName, d_dbcmDbPassword);
			// Uses the tracking database connection instead of the main one; a non-zero result
			// from addHotflyData means the file's data could not be filled.
			PackageFilesDAO pkgFilesDAO = new PackageFilesDAOSyb(null, null, conn, d_dbcmDbTrackingTable);
			if (pkgFilesDAO.addHotflyData(file) != 0) {
				throw new ServiceException("Could not have selective hotfly data for " + file.getFileId());
			}
			// The header needs updating only when the quality flag is below 16 and the ingestion
			// date differs from the last modification date; flag 20 gives false whatever the
			// dates.
			toBeUpdated = (file.getKeyRepQualityFlag() < 16) && (!file.getKeyRepIngestionDate().equals(file.getKeyRepLastModificationDate()));
		}
		catch(ConnectionServiceException e) {
			throw new ServiceException(e.getMessage());
		} catch (DAOException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			if (conn != null) {
				try {
					SybaseConnectionService.closeConnection(conn);
				} catch (ConnectionServiceException ex) {
					message = ex.getMessage();
				}
			}
			// Only a close failure sets message; other errors are rethrown directly from their
			// catch blocks.
			if (message != null) 
				throw new ServiceException(message);
		}
		return toBeUpdated;
	}
		
	public boolean isConfigured() {
		return d_configured;
	}

	/**
	 * Lets callers clear or set the flag without changing any stored table names.
	 */
	public void setConfigured(boolean configured) {
		d_configured = configured;
	}
	public void setMaxTextSize(Integer size) {
		MAX_TEXT_SIZE = size;
	}

	public Integer getMaxTextSize() {
		return MAX_TEXT_SIZE;
	}
}
