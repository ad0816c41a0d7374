package org.renvivel.util.dal;

/**
 * A DAO (Data Access Object) to deal with the metadata files table.
 */
public interface MdFileDAO {
	/**
	* delete the entries in the metadata files table for a given disk name and file id
	* @param diskname the name of the disk
	* @param fileId   the file id
	* @throws DAOException
	* @return int the number of rows deleted
	*/
	int deleteByDiskNameAndFileId(
		String diskname,
		String fileId) throws DAOException;
}
