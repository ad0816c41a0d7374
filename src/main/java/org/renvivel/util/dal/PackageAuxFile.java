package org.renvivel.util.dal;

/**
 * 
 * Object representation of the package's auxiliary file(s).
 *
 */
public class PackageAuxFile {
	private Integer 		d_packageId = null;
	private String			d_fileId = null;
	private	String			d_fileName = null;
	
	/**
	 * Default constructor. 
	 */
	public PackageAuxFile () {
		
	}
	
	/**
	 * Get package id
	 * @return package id
	 */
	public Integer getPackageId() {
		return d_packageId;
	}
	
	/**
	 * Set package id.
	 * @param id package id
	 */
	public void setPackageId(Integer id) {
		d_packageId = id;
	}
	
	/**
	 * Get input file id. 
	 * @return input file ID
	 */
	public String getFileId () {
		return d_fileId;
	}
	
	/**
	 * Set input file id {@link PackageFile}
	 * @param id input file ID
	 */
	public void setFileId (String id) {
		d_fileId = id;
	}

	/**
	 * 
	 * @return auxiliary file name 
	 */
	public String getFileName () {
		return d_fileName;
	}
	
	/**
	 * Set auxiliary file name.
	 * @param name auxiliary file name
	 */
	public void setFileName (String name) {
		d_fileName = name;
	}
}
