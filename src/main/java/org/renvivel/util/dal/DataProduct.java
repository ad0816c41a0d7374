package org.renvivel.util.dal;

public class DataProduct{

    private String d_dpId = null;
    private String d_cdbFile = null;

    /**
     * Returns the data products ID.
     *
     * @return String containing the data product ID
     */
    public String getDpId () 
    {
        return d_dpId;
    }

    /**
     * Sets the data product ID.
     */
    public void setDpId (String id) 
    {
        d_dpId = id;
    }

    /**
     * Returns the path of the CDB file.
     *
     * @return String containing the CDB file path
     */
    public String getCdbFile () 
    {
        return d_cdbFile;
    }

    
    /**
     * Sets the CDB file path.
     */
    public void setCdbFile (String file) 
    {
        d_cdbFile = file;
    }

    
    
}
