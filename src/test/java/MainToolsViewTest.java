import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Tools screen and the DCIR monitors against the tester stand-in. */
public class MainToolsViewTest extends TestBase {
	/**
	 * One DCIR add command as written into the command file; written twice after clear, it leaves
	 * two steps in the tester.
	 */
	static final String STEP = "add,DCIR,500.0,0.015,0.5,0.5,0.0,Fail,Ohms,1000000.0,1.0E10,,,Fast,Stop,0.0,iso";
	MainToolsView view;

	@SuppressWarnings("unchecked")
	<T> T get(String name) throws Exception {
		Field f = MainToolsView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	static void click(Control c) {
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** A V10x configuration on this machine and a two-step sequence, chosen as the user's. */
	void configure(int steps) {
		SystemConfiguration c = new SystemConfiguration();
		c.series = "V10x";
		c.interface_settings = new String[] {"127.0.0.1"};
		c.saveAs("Line 1");
		TestSequence s = new TestSequence("V10x", "", 0);
		for (int i = 0; i < steps; i++) s.addStep(s.newStep("DCIR"));
		s.saveAs("Seq T");
		signIn("eng", "Engineer");
		UserSettings.configuration_name = "Line 1";
		UserSettings.test_name = "Seq T";
	}

	@Test
	void commandResponseToolTalksToTheTester() throws Exception {
		startStub("V104", "5e9");
		configure(1);
		view = new MainToolsView(shell, SWT.NONE);
		Button ethernet = get("btnEthernet");
		// setSelection changes the radio without an event, so the click follows to make the view
		// switch to Ethernet.
		ethernet.setSelection(true);
		click(ethernet);
		((Text) get("ip_address")).setText("127.0.0.1");
		Button connect = get("btnConnect");
		click(connect);
		assertEquals("Disconnect", connect.getText());
		Text command = get("command_text"), response = get("response_text");
		command.setText("*idn?");
		Event enter = new Event();
		// A key-up with a carriage return sends the typed command, as the reply below shows.
		enter.keyCode = '\r';
		command.notifyListeners(SWT.KeyUp, enter);
		assertTrue(waitFor(() -> response.getText().contains("Acme,V104,12345"), 3000));
		Label saved = get("lblIconSaveOk");
		click(sendButton());		// Save Sequence uses a link of its own
		assertTrue(waitFor(saved::getVisible, 5000));
		response.setText("");
		click(get("btnSendCommand"));
		// The Send Command button brings back the same reply as Enter did.
		assertTrue(waitFor(() -> response.getText().contains("Acme,V104,12345"), 3000));
		click(connect);
		assertEquals("Connect", connect.getText());
		assertFalse(command.isEnabled());		// Enter has no link to send on
		// With the stub stopped, Connect fails and the interface error label shows Cannot open.
		stopStub();
		click(connect);
		Label error = get("label_interface_error");
		assertTrue(error.getVisible());
		assertEquals("Cannot open", error.getText());
	}

	@Test
	void sendFileReachesTheTester() throws Exception {
		startStub("V104", "5e9");
		configure(1);
		view = new MainToolsView(shell, SWT.NONE);
		// handleSendFile is private and takes the file's path.
		Method send = MainToolsView.class.getDeclaredMethod("handleSendFile", String.class);
		send.setAccessible(true);
		ProgressBar bar = get("progressBarSendFile");
		File file = File.createTempFile("commands", ".txt");
		Files.writeString(file.toPath(), "clear\n" + STEP + "\n" + STEP + "\n");
		send.invoke(view, file.getPath());
		// The bar reaches 100 once the file has been sent.
		assertTrue(waitFor(() -> bar.getSelection() == 100, 5000));
		Interface io = link();
		// The tester answers a query for step 2 with a line starting 2, which shows that both add
		// lines arrived.
		io.sendCommand("steprslt?,2");
		assertTrue(io.getResponse(1000).startsWith("2,"));
		io.close();
		send.invoke(view, file.getPath() + ".missing");
		// A missing file leaves the bar at 25 straight away.
		assertEquals(25, bar.getSelection());
		stopStub();
		send.invoke(view, file.getPath());
		// With the stub stopped, the send fails on its worker thread, and the bar stays at 25
		// below.
		assertTrue(waitFor(() -> !view.comm_worker.isAlive(), 5000));
		pump(100);
		assertEquals(25, bar.getSelection());		// the error state is not shown by GTK
		send.invoke(view, file.getPath());
		view.dispose();		// the screen is left while the send goes on
		assertTrue(waitFor(() -> !view.comm_worker.isAlive(), 5000));
		pump(100);		// the send's last word finds no view
		file.delete();
	}

	@Test
	void saveSequenceInTheTester() throws Exception {
		startStub("V104", "5e9");
		configure(2);
		view = new MainToolsView(shell, SWT.NONE);
		((Spinner) get("spinner_sequence_number")).setSelection(3);
		((Text) get("save_sequence_test_name")).setText("Main");
		// ok becomes visible on success; otherwise the error label's text serves as the assertion
		// message.
		Label ok = get("lblIconSaveOk"), error = get("lblSaveErrorText");
		Button send = sendButton();
		click(send);
		assertTrue(waitFor(ok::getVisible, 5000), error.getText());
		// The stub's output shows location 3, the name Main and the sequence's two steps.
		assertTrue(waitFor(() -> stubOutput.contains("store 3 \"Main\": 2 steps"), 2000));
		stopStub();
		// With the stub gone, Send reports Cannot connect, and 8 s allows the connection attempt
		// to give up.
		click(send);
		assertTrue(waitFor(() -> error.getVisible() && error.getText().equals("Cannot connect"), 8000));
		// With both an empty sequence and a blank configuration, the configuration message
		// appears, so that check is made first.
		view.sequence = new TestSequence("V10x", "", 0);
		click(send);
		assertEquals("The sequence has no steps", error.getText());
		view.system_configuration = new SystemConfiguration();
		click(send);
		assertEquals("The system has not been configured", error.getText());
		// With no stored sequences and no current name, a new view has nothing to send.
		new AnySql(UserSettings.sql_hostname).execute("delete from sequences");
		UserSettings.test_name = "";
		view.dispose();
		view = new MainToolsView(shell, SWT.NONE);
		click(sendButton());
		assertEquals("No sequence is available", ((Label) get("lblSaveErrorText")).getText());
	}

	@Test
	void silentTesterAndBadLinksLeaveTheProgramRunning(@TempDir Path dir) throws Exception {
		configure(1);
		view = new MainToolsView(shell, SWT.NONE);
		Label error = get("lblSaveErrorText");
		// A socket on the tester port that accepts but never replies makes Send report No
		// instrument.
		try (ServerSocket silent = new ServerSocket(InterfaceFactory.ETHERNET_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			click(sendButton());
			assertTrue(waitFor(() -> error.getText().equals("No instrument"), 8000));
		}
		Button rs232Radio = get("btnRS232");
		rs232Radio.setSelection(true);
		click(rs232Radio);
		((Combo) get("combo_baud_rate")).setText("fast");
		click(get("btnConnect"));
		assertEquals("Cannot open", ((Label) get("label_interface_error")).getText());
		view.dispose();		// leaving the screen
		Interface rs232 = InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_rs232);
		// Opening a serial link with an unknown device or a non-numeric baud rate returns
		// non-zero.
		assertNotEquals(0, rs232.open(new String[] {"ttyUSB9", "9600"}));
		assertNotEquals(0, rs232.open(new String[] {"ttyS0", "fast"}));
		Path device = dir.resolve("usbtmc0");
		// A failed USB open must not create the device file.
		assertNotEquals(0, InterfaceFactory.getIo(InterfaceFactory.physical_interface_t.physical_usb).open(new String[] {device.toString()}));
		assertFalse(Files.exists(device));
	}

	Button sendButton() {
		for (Control group : view.getChildren())
			if (group instanceof org.eclipse.swt.widgets.Group g && g.getText().startsWith("Save Sequence"))
				for (Control c : g.getChildren())
					if (c instanceof Button b && b.getText().equals("Send")) return b;
		return null;
	}

	@Test
	void dcirMonitorsReadBothSeriesReplies() throws Exception {
		for (String model : new String[] {"9520", "V104"}) {
			startStub(model, "5e9");
			// Models starting with 95 use the 95x series, and the others V10x.
			TestSequence s = new TestSequence(model.startsWith("95") ? "95x" : "V10x", "", 0);
			TestStep step = s.newStep("DCIR");
			// The row sets 500 V, which the monitor must report as the peak below.
			step.importQt("DCIR,500,Y,0.5,0.5,0,FAIL,FAST,0.015,1,10,6,N,N,10,10,N,N,0,N");
			s.addStep(step);
			Interface io = link();
			io.sendCommand(s.tester.clearSequence());
			assertEquals(0, s.sendStep(io, 0));
			io.sendCommand(s.tester.runSequence());
			long start = System.currentTimeMillis();
			float volts = 0;
			TestStep.StepStatus status;
			// monitor is polled every 50 ms until done. Any error status fails the test, and the
			// highest first metric is kept.
			while ((status = step.monitor(io, start)).status != TestStep.step_status_t.done) {
				assertNotEquals(TestStep.step_status_t.error, status.status);
				if (status.metrics != null) volts = Math.max(volts, status.metrics[0]);
				sleep(50);
			}
			// The tolerance is 0.01 V, and the model name is the failure message.
			assertEquals(500, volts, 0.01, model);
			io.close();
			stopStub();
		}
	}
}
