/*
 * Checks that Registration rejects licences. A missing registration.txt, or one of bad or unsigned
 * lines, leaves status 1 and validate false; the file is removed after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The licence check refuses every tester without a key signed by the maker. */
public class RegistrationTest {
	final File file = new File("registration.txt");

	@AfterEach
	void removeFile() {
		file.delete();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	@Test
	void noFileMeansNoKeyAndNoMessage() {
		file.delete();
		Registration.load();
		assertEquals(1, Registration.status());
		assertFalse(Registration.validate("V104", "12345"));
	}

	@Test
	void badLinesAndForgedKeysAreRefused() throws Exception {
		// Shaped like a key: the encoded model and serial, a dot, then an encoded signature part.
		String forged = b64("V104,12345,") + "." + Base64.getEncoder().encodeToString(new byte[64]);
		// The file also holds a non-key line, a blank line and a payload with no signature.
		Files.writeString(file.toPath(), "not a key\n\n" + forged + "\n" + b64("V104,12345,") + "\n");
		Registration.load();
		assertFalse(Registration.validate("V104", "12345"));
		assertFalse(Registration.validate("950", "1"));
		assertEquals(1, Registration.status());
	}
}
