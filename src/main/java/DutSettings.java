/*
 * Holds the model and serial number rules a sequence sets for the device under test, builds an
 * editor for them, and writes them as JSON with Gson. editor() creates the widgets from the
 * current field values and fetch() copies the widgets back into the fields. The transient widget
 * fields keep Gson from writing them, and fetch does nothing once the editor is gone, so the
 * stored values then stay as they were.
 */
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import com.google.gson.Gson;

/** What a sequence asks of the device under test's model and serial number (the DUT tab). */
public class DutSettings {
	String model = "";
	boolean require_model = false;
	boolean require_serial_number = false;
	int serial_number_length = 0;			// 0: any length
	boolean serial_number_enter_starts = false;
	boolean select_model_after_test = false;	// else the serial number field gets the focus
	transient Composite editor;
	transient Text txtModel;
	transient Button btnRequireModel, btnRequireSerial, btnEnterStarts, btnSelectModel;
	transient Spinner spnSerialLength;

	/** The sequence whose DUT model is this model, or null. */
	public static String modelToSequence(String model) {
		ArrayList<String[]> rows = new AnySql(UserSettings.sql_hostname)
				.queryRows("select name from sequences where dut_model=? order by name", model);
		// When several sequences share the model, the first by name wins; no match gives null.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	public Composite editor(Composite parent, String sequence_name) {
		editor = new Composite(parent, SWT.NONE);
		editor.setLayout(new GridLayout(2, false));
		new Label(editor, SWT.NONE).setText("Sequence:");
		new Label(editor, SWT.NONE).setText(sequence_name);
		txtModel = Utils.labelledText(editor, "DUT model:", model);
		btnRequireModel = Utils.checkBox(editor, "A model is required", require_model);
		btnRequireSerial = Utils.checkBox(editor, "A serial number is required", require_serial_number);
		new Label(editor, SWT.NONE).setText("Serial number length (0: any):");
		spnSerialLength = new Spinner(editor, SWT.BORDER);
		// The spinner runs from 0 to 64, so a longer stored length is clamped when shown.
		spnSerialLength.setMaximum(64);
		spnSerialLength.setSelection(serial_number_length);
		btnEnterStarts = Utils.checkBox(editor, "Enter in the serial number field starts the test", serial_number_enter_starts);
		btnSelectModel = Utils.checkBox(editor, "Focus on the model after a test (else the serial number)", select_model_after_test);
		return editor;
	}

	public void fetch() {
		if (!Utils.alive(editor)) return;
		model = txtModel.getText();
		require_model = btnRequireModel.getSelection();
		require_serial_number = btnRequireSerial.getSelection();
		serial_number_length = spnSerialLength.getSelection();
		serial_number_enter_starts = btnEnterStarts.getSelection();
		select_model_after_test = btnSelectModel.getSelection();
	}

	@Override
	public String toString() {
		// The output holds only the six non-transient settings.
		return new Gson().toJson(this);
	}
}
