/*
 * Keeps NGAS disk records in an XML file. The constructor parses every Disk element into an
 * in-memory list of NgasDisk objects, and the queries scan that list. Each successful save, update
 * or delete first changes the list and then rewrites the whole file from it under a Disks root.
 * The list and the DOM document are state shared between parsing and writing. Parsing accepts any
 * number of Disk elements, but save refuses to add a disk once the list holds one. refreshView
 * re-reads the file to pick up edits made elsewhere.
 */
package org.renvivel.util.dal;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class NgasDiskDAOXML implements NgasDiskDAO {
    
    /**
     * Used only by saveToFile to log write failures before rethrowing them.
     */
    final static Logger logger = Logger.getLogger(NgasDiskDAOXML.class); //$NON-NLS-1$

    /**
     * Holds whichever document was built last: the parsed file after parseDocument, or the freshly
     * built tree after saveToFile. createDiskElement creates its nodes from it.
     */
    private Document d_document;
    private String d_filename;
    
    /**
     * Java object representing the ngas disks xml file. Using this as a local view
     * can improve performances. The method refreshView() can be called to account for external
     * changes to the file.
     */
    private List<NgasDisk> d_disks = new ArrayList<NgasDisk>();
    
    /**
     * Parses before storing the filename, so a missing or malformed file makes the constructor
     * throw DAOException.
     */
    public NgasDiskDAOXML(String filename) throws DAOException {
        parseDocument(filename);
        d_filename = filename;
    }

    /**
     * Refresh the local view of the xml file. The view is a local copy of the
     * xml file that is used to speed up queries to the file. The local view is
     * updated with every change to the file by using save, delete or update.
     * However if the file is modified from another process or one needs
     * to make sure that the underlying file has not changed, this method
     * can be called.
     */
    public void refreshView() throws DAOException {
        // The list is cleared only after the XML parses. A file that cannot be parsed leaves the
        // old view intact, but a bad Disk element found later leaves the list partly rebuilt.
        parseDocument(d_filename);
    }
    
    /**
     * Returns the internal list itself, not a copy. Later writes or refreshes change what the
     * caller holds, and changes the caller makes reach the file only on the next write.
     */
    public List<NgasDisk> findAll() throws DAOException {
        return d_disks;
    }

    /**
     * Linear scan that returns a new list, empty when nothing matches. It can hold several disks
     * if the parsed file repeated a disk_id. A null id matches nothing, because equals(null) is
     * false.
     */
    public List<NgasDisk> findByDiskId(String id) throws DAOException {
        List<NgasDisk> temp = new ArrayList<NgasDisk>();
        for (NgasDisk d: d_disks) {
            if (d.getDiskId().equals(id)) {
                temp.add(d);
            }
        }
        return temp;
    }
    
    /**
     * Same scan as findByDiskId, but it compares logical names.
     */
    public List<NgasDisk> findByLogicalName(String name) throws DAOException {
        List<NgasDisk> temp = new ArrayList<NgasDisk>();
        for (NgasDisk d: d_disks) {
            if (d.getLogicalName().equals(name)) {
                temp.add(d);
            }
        }
        return temp;
    }

    public List<NgasFile> findFilesByDiskId(String id) throws DAOException {
        throw new DAOException("Method not implemented in this DAO");
    }
    
    public NgasDisk findLastEntry() throws DAOException {
        throw new DAOException("Method not implemented in this DAO");
    }
    
    public void save(NgasDisk entry) throws DAOException {
        // The duplicate check runs first, so re-saving the one stored disk reports "already in the
        // file" rather than "at most one". For example, with disk A stored, save(A) gives the
        // first message and save(B) gives the second.
        if (findByDiskId(entry.getDiskId()).size() != 0) {
            throw new DAOException("disk_id " + entry.getDiskId() + " is already in the file");            
        }
        if (d_disks.size() != 0) {
            throw new DAOException("file already contains an entry, there can be at most one");            
        }
        // The list is changed before writing, so if saveToFile throws, the entry stays in memory
        // but is missing from the file.
        d_disks.add(entry);
        saveToFile();
    }
    
    /**
     * Delegates to save, so it also throws when the id already exists instead of skipping quietly.
     */
    public void saveIfNotFound(NgasDisk entry) throws DAOException {
        // same as save in this implementation
        save(entry);
    }
    
    public void update(NgasDisk entry) throws DAOException {
        List<NgasDisk> temp = findByDiskId(entry.getDiskId());
        // Requires exactly one match. Both zero matches and duplicate ids end up in the "not in
        // the file" exception.
        if (temp.size() == 1) {
            // Swaps the stored object for the caller's entry at the found position, so the list
            // then holds the caller's object. indexOf locates that position through
            // NgasDisk.equals.
            d_disks.set(d_disks.indexOf(temp.get(0)), entry);
            saveToFile();
        }
        else {
            throw new DAOException("disk_id " + entry.getDiskId() + " is not in the file");            
        }
    }
    
    public void delete(NgasDisk entry) throws DAOException {
        if (findByDiskId(entry.getDiskId()).size() == 1) {
            // The id check only decides whether to go on. List.remove then drops the first element
            // that NgasDisk.equals finds equal to entry, and the file is rewritten either way.
            d_disks.remove(entry);
            saveToFile();
        }
        else {
            throw new DAOException("disk_id " + entry.getDiskId() + " is not in the file");            
        }
    }
    
    private void parseDocument(String filename) throws DAOException {

        // Get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);

            // using JAXP to get a parser instance
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Parses from the given path or URI string. Any failure here, including a parser that
            // does not support one of the features set above, ends in the catch below.
            d_document = db.parse(filename);

            Element docEle = d_document.getDocumentElement();

            // getElementsByTagName searches the whole subtree, so Disk elements at any depth are
            // read, in document order.
            NodeList nl = docEle.getElementsByTagName("Disk"); //$NON-NLS-1$
            
            d_disks.clear();
            
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {

                    Element el = (Element) nl.item(i);
                    NgasDisk disk = getNgasDisk(el);
                    d_disks.add(disk);

                }
            }

        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack trace are dropped.
            throw new DAOException(e.getMessage());
        }
    }

    /**
     * A missing disk_id is fatal. Every other field is optional: a missing or unparsable value is
     * skipped silently, and that field keeps whatever value NgasDisk starts with.
     */
    private NgasDisk getNgasDisk(Element el) throws DAOException {
        NgasDisk disk = new NgasDisk();
        disk.setDiskId(getTextValue(el, "disk_id"));
        if (disk.getDiskId() == null) throw new DAOException("missing disk_id");
        disk.setArchive(getTextValue(el, "archive"));
        try {
            // Date.valueOf needs the yyyy-[m]m-[d]d form. An absent tag gives null, which throws
            // and is swallowed like a bad format.
            disk.setInstallationDate(Date.valueOf(getTextValue(el, "installation_date")));
        }
        catch (Exception e) {}
        disk.setType(getTextValue(el, "type"));
        disk.setManufacturer(getTextValue(el, "manufacturer"));
        disk.setLogicalName(getTextValue(el, "logical_name"));
        disk.setHostId(getTextValue(el, "host_id"));
        disk.setSlotId(getTextValue(el, "slot_id"));
        try {
            disk.setMounted(Short.parseShort(getTextValue(el, "mounted")));
        }
        catch (Exception e) {}
        disk.setMountPoint(getTextValue(el, "mount_point"));
        try {
            disk.setNumberOfFiles(Integer.parseInt(getTextValue(el, "number_of_files")));
        }
        catch (Exception e) {}
        try {
            disk.setAvailableMb(Integer.parseInt(getTextValue(el, "available_mb")));
        }
        catch (Exception e) {}
        try {
            // The value passes through double, so "12345" is stored as 12345.0 and written back as
            // "12345.0". Integers above 2^53 can lose precision.
            disk.setBytesStored(BigDecimal.valueOf(Double.valueOf(getTextValue(el, "bytes_stored"))));
        }
        catch (Exception e) {}
        try {
            disk.setCompleted(Short.parseShort(getTextValue(el, "completed")));
        }
        catch (Exception e) {}
        try {
            disk.setCompletionDate(Date.valueOf(getTextValue(el, "completion_date")));
        }
        catch (Exception e) {}
        disk.setChecksum(getTextValue(el, "checksum"));
        try {
            disk.setTotalDiskWriteTime(Float.parseFloat(getTextValue(el, "total_disk_write_time")));
        }
        catch (Exception e) {}
        try {
            disk.setLastCheck(Date.valueOf(getTextValue(el, "last_check")));
        }
        catch (Exception e) {}
        disk.setLastHostId(getTextValue(el, "last_host_id"));
        
        // Runs after all fields are set. Any exception it throws aborts the whole parse through
        // parseDocument's catch.
        NgasDisk.validate(disk);
        
        return disk;
    }
    
    /**
     * Returns null when the tag is absent or empty (no child, so the NullPointerException is
     * swallowed), or when its first child is not text.
     */
    private String getTextValue(Element ele, String tagName) {
        String textVal = null;
        try {
            // Searches all descendants and takes the first match, so a same-named tag nested
            // deeper inside the Disk would also be found.
            NodeList nl = ele.getElementsByTagName(tagName);
            if (nl != null && nl.getLength() > 0) {
                Element el = (Element) nl.item(0);
                // Reads only the first child node, so text split across several nodes, such as
                // text followed by CDATA, is cut short. Surrounding whitespace is kept: "<disk_id>
                // A </disk_id>" yields " A ".
                textVal = el.getFirstChild().getNodeValue();
            }
        }
        catch (Exception e) {}
        return textVal;
    }
    
    private void saveToFile() throws DAOException {
        
        // Get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            // using JAXP to get a parser instance
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Builds a new tree from the list instead of editing the parsed one. d_document must
            // point to it before createDiskElement runs, because nodes owned by another document
            // cannot be appended here.
            d_document = db.newDocument();
            Element rootEle = d_document.createElement("Disks"); //$NON-NLS-1$
            d_document.appendChild(rootEle);
            

            for (NgasDisk disk: d_disks) {
                Element diskEle = createDiskElement(disk);
                rootEle.appendChild(diskEle);
            }
            
        
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();

            // DOM Level 3 Load and Save supplies the serializer. Pretty-printing is what puts each
            // field element on its own line.
            DOMImplementationLS domImplLS = (DOMImplementationLS)registry.getDOMImplementation("LS");  //$NON-NLS-1$
            
            LSSerializer ser = domImplLS.createLSSerializer();
            
            DOMConfiguration config = ser.getDomConfig();
            config.setParameter("format-pretty-print", Boolean.TRUE); //$NON-NLS-1$
     
            LSOutput out = domImplLS.createLSOutput();
            // FileWriter truncates the file only at this point, after the tree is built. A failure
            // during the write itself can still leave a partial file, and the text goes out in the
            // platform default charset.
            try (FileWriter fileOut = new FileWriter(d_filename)) {
                out.setCharacterStream(fileOut);
            
                ser.write(d_document, out);
            }
        

        } catch (Exception e) {
            logger.error("Error writing archive to disk: " + e.getMessage()); //$NON-NLS-1$
            throw new DAOException("Error writing archive to disk: " + e.getMessage()); //$NON-NLS-1$
        }        
        
    }
        
    /**
     * Fields that are null are left out, which matches how getNgasDisk treats absent tags.
     * Elements are always written in this fixed order.
     */
    private Element createDiskElement(NgasDisk disk) {
        Element diskEle = d_document.createElement("Disk"); //$NON-NLS-1$
        
        if (disk.getDiskId() != null) {
            Element el = d_document.createElement("disk_id");
            Text text = d_document.createTextNode(disk.getDiskId());
            el.appendChild(text);
            diskEle.appendChild(el);            
        }
        if (disk.getArchive() != null) {
            Element el = d_document.createElement("archive");
            Text text = d_document.createTextNode(disk.getArchive());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        // Date.toString gives yyyy-mm-dd, the form Date.valueOf reads back when the file is
        // parsed.
        if (disk.getInstallationDate() != null) {
            Element el = d_document.createElement("installation_date");
            Text text = d_document.createTextNode(disk.getInstallationDate().toString());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getType() != null) {
            Element el = d_document.createElement("type");
            Text text = d_document.createTextNode(disk.getType());
            el.appendChild(text);
            diskEle.appendChild(el);
        } 
        if (disk.getManufacturer() != null) {
            Element el = d_document.createElement("manufacturer");
            Text text = d_document.createTextNode(disk.getManufacturer());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getLogicalName() != null) {
            Element el = d_document.createElement("logical_name");
            Text text = d_document.createTextNode(disk.getLogicalName());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getHostId() != null) {
            Element el = d_document.createElement("host_id");
            Text text = d_document.createTextNode(disk.getHostId());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getSlotId() != null) {
            Element el = d_document.createElement("slot_id");
            Text text = d_document.createTextNode(disk.getSlotId());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getMounted() != null) {
            Element el = d_document.createElement("mounted");
            Text text = d_document.createTextNode(Short.toString(disk.getMounted()));
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getMountPoint() != null) {
            Element el = d_document.createElement("mount_point");
            Text text = d_document.createTextNode(disk.getMountPoint());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getNumberOfFiles() != null) {
            Element el = d_document.createElement("number_of_files");
            Text text = d_document.createTextNode(Integer.toString(disk.getNumberOfFiles()));
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getAvailableMb() != null) {
            Element el = d_document.createElement("available_mb");
            Text text = d_document.createTextNode(Integer.toString(disk.getAvailableMb()));
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getBytesStored() != null) {
            Element el = d_document.createElement("bytes_stored");
            Text text = d_document.createTextNode(disk.getBytesStored().toString());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getCompleted() != null) {
            Element el = d_document.createElement("completed");
            Text text = d_document.createTextNode(Short.toString(disk.getCompleted()));
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getCompletionDate() != null) {
            Element el = d_document.createElement("completion_date");
            Text text = d_document.createTextNode(disk.getCompletionDate().toString());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getChecksum() != null) {
            Element el = d_document.createElement("checksum");
            Text text = d_document.createTextNode(disk.getChecksum());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        // Float.toString gives forms such as "1.5" or "1.0E10", and both parse back with
        // Float.parseFloat.
        if (disk.getTotalDiskWriteTime() != null) {
            Element el = d_document.createElement("total_disk_write_time");
            Text text = d_document.createTextNode(Float.toString(disk.getTotalDiskWriteTime()));
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getLastCheck() != null) {
            Element el = d_document.createElement("last_check");
            Text text = d_document.createTextNode(disk.getLastCheck().toString());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        if (disk.getLastHostId() != null) {
            Element el = d_document.createElement("last_host_id");
            Text text = d_document.createTextNode(disk.getLastHostId());
            el.appendChild(text);
            diskEle.appendChild(el);
        }
        return diskEle;
    }
    
    /**
     * Overwrites the file with an empty Disks root, which the constructor parses into an empty
     * list.
     */
    public static void initFile(String filename) throws IOException {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
            out.write("<?xml version=\"1.0\"?>\n"); //$NON-NLS-1$
            out.write("<Disks>\n"); //$NON-NLS-1$
            out.write("</Disks>"); //$NON-NLS-1$
        }
    }
    
    /**
     * Small command-line run that configures log4j for console output and then opens the file at
     * the fixed path.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        try {
            NgasDiskDAO dao = new NgasDiskDAOXML("/disk.info"); //$NON-NLS-1$
            // Calling update inside this loop is allowed because update only uses List.set. That
            // is not a structural change, so the iterator does not fail.
            for (NgasDisk d: dao.findAll()) {
                try {
                    NgasDisk.validate(d);
                    System.out.println(d.toString());
                    // Each successful update rewrites the whole file, once per disk.
                    d.setNumberOfFiles(10);
                    dao.update(d);
                }
                catch (DAOException e) {
                    System.out.println(e.getMessage());
                }
            }
            
            NgasDisk d = new NgasDisk();
            d.setDiskId("2HA1WSKA"); //$NON-NLS-1$
            // A new disk carrying only an id goes through update, so it succeeds only if the view
            // holds exactly one disk with that id. Otherwise the exception message is printed by
            // the catch below.
            dao.update(d);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }
}
