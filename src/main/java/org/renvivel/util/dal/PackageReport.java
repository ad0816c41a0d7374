package org.renvivel.util.dal;

/** This class holds the report blob of a package
 */
public class PackageReport {


    private Integer d_packageId = null;
    private String d_fileUrl = null;
    private byte[] d_report = null;

    /** Get the Package ID
     * @return Package id
     */
    public Integer getPackageId() {
        return d_packageId;
    }

    /** Sets the package id
     * @param id package id
     */
    public void setPackageId(Integer id) {
        d_packageId = id;
    }

    /** Get the file URL
     * @return file URL
     */
    public String getFileUrl() {
        return d_fileUrl;
    }

    /** Set the file URL
     * @param url file URL
     */
    public void setFileUrl(String url) {
        d_fileUrl = url;
    }

    /** Get report
     * @return report file content
     */
    public byte[] getReport() {
        return d_report;
    }

    /** Set the report file content
     * @param d_report report file content
     */
    public void setReport(byte[] d_report) {
        this.d_report = d_report;
    }
}
