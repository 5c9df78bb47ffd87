/*
 * Covers the reports screen: searching stored results with sort, pass/fail and serial-number
 * filters, deleting them, and exporting one as PDF and CSV. A further test stores and reloads text
 * that contains quotes and backslashes. setUp signs in and writes three results one second apart,
 * A100, A101 and B200, with sequence_status 1 only for B200. It also writes one DCIR step row for
 * A100. choose only sets the radio selections and sends no event, because the search reads them
 * when Search is clicked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainReportsViewTest extends TestBase {
	MainReportsView view;
	AnySql sql;

	@BeforeEach
	void setUp() {
		signIn("ann", "Operator");
		sql = new AnySql(UserSettings.sql_hostname);
		// Timestamps are now minus 3, 2 and 1 seconds, so in time order the rows run A100, A101,
		// B200.
		long now = System.currentTimeMillis();
		String[] sns = {"A100", "A101", "B200"};
		for (int i = 0; i < 3; i++)
			sql.execute("insert into results (timestamp,series,instrument_settings,user_name,test_name,detail_level,"
					+ "include_step_heading_in_csv,dut_model,dut_sn,notes,tester_model,tester_serial,tester_version,"
					+ "sequence_status) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", now - 3000 + i * 1000, "V10x",
					new V10xTesterSettings().toString(), "ann", "Seq1", "normal", 0, "M1", sns[i], "", "V100", "S1", "1.0",
					i == 2 ? 1 : 0);
		// The insert ... select copies the step once per result matching dut_sn A100, so only that
		// result gets a step.
		sql.execute("insert into result_steps (result_id,step_num,class_id,settings,step_status,steprslt,chart1,chart2,chart3) "
				+ "select result_id,0,'DCIR',?,0,'1,2.0,0,500.0,1.0,1.0E-7,,5.0E9,5.0E9,5.0E9,5.0E9,,,,,0,0,0,0','','','' "
				+ "from results where dut_sn='A100'", new V10xDCIR().toString());
		view = new MainReportsView(shell, SWT.NONE);
		view.setBounds(20, 195, 1000, 500);
	}

	void click(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** The serials the table shows, top to bottom. */
	String serials() {
		StringBuilder s = new StringBuilder();
		// Column 3 holds the serial number; column 6, checked in the tests, holds the pass or fail
		// text.
		for (int i = 0; i < view.table.getItemCount(); i++)
			s.append(view.table.getItem(i).getText(3)).append(' ');
		return s.toString().trim();
	}

	void choose(Button radio, Button other) {
		other.setSelection(false);
		radio.setSelection(true);
	}

	@Test
	void searchesWithFilters() {
		click(view.btnSearch);
		// The default search lists in time order, and status 0 shows as Pass.
		assertEquals("A100 A101 B200", serials());
		assertEquals("Pass", view.table.getItem(0).getText(6));
		// Sort index 4 with Descending reverses the list to B200, A101, A100.
		view.comboSort.select(4);
		choose(view.btnDescending, view.btnAscending);
		click(view.btnSearch);
		assertEquals("B200 A101 A100", serials());
		// Fail keeps only B200, the one result stored with status 1.
		choose(view.btnFail, view.btnAny);
		click(view.btnSearch);
		assertEquals("B200", serials());
		assertEquals("Failed", view.table.getItem(0).getText(6));
		choose(view.btnAny, view.btnFail);
		// The pattern A* matches both A serials, and the descending sort chosen earlier still
		// applies.
		view.textSnStart.setText("A*");
		click(view.btnSearch);
		assertEquals("A101 A100", serials());
		// The start and end serials bound the range at both ends: A100 through A101 returns both.
		view.textSnStart.setText("A100");
		view.textSnEnd.setText("A101");
		click(view.btnSearch);
		assertEquals("A101 A100", serials());
	}

	@Test
	void deletesChosenThenAllShown() {
		click(view.btnSearch);
		view.table.setSelection(0);
		// Deleting A100's result also removes its step rows, leaving result_steps empty.
		click(view.btnDelete);
		assertEquals("A101 B200", serials());
		assertEquals(0, sql.queryRows("select * from result_steps").size());
		// Delete All removes every result the table shows, here the remaining two, and empties the
		// table.
		click(view.btnDeleteAll);
		assertEquals(0, view.table.getItemCount());
		assertEquals(0, sql.queryRows("select * from results").size());
	}

	@Test
	void savesChosenAsPdfAndCsv(@TempDir Path dir) throws Exception {
		click(view.btnSearch);
		view.table.setSelection(0);
		// results holds one entry per table row, and load fetches that result together with its
		// steps.
		SequenceResults r = view.results[view.table.getSelectionIndex()].load();
		r.saveAsPdf(dir.resolve("r.pdf").toString());
		r.saveAsCsv(dir.resolve("r.csv").toString());
		assertTrue(Files.readString(dir.resolve("r.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		List<String> lines = Files.readAllLines(dir.resolve("r.csv"));
		assertEquals(3, lines.size());
		// The CSV starts with a byte order mark, then a HDR line carrying the model M1, serial
		// A100 and user ann, then one DCIR line per step and a final END.
		assertTrue(lines.get(0).startsWith("\uFEFFHDR,0,M1,A100,ann,"));
		assertTrue(lines.get(1).startsWith("DCIR,0,Y,"));
		assertEquals("END", lines.get(2));
	}

	@Test
	void storedResultKeepsQuotesAndBackslashes() {
		TestSequence s = new TestSequence("V10x", "", 0);
		TestStep step = s.newStep("DCIR");
		step.name = "Step \"A\" 'B'";
		s.addStep(step);
		s.loaded_name = "Seq\\Q";
		SequenceResults r = new SequenceResults(s, "V104", "S1", "1.0", "M\\1", "Q1", "notes \\", null);
		r.save();
		// The saved result is found again by querying with its model string, M\1.
		SequenceResults back = SequenceResults.query(0, Long.MAX_VALUE, "", "", "M\\1", "", "", "", "", 0, 0)[0].load();
		assertEquals("notes \\", back.test_notes);
		assertEquals("M\\1", back.dut_model);
		assertEquals("Seq\\Q", back.sequence_name);
		assertEquals("Step \"A\" 'B'", back.steps[0].name);
	}
}
