/*
 * Holds the settings of one tester step and turns them into an instrument "add" command, a polling
 * query, report lines and CSV rows. addStep builds a comma-separated command from the fields.
 * monitor polls the instrument while the step runs and estimates progress from elapsed time
 * against ramp plus dwell. extractFinal, makeCsv and report read values from a comma-separated
 * step result at fixed indices. importQt fills the same fields from a comma-separated settings
 * row, and editor/fetch hand the object to V10xDCIR_Edit.
 */
import org.eclipse.swt.widgets.Composite;

public class V10xDCIR extends TestStep
{
	/**
	 * End-condition codes held in end_on; addStep maps them to instrument keywords and importQt
	 * maps them from text, and addStep sends "Pass," for any unlisted value.
	 */
	final static int DCIR_TERM_PASS = 0;
	final static int DCIR_TERM_FAIL = 1;
	final static int DCIR_TERM_TIME = 2;
	final static int DCIR_TERM_STDY = 3;

	String id = "DCIR";
	double test_voltage = 1000;
	double breakdown_limit = 0.015;
	double ramp_setting = 1.5;
	int ramp_units = 1;  // seconds = 1, volts per second = 2
	double dwell_time = 60;
	/**
	 * When set, the dwell field is sent blank, needsContinue reports true and monitor assumes a
	 * 9999 s dwell for its progress estimate.
	 */
	boolean user_terminated = false;
	double pre_check_delay = 0;
	double discharge_setting = 1.5;
	int discharge_ramp_type = 1;  // none = 0, fast = 1, as ramp = 2
	int end_on = DCIR_TERM_FAIL;
	hipot_check_t leakage_check = hipot_check_t.check_DC_Z;
	boolean no_maximum_limit = false;
	double minimum_leakage_limit = 1e8;
	double maximum_leakage_limit = 1e10;
	boolean use_min_load = false;
	double minimum_load = 0;
	ArcSettings arc_settings = new ArcSettings();
	double lead_compensation;
	int grounding = 2; // 1 = grounded, 2 = isolated

	@Override public String getType() { return id; }
	@Override public Composite editor(Composite parent,TesterSettings tester) { return V10xDCIR_Edit.editor(parent,tester,this); }
	@Override public void fetch() { V10xDCIR_Edit.fetch(this); }

	/**
	 * The settings argument must be a V10xTesterSettings, or the cast throws ClassCastException.
	 */
	@Override public String addStep(TesterSettings settings,Tester tester)
	{
	    V10xTesterSettings my_settings = (V10xTesterSettings)settings;
	    
		String end_on_keyword;
		switch(end_on) {
		case DCIR_TERM_FAIL: end_on_keyword = "Fail,"; break;
		case DCIR_TERM_TIME: end_on_keyword = "Time,"; break;
		case DCIR_TERM_STDY: end_on_keyword = "Stdy,"; break;
		default: end_on_keyword = "Pass,"; break;
		}
		
		double ramp_time;
		// With rate units the ramp time is derived, e.g. 1000 V at 1.5 V/s gives about 666.7 s.
		if (ramp_units == 1) ramp_time = ramp_setting;  // seconds
		else ramp_time = test_voltage/ramp_setting;
		
		String min = Double.toString(minimum_leakage_limit);
		String max;
		// In current mode the maximum is always sent; no_maximum_limit blanks it only in the other
		// modes.
		if (leakage_check == hipot_check_t.check_DC_A) max = Double.toString(maximum_leakage_limit);
		else max = (no_maximum_limit?"":Double.toString(maximum_leakage_limit));
		
		String arc;
		if (arc_settings.enabled) {
			arc = arc_settings.arc_detection_period +","+arc_settings.arc_detection_limit;
		} else {
			// A lone comma keeps both arc fields present but empty, so later fields stay in their
			// positions.
			arc = ",";
		}
		
		// end_on_keyword already ends with a comma, so none is added after it; the minimum load is
		// sent only when both the tester and this step enable it.
		String command = "add,"+"DCIR"+","+
				test_voltage + "," +
				breakdown_limit +","+
				ramp_time + "," +
				(user_terminated?"":dwell_time)+","+
				pre_check_delay+","+
				end_on_keyword +
				checkKeyword(leakage_check) + "," +
				min +"," +
				max +","+
				arc + "," +
				dischargeKeyword(discharge_ramp_type)+"," +
				abortKeyword()+","+
				((my_settings.enable_dc_min_load && use_min_load)?minimum_load:"")+","+
				(grounding==2?"iso":"gnd");

		return command;
	}

	@Override public String stepSummary()
	{
		return "DCIR:"+test_voltage+"V";
	}

	@Override public String[][] labels()
	{
		String ll,lu;
		if (leakage_check==hipot_check_t.check_DC_A) { ll="Amps"; lu="A"; }
		else  { ll="Ohms"; lu="\u2126"; }
		
		// Rows are {label, quantity, unit}, in the same order as the three metrics from monitor
		// and extractFinal.
		return new String[][] {{"Drive","Volts","V"},{"Max Apk","Apk","Apk"},{"Leakage",ll,lu}};
	}

	@Override public float[] extractFinal(String steprslt)
	{
		float rslts[] = new float[3];
		String f[] = steprslt.split(",");
		// Result fields 3, 5 and 9 are taken as voltage, breakdown current and leakage; a shorter
		// result throws ArrayIndexOutOfBoundsException and a non-numeric field throws
		// NumberFormatException.
		rslts[0] = Float.parseFloat(f[3]);
		rslts[1] = Float.parseFloat(f[5]);
		rslts[2] = Float.parseFloat(f[9]);
		return rslts;
	}

	@Override public StepStatus monitor(Interface io_handle,long start_time)
	{
		StepStatus r = new StepStatus();

		String lv;
		if (leakage_check==hipot_check_t.check_DC_A) lv = "amps"; else lv="ohms";
		// Five queries joined by ';'; the reply is split on ';' and read back in the same order.
		io_handle.sendCommand("phase?;measrslt?,volts;measrslt?,brkdn;measrslt?,"+lv+";step?");
		String response = io_handle.getResponse(100);
		// No reply marks the step as an error without touching progress or metrics.
		if (response == null) {
			r.status = step_status_t.error;
		} else {
			System.out.println(id+":"+response);
			 //0="phase",1="volts",2="brkdn",3="leak",4="step"
			String f[] = response.split(";");
			int reported_step = Integer.parseInt(f[4]);
			// Step 0 means the sequence has finished; a step equal to step_num+1 means this step
			// is running; any other step gets progress 100.
			if (reported_step == 0) {
				r.status = step_status_t.done;
			} else if (reported_step == step_num+1) {
				long now = System.currentTimeMillis();
				long elapsed = now - start_time;
				double total_step_time = (user_terminated?9999:dwell_time);
				if (ramp_units == 1) total_step_time += ramp_setting;
				else total_step_time += test_voltage/ramp_setting;
				// E.g. a 60 s dwell with a 1.5 s ramp gives 61.5 s, so 30750 ms elapsed reports
				// 50%.
				final double percent = 100.0 * elapsed / (total_step_time*1000);
				r.progress = (int)percent;
				if (r.progress >= 100) r.progress = 99;  // leave room for step completion
				
				int phase = Integer.parseInt(f[0]);
				// Metrics are filled only in phases 1 to 3; in other phases they stay as the
				// StepStatus constructor left them.
				if (phase >= 1 && phase <= 3) {
					r.metrics = new float[3];
					// extract Volts, breakdown current, leakage current
					r.metrics[0] = Float. parseFloat(f[1]);
					r.metrics[1] = Float. parseFloat(f[2]);
					r.metrics[2] = Float. parseFloat(f[3]);
				}
			} else {
				r.progress = 100;
			}

		}
		return r;
	}

	@Override public boolean needsContinue()
	{
		if (user_terminated) return true;
		return false;
	}

	@Override public String makeCsv(TesterSettings ts,String steprslt)
	{
		String min = Double.toString(minimum_leakage_limit);
		String max;
		if (leakage_check == hipot_check_t.check_DC_A) max = Double.toString(maximum_leakage_limit);
		else max = (no_maximum_limit?"":Double.toString(maximum_leakage_limit));
		
		String csv;
		// Both branches emit the same column count, with measured columns left blank when there is
		// no result.
		if (steprslt!=null) {
			String arc;
			String rslts[] = steprslt.split(",");
			if (arc_settings.enabled) {
				// The limit is divided by 1000, turning the mA value shown in reports into amps,
				// e.g. 10 mA becomes 0.01.
				arc = arc_settings.arc_detection_limit/1000.0 +","+arc_settings.arc_detection_period +","+rslts[15]+","+rslts[16]+","+rslts[17]+","+rslts[18];
			} else {
				arc = ",,,,,";
			}
			csv =
			 (user_terminated?rslts[1]:dwell_time)+","+test_voltage+","+
					 rslts[3]+","+","+breakdown_limit+","+rslts[5]+","+checkKeyword(leakage_check)+","+max+",";
			csv += min+","+rslts[7]+","+rslts[8]+","+rslts[9]+","+rslts[10];
			csv += ",,,,,,,,"+arc;
		} else {
			String arc;
			if (arc_settings.enabled) {
				arc = arc_settings.arc_detection_limit/1000.0 +","+arc_settings.arc_detection_period +",,,,";
			} else {
				arc = ",,,,,";
			}
			csv = 
				(user_terminated?"":dwell_time)+","+test_voltage+","+","+","+breakdown_limit+","+","+checkKeyword(leakage_check)+","+max+",";
			csv += min+","+","+","+","+","+","+","+","+","+","+","+"";
			csv += ","+arc;
		}
		return csv;
	}

	@Override public String[] report(TesterSettings ts,String steprslt,ReportSettings.detail_level_t level)
	{
		String rslts[] = steprslt.split(",");
		String rpt[] = null;
		int num_lines=0;
		int do_arc=0;
		// Full levels give four lines and normal gives three, each plus one arc line when arc
		// detection is enabled; brief gives one line.
		switch (level) {
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			num_lines = 4;
			if (arc_settings.enabled) do_arc = 1;
			break;
		case normal:
			num_lines = 3;
			if (arc_settings.enabled) do_arc = 1;
			break;
		case brief:
			num_lines = 1;
			break;
		}

		rpt = new String[num_lines+do_arc];

		String delay;
		if (pre_check_delay > 0) delay = "  Delay "+pre_check_delay+"s";
		else delay = "";
		
		if (!user_terminated) rpt[0] = "DCIR @ "+test_voltage+"V for "+dwell_time+"s"+delay;
		else {
			rpt[0] = "DCIR @ "+test_voltage+"V for "+rslts[1]+"s"+delay;
		}
		
		switch (level) {
		case normal:
			// Turns the 0/1 arc flag into the index of the arc line, which follows the three
			// normal lines.
			do_arc*=3;
			rpt[1] = "Breakdown: "+SiTools.toString(rslts[5],"A")+" @ "+SiTools.toString(rslts[3],"V")+" ("+SiTools.toString(breakdown_limit,"A")+" limit)";
			String lu = labels()[2][2];	// the leakage unit: A or the ohm symbol
			String min = SiTools.toString(minimum_leakage_limit,lu);
			String max;
			if (no_maximum_limit) max="\u221e"; // infinity
			else max= SiTools.toString(maximum_leakage_limit,lu);
			// Leakage is printed as result field 8 to field 7, followed by the configured limits.
			rpt[2] = "Leakage: "+SiTools.toString(rslts[8],lu)+" to "+SiTools.toString(rslts[7],lu)+" ("+min+" to "+max+" limits)";
			break;
		case full:
		case full_plus_charts_wide:
		case full_plus_charts_tall:
			// The arc line follows the four full lines at index 4.
			do_arc*=4;
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units==1?"s":"V/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type) ;
			rpt[2] = "Breakdown: "+SiTools.toString(rslts[5],"A")+" @ "+SiTools.toString(rslts[3],"V")+" ("+SiTools.toString(breakdown_limit,"A")+" limit)";
			lu = labels()[2][2];
			min = SiTools.toString(minimum_leakage_limit,lu);
			if (no_maximum_limit) max="\u221e"; // infinity
			else max= SiTools.toString(maximum_leakage_limit,lu);
			rpt[3] = "Leakage: "+SiTools.toString(rslts[8],lu)+" to "+SiTools.toString(rslts[7],lu)+ ", Avg:"+SiTools.toString(rslts[9],lu)
					+", Final:"+SiTools.toString(rslts[10],lu)+" ("+min+" to "+max+" limits)";
			break;
		}
		if (do_arc != 0) {
			// Arc values come from result fields 17 to 16, average 15 and final 18.
			rpt[do_arc] = "ARC: "+SiTools.toString(rslts[17],"A")+" to "+SiTools.toString(rslts[16],"A")+", Avg:"+SiTools.toString(rslts[15],"A")
						  +", Final:"+SiTools.toString(rslts[18],"A")+" (Limit "+arc_settings.arc_detection_limit+"mA for "+arc_settings.arc_detection_period+"us)";
		}
		return rpt;
	}

	/**
	 * Describes the configured step without results; any level other than brief gets four lines
	 * plus an arc line at index 4 when arc detection is enabled.
	 */
	@Override public String[] report(TesterSettings ts,ReportSettings.detail_level_t level)
	{
		String rpt[] = null;
		int num_lines=0;
		int do_arc=0;
		switch (level) {
		case brief:
			num_lines = 1;
			break;
		default:
			num_lines = 4;
			if (arc_settings.enabled) do_arc = 1;
			break;
		}

		rpt = new String[num_lines+do_arc];

		String delay;
		if (pre_check_delay > 0) delay = "  Delay "+pre_check_delay+"s";
		else delay = "";

		if (!user_terminated) rpt[0] = "DCIR @ "+test_voltage+"V for "+dwell_time+"s"+delay;
		else {
			rpt[0] = "DCIR @ "+test_voltage+"V user terminated"+delay;
		}
		
		if (level != ReportSettings.detail_level_t.brief) {
			do_arc*=4;
			rpt[1] = "Ramp: "+ramp_setting+(ramp_units==1?"s":"V/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type) ;
			rpt[2] = "Breakdown: "+SiTools.toString(breakdown_limit,"A")+" limit";
			String lu = labels()[2][2];	// the leakage unit: A or the ohm symbol
			String min = SiTools.toString(minimum_leakage_limit,lu);
			String max;
			if (no_maximum_limit) max="\u221e"; // infinity
			else max= SiTools.toString(maximum_leakage_limit,lu);
			rpt[3] = "Leakage: "+min+" to "+max;
			if (do_arc != 0) {
				rpt[do_arc] = "ARC: Limit "+arc_settings.arc_detection_limit+"mA for "+arc_settings.arc_detection_period+"us)";
			}
		}
		return rpt;
	}

	@Override public void importQt(String csv_data)
	{
		String settings[] = csv_data.split(",");
		/*
			0 Type
		 	1 TestVoltage
		 	2 RampInSeconds
		 	3 RampSeconds
		 	4 DwellSeconds
		 	5 PreCheckDelaySeconds
		 	6 EndOnPassFail
		 	7 EndTestDischarge
		 	8 BreakdownLimit
		 	9 LeakageLimit.1
		 	10 LeakageLimit.2
		 	11 LeakageLimit.scale
		 	12 NoMaximumLimit
		 	13 ArcEnabled
		 	14 ArcThresholdInMilliamps
		 	15 ArcDurationInMicroseconds
		 	16 ContinueOnFailure
		 	17 DCIRUseMinimumLoad
		 	18 DCIRMinimumLoadInMicroamps
		 	19 GroundForLoad
		 	20 Label
		 */
		test_voltage = Double.parseDouble(settings[1]);
		// "Y" means the ramp is given in seconds (units 1); anything else means volts per second.
		ramp_units = settings[2].equals("Y") ? 1 : 2;
		ramp_setting = Double.parseDouble(settings[3]);
		dwell_time = Double.parseDouble(settings[4]);
		pre_check_delay = Double.parseDouble(settings[5]);
		// Text matching no case leaves end_on unchanged; the discharge switch below behaves the
		// same way.
		switch (settings[6]) {
		case "PASS": end_on=DCIR_TERM_PASS; break;
		case "FAIL": end_on=DCIR_TERM_FAIL; break;
		case "TIME": end_on=DCIR_TERM_TIME; break;
		case "STDY": end_on=DCIR_TERM_STDY; break;
		}
		switch (settings[7]) {
		case "NONE": discharge_ramp_type = 0; break;
		case "FAST": discharge_ramp_type = 1; break;
		case "AS RAMP": discharge_ramp_type = 2; break;
		}
		breakdown_limit = Double.parseDouble(settings[8]);
		// Both limits share one power-of-ten scale, e.g. a mantissa of 1.0 with scale 8 gives 1e8.
		minimum_leakage_limit = Double.parseDouble(settings[9])*Math.pow(10,Double.parseDouble(settings[11]));
		maximum_leakage_limit = Double.parseDouble(settings[10])*Math.pow(10,Double.parseDouble(settings[11]));
		no_maximum_limit = settings[12].equals("Y");
		arc_settings.enabled = settings[13].equals("Y");
		arc_settings.arc_detection_limit = Integer.valueOf(settings[14]);
		arc_settings.arc_detection_period = Integer.valueOf(settings[15]);
		continue_on_failure = settings[16].equals("Y");
		use_min_load = settings[17].equals("Y");
		// Microamps to amps, e.g. 50 becomes 5e-5.
		minimum_load = Double.parseDouble(settings[18])/(1000*1000);  // minimum_load units are decimal amps
		// "Y" selects grounded (1); anything else selects isolated (2).
		grounding = settings[19].equals("Y") ? 1 : 2;
		// The label column is optional, and name is kept when it is absent.
		if (settings.length > 20) name = settings[20];
	}
}
