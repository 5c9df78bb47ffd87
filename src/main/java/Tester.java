import java.util.ArrayList;

/** Builds the commands of a tester series and reads its codes. */
public class Tester {
	static final String[] ERRORS = {"No error", "Unknown command", "Bad parameter", "Not allowed while running"};
	static final String[] STATUS_FLAGS = {"Leakage over the high limit", "Leakage under the low limit",
			"Breakdown", "Arc detected", "Aborted"};

	String series;

	public Tester(String series) {
		this.series = series;
	}

	public static Tester makeTester(String series) {
		return new Tester(series);
	}

	public String clearSequence() { return "clear"; }

	public String runSequence() { return "run"; }

	public String continueSequence() { return "cont"; }

	public void configureRemoteStart(Interface io, boolean on) {
		io.sendCommand("rmtstart," + (on ? 1 : 0));
	}

	/** 1 once the tester's start key was pressed since the last poll, else 0. */
	public int pollRemoteStart(Interface io) {
		io.sendCommand("rmtstart?");
		String r = io.getResponse(100);
		return "1".equals(r) ? 1 : 0;
	}

	/** The tester's switch command, or "" when the computer or nobody controls the switches. */
	public String configureSwitches(SystemConfiguration c) {
		if (!c.use_switches || c.switch_control != switch_control_t.switch_control_tester) return "";
		return "swcfg," + c.switches[0].model + "," + c.num_switches;
	}

	/** Switch steps need configured switches and a tester of this series. */
	public boolean switchingValid(String tester_model, SystemConfiguration c) {
		return c.use_switches && c.num_switches > 0 && tester_model.startsWith(series.equals("95x") ? "95" : "V10");
	}

	public String saveSequence(String name, String store) {
		return "save," + store + "," + name;
	}

	public String strerror(int code) {
		if (code >= 0 && code < ERRORS.length) return ERRORS[code];
		if (code == -1) return "No response";
		return "Error " + code;
	}

	/** One text per status flag that is set. */
	public String[] decodeStatusFlags(int status) {
		ArrayList<String> texts = new ArrayList<>();
		for (int bit = 0; bit < 31; bit++) {
			if ((status & (1 << bit)) == 0) continue;
			if (bit < STATUS_FLAGS.length) texts.add(STATUS_FLAGS[bit]);
			else if ((1 << bit) == 0x40000000) texts.add("Not run");
			else texts.add("Status flag 0x" + Integer.toHexString(1 << bit));
		}
		return texts.toArray(new String[0]);
	}

	/** Column names of the CSV step lines: type, status, run, then the DCIR step's columns. */
	public String csvStepHeading() {
		return "Type,Status,Run,Dwell,Voltage,Volts,,Breakdown Limit,Breakdown,Check,High Limit,Low Limit,"
				+ "Highest,Lowest,Average,Final,,,,,,,,Arc Limit,Arc Period,Arc Average,Arc Highest,Arc Lowest,Arc Final";
	}
}
