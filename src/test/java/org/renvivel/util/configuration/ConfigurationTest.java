/*
 * Checks the Configuration base class through a subclass built on test-meta.properties, whose keys
 * appear with a copier. prefix in property files and system properties but are read without it.
 * Tests cover the precedence of defaults, a property file, system properties and the command line,
 * short and long options, refusal of bad input, the help and version output, and the template
 * property file.
 */
package org.renvivel.util.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {

	/** A configuration as an application writes it. */
	static class CopierConfiguration extends Configuration {
		CopierConfiguration() {
			super("org/renvivel/util/configuration/test-meta.properties");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSystemProperty() {
		// One test sets copier.count as a system property; clearing it keeps later
		// loadSystemProperties calls from seeing 3.
		System.clearProperty("copier.count");
	}

	@Test
	public void valuesComeFromTheirSourcesInOrderOfPrecedence() throws Exception {
		CopierConfiguration conf = new CopierConfiguration();
		// Before any source is loaded, count reads 1.
		assertEquals(Integer.valueOf(1), conf.getInteger("count"));
		assertFalse("input has no value yet", conf.checkConfiguration());

		File props = tmp.newFile("copier.properties");
		Files.write(props.toPath(), "copier.input=a.txt\ncopier.count=2\n".getBytes());
		// The file sets input and raises count from 1 to 2.
		assertTrue(conf.loadApplicationProperties(props));
		assertEquals(Integer.valueOf(2), conf.getInteger("count"));
		assertEquals("a.txt", conf.getString("input"));

		System.setProperty("copier.count", "3");
		assertTrue(conf.loadSystemProperties());
		assertEquals(Integer.valueOf(3), conf.getInteger("count"));
		// Loading the file again after the system property still gives 3, so the outcome does not
		// depend on the order of loading.
		assertTrue(conf.loadApplicationProperties(props));
		assertEquals("a property file does not override a system property", Integer.valueOf(3), conf.getInteger("count"));

		// -i and -o are the short forms of input and output, --count sets 4 over the system
		// property's 3, --verbose takes no value, and rest is no option, so it stays among the
		// remaining arguments.
		assertTrue(conf.parseCommandLine(new String[] {"-i", "in.txt", "-o", "out.txt", "--count", "4", "--verbose", "rest"}));
		assertEquals("in.txt", conf.getString("input"));
		assertEquals("out.txt", conf.getString("output"));
		assertEquals(Integer.valueOf(4), conf.getInteger("count"));
		assertTrue(conf.getBoolean("verbose"));
		assertEquals("rest", conf.getRemainingCommandLineArguments()[0]);
		// With input now set, checkConfiguration passes.
		assertTrue(conf.checkConfiguration());
	}

	@Test
	public void aCharOnlyOptionKeepsItsOwnValue() {
		// the options' order differs from one configuration to the next
		for (int i = 0; i < 10; i++) {
			// A new configuration each round gives a different option order a chance to show a
			// short option taking another option's value.
			CopierConfiguration conf = new CopierConfiguration();
			assertTrue(conf.parseCommandLine(new String[] {"-o", "out.txt"}));
			assertEquals("out.txt", conf.getString("output"));
		}
	}

	@Test
	public void badCommandLinesAreRefused() {
		// A non-integer value for count and an unknown long option each make parseCommandLine
		// return false.
		assertFalse(new CopierConfiguration().parseCommandLine(new String[] {"--count", "many"}));
		assertFalse(new CopierConfiguration().parseCommandLine(new String[] {"--nope"}));
	}

	@Test
	public void helpMessagesNameTheApplicationAndItsOptions() {
		CopierConfiguration conf = new CopierConfiguration();
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the printed text can be searched; finally restores
		// it even if a print throws.
		System.setOut(new PrintStream(out, true));
		try {
			conf.printVersionMessage();
			conf.printCommandLineHelpMessage();
			conf.printSystemPropertyHelpMessage();
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString();
		assertTrue(text, text.contains("Copier version: 1.2"));
		// Command-line help shows each option with the type of its value, and --verbose without
		// one; the system property help shows the prefixed keys with their types.
		assertTrue(text, text.contains("-i STRING") && text.contains("--count INTEGER") && text.contains("--verbose"));
		assertTrue(text, text.contains("copier.count=INTEGER") && text.contains("copier.input=STRING"));
	}

	@Test
	public void templatePropertyFileNamesTheOptionsAndIsNotOverwritten() throws Exception {
		CopierConfiguration conf = new CopierConfiguration();
		File template = new File(tmp.getRoot(), "template.properties");
		assertTrue(conf.createTemplatePropertyFile(template));
		String text = new String(Files.readAllBytes(template.toPath()));
		assertTrue(text, text.contains("# copier.input=STRING") && text.contains("# copier.count=INTEGER"));
		// A second call on the existing file returns false.
		assertFalse(conf.createTemplatePropertyFile(template));
	}
}
