/*
 * Runs the Run screen end to end against the tester that startStub starts on this machine. A
 * sequence is started, then continued or stopped, and the displayed results, stored rows and saved
 * reports are checked. open stores a configuration and a two-step 500 V DCIR sequence and waits
 * for the view's key error. It then hands the view a link and the tester's identity, and restarts
 * manageTestStart on a new worker thread through reflection. Tests press Start and Stop with
 * MouseDown events; awaitRun waits until a run has begun and the screen is idle again before
 * results are read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Run screen against the tester stand-in, started behind the licence check. */
public class MainRunViewTest extends TestBase {
	MainRunView view;

	@BeforeEach
	void setUp() throws Exception {
		startStub("V104", "5e9");
		signIn("op", "Operator");
		// the main window's buttons, which QtInsite.setBusy disables and enables
		QtInsite.btnSystemConfigure = QtInsite.btnSequences = QtInsite.btnRun = QtInsite.btnReports = QtInsite.btnTools =
				QtInsite.btnAdmin = new Button(shell, SWT.PUSH);
	}

	/** Stores "Line 1" and "Seq R" (two 500 V steps, 1 s ramp, 2 s dwell, the second user-terminated), opens the view. */
	void open(Consumer<TestSequence> tweak) throws Exception {
		SystemConfiguration c = new SystemConfiguration();
		c.series = "V10x";
		c.interface_settings = new String[] {"127.0.0.1"};
		// The assignment names the configuration and also makes it the user's current one.
		c.saveAs(UserSettings.configuration_name = "Line 1");
		TestSequence s = new TestSequence("V10x", "", 0);
		for (int i = 0; i < 2; i++) {
			V10xDCIR step = (V10xDCIR) s.newStep("DCIR");
			step.test_voltage = 500;
			step.ramp_setting = 1;		// seconds
			step.dwell_time = 2;
			// Only the second step is user-terminated, so a run of both steps needs Continue.
			step.user_terminated = i == 1;
			s.addStep(step);
		}
		// tweak may change the sequence before it is saved as Seq R and made the user's current
		// test.
		tweak.accept(s);
		s.saveAs(UserSettings.test_name = "Seq R");
		view = new MainRunView(shell, SWT.NONE);
		view.setBounds(20, 195, 1000, 500);
		// After the key error shows, the first worker gets up to 2 s to end before a replacement
		// is started.
		assertTrue(waitFor(() -> view.lblKeyError.getVisible(), 5000));		// the licence check holds
		view.run_sequence_worker.join(2000);
		// hand over a link as launchTestControl would after a good check
		view.tester_io = link();
		view.tester_io.sendCommand("*idn?");
		// The reply is split on commas; fields 1 to 3 are taken as model, serial and firmware.
		String[] idn = view.tester_io.getResponse(500).split(",");
		view.tester_model = idn[1];
		view.tester_sn = idn[2];
		view.tester_firmware = idn[3];
		view.lblKeyError.setVisible(false);
		view.lblStartButton.setVisible(true);
		Method manage = MainRunView.class.getDeclaredMethod("manageTestStart");
		manage.setAccessible(true);
		view.sequence_worker_state = MainRunView.worker_state_t.worker_state_BUSY;
		// Reflection errors are swallowed, so a failure inside manageTestStart shows only as a run
		// that never finishes.
		view.run_sequence_worker = new Thread(() -> { try { manage.invoke(view); } catch (ReflectiveOperationException e) { } });
		view.run_sequence_worker.start();
	}

	@SuppressWarnings("unchecked")
	<T> T get(String name) throws Exception {
		Field f = MainRunView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	static void send(Widget w, int type) {
		w.notifyListeners(type, new Event());
	}

	/** A run began and ended, and the worker sleeps in manageTestStart again. */
	void awaitRun() {
		// The Start label must first disappear, proving that a run began. Waiting only for the
		// idle signs could pass before the run started.
		assertTrue(waitFor(() -> !view.lblStartButton.getVisible(), 3000));
		// 15 s leaves room for two steps of a 1 s ramp and a 2 s dwell each.
		assertTrue(waitFor(() -> view.lblStartButton.getVisible() && view.lblSequenceResult.getVisible()
				&& QtInsite.btnRun.getEnabled() && view.run_sequence_worker.getState() == Thread.State.TIMED_WAITING, 15000));
	}

	static String count(String table) {
		// The count comes back as a string, so callers compare it with "1", "2" and so on.
		return new AnySql(UserSettings.sql_hostname).queryRows("select count(*) from " + table).get(0)[0];
	}

	@Test
	void passRunWithContinueShowsStoresAndSavesResults(@TempDir Path dir) throws Exception {
		open(s -> { });
		send(view.lblStartButton, SWT.MouseDown);
		Button cont = get("btnContinue");
		assertTrue(waitFor(cont::getVisible, 8000));
		// 500 V on the first metric shows that the first step has reached its test voltage.
		assertTrue(waitFor(() -> view.lblMetricValue1.getText().equals("500 V"), 3000));
		pump(200);		// in the dwell: the tester takes "cont" only there
		send(cont, SWT.Selection);
		awaitRun();
		assertEquals("Sequence Passed", view.lblSequenceResult.getText());
		Table steps = get("tableStepList");
		// Selecting step 1 and then step 0 makes the step 0 values below come from a selection
		// event, not from what the run left on screen.
		for (int i : new int[] {1, 0}) {
			steps.setSelection(i);
			send(steps, SWT.Selection);
		}
		assertEquals(0, view.working_step_index);
		assertEquals("Step Passed", view.lblStepResult.getText());
		assertEquals("500 V", view.lblMetricValue1.getText());
		assertTrue(view.results.step_results[0].chart_data[0].length > 0);
		assertTrue(view.metricDisplays[0].chart.getSize().x > 0);		// the chart fills its composite
		// One run stores one results row and one result_steps row per step.
		assertEquals("1", count("results"));
		assertEquals("2", count("result_steps"));
		view.results.saveAsCsv(dir + "/r.csv");
		// The pattern requires CRLF line ends, the byte order mark, one DCIR line per step and a
		// closing END.
		assertTrue(Files.readString(dir.resolve("r.csv")).matches(
				"\uFEFFHDR,0,[^\n]*\r\nDCIR,0,Y,2.0,500.0,500.0,[^\n]*\r\nDCIR,0,Y,[^\n]*\r\nEND\r\n"));
	}

	@Test
	void failingLimitShowsItsFlagAndStopAbortsARun() throws Exception {
		// A minimum leakage limit of 1e10 makes the first step fail.
		open(s -> ((V10xDCIR) s.getStep(0)).minimum_leakage_limit = 1e10);
		// Run until fail repeats runs, but the first run fails, so exactly one result is stored.
		this.<Button>get("btnRunUntilFail").setSelection(true);
		send(view.lblStartButton, SWT.MouseDown);
		awaitRun();
		assertEquals("1", count("results"));		// run until fail ends on the failed run
		assertEquals("Sequence Failed", view.lblSequenceResult.getText());
		assertEquals("Leakage under the low limit", view.lblSequenceErrors.getText().trim());
		// A second Start is stopped as soon as the activity text shows run #1 under way.
		send(view.lblStartButton, SWT.MouseDown);
		assertTrue(waitFor(() -> view.lblProgramActivity.getText().startsWith("#1"), 5000));
		send(view.lblStopButton, SWT.MouseDown);
		awaitRun();
		assertEquals(0x10, view.results.step_results[0].status);		// aborted
		assertEquals(0x40000000, view.results.step_results[1].status);	// not reached
	}

	@Test
	void runUntilFailStopsWhenTheTesterDoesNotStart() throws Exception {
		// With only one step left, a run finishes without Continue.
		open(s -> s.deleteStep(s.getStep(1)));
		send(view.lblStartButton, SWT.MouseDown);
		awaitRun();
		Interface other = link();
		other.sendCommand("clear");		// another client empties the tester; the stored key stays
		other.close();
		this.<Button>get("btnRunUntilFail").setSelection(true);
		send(view.lblStartButton, SWT.MouseDown);		// fast restart: "run" finds no steps
		awaitRun();
		assertEquals("2", count("results"));
		// The step never ran, so it carries the not-reached status, yet the run is still stored,
		// making two results.
		assertEquals(0x40000000, view.results.step_results[0].status);
	}

	@Test
	void aRunKeepsItsSequenceAndEndsTheWorkerWhenTheViewExits() throws Exception {
		// Seq M is stored with model M9, then the model is cleared so that Seq R keeps none.
		open(s -> { s.deleteStep(s.getStep(1)); s.dut_settings.model = "M9"; s.saveAs("Seq M"); s.dut_settings.model = ""; });
		send(view.lblStartButton, SWT.MouseDown);
		assertTrue(waitFor(() -> view.lblProgramActivity.getText().startsWith("#1"), 5000));
		Text model = get("textDutModel");
		model.setText("M9");		// maps to Seq M
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// Enter in the model field looks up the sequence mapped to M9, but during a run the loaded
		// sequence must not change.
		model.notifyListeners(SWT.KeyUp, enter);
		assertEquals("Seq R", view.sequence.loaded_name);
		view.sequence_worker_state = MainRunView.worker_state_t.worker_state_EXIT;		// as the dispose listener sets it
		// The worker gets 15 s to leave its loop. The status 0, neither the aborted nor the
		// not-reached value, shows that the step finished rather than being cut off.
		assertTrue(waitFor(() -> !view.run_sequence_worker.isAlive(), 15000));
		assertEquals(0, view.results.step_results[0].status);
	}

	@Test
	void mouseChoiceInTheComboLoadsThatSequence() throws Exception {
		// Seq Two keeps both steps, while Seq R is saved with one, so a two-row step list proves
		// that Seq Two was loaded.
		open(s -> { s.saveAs("Seq Two"); s.deleteStep(s.getStep(1)); });
		Combo combo = get("comboSequenceList");
		combo.select(combo.indexOf("Seq Two"));
		Event click = new Event();
		click.stateMask = SWT.BUTTON1;		// as GTK sends a choice made with the mouse
		combo.notifyListeners(SWT.Selection, click);
		assertEquals("Seq Two", view.sequence.loaded_name);
		assertEquals(2, this.<Table>get("tableStepList").getItemCount());
	}

	@Test
	void autoSavesCsvAndPdfUnderMergedNames(@TempDir Path dir) throws Exception {
		open(s -> {
			s.deleteStep(s.getStep(1));
			// $M, $S, $D and $T in the paths are replaced by model, serial, date and time, as the
			// name built below shows.
			s.report_settings.CSV_path = dir + "/$M_$S_$D_$T.csv";
			s.report_settings.PDF_path = dir + "/$M_$S_$D_$T.pdf";
			s.report_settings.pass_auto_save_csv = s.report_settings.pass_auto_save_pdf = true;
		});
		this.<Text>get("textDutModel").setText("M1");
		this.<Text>get("textDutSerialNumber").setText("S/2");
		send(view.lblStartButton, SWT.MouseDown);
		awaitRun();
		// The slash in serial S/2 becomes a hyphen, and the date and time follow the pattern
		// yyyyMMdd_HHmmss applied to the run time.
		String name = "M1_S-2_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(view.results.run_time));
		assertTrue(Files.readString(dir.resolve(name + ".csv")).startsWith("\uFEFFHDR,0,M1,S/2,op,"));
		assertEquals("%PDF", new String(Files.readAllBytes(dir.resolve(name + ".pdf")), 0, 4));
	}

	@Test
	void remoteStartThenFastRestartSkipsTheUpload() throws Exception {
		open(s -> { s.deleteStep(s.getStep(1)); s.tester_settings.enable_tester_start = true; });
		pump(500);		// the worker turns remote start on
		stub.getOutputStream().write("start\n".getBytes());		// the tester's start key
		stub.getOutputStream().flush();
		awaitRun();
		Interface probe = link();
		probe.sendCommand("name?");
		// After the run, the name stored in the tester equals the key the view recorded for the
		// uploaded sequence.
		assertEquals(view.sequence_key, probe.getResponse(500));
		probe.close();
		String key = view.sequence_key;
		// Start is pressed again with the same sequence, so what the tester already holds is
		// reused.
		send(view.lblStartButton, SWT.MouseDown);
		awaitRun();
		assertEquals(key, view.sequence_key);		// an upload would have stored a new key
		assertEquals("2", count("results"));
	}

	@Test
	void refusesAMissingModelAndAWrongSerialLength() throws Exception {
		open(s -> {
			s.dut_settings.require_model = s.dut_settings.require_serial_number = true;
			s.dut_settings.serial_number_length = 8;
		});
		send(view.lblStartButton, SWT.MouseDown);
		// With a model required and the field empty, the run is refused before anything is sent.
		assertTrue(waitFor(() -> view.lblProgramActivity.getText().equals("No Model String"), 3000));
		this.<Text>get("textDutModel").setText("M1");
		this.<Text>get("textDutSerialNumber").setText("123");
		send(view.lblStartButton, SWT.MouseDown);
		// With a required length of 8, the three-character serial 123 is refused.
		assertTrue(waitFor(() -> view.lblProgramActivity.getText().equals("Serial number length mismatch"), 3000));
		assertTrue(view.lblProgramActivity.getVisible() && view.lblStartButton.getVisible());
		assertEquals("", view.sequence_key);		// nothing was sent
		assertEquals("0", count("results"));
	}
}
