import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.printing.PDFPageable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

import com.google.gson.Gson;

/**
 * A named test sequence of one tester series: its steps and its tester, DUT and report settings,
 * stored in the tables sequences and sequence_steps.
 */
public class TestSequence {
	String series;
	String loaded_name = "";			// "" until saved or loaded
	String switch_model;
	int num_switches;
	boolean loaded_switch_step = false;	// whether a step drives the switches
	Tester tester;
	StepFactory factory;
	TesterSettings tester_settings;
	DutSettings dut_settings = new DutSettings();
	ReportSettings report_settings = new ReportSettings();
	int num_steps = 0;
	private final ArrayList<TestStep> steps = new ArrayList<>();

	public TestSequence(String series, String switch_model, int num_switches) {
		this.series = series;
		this.switch_model = switch_model;
		this.num_switches = num_switches;
		tester = Tester.makeTester(series);
		factory = StepFactory.makeStepFactory(series);
		tester_settings = TesterSettings.makeTesterSettings(series);
	}

	public static TestStep loadStep(StepFactory factory, String class_id, String settings) {
		return new Gson().fromJson(settings, factory.stepClass(class_id));
	}

	public static String[] getNames(String series) {
		return new AnySql(UserSettings.sql_hostname).queryRows("select name from sequences where series=? order by name", series)
				.stream().map(r -> r[0]).toArray(String[]::new);
	}

	public static boolean valid(String name, String series) {
		return !new AnySql(UserSettings.sql_hostname)
				.queryRows("select name from sequences where name=? and series=?", name, series).isEmpty();
	}

	/** The stored sequence, or null when there is none of that name. */
	public static TestSequence load(String name) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		ArrayList<String[]> rows = sql.queryRows("select series,switch_model,num_switches,tester_settings,dut_settings,"
				+ "report_settings from sequences where name=?", name);
		ArrayList<String[]> step_rows = sql.queryRows(
				"select class_id,settings from sequence_steps where sequence_name=? order by step_num", name);
		sql.close();
		if (rows.isEmpty()) return null;
		String[] r = rows.get(0);
		TestSequence s = new TestSequence(r[0], r[1], Integer.parseInt(r[2]));
		s.loaded_name = name;
		s.tester_settings = TesterSettings.loadTesterSettings(s.series, r[3]);
		s.dut_settings = new Gson().fromJson(r[4], DutSettings.class);
		s.report_settings = new Gson().fromJson(r[5], ReportSettings.class);
		for (String[] st : step_rows) s.addStep(loadStep(s.factory, st[0], st[1]));
		return s;
	}

	/** The stored sequence, set to the configuration's switches. */
	public static TestSequence load(String name, SystemConfiguration configuration) {
		TestSequence s = load(name);
		if (s != null) {
			s.switch_model = configuration.switches[0].model;
			s.num_switches = configuration.num_switches;
		}
		return s;
	}

	/** Asks for a sequence file and reads it; null when cancelled or unreadable. */
	public static TestSequence Import(Composite parent, String switch_model, int num_switches, switch_control_t switch_control) {
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] {"*.csv;*.txt", "*.*"});
		String path = dialog.open();
		if (path == null) return null;
		return Import(path, switch_model, num_switches);
	}

	/**
	 * A sequence file: its first line names the series, each further line is a step row in the
	 * form the step's importQt reads (field 0 the type). Null for an unknown series or step type,
	 * a bad row, or no step rows.
	 */
	public static TestSequence Import(String path, String switch_model, int num_switches) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
			if (lines.isEmpty()) return null;
			String series = lines.get(0).replace("\uFEFF", "").trim();
			if (!series.equals("95x") && !series.equals("V10x")) return null;
			TestSequence s = new TestSequence(series, switch_model, num_switches);
			for (String line : lines.subList(1, lines.size())) {
				if (line.trim().isEmpty()) continue;
				String type = line.split(",")[0].trim();
				if (s.factory.stepClass(type) == null) return null;
				TestStep step = s.newStep(type);
				step.importQt(line.trim());
				s.addStep(step);
			}
			return s.num_steps > 0 ? s : null;
		} catch (IOException | RuntimeException e) {
			System.out.println("import: " + e);
			return null;
		}
	}

	/** Step i, or null past the last step. */
	public TestStep getStep(int i) {
		if (i < 0 || i >= steps.size()) return null;
		TestStep step = steps.get(i);
		step.step_num = i;
		return step;
	}

	public String[] getStepTypes() {
		return factory.getStepTypes();
	}

	public TestStep newStep(String type) {
		return factory.newStep(type);
	}

	/** Appends the step; returns its index. */
	public int addStep(TestStep step) {
		steps.add(step);
		renumber();
		return step.step_num;
	}

	public void insertStep(int index, TestStep step) {
		steps.add(index, step);
		renumber();
	}

	public void replaceStep(int index, TestStep step) {
		steps.set(index, step);
		renumber();
	}

	public TestStep copyStep(TestStep step) {
		return loadStep(factory, step.getType(), step.toString());
	}

	/** Keeps the edited step at its place in the sequence. */
	public void cacheStep(TestStep step) {
		steps.set(step.step_num, step);
	}

	public void deleteStep(TestStep step) {
		steps.remove(step);
		renumber();
	}

	private void renumber() {
		num_steps = steps.size();
		for (int i = 0; i < num_steps; i++) steps.get(i).step_num = i;
	}

	/** Stores the sequence under its loaded name; 0 when stored. */
	public int save() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		if (sql.open() != 0) return 1;
		int r = sql.execute("update sequences set series=?,dut_model=?,switch_model=?,num_switches=?,tester_settings=?,"
				+ "dut_settings=?,report_settings=? where name=?", series, dut_settings.model, switch_model, num_switches,
				tester_settings.toString(), dut_settings.toString(), report_settings.toString(), loaded_name);
		r |= saveSteps(sql);
		sql.close();
		return r;
	}

	/** Stores a copy under a new name, which becomes the loaded name; 0 when stored. */
	public int saveAs(String name) {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		if (sql.open() != 0) return 1;
		int r = sql.execute("insert into sequences (name,series,dut_model,switch_model,num_switches,tester_settings,"
				+ "dut_settings,report_settings) values (?,?,?,?,?,?,?,?)", name, series, dut_settings.model, switch_model,
				num_switches, tester_settings.toString(), dut_settings.toString(), report_settings.toString());
		if (r == 0) {
			loaded_name = name;
			r = saveSteps(sql);
		}
		sql.close();
		return r;
	}

	private int saveSteps(AnySql sql) {
		int r = sql.execute("delete from sequence_steps where sequence_name=?", loaded_name);
		for (int i = 0; i < num_steps; i++) {
			TestStep step = getStep(i);
			r |= sql.execute("insert into sequence_steps (sequence_name,step_num,class_id,settings) values (?,?,?,?)",
					loaded_name, i, step.getType(), step.toString());
		}
		return r;
	}

	public void delete() {
		AnySql sql = new AnySql(UserSettings.sql_hostname);
		sql.open();
		sql.execute("delete from sequences where name=?", loaded_name);
		sql.execute("delete from sequence_steps where sequence_name=?", loaded_name);
		sql.close();
	}

	/** Sends step i to the tester; the tester's error code, or -1 when it does not answer. */
	public int sendStep(Interface io, int i) {
		String cmd = getStep(i).addStep(tester_settings, tester);
		System.out.println(cmd);
		io.sendCommand(cmd);
		io.sendCommand("*err?");
		String r = io.getResponse(100);
		if (r == null) return -1;
		return Integer.parseInt(r);
	}

	/** Steps that drive switches need the switches this sequence was made for. */
	public boolean validateSwitchConfiguration(SystemConfiguration c) {
		return !loaded_switch_step || (c.use_switches && c.switches[0].model.equals(switch_model)
				&& num_switches <= c.num_switches);
	}

	/** Writes the sequence's settings as CSV: the step heading, then one line per step. */
	public void export(Composite parent) {
		FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {"*.csv", "*.*"});
		dialog.setFileName((loaded_name.isEmpty() ? "sequence" : loaded_name) + ".csv");
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path != null) export(path);
	}

	public void export(String path) {
		try (PrintWriter w = new PrintWriter(path, StandardCharsets.UTF_8)) {
			w.print(tester.csvStepHeading() + "\r\n");
			for (int i = 0; i < num_steps; i++)
				w.print(getStep(i).getType() + ",,," + getStep(i).makeCsv(tester_settings, null) + "\r\n");	// no status, not run
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Prints the settings report of each step through the print dialog. */
	public void print(Composite parent) {
		try (PDDocument doc = new PDDocument()) {
			PDType0Font font = PDType0Font.load(doc, new File("fonts/arial.ttf"));
			ArrayList<String> lines = new ArrayList<>();
			lines.add("Sequence: " + loaded_name + " (" + series + ")");
			for (int i = 0; i < num_steps; i++) {
				String[] rpt = getStep(i).report(tester_settings, ReportSettings.detail_level_t.full);
				lines.add("");
				lines.add("Step #" + (i + 1) + " " + getStep(i).getName() + ": " + rpt[0]);
				for (int l = 1; l < rpt.length; l++) lines.add("    " + rpt[l]);
			}
			PDPageContentStream stream = null;
			float y = 0;
			for (String line : lines) {
				if (y < 50) {
					if (stream != null) stream.close();
					PDPage page = new PDPage();
					doc.addPage(page);
					stream = new PDPageContentStream(doc, page);
					stream.setFont(font, 10);
					y = SequenceResults.pdfTopMargin;
				}
				stream.beginText();
				stream.newLineAtOffset(SequenceResults.pdfLeftMargin, y);
				stream.showText(line);
				stream.endText();
				y -= 14;
			}
			stream.close();
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPageable(new PDFPageable(doc));
			if (job.printDialog()) job.print();
		} catch (IOException | PrinterException e) {
			e.printStackTrace();
		}
	}
}
