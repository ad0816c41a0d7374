/*
 * Mutable holder for a file's id, version and ingestion date, all starting null and filled one at
 * a time through setters. isValid tells whether every field has been set, and toString renders the
 * three values as one line.
 */
package org.renvivel.util.dal;

import java.sql.Date;

public class NgasFileSafe {
    
    private String fileId = null;
    private Integer fileVersion = null;
    private Date ingestionDate = null;

    public NgasFileSafe(){}
    
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Date getIngestionDate() {
        return ingestionDate;
    }

    public void setIngestionDate(Date ingestionDate) {
        this.ingestionDate = ingestionDate;
    }

    public Integer getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(Integer fileVersion) {
        this.fileVersion = fileVersion;
    }

    @Override
    public String toString(){
        // Unset fields print as "null", since StringBuilder appends null references that way.
        return new StringBuilder("FileId = ")
        .append(getFileId())
        .append(", ")
        .append("IngestionDate = ")
        .append(getIngestionDate())
        .append(", ")
        .append("FileVersion = ")
        .append(getFileVersion())
        .toString();
    }

    /**
     * True only when all three fields are non-null; the values themselves aren't checked, so an
     * empty id or version 0 still passes.
     */
    public boolean isValid(){
        if(getFileId()==null || getIngestionDate()==null || getFileVersion()==null){
           return false;
        }else{
            return true;
        }
    }
}
