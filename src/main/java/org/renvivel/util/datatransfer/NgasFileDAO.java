/*
 * Builds one literal SQL insert statement for an NgasFile row in a configurable table and runs it
 * through a SybaseConnectionService. Text columns are wrapped in single quotes after quote doubles
 * any embedded quotes. Numeric fields are concatenated unquoted. insert returns 1 when
 * executeQuery reports success, otherwise -1.
 */
package org.renvivel.util.datatransfer;

import java.sql.ResultSet;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.NgasFile;

public class NgasFileDAO {

	static final Logger logger = 
		Logger.getLogger(NgasFileDAO.class);

	private String tableName;
	
	private SybaseConnectionService archiveService =
		null;
	

	public NgasFileDAO(String tableName, SybaseConnectionService archiveService) {
		
		this.tableName = tableName;
		this.archiveService = archiveService;
	}

	/**
	 * Escapes single quotes so that a value can be placed inside an SQL string literal.
	 */
	private static String quote(Object value) {
		// String.valueOf turns a null into the text "null", and O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	public int insert(NgasFile ngasFile) {

		String logHead = "NgasFileDAO::insert() - ";
		
		// Stays -1 unless the query succeeds, so callers can tell failure from one inserted row.
		int affectedRows = -1;
		
		String query =
			"insert into " + 
			tableName + " (" +
			"disk_id," + 
			"file_name," + 
			"file_id," + 
			"format," + 
			"file_size," + 
			"uncompressed_file_size," + 
			"compression," + 
			"ingestion_date," + 
			"ignore," + 
			"checksum," + 
			"checksum_plugin," + 
			"file_version," + 
			"file_status," + 
			"creation_date" +
			") " +
			"values ('" +
			quote(ngasFile.getDiskId()) + "','" +
			quote(ngasFile.getFileName()) + "','" +
			quote(ngasFile.getFileId()) + "','" +
			quote(ngasFile.getFormat()) + "'," +
			ngasFile.getFileSize() + "," +
			ngasFile.getUncompressedFileSize() + ",'" +
			quote(ngasFile.getCompression()) + "','" +
			quote(ngasFile.getIngestionDate()) + "'," +
			ngasFile.getIgnore() + ",'" +
			quote(ngasFile.getChecksum()) + "','" +
			quote(ngasFile.getChecksumPlugin()) + "'," +
			ngasFile.getFileVersion() + ",'" +
			quote(ngasFile.getFileStatus()) + "','" +
			quote(ngasFile.getCreationDate()) + "')";
		
		ResultSet[] rs = new ResultSet[1];
		
		if (archiveService.executeQuery(query, rs)) {
			// The count comes from executeQuery's boolean result, not from a row count reported by
			// the database.
			affectedRows = 1;
		}
		
		return affectedRows;
	}
}
