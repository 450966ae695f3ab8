import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ViewerDatabaseConfigUtil.main, run as the README says (from a directory holding res/raw),
 * writes res/raw/ormlite_config.txt; the shipped file is that output, apart from its date line.
 */
public class DatabaseConfigTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void mainRegeneratesTheShippedConfig() throws Exception {
		File raw = _folder.newFolder("res", "raw");
		// Runs in a child JVM so its working directory can be the temporary folder. main writes
		// relative to it, into the res/raw made just above.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ViewerDatabaseConfigUtil")
				.directory(_folder.getRoot()).inheritIO().start();
		// A non-zero exit fails here, before any file is compared.
		assertEquals(0, process.waitFor());

		List<String> generated = Files.readAllLines(new File(raw, "ormlite_config.txt").toPath(), StandardCharsets.UTF_8);
		// This relative path resolves against the test's own working directory.
		List<String> shipped = Files.readAllLines(new File("src/main/res/raw/ormlite_config.txt").toPath(), StandardCharsets.UTF_8);
		// Line 2 is "# generated on <date>".
		generated.remove(1);
		// Index 1 is dropped from both lists, so only the generated content is compared.
		shipped.remove(1);
		assertEquals(shipped, generated);
	}
}
