/*
 * Report options that Gson serialises, together with transient widget references that Gson skips.
 * editor() builds a two-column form filled from the fields, and fetch() copies the widget state
 * back, doing nothing if Utils.alive rejects the editor. The banner is handled differently: its
 * two buttons write the banner field immediately, so it changes without fetch().
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import com.google.gson.Gson;

/**
 * How a sequence's results are reported (the Reporting tab). CSV and PDF paths may hold $M (DUT
 * model), $S (serial number), $D (date) and $T (time).
 */
public class ReportSettings {
	public enum detail_level_t { brief, normal, full, full_plus_charts_wide, full_plus_charts_tall }

	/**
	 * The enum's ordinal is used as the combo index, so the enum's declaration order must match
	 * the combo's item order.
	 */
	detail_level_t detail_level = detail_level_t.normal;
	boolean include_step_heading_in_csv = false;
	boolean pass_auto_print = false;
	boolean fail_auto_print = false;
	int num_print_copies = 1;
	String CSV_path = "";
	boolean pass_auto_save_csv = false;
	boolean fail_auto_save_csv = false;
	String PDF_path = "";
	boolean pass_auto_save_pdf = false;
	boolean fail_auto_save_pdf = false;
	byte[] banner;							// the report's banner image, or null
	transient Composite editor;
	transient Combo comboDetail;
	transient Button btnHeading, btnPassPrint, btnFailPrint, btnPassCsv, btnFailCsv, btnPassPdf, btnFailPdf;
	transient Spinner spnCopies;
	transient Text txtCsvPath, txtPdfPath;

	public Composite editor(Composite parent) {
		editor = new Composite(parent, SWT.NONE);
		editor.setLayout(new GridLayout(2, false));
		new Label(editor, SWT.NONE).setText("Detail level:");
		comboDetail = new Combo(editor, SWT.READ_ONLY);
		// The items are the enum constant names in declaration order.
		for (detail_level_t d : detail_level_t.values()) comboDetail.add(d.name());
		comboDetail.select(detail_level.ordinal());
		btnHeading = Utils.checkBox(editor, "Step heading in CSV files", include_step_heading_in_csv);
		btnPassPrint = Utils.checkBox(editor, "Print when the sequence passes", pass_auto_print);
		btnFailPrint = Utils.checkBox(editor, "Print when the sequence fails", fail_auto_print);
		new Label(editor, SWT.NONE).setText("Copies:");
		spnCopies = new Spinner(editor, SWT.BORDER);
		// setSelection keeps the value inside the spinner's range, so a stored value of 0 shows as
		// 1.
		spnCopies.setMinimum(1);
		spnCopies.setSelection(num_print_copies);
		txtCsvPath = Utils.labelledText(editor, "CSV path ($M $S $D $T):", CSV_path);
		btnPassCsv = Utils.checkBox(editor, "Save CSV when the sequence passes", pass_auto_save_csv);
		btnFailCsv = Utils.checkBox(editor, "Save CSV when the sequence fails", fail_auto_save_csv);
		txtPdfPath = Utils.labelledText(editor, "PDF path ($M $S $D $T):", PDF_path);
		btnPassPdf = Utils.checkBox(editor, "Save PDF when the sequence passes", pass_auto_save_pdf);
		btnFailPdf = Utils.checkBox(editor, "Save PDF when the sequence fails", fail_auto_save_pdf);

		Label lblBanner = new Label(editor, SWT.NONE);
		lblBanner.setText(banner == null ? "Banner: none" : "Banner: set");
		Composite buttons = new Composite(editor, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		Button btnChoose = new Button(buttons, SWT.NONE);
		btnChoose.setText("Choose Banner...");
		btnChoose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] {"*.png;*.jpg;*.jpeg", "*.*"});
				String path = dialog.open();
				// A cancelled dialog returns null and leaves the banner unchanged.
				if (path == null) return;
				try {
					// The file's bytes are stored exactly as read, even when the "*.*" filter was
					// used.
					banner = Files.readAllBytes(Paths.get(path));
					lblBanner.setText("Banner: set");
				} catch (IOException ex) {
					// If reading fails, the banner and its label keep their previous state.
					ex.printStackTrace();
				}
			}
		});
		Button btnClear = new Button(buttons, SWT.NONE);
		btnClear.setText("Clear Banner");
		btnClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clearing takes effect immediately, without fetch().
				banner = null;
				lblBanner.setText("Banner: none");
			}
		});
		return editor;
	}

	public void fetch() {
		if (!Utils.alive(editor)) return;
		// The combo is read-only and an item was selected when it was built, so the index can be
		// used in values().
		detail_level = detail_level_t.values()[comboDetail.getSelectionIndex()];
		include_step_heading_in_csv = btnHeading.getSelection();
		pass_auto_print = btnPassPrint.getSelection();
		fail_auto_print = btnFailPrint.getSelection();
		num_print_copies = spnCopies.getSelection();
		// Paths are stored as typed, with the $ placeholders left in place.
		CSV_path = txtCsvPath.getText();
		pass_auto_save_csv = btnPassCsv.getSelection();
		fail_auto_save_csv = btnFailCsv.getSelection();
		PDF_path = txtPdfPath.getText();
		pass_auto_save_pdf = btnPassPdf.getSelection();
		fail_auto_save_pdf = btnFailPdf.getSelection();
	}

	@Override
	public String toString() {
		// Gson leaves out transient fields, so the JSON holds only the settings, with the banner
		// as a number array.
		return new Gson().toJson(this);
	}
}
