/*
 * Tests the DCIR step of both series: its editor, the add command it builds, its JSON round trip
 * and its reports. Each test runs once for "95x" and once for "V10x". Steps come from
 * TestSequence.loadStep with partial JSON, so fields left out keep the step's defaults.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class DcirEditTest extends TestBase {
	/** Unusual values shown in the editor, some changed through its widgets, read back into the step and its JSON. */
	@ParameterizedTest
	@ValueSource(strings = {"95x", "V10x"})
	void editorRoundTrip(String series) {
		StepFactory factory = StepFactory.makeStepFactory(series);
		// The low limit is not given, so it keeps its default 1.0E8.
		TestStep step = TestSequence.loadStep(factory, "DCIR", "{\"test_voltage\":1500.5,\"ramp_setting\":0.5,\"ramp_units\":2,"
				+ "\"end_on\":3,\"grounding\":1,\"maximum_leakage_limit\":1.0E10,\"name\":\"Old\","
				+ "\"arc_settings\":{\"enabled\":true,\"arc_detection_limit\":7,\"arc_detection_period\":33}}");
		// The cast holds for V10x too, because V10xDCIR_Edit returns the 95x editor.
		Nine5xDCIR_Edit ed = (Nine5xDCIR_Edit) step.editor(shell, TesterSettings.makeTesterSettings(series));
		// fetch finds its widgets through edit_widgets.
		assertSame(ed, step.edit_widgets);
		assertEquals("1500.5", ed.txtVoltage.getText());
		assertEquals("1.0E10", ed.txtHigh.getText());
		assertEquals("V/s", ed.cmbRampUnits.getText());
		assertEquals("Steady", ed.cmbEndOn.getText());
		assertEquals("Grounded", ed.cmbGrounding.getText());
		assertTrue(ed.btnArc.getSelection());

		ed.txtDwell.setText("12.5");
		ed.txtLow.setText("lots");	// unreadable: keeps 1.0E8
		ed.cmbCheck.select(1);
		ed.cmbDischarge.select(2);
		ed.btnContinue.setSelection(true);
		ed.btnMinLoad.setSelection(true);
		ed.txtMinLoad.setText("0.002");
		ed.txtArcPeriod.setText("44");
		ed.txtName.setText("Insulation");
		step.fetch();

		assertEquals("Insulation", step.getName());
		// From the edits: discharge 2 gives Ramp and continue on failure gives Cont. The arc limit
		// 7 and period 44 and the minimum load 0.002 appear too, and grounding 1 gives gnd.
		String line = "add,DCIR,1500.5,0.015,3001.0,12.5,0.0,Stdy,Amps,1.0E8,1.0E10,44,7,Ramp,Cont,0.002,gnd";
		TesterSettings settings = "V10x".equals(series) ? new V10xTesterSettings() : new Nine5xTesterSettings();
		settings.enable_dc_min_load = true;
		// A null tester shows the line comes from the step and settings alone.
		assertEquals(line, step.addStep(settings, null));
		// Rebuilding from toString checks that every edited value survives the JSON.
		TestStep back = TestSequence.loadStep(StepFactory.makeStepFactory(series), "DCIR", step.toString());
		assertEquals(line, back.addStep(settings, null));
		settings.enable_dc_min_load = false;		// the tester's minimum load is off: no load is sent
		// Only the load value drops out; its field stays, empty.
		assertEquals(line.replace("0.002", ""), back.addStep(settings, null));
		assertEquals("Insulation", back.getName());
	}

	/** A step's report gives its leakage in A for an Amps check and in ohms otherwise, with and without a result. */
	@ParameterizedTest
	@ValueSource(strings = {"95x", "V10x"})
	void reportLeakageUnitFollowsTheCheck(String series) {
		TesterSettings ts = TesterSettings.makeTesterSettings(series);
		// Field 9, 5.0E-8, is the average that shows as "Avg:50 n".
		String rslt = "1,2.0,0,500.0,1.0,1.0E-7,,3.0E-7,2.0E-9,5.0E-8,6.0E-8,,,,,0,0,0,0";
		for (String check : new String[] {"check_DC_A", "check_DC_Z"}) {
			TestStep step = TestSequence.loadStep(StepFactory.makeStepFactory(series), "DCIR", "{\"leakage_check\":\"" + check
					+ "\",\"minimum_leakage_limit\":2.0E-9,\"maximum_leakage_limit\":3.0E-7}");
			// The limits 2.0E-9 and 3.0E-7 show as 2 n and 300 n, followed by A or the ohm sign.
			String range = check.equals("check_DC_A") ? "2 nA to 300 nA" : "2 n\u2126 to 300 n\u2126";
			// The leakage line is index 3 without a result at full detail, and index 2 with a
			// result at normal detail.
			assertEquals("Leakage: " + range, step.report(ts, ReportSettings.detail_level_t.full)[3]);
			assertEquals("Leakage: " + range + " (" + range + " limits)", step.report(ts, rslt, ReportSettings.detail_level_t.normal)[2]);
			assertTrue(step.report(ts, rslt, ReportSettings.detail_level_t.full)[3].startsWith("Leakage: " + range + ", Avg:50 n"));
		}
	}

	/** The arc line of a step's report runs from the lowest reading (field 17) to the highest (16), then the average (15). */
	@ParameterizedTest
	@ValueSource(strings = {"95x", "V10x"})
	void reportArcRangeRunsFromLowestToHighest(String series) {
		TestStep step = TestSequence.loadStep(StepFactory.makeStepFactory(series), "DCIR",
				"{\"arc_settings\":{\"enabled\":true,\"arc_detection_limit\":7,\"arc_detection_period\":33}}");
		// Fields 15 to 18: average 0.001, highest 0.004, lowest 5.0E-4, final 0.002.
		String rslt = "1,2.0,0,500.0,1.0,1.0E-7,,3.0E-7,2.0E-9,5.0E-8,6.0E-8,,,,,0.001,0.004,5.0E-4,0.002";
		String[] rpt = step.report(TesterSettings.makeTesterSettings(series), rslt, ReportSettings.detail_level_t.normal);
		// The lowest, 5.0E-4 A, shows as 500 µA, and the highest, 0.004 A, as 4 mA.
		assertEquals("ARC: 500 \u00b5A to 4 mA, Avg:1 mA, Final:2 mA (Limit 7mA for 33us)", rpt[rpt.length - 1]);
	}
}
