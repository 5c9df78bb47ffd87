/*
 * Holds a sequence's tester-wide switches, builds the series subclass, and stores them as JSON
 * through toString. loadTesterSettings reads that JSON back into the class makeTesterSettings
 * picks, so the subclass survives the database. editor binds the fields to two check boxes, and
 * fetch copies them back only while that editor exists.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import com.google.gson.Gson;

/** The tester's own settings for a sequence (the Instrument tab). */
public class TesterSettings {
	boolean enable_tester_start = false;	// the tester's start key starts the run
	boolean enable_dc_min_load = false;
	/**
	 * Transient, so the widgets stay out of the stored JSON.
	 */
	transient Composite editor;
	transient Button btnTesterStart, btnDcMinLoad;

	public static TesterSettings makeTesterSettings(String series) {
		// Any series but "V10x", null included, gets the 95x settings.
		return "V10x".equals(series) ? new V10xTesterSettings() : new Nine5xTesterSettings();
	}

	public static TesterSettings loadTesterSettings(String series, String text) {
		// The new instance is made only for its class, which tells Gson what to build.
		return new Gson().fromJson(text, makeTesterSettings(series).getClass());
	}

	public String configurationCommands() {
		return "dcminload," + (enable_dc_min_load ? 1 : 0);
	}

	public Composite editor(Composite parent) {
		editor = new Composite(parent, SWT.NONE);
		editor.setLayout(new GridLayout(2, false));
		btnTesterStart = Utils.checkBox(editor, "Start tests from the tester's start key", enable_tester_start);
		btnDcMinLoad = Utils.checkBox(editor, "DC minimum load", enable_dc_min_load);
		return editor;
	}

	public void fetch() {
		// Once the editor is gone, the last fetched values stay.
		if (!Utils.alive(editor)) return;
		enable_tester_start = btnTesterStart.getSelection();
		enable_dc_min_load = btnDcMinLoad.getSelection();
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
