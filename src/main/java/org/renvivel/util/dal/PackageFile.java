package org.renvivel.util.dal;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Package files object representation.
 *
 */
public class PackageFile {

	/**
	 * Represents all possible types of files associated to one package. 
	 */
	public enum Type {
		RAW 		("R"),
		CALIBPROD	("M"),
		SCIENCEPROD	("S"),
		AUX			("A");
		
	    private final String type;
	    private static final Map<String, Type> lookup = new HashMap<String, Type>();
	    static {
	        for (Type s : EnumSet.allOf(Type.class)) {
	            lookup.put(s.toString(), s);
	        }
	    }
	    
	    private Type(String type) {
	        this.type = type;
	    }

	    @Override
	    public String toString() {
	        return type;
	    }
	    
	    public static Type get(String type) {
	        return lookup.get(type);
	    }
	    
	    /**
	     * Get file type from a given name.
	     * @param name file base name
	     * @return the FileType
	     */
	    public static Type fromName (String name) {
	    	if (name.substring(0, 2).equals("A.")) {
	    		return Type.AUX;
	    	}
	    	else if (name.substring(0, 2).equals("M.")) {
	    		return Type.CALIBPROD;
	    	}
	    	else if (name.substring(0, 2).equals("S.")) {
	    		return Type.SCIENCEPROD;
	    	}
	    	else {
	    		return Type.RAW;
	    	}
	    }
	};
	
	private Integer				d_packageId = null;
	private Timestamp			d_ingestionDate = null; 
	private Timestamp			d_acquisitionDate = null;
	private	String				d_filePath = null;
	private	String				d_fileName = null;
	private String				d_fileId = null;
	private Type				d_fileType = null;
	private Date				d_keyRepIngestionDate;
	private Date				d_keyRepLastModificationDate;
	private Integer				d_keyRepQualityFlag;
		
	/**
	 * Default constructor.
	 */
	public PackageFile () {
		
	}
	
	/**
	 * Tests if this PackageFile is equal to the object specified, 
	 * based on the tuple (FILEPATH, FILENAME)
	 * @param other a given instance of PackageFile which has to be compared with this instance
	 * @return true if this is equal to the other, false otherwise
	 */
	@Override
	public boolean equals (Object other) {
	    // First step: testing whether the argument to equals
	    // is indeed a reference to this object:	    
	    if (this == other) return true;
	    // Cast to access the fields of other:
	    PackageFile thisFile = this;
	    PackageFile otherFile = (PackageFile) other;
	    if (thisFile.getFilePath().equals(otherFile.getFilePath()) &&
	        thisFile.getFileName().equals(otherFile.getFileName())) {
	    	return true;
	    }
	    else return false;
	}

	/**
	 * Get package ID.
	 * @return package ID
	 */
	public Integer getPackageId() {
		return d_packageId;
	}
	
	/**
	 * Set package ID.
	 * @param id package ID
	 */
	public void setPackageId(Integer id) {
		d_packageId = id;
	}
	
	/**
	 * 
	 * @return ingestion timestamp as {@link Timestamp} 
	 */
	public Timestamp getIngestionDate () {
		return d_ingestionDate;
	}
	
	/**
	 * Set ingestion date as {@link Timestamp}
	 * @param date ingestion date
	 */
	public void setIngestionDate (Timestamp date) {
		d_ingestionDate = date;
	}
	
	/**
	 * @return file name
	 */
	public String getFileName () {
		return d_fileName;
	}
	
	/**
	 * Set file name.
	 * @param name file name
	 */
	public void setFileName (String name) {
		d_fileName = name;
	}
	
	/**
	 * Get file ID.
	 * @return file ID
	 */
	public String getFileId () {
		return d_fileId;
	}
	
	/**
	 * Set file ID.
	 * @param id file ID
	 */
	public void setFileId (String id) {
		d_fileId = id;
	}
	
	/**
	 * 
	 * @return file path
	 */
	public String getFilePath () {
		return d_filePath;
	}
	
	/**
	 * Set file path.
	 * @param path file path
	 */
	public void setFilePath (String path) {
		d_filePath = path;
	}
	
	/**
	 * 
	 * @return file type.
	 */
	public Type getFileType () {
		return d_fileType;
	}
	
	/**
	 * Set file type.
	 * @param type file type {@link PackageFile.Type} 
	 */
	public void setFileType (Type type) {
		d_fileType = type;
	}

	/**
	 * 
	 * @return files acquisition date
	 */
	public Timestamp getAcquisitionDate() {
		return d_acquisitionDate;
	}

	/**
	 * Set acquisition date.
	 * @param date acquisition date as Timestamp
	 */
	public void setAcquisitionDate(Timestamp date) {
		d_acquisitionDate = date;
	}

	/**
	 * Get ingestion date into the key repository.
	 * 
	 * @return ingestion date
	 */
	public Date getKeyRepIngestionDate() {
		return d_keyRepIngestionDate;
	}

	/**
	 * Set ingestion date into the key repository. 
	 * 
	 * @param keyRepIngestionDate ingestion date
	 */
	public void setKeyRepIngestionDate(Date keyRepIngestionDate) {
		this.d_keyRepIngestionDate = keyRepIngestionDate;
	}

	/**
	 * Get last modification date from the key repository.
	 * 
	 * @return last modification date
	 */
	public Date getKeyRepLastModificationDate() {
		return d_keyRepLastModificationDate;
	}

	/**
	 * Set last modification date from the key repository.
	 * 
	 * @param keyRepLastModificationDate last modification date
	 */
	public void setKeyRepLastModificationDate(Date keyRepLastModificationDate) {
		this.d_keyRepLastModificationDate = keyRepLastModificationDate;
	}

	/**
	 * Get Key Repository file quality flag.
	 * 
	 * @return quality flag
	 */
	public Integer getKeyRepQualityFlag() {
		return d_keyRepQualityFlag;
	}

	/**
	 * Set Key Repository file quality flag.
	 * 
	 * @param keyRepQualityFlag file quality flag
	 */
	public void setKeyRepQualityFlag(Integer keyRepQualityFlag) {
		this.d_keyRepQualityFlag = keyRepQualityFlag;
	}
}
