package org.renvivel.util.dal;

/**

 A Data Access Object for the data_products table in OLAS.

 */

public interface DataProductsDAO {
	public String getCdbFile(String dpId) throws DAOException;
	public String getDpId(String origName) throws DAOException;
	public boolean findDpId(String dpId) throws DAOException;
}
