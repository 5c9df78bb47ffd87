/*
 * Holds the outcome of one run of a test sequence and moves it between memory, a SQL database, CSV
 * and PDF files and the printer. The run-time constructor copies header data from a TestSequence
 * and gives each step an empty StepResults. save() then writes one results row plus one
 * result_steps row per step. The static query() rebuilds header-only objects from the results
 * table, and load() returns a copy whose steps, step results and charts are read back from
 * result_steps. The exports walk steps and step_results as parallel arrays of num_steps entries,
 * treating status 0 as pass and bit 0x40000000 as a step that was not run; generateReportAsPdf()
 * builds the PDF report that both saving and printing use.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.printing.PDFPageable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

// Column instrument_settings of table results keeps the tester settings,
// so they are archived together with the results.

public class SequenceResults implements Cloneable {
    /**
     * Pass/fail filter values for query(); a value of 0 is treated like OPTION_RESULT_ANY and adds
     * no status condition.
     */
    static final int OPTION_RESULT_PASS = 1;
    static final int OPTION_RESULT_FAIL = 2;
    static final int OPTION_RESULT_ANY = 3;
    /**
     * Ordering keys for query(). They occupy the low byte of its ordering argument, and any other
     * value there falls back to result_id order.
     */
    static final int BY_TIME = 0;
    static final int BY_SEQUENCE = 1;
    static final int BY_TESTER = 2;
    static final int BY_MODEL = 3;
    static final int BY_SN = 4;
    static final int BY_USER = 5;
    /**
     * The direction flags sit above the low byte so they can be OR-ed with a BY_ key. Only
     * SORT_DESCENDING changes the SQL, because ascending is the default order.
     */
    static final int SORT_ASCENDING = 0x100;
    static final int SORT_DESCENDING = 0x200;
    /**
     * PDF layout in points (72 per inch), measured from the bottom-left corner of the page. On a
     * 792-point-high page, 756 leaves a 36-point top margin, and the heading text starts at 36 +
     * 216 = 252, three inches right of the left margin.
     */
    static final int pdfLeftMargin = 36;
    static final int pdfTopMargin = 756;
    static final int pdfHeadingTextPosition = pdfLeftMargin + 72 * 3;
    /**
     * Instrument family name; it selects the StepFactory, the Tester and the TesterSettings
     * parsing when results are read back.
     */
    String series;
    String sequence_name;
    String switch_model;
    int num_switches;
    ReportSettings.detail_level_t detail_level;
    boolean include_step_heading_in_csv;
    String tester_model;
    String tester_sn;
    String tester_firmware;
    String user_name;
    String dut_model;
    String dut_sn;
    String test_notes;
    /**
     * Count of valid entries in steps and step_results; every loop over the step arrays stops
     * here.
     */
    int num_steps;
    /**
     * Start of the run in milliseconds since the epoch. It is stored in the timestamp column and
     * compared numerically against query()'s begin and end.
     */
    long run_time;
    /**
     * Overall sequence status: 0 means every test passed, and any other value is reported as a
     * failure.
     */
    int status;
    /**
     * Raw image bytes for the report banner, or null, in which case the PDF report uses the
     * default_banner table instead.
     */
    byte[] banner;
    /**
     * Row key in the results table. query() fills it and load() and delete() use it, while save()
     * keeps the newly generated id in a local variable.
     */
    int result_id;
    TesterSettings tester_settings;
    TestStep[] steps;
    /**
     * Parallel to steps: entry i holds the status, result text, final metrics and chart data of
     * step i.
     */
    StepResults[] step_results;
    /**
     * Created from series when a CSV step heading needs it; load() also sets it on the copy it
     * returns.
     */
    Tester tester;

    public SequenceResults() {
    }

    /**
     * Captures a run as it starts. Header fields come from the sequence, its report settings and
     * the global user name. Each step gets a StepResults with one chart slot per label row, or
     * none when the step has no labels. steps[i] holds whatever getStep(i) returns.
     */
    public SequenceResults(TestSequence s,
                           String tester_model,
                           String tester_sn,
                           String tester_firmware,
                           String model, String sn, String notes,
                           byte[] banner) {
        sequence_name = s.loaded_name;
        series = s.series;
        switch_model = s.switch_model;
        num_switches = s.num_switches;
        // Recorded at construction, so the report date and any $D/$T path tokens reflect when this
        // object was created, not when it is saved.
        run_time = System.currentTimeMillis();
        tester_settings = s.tester_settings;
        detail_level = s.report_settings.detail_level;
        include_step_heading_in_csv = s.report_settings.include_step_heading_in_csv;
        this.tester_model = tester_model;
        this.tester_sn = tester_sn;
        this.tester_firmware = tester_firmware;
        user_name = UserSettings.user_name;
        dut_model = model;
        dut_sn = sn;
        test_notes = notes;
        num_steps = s.num_steps;
        // A null banner is allowed; save() then skips the image update and the PDF report uses the
        // default banner.
        this.banner = banner;
        steps = new TestStep[s.num_steps];
        step_results = new StepResults[s.num_steps];

        for (int i = 0; i < s.num_steps; i++) {
            steps[i] = s.getStep(i);
            // The number of label rows decides how many chart series StepResults reserves. load()
            // repeats the same sizing, so saved and reloaded results have matching shapes.
            String[][] l = steps[i].labels();
            if (l != null)
                step_results[i] = new StepResults(l.length);
            else
                step_results[i] = new StepResults(0);
        }
        // No tester is attached yet; saveAsCsv() creates one on demand for the step heading.
        tester = null;
    }

    /**
     * Writes the run as one results row and num_steps result_steps rows over a single connection.
     * The header insert returns the generated key, which ties the banner update and every step row
     * to that row. Text values have single quotes doubled so they stay inside their SQL literals.
     * user_name, sequence_name, dut_model, dut_sn and test_notes are dereferenced directly and
     * must be non-null; the other text goes through sqlText().
     */
    public void save() {
        String ch1, ch2, ch3;

        AnySql sql = new AnySql(UserSettings.sql_hostname);

        sql.open();
        // detail_level is written by its enum name, which query() parses back. The heading flag is
        // stored as 1 or 0 and read back by comparing with "1".
        int id = sql.insertWithId("insert into results "
                + "(timestamp,series,instrument_settings,"
                + "user_name,test_name,detail_level,include_step_heading_in_csv,"
                + "dut_model,dut_sn,notes,"
                + "tester_model,tester_serial,tester_version,"
                + "sequence_status) values ("
                + "'"
                + run_time + "',"
                + "'" + sqlText(series) + "',"
                + "'" + sqlText(tester_settings.toString()) + "',"

                + "'" + user_name.replace("'", "''") + "',"
                + "'" + sequence_name.replace("'", "''") + "',"
                + "'" + detail_level + "',"
                + "'" + (include_step_heading_in_csv ? 1 : 0) + "',"

                + "'" + dut_model.replace("'", "''") + "',"
                + "'" + dut_sn.replace("'", "''") + "',"
                + "'" + test_notes.replace("'", "''") + "',"

                + "'" + sqlText(tester_model) + "',"
                + "'" + sqlText(tester_sn) + "',"
                + "'" + sqlText(tester_firmware) + "',"
                + "'" + status + "'" + ")");

        // Save banner if present
        if (banner != null)
            sql.updateImage("results", "banner",
                    "result_id=" + id,
                    banner);

        // step_num records the array index, so load() can restore the original order with "order
        // by step_num". Each step keeps up to three charts, one in each of the columns chart1 to
        // chart3.
        for (int i = 0; i < num_steps; i++) {
            ch1 = step_results[i].chartToString(0);
            ch2 = step_results[i].chartToString(1);
            ch3 = step_results[i].chartToString(2);

            sql.execute("insert into result_steps "
                    + "(result_id,step_num,class_id,settings,step_status,steprslt,chart1,chart2,chart3) values ("
                    + "'" + id + "',"
                    + "'" + i + "',"
                    + "'" + sqlText(steps[i].getType()) + "',"
                    + "'" + sqlText(steps[i].toString()) + "',"
                    + "'" + step_results[i].status + "',"
                    + "'" + sqlText(step_results[i].steprslt) + "',"
                    + "'" + sqlText(ch1) + "',"
                    + "'" + sqlText(ch2) + "',"
                    + "'" + sqlText(ch3) + "'"
                    + ")");
        }
        sql.close();
    }

    /**
     * Turns any value into SQL string-literal text. String.valueOf turns null into the text
     * "null", and each ' becomes '', so it's is stored as it''s inside the quotes.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a SELECT on the results table from optional filters and returns one header-only
     * SequenceResults per row; steps and step_results stay null until load() is called. An empty
     * filter string contributes nothing. A non-empty one adds a condition ending in "and ", so the
     * required timestamp range always completes the where clause. A '*' in dut_model or
     * dut_sn_start becomes the SQL wildcard '%' in a like match: "AB*" gives "dut_model like
     * 'AB%'".
     */
    public static SequenceResults[] query(long begin, long end,
                                          String user_name, String test_name, String dut_model, String dut_sn_start, String dut_sn_end,
                                          String tester_model, String tester_sn, int pass_fail, int ordering) {
        SequenceResults[] results = null;
        String user_clause = "";
        String test_clause = "";
        String dut_model_clause = "";
        String dut_sn_clause = "";
        String tester_model_clause = "";
        String tester_sn_clause = "";
        String status_clause = "";

        if (!user_name.isEmpty())
            user_clause = "user_name='" + user_name.replace("'", "''") + "' and ";
        if (!test_name.isEmpty())
            test_clause = "test_name='" + test_name.replace("'", "''") + "' and ";
        if (!dut_model.isEmpty()) {
            if (dut_model.contains("*"))
                dut_model_clause = "dut_model like '" + dut_model.replace("*", "%").replace("'", "''") + "' and ";
            else
                dut_model_clause = "dut_model='" + dut_model.replace("'", "''") + "' and ";
        }
        // Serial numbers match either a wildcard pattern or a range; a single serial number without '*' adds no clause.
        if (!dut_sn_start.isEmpty())
            if (dut_sn_start.contains("*"))
                dut_sn_clause = "dut_sn like '" + dut_sn_start.replace("*", "%").replace("'", "''") + "' and ";
            else if (!dut_sn_end.isEmpty())
                dut_sn_clause = "((dut_sn >= '" + dut_sn_start.replace("'", "''") + "') and (dut_sn <= '"
                        + dut_sn_end.replace("'", "''") + "')) and ";
        if (!tester_model.isEmpty())
            tester_model_clause = "tester_model='" + tester_model.replace("'", "''") + "' and ";
        if (!tester_sn.isEmpty())
            tester_sn_clause = "tester_serial='" + tester_sn.replace("'", "''") + "' and ";

        // 0 and OPTION_RESULT_ANY add no condition. OPTION_RESULT_PASS keeps rows with
        // sequence_status 0, and any other value keeps the rows with a nonzero status.
        if (pass_fail != OPTION_RESULT_ANY && pass_fail != 0)
            if (pass_fail == OPTION_RESULT_PASS)
                status_clause = "sequence_status=0 and ";
            else
                status_clause = "sequence_status<>0 and ";
        String order_by = "";
        // The low byte picks the column and the direction bit adds desc. BY_SN | SORT_DESCENDING
        // is 0x204, which gives "order by dut_sn desc"; BY_TIME or an unknown key sorts by
        // result_id.
        switch (ordering & 0xFF) {
            case BY_SEQUENCE:
                order_by = "test_name";
                break;
            case BY_TESTER:
                order_by = "tester_model";
                break;
            case BY_MODEL:
                order_by = "dut_model";
                break;
            case BY_SN:
                order_by = "dut_sn";
                break;
            case BY_USER:
                order_by = "user_name";
                break;
            default:
                order_by = "result_id";
                break;
        }
        if ((ordering & SORT_DESCENDING) != 0)
            order_by += " desc";

        AnySql sql = new AnySql(UserSettings.sql_hostname);
        // The column order here fixes the indexes q[0] to q[14] read below; changing one requires
        // changing the other.
        ArrayList<String[]> rows = sql.queryRows("select result_id,series,timestamp,"
                + "user_name,test_name,detail_level,include_step_heading_in_csv,"
                + "dut_model,dut_sn,notes,tester_model,tester_serial,tester_version,sequence_status,"
                + "instrument_settings from results where "
                + user_clause
                + test_clause
                + dut_model_clause
                + dut_sn_clause
                + tester_model_clause
                + tester_sn_clause
                + status_clause
                + "((timestamp >= " + begin + ") and "
                + "(timestamp <= " + end + ")) "
                + "order by " + order_by);
        // The array is sized to the row count, so a query with no matches returns a zero-length
        // array, not null.
        results = new SequenceResults[rows.size()];
        int i = 0;

        for (String[] q : rows) {
            results[i] = new SequenceResults();
            results[i].result_id = Integer.valueOf(q[0]);
            results[i].series = q[1];
            results[i].run_time = Long.parseLong(q[2]);
            results[i].user_name = q[3];
            results[i].sequence_name = q[4];
            // Maps the stored enum name back; any unrecognised text, including an empty value,
            // falls back to brief.
            switch (q[5]) {
                case "brief":
                    results[i].detail_level = ReportSettings.detail_level_t.brief;
                    break;
                case "full":
                    results[i].detail_level = ReportSettings.detail_level_t.full;
                    break;
                case "normal":
                    results[i].detail_level = ReportSettings.detail_level_t.normal;
                    break;
                case "full_plus_charts_wide":
                    results[i].detail_level = ReportSettings.detail_level_t.full_plus_charts_wide;
                    break;
                case "full_plus_charts_tall":
                    results[i].detail_level = ReportSettings.detail_level_t.full_plus_charts_tall;
                    break;
                default:
                    results[i].detail_level = ReportSettings.detail_level_t.brief;
                    break;
            }
            if (q[6].equals("1"))
                results[i].include_step_heading_in_csv = true;
            else
                results[i].include_step_heading_in_csv = false;
            results[i].dut_model = q[7];
            results[i].dut_sn = q[8];
            results[i].test_notes = q[9];
            results[i].tester_model = q[10];
            results[i].tester_sn = q[11];
            results[i].tester_firmware = q[12];
            results[i].status = Integer.valueOf(q[13]);

            // Settings text is parsed according to the row's own series, so results from different
            // instrument families can share the table.
            results[i].tester_settings = TesterSettings.loadTesterSettings(results[i].series, q[14]);
            i++;
        }
        return results;
    }

    /**
     * Removes this result's header row and all its step rows, both keyed by result_id; only
     * objects returned by query() carry a meaningful id.
     */
    public void delete() {
        AnySql sql = new AnySql(UserSettings.sql_hostname);

        sql.open();
        sql.execute("delete from results where result_id=" + result_id);
        sql.execute("delete from result_steps where result_id=" + result_id);
        sql.close();
    }

    /**
     * Same as delete() for each element, but the whole array uses one connection.
     */
    public static void delete(SequenceResults[] result_set) {
        AnySql sql = new AnySql(UserSettings.sql_hostname);

        sql.open();
        for (SequenceResults r : result_set) {
            sql.execute("delete from results where result_id=" + r.result_id);
            sql.execute("delete from result_steps where result_id=" + r.result_id);
        }
        sql.close();
    }

    /**
     * Returns a copy of this header object completed with its steps, results, charts, banner and a
     * tester, and leaves this object's arrays untouched. Object.clone copies the fields shallowly,
     * but the copy then gets fresh steps and step_results arrays sized to the step rows found.
     */
    public SequenceResults load() {
        SequenceResults f = null;
        try {
            f = clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The series decides which step classes can be rebuilt and which tester is attached to the
        // copy.
        StepFactory step_factory = StepFactory.makeStepFactory(series);
        f.tester = Tester.makeTester(series);

        AnySql sql = new AnySql(UserSettings.sql_hostname);

        sql.open();
        // The banner is read through ImageTools, separately from the step-row query below.
        f.banner = ImageTools.fetch("select banner from results where result_id=" + result_id);

        ArrayList<String[]> res = sql.queryRows("select class_id,settings,step_status,steprslt,chart1,chart2,chart3 "
                + "from result_steps where result_id=" + result_id + " order by step_num");

        f.steps = new TestStep[res.size()];
        f.step_results = new StepResults[res.size()];
        // num_steps is recounted from the rows actually read, not kept from the header.
        f.num_steps = 0;

        for (String[] s : res) {
            // Each step is rebuilt by the series' StepFactory from its stored class id and
            // settings text.
            TestStep ts = TestSequence.loadStep(step_factory, s[0], s[1]);
            f.steps[f.num_steps] = ts;
            String[][] l = ts.labels();
            if (l != null) {
                f.step_results[f.num_steps] = new StepResults(l.length);
            } else {
                f.step_results[f.num_steps] = new StepResults(0);
            }
            f.step_results[f.num_steps].status = Integer.parseInt(s[2]);
            // Bit 0x40000000 marks a step that was not run
            if ((f.step_results[f.num_steps].status & 0x40000000) == 0) {
                // Only steps that ran get metrics, charts and result text; a not-run step keeps
                // just its status. An empty chart column leaves that chart unset.
                f.step_results[f.num_steps].final_metrics = ts.extractFinal(s[3]);
                if (!s[4].isEmpty())
                    f.step_results[f.num_steps].setChart(0, s[4]);
                if (!s[5].isEmpty())
                    f.step_results[f.num_steps].setChart(1, s[5]);
                if (!s[6].isEmpty())
                    f.step_results[f.num_steps].setChart(2, s[6]);
                f.step_results[f.num_steps].steprslt = s[3];
            }
            f.num_steps++;
        }
        sql.close();
        return f;
    }

    /**
     * Shallow copy: the clone shares arrays and objects with this instance until they are
     * reassigned, as load() does.
     */
    @Override
    public SequenceResults clone() throws CloneNotSupportedException {
        return (SequenceResults) super.clone();
    }

    /**
     * Replaces each of the characters < > : " / \ | ? * ^ with a hyphen so model and serial text
     * can be used in a file or folder name. For example, "AB/12:3" becomes "AB-12-3".
     */
    private String filterFileNotAllowed(String text) {
        String filtered_text = new String(text);

        filtered_text = filtered_text.replaceAll("(?i)\\<", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\>", "-");
        filtered_text = filtered_text.replaceAll("(?i):", "-");
        filtered_text = filtered_text.replaceAll("(?i)\"", "-");
        filtered_text = filtered_text.replaceAll("(?i)/", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\\\", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\|", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\?", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\*", "-");
        filtered_text = filtered_text.replaceAll("(?i)\\^", "-");
        return filtered_text;
    }

    /**
     * Expands the tokens in a save path and creates its parent folders. $M becomes the filtered
     * DUT model, $S the filtered serial number, $D the run date as yyyyMMdd and $T the run time as
     * HHmmss, taken from run_time in the default time zone. An empty model or serial substitutes
     * nothing, so "out/$M_$S.csv" with model "X1" and an empty serial becomes "out/X1_.csv". A
     * failure to create folders is only printed, and the expanded path is returned either way.
     */
    private String prepareMergedPath(String save_path) {

        Path full_path;
        Path parent_path;

        String merged_path = new String(save_path);
        // The contains checks are case-sensitive. The replacements use (?i), so once an upper-case
        // token is present they also replace its lower-case form.
        if (merged_path.contains("$M")) {
            String tosub = "";
            if (!dut_model.isEmpty()) tosub = filterFileNotAllowed(dut_model);
            merged_path = merged_path.replaceAll("(?i)\\$M", tosub);
        }
        if (merged_path.contains("$S")) {
            String tosub = "";
            if (!dut_sn.isEmpty()) tosub = filterFileNotAllowed(dut_sn);
            merged_path = merged_path.replaceAll("(?i)\\$S", tosub);
        }
        if (merged_path.contains("$D") || merged_path.contains("$T")) {
            Date date = new Date(run_time);
            // One format call yields both parts, split at the comma: index 0 is the date and index
            // 1 the time.
            DateFormat dt_fmt = new SimpleDateFormat("yyyyMMdd,HHmmss");
            String dt = dt_fmt.format(date);
            if (merged_path.contains("$D"))
                merged_path = merged_path.replaceAll("(?i)\\$D", dt.split(",")[0]);
            // This runs whenever either token is present; when only $D appears, it finds nothing
            // to replace.
            merged_path = merged_path.replaceAll("(?i)\\$T", dt.split(",")[1]);
        }
        try {
            full_path = Paths.get(merged_path);
            parent_path = full_path.getParent();
            // A bare file name has no parent, so no folder is created.
            if (parent_path != null)
                Files.createDirectories(parent_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return merged_path;
    }

    //--------------------------------------------------------------//
    // Save as CSV
    //
    // String save_path - a real path , not a Path, so \ or / can be used
    // to delimit folders.
    //--------------------------------------------------------------//

    public void saveAsCsv(String save_path) {
        // The token-expanded path is the real target; its folders exist after this call unless
        // creating them failed.
        String real_path = prepareMergedPath(save_path);
        String test_date_time_string = FormatTestTime.format(run_time, ",");

        // The file is opened in append mode, so each call adds one complete record: a HDR line, an
        // optional step-heading line, one line per step and an END line, each ending in CRLF.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(real_path, true), StandardCharsets.UTF_8))) {

            // write(int) emits the single character U+FEFF, which UTF-8 encodes as three bytes. It
            // is written on every call, including when appending to an existing file.
            writer.write(0xFEFF);   // Byte Order Mark U+FEFF

            // Header fields are joined with commas as they are, without quoting; the date and time
            // come from FormatTestTime with a comma separator.
            writer.write("HDR,"
                    + status + ","
                    + dut_model + ","
                    + dut_sn + ","
                    + user_name + ","
                    + test_date_time_string + ","
                    + tester_model + ","
                    + tester_sn + ","
                    + tester_firmware + ","
                    + test_notes + "\r\n");
            if (include_step_heading_in_csv) {
                // Results from query() have no tester until loaded, so one is made from series
                // just for the heading.
                if (tester == null)
                    tester = Tester.makeTester(series);
                writer.write(tester.csvStepHeading());
                writer.write("\r\n");
            }
            for (int i = 0; i < num_steps; i++) {
                // Each step line starts with the step type, then the status with the not-run bit
                // 0x40000000 cleared by the mask 0xbfffffff, then a run flag. A step with status
                // 0x40000001 prints 1 and N.
                writer.write(steps[i].getType() + ","
                        + (step_results[i].status & 0xbfffffff) + ","
                        + (((step_results[i].status & 0x40000000) != 0) ? "N," : "Y,"));
                // Steps that ran pass their stored result text to makeCsv; not-run steps pass
                // null.
                if ((step_results[i].status & 0x40000000) == 0)
                    writer.write(steps[i].makeCsv(tester_settings, step_results[i].steprslt) + "\r\n");
                else  // Step not run. Save only the step settings and no results
                    writer.write(steps[i].makeCsv(tester_settings, null) + "\r\n");
            }
            writer.write("END\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a CSV file name and writes this result there as a single record. The suggested name
     * prefers model-serial, then model, then serial, then the run's date and time, so model "X1"
     * with serial "7" suggests "X1-7.csv".
     */
    public void saveAsCsv(Composite parent) {
        FileDialog dialog;
        String save_path;

        Date date = new Date(run_time);
        DateFormat fn_fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String fn_date_time = fn_fmt.format(date);

        String default_fn;
        if (!dut_model.isEmpty() && !dut_sn.isEmpty())
            default_fn = dut_model + "-" + dut_sn + ".csv";
        else if (!dut_model.isEmpty())
            default_fn = dut_model + ".csv";
        else if (!dut_sn.isEmpty())
            default_fn = dut_sn + ".csv";
        else
            default_fn = fn_date_time + ".csv";

        dialog = new FileDialog(parent.getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.csv", "*.*"});
        dialog.setFileName(default_fn);
        dialog.setOverwrite(true);
        save_path = dialog.open();
        // A cancelled dialog returns null and nothing is written.
        if (save_path == null)
            return;

        File csv_file = new File(save_path);
        // The path-based save appends, so the chosen file is removed first and ends up holding
        // only this result; the dialog has already confirmed the overwrite.
        csv_file.delete();
        saveAsCsv(save_path);
    }

    //--------------------------------------------------------------//
    // Save As PDF
    //
    // String file_name - a real path , not a Path, so \ or / can be used
    // to delimit folders.
    //--------------------------------------------------------------//

    private float makePdfHeading(PDPageContentStream stream,
                                 PDImageXObject banner_image,
                                 String run_on,
                                 int page_num) {
        // Draws the page heading and returns the y position where step text may start. The heading
        // holds an optional banner, an underlined title, the DUT lines, optional notes, user and
        // date, sequence and instrument, overall status, and the page number at the right margin.
        // With 14-point lines the title sits at 742 and the lines below at 726.25, 712.25 and so
        // on. Without notes the method returns 642.25; a non-empty notes line lowers that to
        // 628.25.
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        float heading_text_height = 14;
        float y = pdfTopMargin - heading_text_height;

        try {
            // The banner is 182 by 52 points with its top edge at the top margin. It ends at x =
            // 218, left of the heading text at 252.
            if (banner_image != null)
                stream.drawImage(banner_image, pdfLeftMargin, pdfTopMargin - 52, 182, 52);

            stream.setFont(font, 12);
            String title = "Northwind QT Insite " + series + " Test Report";

            // getStringWidth gives the width in thousandths of the font size, so dividing by 1000
            // and multiplying by the 12-point size gives the underline length in points.
            float text_width = font.getStringWidth(title) / 1000 * 12;

            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);

            stream.showText(title);
            stream.endText();
            stream.moveTo(pdfHeadingTextPosition, y - 2);
            stream.lineTo(pdfHeadingTextPosition + text_width, y - 2);
            stream.stroke();

            y -= heading_text_height + heading_text_height / 8;

            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);
            stream.showText("DUT Model: " + (dut_model.isEmpty() ? "<blank>" : dut_model));
            stream.endText();

            y -= heading_text_height;
            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);
            stream.showText("DUT Serial Number: " + (dut_sn.isEmpty() ? "<blank>" : dut_sn));
            stream.endText();

            y -= heading_text_height;
            if (!test_notes.isEmpty()) {
                stream.beginText();
                stream.newLineAtOffset(pdfHeadingTextPosition, y);
                stream.showText("Notes: " + test_notes);
                stream.endText();
                y -= heading_text_height;
            }

            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);
            stream.showText("Tested By: " + user_name + " on " + run_on);
            stream.endText();

            y -= heading_text_height;
            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);
            stream.showText("Sequence: " + sequence_name + "  Instrument: "
                    + tester_model + "   SN: " + tester_sn);
            stream.endText();

            y -= heading_text_height;
            stream.beginText();
            stream.newLineAtOffset(pdfHeadingTextPosition, y);
            stream.showText(((status == 0) ? "Passed all tests" : "FAILED"));
            stream.endText();
            y -= heading_text_height;

            String page_no = "Page " + page_num;
            text_width = font.getStringWidth(page_no) / 1000 * 12;
            stream.beginText();
            // 576 is the right margin on a 612-point-wide page, so the page number ends there; it
            // shares the title's baseline.
            stream.newLineAtOffset(576 - text_width,
                    pdfTopMargin - heading_text_height);
            stream.showText(page_no);
            stream.endText();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The extra line subtracted here leaves a blank gap between the heading and the first
        // step.
        return y - heading_text_height;
    }

    /**
     * Creates a single-series dataset from chart data.
     *
     * @return The dataset.
     */
    private XYDataset createDataset(String label, float[] data) {
        // The sample index is the x value, so a series of n samples spans x = 0 to n - 1.
        XYSeries series1 = new XYSeries(label);
        for (int i = 0; i < data.length; i++)
            series1.add(i, data[i]);
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);
        return dataset;
    }

    /**
     * Builds a line chart with no title or x-axis label, the legend on the left, and lines without
     * point markers. chart_id picks the colour: 0 is red, 1 is green and any other value is blue.
     */
    private JFreeChart createChart(int chart_id, String label, XYDataset dataset) {

        // create a chart...
        JFreeChart chart = ChartFactory.createXYLineChart(
                null,     // chart title
                null,     // domain axis label
                label,          // range axis label
                dataset,              // data
                PlotOrientation.VERTICAL,
                true,               // include legend?
                false,               // include tooltips?
                false               // include URLs?
        );

        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setPosition(RectangleEdge.LEFT);

        final XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesLinesVisible(0, true);
        renderer.setSeriesShapesVisible(0, false);
        if (chart_id == 0)
            renderer.setSeriesPaint(0, new Color(255, 0, 0));
        else if (chart_id == 1)
            renderer.setSeriesPaint(0, new Color(0, 128, 64));
        else
            renderer.setSeriesPaint(0, new Color(0, 128, 255));

        plot.setRenderer(renderer);

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the range axis from labelling fractional steps.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        return chart;
    }

    /**
     * Lays out the whole report in memory. For each step it estimates the space needed and opens a
     * new page with a fresh heading when that space is not left. It then writes a step title line,
     * the indented report lines and, at the chart detail levels, the step's charts. line_y counts
     * down from the heading toward the page bottom at 0. The caller must close the returned
     * document; after an I/O error the partly built document is returned.
     */
    private PDDocument generateReportAsPdf() {
        PDDocumentInformation pdd;
        PDDocument doc = null;
        PDPageContentStream stream = null;
        PDImageXObject pdImage = null;

        String test_date_time_string = FormatTestTime.format(run_time, ",");

        float line_y = 0;
        int page_num = 1;

        byte[] report_banner = banner;
        // Without a per-result banner, the default banner stored in the database is used; with
        // neither, the heading has no image.
        if (report_banner == null)
            report_banner = ImageTools.fetch("select image from default_banner");

        try {
            doc = new PDDocument();
            pdd = doc.getDocumentInformation();
            if (report_banner != null)
                pdImage = PDImageXObject.createFromByteArray(doc, report_banner, "banner");
            pdd.setAuthor(user_name);
            pdd.setTitle("Northwind QT Insite " + series + " Test Report");
            pdd.setCreator("Northwind");
            pdd.setSubject("Test results generated by " + sequence_name);
            // Regular and bold TrueType fonts are read from a fonts folder relative to the working
            // directory and embedded. If they cannot be read, the IOException ends the layout
            // early.
            PDType0Font font1 = PDType0Font.load(doc, new File("fonts/arial.ttf"));
            PDType0Font font2 = PDType0Font.load(doc, new File("fonts/arialbd.ttf"));
            float report_text_height = 14;
            for (int st = 0; st < num_steps; st++) {
                String labels[][] = steps[st].labels();
                String[] rpt;
                // Not-run steps report only their settings at brief detail; steps that ran report
                // with their stored result text at the chosen detail level.
                if ((step_results[st].status & 0x40000000) != 0)
                    rpt = steps[st].report(tester_settings, ReportSettings.detail_level_t.brief);
                else
                    rpt = steps[st].report(tester_settings, step_results[st].steprslt, detail_level);
                // Height estimate: 14 points per report line, plus, when charts will be drawn, 108
                // points per chart and 12 more for tall charts, or a single 100-point row for wide
                // ones. A five-line step with three tall charts needs 70 + 324 + 12 = 406 points.
                float height = rpt.length * report_text_height;
                if ((step_results[st].status & 0x40000000) == 0
                        && labels != null
                        && step_results[st].chart_data.length != 0
                        && step_results[st].chart_data[0].length > 0) {
                    if (detail_level == ReportSettings.detail_level_t.full_plus_charts_tall)
                        height += 1.5 * 72 * labels.length + 12;
                    else if (detail_level == ReportSettings.detail_level_t.full_plus_charts_wide)
                        height += 100;
                }
                // Because line_y starts at 0, the first step with any height opens page 1. The
                // previous content stream is closed before the next page's stream is opened.
                if (height > line_y) {
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    if (stream != null)
                        stream.close();
                    stream = new PDPageContentStream(doc, page);
                    line_y = makePdfHeading(stream, pdImage, test_date_time_string, page_num);
                    page_num++;
                }
                // The title line is 10-point regular at brief detail and 12-point bold otherwise,
                // and is underlined only when bold.
                if (detail_level == ReportSettings.detail_level_t.brief) {
                    stream.setFont(font1, 10);
                } else
                    stream.setFont(font2, 12);

                String sstring;
                // A failure shows its status in hexadecimal, so status 0x12 prints as "FAILED
                // (code 12)".
                if ((step_results[st].status & 0x40000000) != 0)
                    sstring = "NOT RUN";
                else if (step_results[st].status != 0)
                    sstring = "FAILED (code " + Integer.toHexString(step_results[st].status) + ")";
                else
                    sstring = "PASSED";
                // A step with an empty name gets a single space between its number and the report
                // text.
                String fline = "Step #" + (st + 1) + (steps[st].name.isEmpty()
                        ? " " : " " + steps[st].name + " ") + rpt[0] + " " + sstring;

                stream.beginText();
                stream.newLineAtOffset(pdfLeftMargin, line_y);
                stream.showText(fline);
                stream.endText();
                if (detail_level != ReportSettings.detail_level_t.brief) {
                    float text_width = font2.getStringWidth(fline) / 1000 * 12;
                    stream.moveTo(pdfLeftMargin, line_y - 2);
                    stream.lineTo(pdfLeftMargin + text_width, line_y - 2);
                    stream.stroke();
                    // The underlined title takes an eighth of a line more: 15.75 points instead of
                    // 14.
                    line_y -= report_text_height + report_text_height / 8;
                } else
                    line_y -= report_text_height;
                // Body lines start at rpt[1], since rpt[0] is already part of the title line, and
                // are indented 18 points.
                stream.setFont(font1, 10);
                for (int rline = 1; rline < rpt.length; rline++) {
                    stream.beginText();
                    stream.newLineAtOffset(pdfLeftMargin + 18, line_y);
                    stream.showText(rpt[rline]);
                    stream.endText();
                    line_y -= report_text_height;
                }
                // Draw chart(s)
                if ((step_results[st].status & 0x40000000) != 0) {
                    // Not run, no chart
                } else if (labels != null
                        && step_results[st].chart_data.length != 0
                        && step_results[st].chart_data[0].length > 0) {
                    // Wide charts sit side by side in one 100-point row. Each 162 by 90 image
                    // hangs below line_y, leaving 10 points of space beneath it.
                    if (detail_level == ReportSettings.detail_level_t.full_plus_charts_wide) {
                        int xs = pdfLeftMargin;
                        for (int m = 0; m < labels.length; m++) {
                            // Images are rendered at twice the drawn size so they stay sharp when printed.
                            XYDataset dataset = createDataset(labels[m][0], step_results[st].chart_data[m]);
                            final JFreeChart chart = createChart(m, labels[m][1], dataset);
                            BufferedImage image = chart.createBufferedImage(324, 180);
                            // A quality of 1.0 asks the JPEG encoder for its highest quality.
                            final PDImageXObject pd_image = JPEGFactory.createFromImage(doc, image, 1.0f);
                            stream.drawImage(pd_image, xs, line_y - 90, 162, 90);
                            xs += 180; // 72 points per inch, 2.5 inches per chart
                        }
                        line_y -= 100;
                    } else if (detail_level == ReportSettings.detail_level_t.full_plus_charts_tall) {
                        // Tall charts stack one per 108-point band, 504 points wide, with 12
                        // points after the last one, matching the height estimate above.
                        for (int m = 0; m < labels.length; m++) {
                            XYDataset dataset = createDataset(labels[m][0], step_results[st].chart_data[m]);
                            final JFreeChart chart = createChart(m, labels[m][1], dataset);
                            // Rendered at twice the 504 by 108 drawn size, as with the wide
                            // charts.
                            BufferedImage image = chart.createBufferedImage(1008, 216);
                            final PDImageXObject pd_image = JPEGFactory.createFromImage(doc, image, 1.0f);
                            stream.drawImage(pd_image, pdfLeftMargin, line_y - 108, 504, 108);
                            line_y -= 108;
                        }
                        line_y -= 12;
                    }
                }
            }
            if (stream != null)     // none for a result without steps
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Writes the report to the token-expanded path, removing any existing file first;
     * try-with-resources closes the document after saving or on failure.
     */
    public void saveAsPdf(String file_name) {
        PDDocument doc;

        String real_path = prepareMergedPath(file_name);
        File pdf_file = new File(real_path);

        pdf_file.delete();

        doc = generateReportAsPdf();
        try (doc) {
            doc.save(pdf_file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same default-name choice as the CSV dialog but with a .pdf extension; a cancelled
     * dialog writes nothing.
     */
    public void saveAsPdf(Composite parent) {
        String save_path;

        Date date = new Date(run_time);
        DateFormat fn_fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");

        String fn_date_time = fn_fmt.format(date);

        String default_fn;
        if (!dut_model.isEmpty() && !dut_sn.isEmpty())
            default_fn = dut_model + "-" + dut_sn + ".pdf";
        else if (!dut_model.isEmpty())
            default_fn = dut_model + ".pdf";
        else if (!dut_sn.isEmpty())
            default_fn = dut_sn + ".pdf";
        else
            default_fn = fn_date_time + ".pdf";

        FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.pdf", "*.*"});
        dialog.setFileName(default_fn);
        dialog.setOverwrite(true);
        save_path = dialog.open();
        if (save_path == null)
            return;
        saveAsPdf(save_path);
    }

    //--------------------------------------------------------------//
    // Print
    //--------------------------------------------------------------//

    public void printReport(int num_copies) {
        // Prints num_copies copies to the default printer without a dialog, using the same
        // generated document as the PDF export.
        PDDocument doc;

        doc = generateReportAsPdf();

        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            // PDFPageable prints the generated pages. The document is closed once print()
            // returns or fails.
            job.setPageable(new PDFPageable(doc));
            job.setCopies(num_copies);
            job.print();
        } catch (PrinterException e) {
            e.printStackTrace();
        }
        try {
            doc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void printReport(Composite parent) {
        PDDocument doc;
        doc = generateReportAsPdf();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPageable(new PDFPageable(doc));
        job.setCopies(1);

        // printDialog() returns false when the user cancels, and then nothing is printed; the
        // document is closed in either case.
        if (job.printDialog())
            try {
                job.print();
            } catch (PrinterException exc) {
                System.out.println(exc);
            }
        try {
            doc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------//
    // Save Query Results As CSV
    //--------------------------------------------------------------//
    public static void saveQueryCsv(Composite parent, SequenceResults[] results) {
        // Writes one summary line per query result and overwrites the chosen file. Each line holds
        // the sequence name, the run date and time, the quoted tester, DUT and user fields, and
        // Pass for status 0 or Failed otherwise. FileWriter uses the platform default charset and
        // writes no byte order mark, unlike saveAsCsv.
        String test_date_time_string;

        FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
        dialog.setOverwrite(true);

        String save_path = dialog.open();
        if (save_path == null)
            return;

        try (FileWriter writer = new FileWriter(save_path, false)) {

            for (SequenceResults sr : results) {
                test_date_time_string = FormatTestTime.format(sr.run_time, ",");

                writer.write(sr.sequence_name + ","
                        + test_date_time_string + ","
                        + "\"" + sr.tester_model + "\","
                        + "\"" + sr.tester_sn + "\","
                        + "\"" + sr.dut_model + "\","
                        + "\"" + sr.dut_sn + "\","
                        + "\"" + sr.user_name + "\","
                        + (sr.status == 0 ? "Pass" : "Failed")
                        + "\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------//
    // Export Chart data as CSV
    //--------------------------------------------------------------//

    public void exportChartData(int step_index, Composite parent) {
        String labels[][] = steps[step_index].labels();

        FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.csv;*.txt", "*.*"});

        String save_path = dialog.open();
        if (save_path == null)
            return;
        // The dialog only suggests .csv or .txt files. The chosen file is created or overwritten
        // using the platform default charset.
        File csv_file = new File(save_path);

        try (FileWriter writer = new FileWriter(csv_file)) {
            // Headings
            // There is one column per label, and the row count comes from chart_data[0]. This
            // requires labels to be non-null and every series to have at least that many samples.
            for (int m = 0; m < labels.length; m++) {
                writer.write(labels[m][0]);
                if (m < (labels.length - 1))
                    writer.write(",");
            }
            writer.write("\r\n");

            // Data
            for (int r = 0; r < step_results[step_index].chart_data[0].length; r++) {
                for (int m = 0; m < labels.length; m++) {
                    // Values use float-to-string conversion, so 2.5f appears as 2.5 and a whole
                    // number as 3.0.
                    writer.write(String.valueOf(step_results[step_index].chart_data[m][r]));
                    if (m < (labels.length - 1))
                        writer.write(",");
                }
                writer.write("\r\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
