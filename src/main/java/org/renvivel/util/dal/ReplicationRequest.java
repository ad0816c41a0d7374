package org.renvivel.util.dal;

import java.sql.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a single replication request (row) on corresponding table.
 * 
 */
public class ReplicationRequest {
    
    public enum Status {
        
        SCHEDULED(0),
        PENDING(1),          
        REQUESTED(2),
        READY(3),              
        REPLICATING(4),         
        REPLICATED(5),         
        REPORTED(6), 
        ERROR(-1);         
        
        private static final Map<Integer,Status> lookup  = new HashMap<Integer,Status>();
        static {
             for(Status s : EnumSet.allOf(Status.class))
                  lookup.put(s.getCode(), s);
        }
        private int code;
        
        private Status(int code) {
             this.code = code;
        }
        
        public int getCode() { return code; }
        
        public static Status get(int code) { 
             return lookup.get(code); 
        }
    }
    
    private String d_fileId = null;		  
    private Integer d_fileVersion = null;	  
    private String d_diskId = null;		  
    private String d_submitterId = null;		  
    private Date d_submissionTime = null;      
    private Integer d_priority = null;
    private Integer d_statusId = null;	
    private Date d_lastUpdateTime = null;
    private String d_message = null;

    /**
     * Gets file_id attribute.
     * @return String file_id attribute.
     */
    public String getFileId() {
        return d_fileId;
    }

    /**
     * Sets the file_id attribute.
     * @param id String file_id attribute.
     */
    public void setFileId(String id) {
        this.d_fileId = id;
    }
    
    /**
     * Gets file_version attribute.
     * @return Integer file_version attribute.
     */
    public Integer getFileVersion() {
        return d_fileVersion;
    }

    /**
     * Sets the file_version attribute.
     * @param version Integer file_version attribute.
     */
    public void setFileVersion(Integer version) {
        this.d_fileVersion = version;
    }
    
    /**
     * Gets disk_id attribute.
     * @return String disk_id attribute.
     */
    public String getDiskId() {
        return d_diskId;
    }

    /**
     * Sets the disk_id attribute.
     * @param id String disk_id attribute.
     */
    public void setDiskId(String id) {
        this.d_diskId = id;
    }
    
    /**
     * Gets submitter_id attribute.
     * @return String submitter_id attribute.
     */
    public String getSubmitterId() {
        return d_submitterId;
    }

    /**
     * Sets the submitter_id attribute.
     * @param id String submitter_id attribute.
     */
    public void setSubmitterId(String id) {
        this.d_submitterId = id;
    }    
    
    /**
     * Gets submission_time attribute.
     * @return java.sql.Date object with submission_time attribute.
     */
    public Date getSubmissionTime() {
        return d_submissionTime;
    }

    /**
     * Sets the submission_time attribute.
     * @param time java.sql.Date object with submission_time attribute.
     */
    public void setSubmissionTime(Date time) {
        this.d_submissionTime = time;
    }    
    
	public Integer getPriority() {
		return d_priority;
	}

	public void setPriority(Integer d_priority) {
		this.d_priority = d_priority;
	}    
    /**
     * Gets status_id attribute.
     * @return Status status_id attribute, or null if not set.
     */
	public ReplicationRequest.Status getStatusId() {
        return d_statusId == null ? null : Status.get(d_statusId);
    }

    /**
     * Sets the status_id attribute.
     * @param status Status status_id attribute.
     */
    public void setStatusId(ReplicationRequest.Status status) {
        this.d_statusId = status.getCode();
    }
    
    /**
     * Gets last_update_time attribute.
     * @return java.sql.Date object with last_update_time attribute.
     */
    public Date getLastUpdateTime() {
        return d_lastUpdateTime;
    }

    /**
     * Sets the last_update_time attribute.
     * @param updateTime java.sql.Date object with last_update_time attribute.
     */
    public void setLastUpdateTime(Date updateTime) {
        this.d_lastUpdateTime = updateTime;
    }     

    /**
     * Gets message attribute.
     * @return String message attribute.
     */
    public String getMessage() {
        return d_message;
    }

    /**
     * Sets the message attribute.
     * @param d_message String message attribute.
     */
	public void setMessage(String d_message) {
		this.d_message = d_message;
	}    
    
    /**
     * Utility method for validating mandatory fields.
     * 
     * @param disk ReplicationRequest to validate.
     * @throws DAOException if mandatory properties are null.
     */
    public static void validate(ReplicationRequest disk) throws DAOException {
        String fields = "";
        if (disk.getFileId() == null) {
            fields += ", file_id";
        }
        if (disk.getSubmitterId() == null) {
            fields += ", submitter_id";
        }
        if (fields.length() > 0) {
            throw new DAOException("Mandatory field(s) " + fields.substring(2) + " missing");
        }
    }    

    /**
     * Returns a textual representation of ReplicationRequest instance.
     * 
     * @return a textual representation of ReplicationRequest instance.
     */
    @Override
    public String toString() {
        String res = "ReplicationRequest instance";
        res += "\n\tfile_id "+ d_fileId;
        res += "\n\tfile_version "+ d_fileVersion;
        res += "\n\tdisk_id "+ d_diskId;        
        res += "\n\tsubmitter_id "+ d_submitterId;
        res += "\n\tsubmission_time "+ d_submissionTime;        
        res += "\n\tpriority "+ d_priority;
        res += "\n\tstatus_id "+ d_statusId;        
        res += "\n\tlast_update_time "+ d_lastUpdateTime;
        res += "\n\tmessage "+ d_message;        
        return res;
    }
}
