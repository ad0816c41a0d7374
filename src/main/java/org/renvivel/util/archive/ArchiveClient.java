/*
 * Declares the client side of an archive: refreshing the list of archive nodes, fetching one or
 * many files by id either as local files or as a stream, and storing or restoring files. Each
 * overload family adds boolean flags in a fixed order, so shorter forms leave the remaining flags
 * to the implementation. Every operation reports failure as ArchiveException.
 */
package org.renvivel.util.archive;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface ArchiveClient {
	void refreshArchiveNodes() throws ArchiveException;
	File retrieve(String id) throws ArchiveException;
	File retrieve(String id, boolean uncompress) throws ArchiveException;
	File retrieve(String id, boolean uncompress, boolean hotfly) throws ArchiveException;
	File retrieve(String id, boolean uncompress, boolean hotfly, boolean addIrafKeywords) throws ArchiveException;
	/**
	 * Batch retrieval returns files in a map keyed by the requested ids.
	 */
	Map<String,File> retrieve(Set<String> ids) throws ArchiveException;
	Map<String,File> retrieve(Set<String> ids, boolean uncompress) throws ArchiveException;
	Map<String,File> retrieve(Set<String> ids, boolean uncompress, boolean hotfly) throws ArchiveException;
	Map<String,File> retrieve(Set<String> ids, boolean uncompress, boolean hotfly, boolean addIrafKeywords) throws ArchiveException;
	InputStream retrieveStream(String id) throws ArchiveException;
	InputStream retrieveStream(String id, boolean hotfly) throws ArchiveException;
	InputStream retrieveStream(String id, boolean hotfly, boolean addIrafKeywords) throws ArchiveException;
	void archive(File file) throws ArchiveException;
	void archive(File file, String mimetype) throws ArchiveException;
	void archive(File file, String mimetype, String fileid) throws ArchiveException;
	/**
	 * Restore names an explicit version number, which the archive methods never take.
	 */
	void restore(File file, String fileid, int version) throws ArchiveException;
}
