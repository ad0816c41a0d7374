/*
 * Holds one metadata-file record as eight mutable fields. Each field starts null and is filled
 * through its paired getter and setter after the no-argument constructor runs. No setter validates
 * a value or touches another field, so callers may set fields in any order. toString renders all
 * eight fields as labelled lines.
 */
package org.renvivel.util.dal;

/**
 * Data access object representing a metadata files item
 */
public class MdFile {
	private String file_id      = null;
	private String diskname     = null;
	private String fname     	= null;
	/**
	 * The size is boxed as an Integer so that null can mean "unset". Assigning a null
	 * getFileSize() to an int throws a NullPointerException.
	 */
	private Integer fsize  		= null;
	private String  status 	    = null; 
	/**
	 * Kept apart from fsize; nothing here relates the two sizes or checks either one.
	 */
	private Integer uncomp_fsize= null; 
	private String compression  = null;  
	private String format 		= null;

	public MdFile() {
	}

	// getters / setters
	public String  getFileId() { return file_id;      }
	public void setFileId(String file_id) { this.file_id = file_id; }

	public String  getDiskName() { return diskname;     }
	public void setDiskName(String diskname) { this.diskname = diskname; }

	public String  getFileName() { return fname;      }
	public void setFileName(String fname) { this.fname = fname; }

	public Integer getFileSize() { return fsize;      }
	public void setFileSize(Integer fsize) { this.fsize = fsize; }

	public String getStatus() { return status;      }
	public void setStatus(String status) { this.status = status; }
	
	public Integer getUncompressedFileSize() { return uncomp_fsize;      }
	public void setUncompressedFileSize(Integer uncomp_fsize) { this.uncomp_fsize = uncomp_fsize; }

	public String getCompression() { return compression;   }
	public void setCompression(String compression) { this.compression = compression; }
	
	public String getFormat() { return format;   }
	public void setFormat(String format) { this.format = format; }
	
	/**
	 * toString method
	 */
	public String toString() {
		// StringBuilder appends null values as the text "null", for example "Status = null". Every
		// line, including the last, ends in "\n".
		return new StringBuilder()
		.append("FileId = ").append(this.getFileId()).append("\n")
		.append("DiskName = ").append(this.getDiskName()).append("\n")
		.append("FileName = ").append(this.getFileName()).append("\n")
		.append("FileSize = ").append(this.getFileSize()).append("\n")
		.append("Status = ").append(this.getStatus()).append("\n")
		.append("UncompressedFileSize = ").append(this.getUncompressedFileSize()).append("\n")
		.append("Compression = ").append(this.getCompression()).append("\n")
		.append("Format = ").append(this.getFormat()).append("\n")
		.toString();
	}
	
}
