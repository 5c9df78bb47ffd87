/*
 * A search-and-browse panel for stored sequence results. The Query group collects a time window,
 * text filters, a pass or fail choice and a sort order, and search() passes them to
 * SequenceResults.query. search() keeps the returned array in results and adds one table row per
 * entry in the same order, so a table selection index is also an index into results; withChosen
 * and the per-result buttons depend on this. Delete and Delete All run search() again afterwards,
 * which rebuilds the table and the array together. The static helpers only create widgets and
 * place them at fixed pixel positions.
 */
import java.util.Calendar;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class MainReportsView extends Composite {
	DateTime dateFrom, timeFrom, dateTo, timeTo;
	Text textUser, textSequence, textDutModel, textSnStart, textSnEnd, textTesterModel, textTesterSn;
	Button btnPass, btnFail, btnAny, btnAscending, btnDescending;
	Combo comboSort;
	Button btnSearch, btnSavePdf, btnSaveCsv, btnPrint, btnSaveList, btnDelete, btnDeleteAll;
	Table table;
	/** The results of the last query, in the table's order. */
	SequenceResults[] results = new SequenceResults[0];

	/**
	 * SWT's checkSubclass normally throws when one of its widget classes is subclassed; an empty
	 * override allows this class to extend Composite.
	 */
	@Override
	protected void checkSubclass() {
	}

	public MainReportsView(Composite parent, int style) {
		super(parent, style);

		Group groupQuery = Utils.group(this, "Query", 0, 0, 360, 500);
		label(groupQuery, "From", 35);
		dateFrom = date(groupQuery, SWT.DATE | SWT.DROP_DOWN, 100, 30, 150);
		timeFrom = date(groupQuery, SWT.TIME, 255, 30, 95);
		label(groupQuery, "To", 67);
		dateTo = date(groupQuery, SWT.DATE | SWT.DROP_DOWN, 100, 62, 150);
		timeTo = date(groupQuery, SWT.TIME, 255, 62, 95);
		// From 30 days ago at 00:00 to today at 23:59:59
		Calendar c = Calendar.getInstance();
		// Both SWT DateTime and Calendar.MONTH count months from zero, so the values pass straight
		// through.
		dateTo.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timeTo.setTime(23, 59, 59);
		// Calendar.add rolls across month and year boundaries. For example, 10 January becomes 11
		// December of the previous year.
		c.add(Calendar.DAY_OF_MONTH, -30);
		dateFrom.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timeFrom.setTime(0, 0, 0);

		textUser = field(groupQuery, "User", 96);
		textSequence = field(groupQuery, "Sequence", 126);
		textDutModel = field(groupQuery, "DUT Model", 156);
		textSnStart = field(groupQuery, "Serial start", 186);
		textSnEnd = field(groupQuery, "Serial end", 216);
		textTesterModel = field(groupQuery, "Tester model", 246);
		textTesterSn = field(groupQuery, "Tester serial", 276);

		label(groupQuery, "Result", 315);
		// Each radio group gets its own holder, so Pass, Fail and Any do not clear the Ascending
		// or Descending choice.
		Composite compResult = radios(groupQuery, 310);
		btnPass = radio(compResult, "Pass", 0);
		btnFail = radio(compResult, "Fail", 85);
		btnAny = radio(compResult, "Any", 170);
		// With Any selected by default, a first search does not filter on the result.
		btnAny.setSelection(true);

		label(groupQuery, "Sort", 348);
		comboSort = new Combo(groupQuery, SWT.READ_ONLY);
		comboSort.setItems("Time", "Sequence", "Tester", "Model", "Serial", "User");
		// The item's position in this list is sent as the sort field, so reordering these items
		// changes what each choice sorts by.
		comboSort.select(0);
		comboSort.setBounds(100, 343, 250, 28);
		Composite compOrder = radios(groupQuery, 376);
		btnAscending = radio(compOrder, "Ascending", 0);
		btnDescending = radio(compOrder, "Descending", 120);
		btnAscending.setSelection(true);

		// Nothing is queried at construction, so the table stays empty until Search is pressed.
		btnSearch = button(groupQuery, "Search", 250, 420, () -> search());

		Group groupResults = Utils.group(this, "Results", 366, 0, 634, 500);
		table = new Table(groupResults, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setBounds(10, 30, 614, 405);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = {"Time", "Sequence", "DUT Model", "Serial", "Tester", "User", "Result"};
		int[] widths = {140, 95, 90, 70, 100, 55, 55};
		// titles and widths are parallel arrays, and the column order must match the order of the
		// strings that search() sets on each row.
		for (int i = 0; i < titles.length; i++) {
			TableColumn col = new TableColumn(table, SWT.NONE);
			col.setText(titles[i]);
			col.setWidth(widths[i]);
		}

		// Save PDF / Save CSV / Print work on the chosen result with its steps loaded.
		btnSavePdf = button(groupResults, "Save PDF", 10, 445, () -> withChosen(r -> r.load().saveAsPdf(this)));
		btnSaveCsv = button(groupResults, "Save CSV", 112, 445, () -> withChosen(r -> r.load().saveAsCsv(this)));
		btnPrint = button(groupResults, "Print", 214, 445, () -> withChosen(r -> r.load().printReport(this)));
		// Save List uses the array from the last search. Before any search, that array is empty.
		btnSaveList = button(groupResults, "Save List", 316, 445, () -> SequenceResults.saveQueryCsv(this, results));
		// The result is deleted, and the query then runs again with the fields as they are now, so
		// the rows and their indices match the new array.
		btnDelete = button(groupResults, "Delete", 418, 445, () -> withChosen(r -> {
			r.delete();
			search();
		}));
		// This deletes every result from the last search, even if the query fields have been
		// edited since then.
		btnDeleteAll = button(groupResults, "Delete All", 520, 445, () -> {
			SequenceResults.delete(results);
			search();
		});
	}

	/** Runs the query from the fields and fills the table. */
	void search() {
		// If neither Pass nor Fail is selected, the search falls back to Any.
		int pass_fail = btnPass.getSelection() ? SequenceResults.OPTION_RESULT_PASS
				: btnFail.getSelection() ? SequenceResults.OPTION_RESULT_FAIL : SequenceResults.OPTION_RESULT_ANY;
		// The combo index (Time 0 through User 5) is combined with the direction flag by bitwise
		// OR. This only works if the direction constants do not overlap those low values.
		int ordering = comboSort.getSelectionIndex()
				| (btnDescending.getSelection() ? SequenceResults.SORT_DESCENDING : SequenceResults.SORT_ASCENDING);
		// millis() gives the start of the chosen second, and adding 999 makes the end of the
		// window inclusive. For example, a To time of 23:59:59 covers results up to 23:59:59.999.
		results = SequenceResults.query(millis(dateFrom, timeFrom), millis(dateTo, timeTo) + 999,
				textUser.getText().trim(), textSequence.getText().trim(), textDutModel.getText().trim(),
				textSnStart.getText().trim(), textSnEnd.getText().trim(),
				textTesterModel.getText().trim(), textTesterSn.getText().trim(), pass_fail, ordering);
		table.removeAll();
		// A status of 0 shows as Pass and any other value shows as Failed; the Tester column joins
		// the model and serial number with a space.
		for (SequenceResults r : results)
			new TableItem(table, SWT.NONE).setText(new String[] {FormatTestTime.format(r.run_time, " "),
					r.sequence_name, r.dut_model, r.dut_sn, r.tester_model + " " + r.tester_sn, r.user_name,
					r.status == 0 ? "Pass" : "Failed"});
	}

	/** Acts on the chosen result, or tells the user to choose one. */
	private void withChosen(Consumer<SequenceResults> action) {
		// The table is SWT.SINGLE, so at most one row is selected; the index is -1 when no row is
		// selected.
		int i = table.getSelectionIndex();
		if (i >= 0) {
			action.accept(results[i]);
			return;
		}
		Utils.message(getShell(), SWT.ICON_WARNING, "Information", "Choose a result first.");
	}

	private static long millis(DateTime date, DateTime time) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, including milliseconds, so the result falls exactly at the
		// start of the second, in the default time zone.
		c.clear();
		c.set(date.getYear(), date.getMonth(), date.getDay(), time.getHours(), time.getMinutes(), time.getSeconds());
		return c.getTimeInMillis();
	}

	/** A date or time field in the plain font, not the group title's. */
	private static DateTime date(Composite parent, int style, int x, int y, int width) {
		// SWT.BORDER is always added to the style the caller passes.
		DateTime d = new DateTime(parent, style | SWT.BORDER);
		d.setFont(parent.getDisplay().getSystemFont());
		d.setBounds(x, y, width, 28);
		return d;
	}

	private static void label(Composite parent, String text, int y) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(text);
		l.setBounds(10, y, 90, 22);
	}

	private static Text field(Composite parent, String label, int y) {
		// The label is placed 4 pixels below the top of the text field so that the two sit level.
		label(parent, label, y + 4);
		Text t = new Text(parent, SWT.BORDER);
		t.setBounds(100, y, 250, 26);
		return t;
	}

	/** A grey holder, so that each set of radio buttons excludes only its own. */
	private static Composite radios(Composite parent, int y) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setBackground(SWTResourceManager.getColor(192, 192, 192));
		c.setBounds(100, y, 250, 28);
		return c;
	}

	private static Button radio(Composite parent, String text, int x) {
		Button b = new Button(parent, SWT.RADIO);
		b.setText(text);
		// pack() sizes the button to its text, so the caller gives only the x offset inside the
		// holder.
		b.pack();
		b.setLocation(x, 2);
		return b;
	}

	private static Button button(Composite parent, String text, int x, int y, Runnable action) {
		Button b = new Button(parent, SWT.NONE);
		b.setText(text);
		b.setBounds(x, y, 100, 28);
		b.addSelectionListener(new SelectionAdapter() {@Override public void widgetSelected(SelectionEvent e) {
			action.run();
		}});
		return b;
	}
}
