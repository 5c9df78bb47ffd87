import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Sequences screen on the database, as QtInsite opens it. */
public class MainSequencesViewTest extends TestBase {
	MainSequencesView view;

	@BeforeEach
	void configure() {
		SystemConfiguration c = new SystemConfiguration();
		c.series = "V10x";
		c.saveAs("Line 1");
		signIn("eng", "Engineer");
		UserSettings.configuration_name = "Line 1";
	}

	static void click(Composite parent, String text) {
		// Every child whose text matches is clicked, so two buttons with the same label under one
		// parent would both fire.
		for (Control c : parent.getChildren())
			if (c instanceof Button b && b.getText().equals(text)) b.notifyListeners(SWT.Selection, new Event());
	}

	void clickStep(String text) {
		click(view.comboStepTypes.getParent(), text);
	}

	void clickSequence(String text) {
		click(view.tableSequenceList.getParent(), text);
	}

	Nine5xDCIR_Edit editor() {
		return (Nine5xDCIR_Edit) view.step_editor;
	}

	/** Answers the next name prompt with the name. */
	static void answerName(String name) {
		display.timerExec(300, () -> {
			for (Shell s : display.getShells())
				if (s.getText().equals("Name")) {
					((Text) s.getChildren()[1]).setText(name);
					s.getChildren()[2].notifyListeners(SWT.Selection, new Event());
				}
		});
	}

	void selectRow(String name) {
		// The row index is the name's position in getNames, which relies on the table listing the
		// sequences in that same order.
		view.tableSequenceList.setSelection(List.of(TestSequence.getNames("V10x")).indexOf(name));
		view.tableSequenceList.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void buildsAndNamesANewSequence() throws Exception {
		view = new MainSequencesView(shell, SWT.NONE);
		view.comboStepTypes.setText("DCIR");
		Event mouse = new Event();
		mouse.stateMask = SWT.BUTTON1;		// as GTK sends a choice made with the mouse
		// Choosing DCIR with the mouse flag loads the DCIR editor whose fields are filled below.
		view.comboStepTypes.notifyListeners(SWT.Selection, mouse);
		editor().txtVoltage.setText("500");
		editor().txtDwell.setText("2");
		editor().txtRamp.setText("1");
		editor().txtLow.setText("1e6");
		editor().txtHigh.setText("1e10");
		// Starting from the view's initial step, New and Insert bring the count to 3. The step at
		// index 2 carries the 500 V typed in.
		clickStep("New");
		clickStep("Insert");
		assertEquals(3, view.sequence.num_steps);
		assertEquals(500.0, ((V10xDCIR) view.sequence.getStep(2)).test_voltage);
		// After Delete, the remaining rows are renumbered, so row 1 reads #2.
		clickStep("Delete");
		assertEquals(2, view.sequence.num_steps);
		Field steps = MainSequencesView.class.getDeclaredField("tableSteps");
		steps.setAccessible(true);
		assertEquals("#2", ((Table) steps.get(view)).getItem(1).getText(0));
		// A Selection without the mouse flag still acts on step 1, which ends up with 1000 V, the
		// voltage a fresh DCIR step carries, as Seq B shows in the next test.
		view.comboStepTypes.notifyListeners(SWT.Selection, new Event());
		assertEquals(1000.0, ((V10xDCIR) view.sequence.getStep(1)).test_voltage);
		answerName("Seq A");
		clickSequence("Save");
		TestSequence stored = TestSequence.load("Seq A");
		assertEquals(2, stored.num_steps);
		// Step 0 kept the 1e6 low limit typed in before New.
		assertEquals(1e6, ((V10xDCIR) stored.getStep(0)).minimum_leakage_limit);
	}

	@Test
	void valuesComeBackAfterAnotherSequenceAndARestart() {
		for (String n : new String[] {"Seq A", "Seq B"}) {
			TestSequence s = new TestSequence("V10x", "", 0);
			s.addStep(s.newStep("DCIR"));
			s.saveAs(n);
		}
		// Seq A becomes the user's current sequence, so the view opens on it.
		UserSettings.test_name = "Seq A";
		view = new MainSequencesView(shell, SWT.NONE);
		editor().txtVoltage.setText("750.5");
		editor().txtHigh.setText("2.5E9");
		clickSequence("Save");
		// The tester command built from the working step carries the typed voltage 750.5 and high
		// limit 2.5E9.
		String add = view.working_step.addStep(view.sequence.tester_settings, view.sequence.tester);
		assertTrue(add.startsWith("add,DCIR,750.5,0.015,1.5,60.0,0.0,Fail,Ohms,1.0E8,2.5E9,"), add);
		// Switching to Seq B and back shows that the edits were stored with Seq A, not merely left
		// in the editor.
		selectRow("Seq B");
		assertEquals("1000.0", editor().txtVoltage.getText());
		selectRow("Seq A");
		assertEquals("750.5", editor().txtVoltage.getText());
		// A new view reads Seq A again, so the high limit must have survived in storage.
		view.dispose();
		view = new MainSequencesView(shell, SWT.NONE);
		assertEquals("2.5E9", editor().txtHigh.getText());
	}

	void showTab(int index) {
		// The tab folder is reached through the steps tab's parent, and the mouse flag makes the
		// view treat the event as a user's tab choice.
		TabFolder tabs = (TabFolder) view.stepsTab.getParent();
		tabs.setSelection(index);
		Event e = new Event();
		e.stateMask = SWT.BUTTON1;
		tabs.notifyListeners(SWT.Selection, e);
	}

	@Test
	void instrumentDutAndReportSettingsAreSaved() {
		view = new MainSequencesView(shell, SWT.NONE);
		// Tabs 1, 2 and 3 hold the instrument, DUT and report settings, whose widget values end up
		// in the saved sequence.
		showTab(1);
		view.sequence.tester_settings.btnTesterStart.setSelection(true);
		showTab(2);
		view.sequence.dut_settings.txtModel.setText("M-1");
		view.sequence.dut_settings.btnRequireSerial.setSelection(true);
		showTab(3);
		view.sequence.report_settings.txtCsvPath.setText("out/$M-$S.csv");
		// Detail index 2 is stored as detail_level full.
		view.sequence.report_settings.comboDetail.select(2);
		answerName("Seq C");
		clickSequence("Save");
		TestSequence s = TestSequence.load("Seq C");
		assertTrue(s.tester_settings.enable_tester_start);
		assertEquals("M-1", s.dut_settings.model);
		assertTrue(s.dut_settings.require_serial_number);
		assertEquals("out/$M-$S.csv", s.report_settings.CSV_path);
		assertEquals(ReportSettings.detail_level_t.full, s.report_settings.detail_level);
		// Saving also maps the model M-1 to Seq C.
		assertEquals("Seq C", DutSettings.modelToSequence("M-1"));
	}

	@Test
	void saveAsCopiesAndDeleteLoadsTheFirstRemaining() {
		TestSequence s = new TestSequence("V10x", "", 0);
		s.addStep(s.newStep("DCIR"));
		s.saveAs("Seq A");
		UserSettings.test_name = "Seq A";
		view = new MainSequencesView(shell, SWT.NONE);
		answerName("Seq B");
		// Save As switches the view to the copy, and the name on the DUT tab follows.
		clickSequence("Save As");
		assertEquals(1, TestSequence.load("Seq B").num_steps);
		assertEquals("Seq B", view.sequence.loaded_name);
		showTab(2);
		assertEquals("Seq B", ((Label) view.dut_settings_editor.getChildren()[1]).getText());		// the name on the DUT tab
		// Deleting Seq B loads Seq A, the only sequence left.
		clickSequence("Delete");
		assertNull(TestSequence.load("Seq B"));
		assertEquals("Seq A", view.sequence.loaded_name);
	}

	@Test
	void importReadsAFileAndExportWritesTheSettings() throws Exception {
		File in = File.createTempFile("seq", ".csv"), out = File.createTempFile("seq", ".csv");
		// The last field of an import row is the step's name, as getName shows for the second row.
		String row = "DCIR,500,Y,1,2,0,FAIL,FAST,0.015,1,10,6,N,N,10,10,N,N,0,N,First";
		Files.writeString(in.toPath(), "V10x\n" + row + "\n" + row.replace("First", "Second") + "\n");
		TestSequence s = TestSequence.Import(in.getPath(), "", 0);
		assertEquals(2, s.num_steps);
		assertEquals("Second", s.getStep(1).getName());
		// saveAs returns 0 when the sequence is stored.
		assertEquals(0, s.saveAs("Imported"));
		s.export(out.getPath());
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(3, lines.size());
		List<String> head = List.of(lines.get(0).split(",", -1)), step = List.of(lines.get(1).split(",", -1));
		assertEquals(List.of("DCIR", "", "", "2.0", "500.0"), step.subList(0, 5));		// Type, Status, Run, Dwell, Voltage
		// The Check column is found by its header name rather than by a fixed position.
		assertEquals("Ohms", step.get(head.indexOf("Check")));
		// Each step line has exactly as many fields as the header.
		assertEquals(head.size(), step.size());
		// An unknown series on the first line, or a file with no step rows, makes Import return
		// null.
		Files.writeString(in.toPath(), "X99\n" + row + "\n");
		assertNull(TestSequence.Import(in.getPath(), "", 0));
		Files.writeString(in.toPath(), "V10x\n");
		assertNull(TestSequence.Import(in.getPath(), "", 0));
		in.delete();
		out.delete();
	}
}
