package org.renvivel.util.dal;

/** This class represents a package record
 */
public class PackageInfo {

    public enum Status{
        OPEN,
        CLOSE
    }

    private Integer d_packageId = null;
    private String d_runId = null;
    private String d_instrument = null;
    private String d_assocData = null;
    private Status d_status = null;

    /** Get the Package ID
     * @return Package id
     */
    public Integer getPackageId() {
        return d_packageId;
    }

    /** Set the Package ID
     * @param id package id
     */
    public void setPackageId(Integer id) {
        d_packageId = id;
    }

    /** Get the runID
     * @return run id
     */
    public String getRunId() {
        return d_runId;
    }

    /** Set the run ID
     * @param id run ID
     */
    public void setRunId(String id) {
        d_runId = id;
    }

    /** Get Instrument
     * @return the instrument
     */
    public String getInstrument() {
        return d_instrument;
    }

    /** Set the instrument
     * @param d_instrument Instrument name
     */
    public void setInstrument(String d_instrument) {
        this.d_instrument = d_instrument;
    }

    /** Get the associated data
     * @return associated data
     */
    public String getAssocData() {
        return d_assocData;
    }

    /** Set the associated data
     * @param data associated data
     */
    public void setAssocData(String data) {
        d_assocData = data;
    }

    /** Get the status of the package
     * @return package status
     */
    public Status getStatus() {
        return d_status;
    }

    /** Set the status of the package
     * @param d_status package status
     */
    public void setStatus(Status d_status) {
        this.d_status = d_status;
    }
}
