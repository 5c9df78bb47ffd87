import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Shared set-up: an empty database on localhost, fresh user settings, and a shell on the one
 * SWT display that all tests run on.
 */
public abstract class TestBase {
	static final String[] TABLES = {"users", "configurations", "sequences", "sequence_steps", "results",
			"result_steps", "default_banner"};
	static Display display;
	Shell shell;

	@BeforeEach
	void setUpBase() {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setSize(1058, 737);
		UserSettings.init();
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		for (String t : TABLES) sql.execute("delete from " + t);
	}

	Process stub;
	/** What the tester stand-in printed. */
	final List<String> stubOutput = new CopyOnWriteArrayList<>();

	@AfterEach
	void tearDownBase() {
		shell.dispose();
		pump(50);
		stopStub();
	}

	/** Starts the tester stand-in on 127.0.0.1:5025 and waits until it listens. */
	void startStub(String model, String ohms) throws IOException {
		stubOutput.clear();
		stub = new ProcessBuilder("java", "-cp", "target/classes", "TesterStub", "--model", model, "--ohms", ohms)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		new Thread(() -> out.lines().forEach(stubOutput::add)).start();
		if (!waitFor(() -> stubOutput.stream().anyMatch(l -> l.contains("listening")), 10000))
			throw new IOException("the tester stand-in did not start: " + stubOutput);
	}

	void stopStub() {
		if (stub == null) return;
		stub.destroy();
		try {
			stub.waitFor();
		} catch (InterruptedException e) { }
		stub = null;
	}

	/** Signs in as a user of that level, as the login screen does. */
	static void signIn(String name, String level) {
		new AnySql(UserSettings.sql_hostname).execute(
				"insert into users (name,password,level,default_config,default_sequence) values (?,?,?,'','')", name, "pw", level);
		UserSettings.loadUserAppSettings(name, "pw");
	}

	/** An open link to the tester stand-in. */
	static Interface link() {
		Interface io = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_ethernet);
		if (io.open(new String[] {"127.0.0.1"}) != 0) throw new IllegalStateException("no tester stand-in");
		return io;
	}

	/** Runs the event loop for a while. */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) sleep(5);
	}

	/** Runs the event loop until the condition holds; false on time-out. */
	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			if (!display.readAndDispatch()) sleep(5);
		}
		return true;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}
}
