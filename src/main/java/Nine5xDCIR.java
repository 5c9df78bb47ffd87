/*
 * Holds the settings of one DCIR test step and turns them into instrument commands, live progress,
 * CSV rows and report lines. The settings come from defaults, from the editor through
 * Nine5xDCIR_Edit, or from a comma-separated row given to importQt. addStep renders them as one
 * "add,DCIR,..." command. During the run, monitor is polled with the run's start time; it sends a
 * compound query and maps the reply to progress and three metrics. Afterwards, extractFinal,
 * makeCsv and report read fixed positions of the comma-separated step result, so their indices
 * must stay in step with each other and with labels().
 */
import org.eclipse.swt.widgets.Composite;

public class Nine5xDCIR extends TestStep {
	/**
	 * Codes stored in end_on; addStep maps each to a keyword and importQt maps its text back. A
	 * value outside 0..3 falls to the default branch and is sent as "Pass,".
	 */
	static final int DCIR_TERM_PASS =  0;
	static final int DCIR_TERM_FAIL =  1;
	static final int DCIR_TERM_TIME =  2;
	static final int DCIR_TERM_STDY =  3;
	
	/**
	 * Returned by getType and prefixed to each monitor reply printed to standard output.
	 */
	String	id	= "DCIR"; // ID
	
	double	        test_voltage		= 1000.0;	// Volts (test voltage)
    double breakdown_limit = 0.015;                 // Amps (breakdown current)
    /**
     * With ramp_units 1 this is the ramp time itself. Otherwise it is a rate, and the time becomes
     * test_voltage / ramp_setting, e.g. 1000 V / 1.5 V/s ≈ 666.7 s. addStep and monitor both use
     * that time.
     */
    double ramp_setting = 1.5;                      // V/s or seconds (depending on ramp_units)
    int ramp_units = 1;                             // Ramp Units   (1 = Seconds, otherwise Volts/s)
    double dwell_time;                              // seconds (dwell time)
    /**
     * When set, addStep leaves the dwell field empty and monitor budgets 9999 s of dwell for
     * progress. needsContinue returns true, and the result-based outputs show the measured time
     * rslts[1] instead of dwell_time.
     */
    boolean user_terminated = false;                             // Infinite dwell constant monitor mode
    double pre_check_delay = 0.0;                   // seconds
    double discharge_setting = 1.5;      // discharge setting
    int discharge_ramp_type = 1;              // Discharge type
    int end_on = DCIR_TERM_FAIL;                            // On Pass, Fail, Timer (only), or Steady State
    /**
     * check_DC_A makes the step work in amps: label "A", monitor queries "amps", and the upper
     * limit is always sent. Any other value works in ohms.
     */
    hipot_check_t leakage_check;                    // Leakage test mode
    boolean no_maximum_limit;                       // If true don't limit max leakage
    double minimum_leakage_limit = 1e08;                   // low leakage limit
    double maximum_leakage_limit = 1e10;                   // high leakage limit
    boolean use_min_load = false;                   // use minimum load
    double minimum_load = 0;              // minimum load
    ArcSettings arc_settings;
    double lead_compensation;
    /**
     * addStep sends "iso" only for 2 and "gnd" for anything else; importQt sets 1 or 2.
     */
    int grounding = 2;
    
	/**
	 * Creates arc_settings. addStep, makeCsv and both report methods dereference it, so it must
	 * not be null. 10e09 equals the 1e10 initializer.
	 */
	public Nine5xDCIR() {
	    discharge_setting = 1.5;
	    discharge_ramp_type = 1;
	    dwell_time = 60.0;
        user_terminated = false;
	    pre_check_delay = 0.0;
	    no_maximum_limit=false;
	    leakage_check=hipot_check_t.check_DC_Z;
	    minimum_leakage_limit=1e08;
	    maximum_leakage_limit=10e09;
	    use_min_load=false;
	    minimum_load=0.0;
	    arc_settings = new ArcSettings();
	    grounding = 2;
	}
	
	@Override
    public String getType() { return id; }

	@Override
    public Composite editor(Composite parent,TesterSettings tester) {
        return(Nine5xDCIR_Edit.editor(parent,tester,this));
    }

    @Override
    public void fetch() {
        Nine5xDCIR_Edit.fetch(this);
    }

    @Override
	public String addStep(TesterSettings settings,Tester tester) {
        Nine5xTesterSettings my_settings = (Nine5xTesterSettings)settings;
        
        String end_on_keyword;
        // Each keyword already ends with a comma, which is why the builder appends none after
        // end_on_keyword.
        switch (end_on){
            default:
            case DCIR_TERM_PASS: end_on_keyword="Pass,"; break;
            case DCIR_TERM_FAIL: end_on_keyword="Fail,"; break;
            case DCIR_TERM_TIME: end_on_keyword="Time,"; break;
            case DCIR_TERM_STDY: end_on_keyword="Stdy,"; break;
        }
        
        double ramp_time;
        if(ramp_units == 1) {
            ramp_time = ramp_setting;
        } else {
            ramp_time = test_voltage / ramp_setting;
        }
        
        String min = Double.toString(minimum_leakage_limit);

        String max;
        // no_maximum_limit blanks the upper limit only in ohm mode; in amp mode the limit is
        // always sent.
        if(leakage_check==hipot_check_t.check_DC_A) {
            max = Double.toString(maximum_leakage_limit);
        } else {
            max = no_maximum_limit?"":Double.toString(maximum_leakage_limit);
        }
        
        String arc;
        // Enabled gives two fields, "period,limit". Disabled gives "," which is also two empty
        // fields, so later fields keep their positions either way.
        if(arc_settings.enabled) {
            arc = ""+arc_settings.arc_detection_period+","+arc_settings.arc_detection_limit;
        } else {
            arc = ",";
        }

        String command = new StringBuilder()
            .append("add,DCIR,")
            .append(test_voltage).append(",")                           // test voltage
            .append(breakdown_limit).append(",")                        // breakdown limit
            .append(ramp_time).append(",")                              // ramp time
            .append(user_terminated?"":dwell_time ).append(",")         // dwell time
            .append(pre_check_delay).append(",")                        // pre-check delay
            .append(end_on_keyword)                                     // end-on settings
            .append(checkKeyword(leakage_check)).append(",")            // check keyword
            .append(min).append(",")                                    // low leakage limit
            .append(max).append(",")                                    // high leakage limit
            .append(arc).append(",")                                    // arc detection
            .append(dischargeKeyword(discharge_ramp_type)).append(",")  // discharge
            .append(abortKeyword()).append(",")                         // abort
            .append((my_settings.enable_dc_min_load && use_min_load)?(minimum_load):"").append(",")   // min load
            .append(grounding==2 ? "iso" : "gnd")      // grounding
            .toString();
        
		return(command);
	}
	
    @Override
    public String stepSummary() {
        return new StringBuilder("DCIR:").append(test_voltage).append("V").toString();
    }

    @Override
    public String[][] labels() {
        String ll,lu;
        if(leakage_check==hipot_check_t.check_DC_A) {
            ll="Amps";
            lu="A";
        } else {
            ll="Ohms";
            lu="\u2126";
        }
        
        return new String[][] {
            {"Drive","Volts","V"},
            {"Max Apk","Apk","Apk"},
            {"Leakage",ll,lu}
        };
    }
    
    @Override
    public float[] extractFinal(String steprslt) {
        float rslts[] = new float[3];
        String f[] = steprslt.split(",",-1);
        rslts[0] = Utils.parseFloat(f[3]);
        rslts[1] = Utils.parseFloat(f[5]);
        rslts[2] = Utils.parseFloat(f[9]);
        return(rslts);
    }
    
    @Override
    public StepStatus monitor(Interface io_handle, long start_time) {
        StepStatus status = new StepStatus();

        String lv;
        if(leakage_check==hipot_check_t.check_DC_A) {
            lv = "amps";
        } else {
            lv = "ohms";
        }
        
        io_handle.sendCommand(new StringBuilder()
            .append("phase?")
            .append(";measrslt?,volts")
            .append(";measrslt?,brkdn")
            .append(";measrslt?,").append(lv)
            .append(";step?")
            .toString());

        String response = io_handle.getResponse(100);
        
        if(response==null) {
            status.status = step_status_t.error;
            return status;
        }
        
        System.out.println(id+":"+response);
        String fields[] = response.split(",",-1);
        // A step of 0 means done. step_num+1 means this step is still running. Any other number
        // sets progress to 100 without setting done.
        int reported_step = Integer.parseInt(fields[4]);

        if(reported_step == 0) status.status = step_status_t.done;
        else if(reported_step == (step_num+1)) {
            long now = System.currentTimeMillis();
            long elapsed = now-start_time;
            double total_step_time = user_terminated?9999:dwell_time;
            if(ramp_units == 1) {
                total_step_time += ramp_setting;
            } else {
                total_step_time += (test_voltage / ramp_setting);
            }
            // Example: a dwell of 60 s and a ramp of 1.5 s give a total of 61.5 s. After 30750 ms
            // elapsed, 100*30750/61500 = 50%. In user_terminated mode, 9999 s keeps the bar low.
            double progress_percent = (100.0*elapsed)/(total_step_time*1000.0);
            status.progress = (int)progress_percent;
            // We aren't done until the step count changes
            if(status.progress >= 100) status.progress = 99;
            
            int phase = Integer.parseInt(fields[0]);
            // Metrics are filled only in phases 1 to 3; in other phases they are not assigned
            // here.
            if((phase >= 1) && (phase <= 3)) {
                status.metrics = new float[3];
                status.metrics[0] = Utils.parseFloat(fields[1]);
                status.metrics[1] = Utils.parseFloat(fields[2]);
                status.metrics[2] = Utils.parseFloat(fields[3]);
            }
        } else {
            status.progress = 100;
        }
        
        return(status);
    }

    @Override
    public boolean needsContinue() {
        if(user_terminated) return(true);
        return(false);
    }

    @Override
    public String makeCsv(TesterSettings ts, String steprslt) {
        String min = Double.toString(minimum_leakage_limit);
        String max;
        if(leakage_check==hipot_check_t.check_DC_A) {
            max = Double.toString(maximum_leakage_limit);
        } else {
            max = no_maximum_limit?"":Double.toString(maximum_leakage_limit);
        }
        String csv=null;
        if(steprslt != null) {
            String rslts[] = steprslt.split(",",-1);
            String arc;

            // The arc limit is divided by 1000, turning the mA figure shown in reports into A. It
            // is followed by the period and results 15 to 18. Disabled gives ",,,,," which is the
            // same six fields, left empty.
            if(arc_settings.enabled) {
                arc = new StringBuilder()
                    .append(arc_settings.arc_detection_limit/1000.0)
                    .append(",")
                    .append(arc_settings.arc_detection_period)
                    .append(",")
                    .append(rslts[15])
                    .append(",")
                    .append(rslts[16])
                    .append(",")
                    .append(rslts[17])
                    .append(",")
                    .append(rslts[18])
                    .toString();
            } else {
                arc = ",,,,,";
            }
            
            // Both branches put 20 commas before the arc block, so their columns line up. This
            // branch fills measured time, voltage (3), breakdown (5) and leakage results 7 to 10.
            // Eight commas after rslts[10] leave seven empty columns.
            csv = new StringBuilder()
                .append(user_terminated ? rslts[1] : dwell_time )
                .append(",")
                .append(test_voltage)
                .append(",")
                .append(rslts[3])
                .append(",")
                .append(",")
                .append(breakdown_limit)
                .append(",")
                .append(rslts[5])
                .append(",")
                .append(checkKeyword(leakage_check))
                .append(",")
                .append(max)
                .append(",")
                .append(min)
                .append(",")
                .append(rslts[7])
                .append(",")
                .append(rslts[8])
                .append(",")
                .append(rslts[9])
                .append(",")
                .append(rslts[10])
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(arc)
                .toString();
        } else {
            String arc;
            
            if(arc_settings.enabled) {
                arc = new StringBuilder()
                    .append(arc_settings.arc_detection_limit / 1000.0)
                    .append(",")
                    .append(arc_settings.arc_detection_period)
                    .append(",")
                    .append(",")
                    .append(",")
                    .append(",")
                    .toString();
            } else {
                arc = ",,,,,";
            }
            
            // Used when no result exists. It keeps the configured values in the same columns and
            // leaves every measured column empty, including the arc results.
            csv = new StringBuilder()
                .append(user_terminated ? "" : dwell_time )
                .append(",")
                .append(test_voltage)
                .append(",")
                .append(",")
                .append(",")
                .append(breakdown_limit)
                .append(",")
                .append(",")
                .append(checkKeyword(leakage_check))
                .append(",")
                .append(max)
                .append(",")
                .append(min)
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(",")
                .append(arc)
                .toString();
        }
        return(csv);
    }

    @Override
    public String[] report(TesterSettings ts, String steprslt,ReportSettings.detail_level_t level) {
        String rslts[] = steprslt.split(",",-1);
        String rpt[]=null;
        
        int num_lines=0;
        int do_arc=0;
        
        switch(level) {
        case brief: num_lines = 1; break;
        case normal: num_lines = 3; if(arc_settings.enabled) do_arc=1; break;
        case full:
        case full_plus_charts_wide:
        case full_plus_charts_tall:
            num_lines=4; if(arc_settings.enabled) do_arc=1; break;
        default: break;
        }
        
        // At first do_arc is 0 or 1; the second switch multiplies it by the line count, making it
        // the index just after the last normal line.
        rpt = new String[num_lines+do_arc];
        
        String delay = "";
        if(pre_check_delay > 0) {
            delay = new StringBuilder()
                .append("  Delay ")
                .append(pre_check_delay)
                .append("s")
                .toString();
        }
        
        // With user_terminated, the measured time rslts[1] replaces the configured dwell.
        if(!user_terminated) {
            rpt[0]=new StringBuilder()
                .append("DCIR @ ")
                .append(test_voltage)
                .append("V for ")
                .append(dwell_time)
                .append("s")
                .append(delay)
                .toString();
        } else {
            rpt[0]=new StringBuilder()
                .append("DCIR @ ")
                .append(test_voltage)
                .append("V for ")
                .append(rslts[1])
                .append("s")
                .append(delay)
                .toString();
        }
        
        switch(level) {
        case normal:
            do_arc*=3;
            // Breakdown current rslts[5] is shown at voltage rslts[3], next to the configured
            // limit.
            rpt[1]="Breakdown: "+SiTools.toString(rslts[5],"A")+" @ "+SiTools.toString(rslts[3],"V")+" (" +
                SiTools.toString(breakdown_limit,"A") + " limit)";
            String lu=labels()[2][2], ll, ul;
            // ll, ul    Lower and upper leakage limits; lu is their unit, A or the ohm symbol (unicode!)
            ll = SiTools.toString(minimum_leakage_limit, lu);
            if(no_maximum_limit) {
                ul="\u221e"; // infinity symbol
            } else {
                ul = SiTools.toString(maximum_leakage_limit, lu);
            }

            // Leakage is shown from rslts[8] to rslts[7], the order in which this line prints
            // them.
            rpt[2]="Leakage: "+SiTools.toString(rslts[8], lu)+" to "+SiTools.toString(rslts[7], lu)+" ("+ll+" to "+ul+" limits)";
            break;
        case full:
        case full_plus_charts_wide:
        case full_plus_charts_tall:
            do_arc*=4;
            // ramp_units picks the unit only; ramp_setting is printed as entered, not converted to
            // a time.
            rpt[1]="Ramp: "+ramp_setting+(ramp_units==1 ? "s" : "V/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type);
            rpt[2]="Breakdown: "+SiTools.toString(rslts[5],"A")+" @ "+SiTools.toString(rslts[3],"V")+" ("+SiTools.toString(breakdown_limit,"A") + " limit)";
            lu=labels()[2][2]; // A or the ohm symbol (unicode!)
            ll = SiTools.toString(minimum_leakage_limit, lu);
            if(no_maximum_limit) {
                ul="\u221e"; // infinity symbol
            } else {
                ul = SiTools.toString(maximum_leakage_limit, lu);
            }
            // Adds the average (rslts[9]) and final (rslts[10]) leakage to the range shown at
            // normal level.
            rpt[3]="Leakage: "+SiTools.toString(rslts[8],lu)+" to "+SiTools.toString(rslts[7],lu)+", Avg:"+SiTools.toString(rslts[9],lu)+", Final:"+SiTools.toString(rslts[10],lu)+" ("+ll+" to "+ul+" limits)";
            break;
            
        default:
        case brief:
            break;
        }

        if(do_arc != 0) {
            // Arc current is shown from rslts[17] to rslts[16], with average rslts[15] and final
            // rslts[18]. The limit is printed in mA and the period in us, as stored.
            rpt[do_arc]="ARC: "+SiTools.toString(rslts[17],"A")+" to "+SiTools.toString(rslts[16],"A") +
                ", Avg:"+SiTools.toString(rslts[15],"A")+", Final:"+SiTools.toString(rslts[18],"A")+" (Limit "+arc_settings.arc_detection_limit+"mA for "+arc_settings.arc_detection_period+"us)";
        }
        return(rpt);
    }
    
    @Override
    public String[] report(TesterSettings ts, ReportSettings.detail_level_t level) {
        String rpt[]=null;

        int num_lines=0;
        int do_arc=0;
        
        switch(level) {
        case brief: num_lines=1; break;
        default: num_lines=4; if(arc_settings.enabled) do_arc=1; break;
        }
        rpt = new String[num_lines+do_arc];

        String delay = "";
        if(pre_check_delay > 0) {
            delay = new StringBuilder()
                .append("  Delay ")
                .append(pre_check_delay)
                .append("s")
                .toString();
        }

        if(!user_terminated) {
            rpt[0]=new StringBuilder()
                .append("DCIR @ ")
                .append(test_voltage)
                .append("V for ")
                .append(dwell_time)
                .append("s")
                .append(delay)
                .toString();
        } else {
            rpt[0]=new StringBuilder()
                .append("DCIR @ ")
                .append(test_voltage)
                .append("V user terminated")
                .append(delay)
                .toString();
        }
        if(level != ReportSettings.detail_level_t.brief) {
            do_arc*=4;
            rpt[1]="Ramp: "+ramp_setting+(ramp_units==1?"s":"V/s")+", Discharge: "+dischargeKeyword(discharge_ramp_type);
            rpt[2]="Breakdown: "+SiTools.toString(breakdown_limit,"A")+" limit";
            String lu=labels()[2][2]; // the leakage unit: A or the ohm symbol
            String ll = SiTools.toString(minimum_leakage_limit, lu);
            if(no_maximum_limit) {
                // lu is reused here to hold the upper-limit text, so the unit is no longer
                // available after this line.
                lu = "\u221e";
            } else {
                lu = SiTools.toString(maximum_leakage_limit, lu);
            }
            rpt[3]="Leakage: "+ll+" to "+lu;
            
            if(do_arc != 0) {
                rpt[do_arc]="ARC: Limit "+arc_settings.arc_detection_limit+"mA for "+arc_settings.arc_detection_period+"us)";
            }
        }
        
        return(rpt);
    }

    @Override
    public void importQt(String csv_data) {
        String settings[] = csv_data.split(",",-1);
        
        test_voltage = Double.parseDouble(settings[1]);
        // "Y" means seconds (1); any other text selects the volts-per-second rate (2).
        ramp_units = settings[2].equals("Y") ? 1 : 2;
        ramp_setting = Double.parseDouble(settings[3]);
        dwell_time = Double.parseDouble(settings[4]);
        pre_check_delay = Double.parseDouble(settings[5]);
        // An end-on or discharge text that matches no case leaves the previous value in place.
        switch(settings[6]) {
        case "PASS": end_on = DCIR_TERM_PASS; break;
        case "FAIL": end_on = DCIR_TERM_FAIL; break;
        case "TIME": end_on = DCIR_TERM_TIME; break;
        case "STDY": end_on = DCIR_TERM_STDY; break;
        }
        switch(settings[7]) {
        case "NONE":    discharge_ramp_type = 0; break;
        case "FAST":    discharge_ramp_type = 1; break;
        case "AS RAMP": discharge_ramp_type = 2; break;
        }
        breakdown_limit = Double.parseDouble(settings[8]);
        // Both limits share the exponent in field 11, e.g. mantissa "1" with exponent "8" gives
        // 1e8.
        minimum_leakage_limit = Double.parseDouble(settings[9])*Math.pow(10.0,Double.parseDouble(settings[11]));
        maximum_leakage_limit = Double.parseDouble(settings[10])*Math.pow(10.0,Double.parseDouble(settings[11]));
        no_maximum_limit = settings[12].equals("Y");
        arc_settings.enabled = settings[13].equals("Y");
        arc_settings.arc_detection_limit = Integer.valueOf(settings[14]);    // mA
        arc_settings.arc_detection_period = Integer.valueOf(settings[15]);    // us
        continue_on_failure = settings[16].equals("Y");
        use_min_load = settings[17].equals("Y");
        // The imported value is divided by 1e6, e.g. "500" becomes 0.0005.
        minimum_load = Double.parseDouble(settings[18])/1e6;
        grounding = settings[19].equals("Y") ? 1 : 2;
        
        // The step name is optional and read only when a 21st field exists.
        if(settings.length > 20) name = settings[20];
    }
}
