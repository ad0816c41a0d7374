package org.renvivel.util.dal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Package representation 
 *
 */
public class Package {
	
	/**
	 * Package views. 
	 */
	public static enum ViewMode {
		STANDARD,
		QC, 
		FINAL,
		FILEIDS
	};

	private PackageInfo						d_info = null;
	private List<PackageReport>				d_reports = null;
	private List<PackageFile> 				d_files = null;
	private Map<String, List<String>>		d_auxFiles = null;
	
	/**
	 * Default constructor. 
	 */
	public Package () {
	
	}
	
	/**
	 * 
	 * @return Package general info
	 */
	public PackageInfo getInfo() {
		return d_info;
	}

	/**
	 * Set package's general info.
	 * @param info package info object
	 */
	public void setInfo(PackageInfo info) {
		d_info = info;
	}

	/**
	 * 
	 * @return List of package files
	 */
	public List<PackageFile> getFiles() {
		return d_files;
	}

	/**
	 * Set package files 
	 * @param files list of package files
	 */
	public void setFiles(List<PackageFile> files) {
		d_files = files;
	}

	/**
	 * Get auxiliary files for every input file
	 * @return auxiliary files as a map: inputFileId => List [AuxFiles] 
	 */
	public Map<String, List<String>> getAuxFiles() {
		return d_auxFiles;
	}
	
	/**
	 * Set auxiliary files for every input file
	 * @param files map of auxiliary files of type: inputFileId => List [AuxFiles] 
	 */
	public void setAuxFiles(Map<String, List<String>> files) {
		d_auxFiles = files;
	}

	/**
	 * 
	 * @return tracking and log files 
	 */
	public List<PackageReport> getReports() {
		return d_reports;
	}

	/**
	 * Set tracking and log files
	 * @param reports list of {@link PackageReport}
	 */
	public void setReports(List<PackageReport> reports) {
		d_reports = reports;
	}
	
	/**
	 * Get a text representation of the package
	 * @param mode {@link Package.ViewMode}
	 * @return package
	 */
	public String toString (ViewMode mode) {
		String res = "";
		
		if (mode == ViewMode.FILEIDS) {
			res = toFileIds ();
		}
		else if (mode == ViewMode.FINAL) {
			res = toFinalNames();
		}
		else if (mode == ViewMode.QC) {
			res = toQCNames ();
		}
		else if (mode == ViewMode.STANDARD) {
			res = toStandardView ();
		}
		else {
			res = "Unrecognized mode " + mode.toString();
		}
		return res;
	}
	
	@Override
	public String toString() {
		return toStandardView();
	}
	
	public String toStandardView () {
		String res = header ();
		List<String> lines = new ArrayList<String>();
		for (PackageFile file: d_files) {
			String tmp = "";
			if (file.getFileType () == PackageFile.Type.AUX) {
				tmp += file.getFilePath () + System.getProperty("file.separator") + file.getFileName() + " [" + file.getFileId() + "]" + "\n";
				for (String auxFile: d_auxFiles.get(file.getFileId())) { 
					tmp += file.getFilePath().replaceAll(".", " ") + "-" + auxFile + "\n";
				}
			}
			else {
				tmp += file.getFilePath () + System.getProperty("file.separator") + file.getFileName() + " [" + file.getFileId() + "]" + "\n";
			}
			lines.add (tmp);
		}
		// append reports
		for (PackageReport rep: getActiveReports (true)) {
			lines.add (rep.getFileUrl() + "\n");
		}
		// sort list of files based on the QC filepath
		Collections.sort (lines);
		for (String line: lines) {
			res += line;
		}
		return res;
	}
	
	/**
	 * Get package members using QC names.
	 * @return package content as a string 
	 */
	public String toQCNames () {
		String res = header ();
		List<String> lines = new ArrayList<String>();
		for (PackageFile file: d_files) {
			lines.add (file.getFilePath () + System.getProperty("file.separator") + file.getFileName() + "\n");
		}

		// append reports
		for (PackageReport rep: getActiveReports (true)) {
			lines.add (rep.getFileUrl() + "\n");
		}
		
		// sort list of files based on the QC filepath
		Collections.sort (lines);
		for (String line: lines) {
			res += line;
		}		
		return res;
	}

	/**
	 * Get package members using final names (auxiliary files listed by their own names).
	 * @return package content as a string 
	 */
	public String toFinalNames () {
		String res = header ();
		List<String> lines = new ArrayList<String>();
		for (PackageFile file: d_files) {
			if (file.getFileType () == PackageFile.Type.AUX) {
				for (String auxFile: d_auxFiles.get(file.getFileId())) { 
					lines.add (file.getFilePath () + System.getProperty("file.separator") + auxFile + "\n");
				}
			}
			else {
				lines.add (file.getFilePath () + System.getProperty("file.separator") + file.getFileName() + "\n");
			}
		}

		// append reports
		for (PackageReport rep: getActiveReports (true)) {
			lines.add (rep.getFileUrl() + "\n");
		}
		
		// sort list of files based on the QC filepath
		Collections.sort (lines);
		for (String line: lines) {
			res += line;
		}		
		return res;
	}
	
	public String toFileIds () {
		String res = header ();
		List<String> lines = new ArrayList<String>();
		for (PackageFile file: d_files) {
			lines.add (file.getFileId () + "\n");
		}
		Collections.sort (lines);
		for (String line: lines) {
			res += line;
		}
		return res;
	}
	
	private String header () {
		String res = "\n" + "Package ID: " + d_info.getPackageId() + "\n";
		res += "Run ID: " + d_info.getRunId() + "\n";
		res += "Instrument: " + d_info.getInstrument() + "\n";
		res += "----------------------------------------------\n";
		res += "Contents:\n\n"; 
		return res;
	}
	
	/**
	 * Get active reports based on the nightly directory list.
	 * @param includePreservedDirectories if true, then include reports from preserved directories 
	 * @return list of reports to preserve
	 */
	public List<PackageReport> getActiveReports (boolean includePreservedDirectories) {
		
		List<PackageReport> res = new ArrayList<PackageReport>();
	
		// prepare nightly directory info
		Set<String> directories = new HashSet<String>();
		
		for (PackageFile file: d_files) {
			directories.add (file.getFilePath ());
		}

		// reports in the top-level directory are also kept
		if (includePreservedDirectories) {
			directories.add (".");
		}
		
		for (PackageReport report: d_reports) {
			String url = report.getFileUrl();
			String baseDir = ".";
			int idx = url.lastIndexOf("/");
			if (idx != -1) {
				baseDir = url.substring(0, url.lastIndexOf("/"));				
			}
			if (includePreservedDirectories) {
				if (directories.contains (baseDir) || baseDir.contains("GEN_INFO")) {
					res.add (report);
				}
			}
			else {
				if (directories.contains (baseDir)) {
					res.add (report);
				}				
			}
		}
		
		return res;
	}
	
	
	
	/**
	 * 
	 * @return list of file ids
	 */
	public List<String> getFileIds () {
		List<String> res = new ArrayList<String>();
		for (PackageFile file: d_files) {
			res.add (file.getFileId());
		}
		return res;
	}
}
