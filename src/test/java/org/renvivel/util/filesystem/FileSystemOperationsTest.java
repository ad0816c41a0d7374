/*
 * Tests the filesystem helpers on a temporary folder tree. It covers selection models that list
 * either a folder's direct entries or every file beneath a root, writing and appending, filtered
 * listing, moves, deletes, and checks that required directories exist or get created. Most helpers
 * report failure by returning false, while moving into a path that is a plain file throws
 * IllegalArgumentException.
 */
package org.renvivel.util.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemOperationsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selectionModelsListAFoldersEntriesAndAllFilesBelowARoot() throws Exception {
		File a = tmp.newFolder("a");
		File b = tmp.newFolder("a", "b");
		File f1 = new File(a, "f1.txt");
		File f2 = new File(b, "f2.txt");
		f1.createNewFile();
		f2.createNewFile();

		// The direct listing of a holds f1 and the subfolder b, but not f2 inside b.
		assertEquals(new HashSet<>(Arrays.asList(f1.getPath(), b.getPath())),
				new HashSet<Object>(new DirectoryFileSelectionModel(a.getPath()).getFileList()));
		// Folder a gives f1 and b, and folder b gives f2, so there are three entries in all.
		assertEquals(3, new DirectoryFileSelectionModel(new String[] {a.getPath(), b.getPath()}).getFileList().size());
		// The recursive model lists only files, as absolute paths, and leaves out folder b.
		assertEquals(new HashSet<>(Arrays.asList(f1.getAbsolutePath(), f2.getAbsolutePath())),
				new HashSet<Object>(new RecursiveFileSelectionModel(a.getPath()).getFileList()));
	}

	@Test
	public void filesAreListedWrittenMovedAndDeleted() throws Exception {
		File dir = tmp.newFolder("dir");
		File sof = new File(dir, "one.sof");
		assertTrue(FileSystemOperations.writeStringToFile("a", false, sof));
		// true appends, so the file ends up holding "a" followed by "b".
		assertTrue(FileSystemOperations.writeStringToFile("b", true, sof));
		assertEquals("ab", new String(Files.readAllBytes(sof.toPath())));
		new File(dir, "two.txt").createNewFile();
		Set<String> names = new HashSet<>();
		// Only names accepted by the .sof filter are added to the caller's set; two.txt is
		// skipped.
		assertTrue(FileSystemOperations.listFilenamesInDirectory(dir, new FileExtensionFilter(".sof"), names));
		assertEquals(new HashSet<>(Arrays.asList("one.sof")), names);

		File dest = tmp.newFolder("dest");
		assertTrue(FileSystemOperations.moveToDir(sof, dest));
		assertTrue(FileSystemOperations.isFile(new File(dest, "one.sof")));
		assertFalse(FileSystemOperations.exists(sof));
		// sof has already moved away, so moving it again must return false rather than throw.
		assertFalse("a missing source is not moved", FileSystemOperations.move(sof, new File(dest, "x")));
		List<File> files = new ArrayList<>(Arrays.asList(new File(dir, "two.txt")));
		assertTrue(FileSystemOperations.moveAllToDir(files, dest));
		// moveAllToDir removes each moved file from the list it was given.
		assertTrue(files.isEmpty());
		assertTrue(FileSystemOperations.move(new File(dest, "two.txt"), new File(dir, "three.txt")));
		assertTrue(FileSystemOperations.delete(new File(dir, "three.txt")));
		// Deleting a file that is already gone returns false.
		assertFalse(FileSystemOperations.delete(new File(dir, "three.txt")));
	}

	@Test
	public void requiredDirectoriesAreCheckedAndCreated() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		// With the flag false, a missing folder is only reported as absent and is not created.
		assertFalse(FileSystemOperations.requireDirectory(missing, false));
		assertTrue(FileSystemOperations.requireDirectory(missing, true));
		assertTrue(FileSystemOperations.isDirectory(missing));
		File file = tmp.newFile("plain");
		assertFalse("a file is not a folder", FileSystemOperations.requireDirectory(file, true));

		File created = new File(tmp.getRoot(), "created");
		// The call succeeds although the second folder never exists; the first folder is created
		// along the way.
		assertTrue(FileSystemOperations.checkForDirectories(new Directory[] {
			new Directory(created, "work", true, true), new Directory(new File(tmp.getRoot(), "optional"), null, false, false)}));
		assertTrue(created.isDirectory());
		// A plain file where a folder is expected fails the whole check.
		assertFalse(FileSystemOperations.checkForDirectories(new Directory[] {new Directory(file, "input", true, true)}));
	}

	@Test(expected = IllegalArgumentException.class)
	public void movingIntoAFileIsRefused() throws Exception {
		FileSystemOperations.moveToDir(tmp.newFile("src"), tmp.newFile("notADir"));
	}
}
