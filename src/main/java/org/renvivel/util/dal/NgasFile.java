/*
 * Holds the columns of one ngas_files row as mutable fields, each starting as null to mean not
 * set. The class has no logic and does no validation, so nothing here enforces the fields marked
 * mandatory.
 */
package org.renvivel.util.dal;

import java.util.Date;

/**
 * DAO representing an ngas_files item
 */
public class NgasFile {
	private String  diskId               = null;  // mandatory
	private String  fileName             = null;  // mandatory
	private String  fileId               = null;  // mandatory
	private String  format               = null;  // mandatory
	/**
	 * Long rather than long, so that a size not yet given stays null.
	 */
	private Long    fileSize             = null;  // mandatory
	private Long    uncompressedFileSize = null;  // mandatory
	private String  compression          = null;
	private Date    ingestionDate        = null;  // mandatory
	private Integer ignore               = null;
	private String  checksum             = null;
	private String  checksumPlugin       = null;
	private Integer fileVersion          = null;
	private String  fileStatus           = null;
	private Date    creationDate         = null;

	/**
	 * Leaves every field null, including those marked mandatory.
	 */
	public NgasFile() {}

	// getters / setters
	public String getDiskId() { return diskId; }
	public void setDiskId(String diskId) { this.diskId = diskId; }

	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }

	public String getFileId() { return fileId; }
	public void setFileId(String fileId) { this.fileId = fileId; }

	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }

	/**
	 * Returns the boxed value; assigning it to a long while it is still unset throws
	 * NullPointerException.
	 */
	public Long getFileSize() { return fileSize; }
	/**
	 * Takes a primitive, so the size can be set but never put back to null through this setter;
	 * the same holds for the other numeric setters.
	 */
	public void setFileSize(long fileSize) { this.fileSize = fileSize; }

	public Long getUncompressedFileSize() { return uncompressedFileSize; }
	public void setUncompressedFileSize(long uncompressedFileSize) { this.uncompressedFileSize = uncompressedFileSize; }

	public String getCompression() { return compression; }
	public void setCompression(String compression) { this.compression = compression; }

	public Date getIngestionDate() { return ingestionDate; }
	/**
	 * Stores the caller's Date object itself rather than a copy, so changing that object later
	 * changes this record's value too.
	 */
	public void setIngestionDate(Date ingestionDate) { this.ingestionDate = ingestionDate; }

	public Integer getIgnore() { return ignore; }
	/**
	 * Like the other numeric fields, ignore reads as null until this setter is called once.
	 */
	public void setIgnore(int ignore) { this.ignore = ignore; }

	public String getChecksum() { return checksum; }
	public void setChecksum(String checksum) { this.checksum = checksum; }

	public String getChecksumPlugin() { return checksumPlugin; }
	public void setChecksumPlugin(String checksumPlugin) { this.checksumPlugin = checksumPlugin; }

	public Integer getFileVersion() { return fileVersion; }
	public void setFileVersion(int fileVersion) { this.fileVersion = fileVersion; }

	public String getFileStatus() { return fileStatus; }
	public void setFileStatus(String fileStatus) { this.fileStatus = fileStatus; }

	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
}
