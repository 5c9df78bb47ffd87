import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class DcirEditTest extends TestBase {
	/** Unusual values shown in the editor, some changed through its widgets, read back into the step and its JSON. */
	@ParameterizedTest
	@ValueSource(strings = {"95x", "V10x"})
	void editorRoundTrip(String series) {
		StepFactory factory = StepFactory.makeStepFactory(series);
		TestStep step = TestSequence.loadStep(factory, "DCIR", "{\"test_voltage\":1500.5,\"ramp_setting\":0.5,\"ramp_units\":2,"
				+ "\"end_on\":3,\"grounding\":1,\"maximum_leakage_limit\":1.0E10,\"name\":\"Old\","
				+ "\"arc_settings\":{\"enabled\":true,\"arc_detection_limit\":7,\"arc_detection_period\":33}}");
		Nine5xDCIR_Edit ed = (Nine5xDCIR_Edit) step.editor(shell, TesterSettings.makeTesterSettings(series));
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
		ed.txtMinLoad.setText("0.002");
		ed.txtArcPeriod.setText("44");
		ed.txtName.setText("Insulation");
		step.fetch();

		assertEquals("Insulation", step.getName());
		String line = "add,DCIR,1500.5,0.015,3001.0,12.5,0.0,Stdy,Amps,1.0E8,1.0E10,44,7,Ramp,Cont,0.002,gnd";
		TesterSettings settings = "V10x".equals(series) ? new V10xTesterSettings() : new Nine5xTesterSettings();
		assertEquals(line, step.addStep(settings, null));
		TestStep back = TestSequence.loadStep(StepFactory.makeStepFactory(series), "DCIR", step.toString());
		assertEquals(line, back.addStep(settings, null));
		assertEquals("Insulation", back.getName());
	}
}
