/*
 * Runs each data transfer command on real temporary files and checks exit code 0 along with its
 * effect: a copy into the folder of a file URL, checksum output, tar unpacking and shell
 * redirection. The $FILENAME, $DIR, $PACKAGE and $DBTABLE placeholders in each template are filled
 * from the constructor arguments.
 */
package org.renvivel.util.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File newFile(String name, String content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	@Test
	public void fileCopyCommandCopiesToTheUrlsFolder() throws Exception {
		File source = newFile("data.txt", "payload");
		File dest = tmp.newFolder("dest");
		// The destination is a file URL, and its folder is what the copied file is checked in.
		FileCopyCommand command = new FileCopyCommand("cp $FILENAME $DIR", source.getPath(), dest.toURI().toURL(), 10);
		assertEquals(0, command.execute());
		assertEquals("payload", new String(Files.readAllBytes(new File(dest, "data.txt").toPath())));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fileCopyCommandRefusesANullFilename() throws Exception {
		// The null file name is refused when the command is built, before anything runs.
		new FileCopyCommand("cp $FILENAME $DIR", null, tmp.getRoot().toURI().toURL(), 10);
	}

	@Test
	public void checksumCommandPrintsTheChecksum() throws Exception {
		File file = newFile("data.txt", "abc");
		ChecksumCommand command = new ChecksumCommand("md5sum $FILENAME", file.getPath(), 10);
		assertEquals(0, command.execute());
		// startsWith, because the command prints the digest followed by the file name.
		assertTrue(command.getStandardOutputString().startsWith("900150983cd24fb0d6963f7d28e17f72"));
	}

	@Test
	public void unpackCommandUnpacksATar() throws Exception {
		newFile("inner.txt", "inside");
		File tar = new File(tmp.getRoot(), "pack.tar");
		assertEquals(0, new ProcessBuilder("tar", "-cf", tar.getPath(), "-C", tmp.getRoot().getPath(), "inner.txt").start().waitFor());
		// The folder name contains a dollar sign, so the path substituted for $DIR must reach tar
		// unchanged.
		File dir = tmp.newFolder("un$packed");
		assertEquals(0, new UnpackCommand("tar -xf $PACKAGE -C $DIR", dir.getPath(), tar.getPath(), 10).execute());
		assertEquals("inside", new String(Files.readAllBytes(new File(dir, "inner.txt").toPath())));
	}

	@Test
	public void loadDBTableCommandRunsThroughTheShell() throws Exception {
		File file = newFile("rows.txt", "1|one\n");
		File table = new File(tmp.getRoot(), "table.out");
		// The > redirection works only if the command runs through a shell.
		LoadDBTableCommand command = new LoadDBTableCommand("cat $FILENAME > $DBTABLE", file.getPath(), table.getPath());
		assertEquals(0, command.execute());
		assertEquals("1|one\n", new String(Files.readAllBytes(table.toPath())));
	}
}
