// TesterStub: a stand-in for the real DC insulation-resistance hipot tester, a device we
// cannot have here. It simulates the tester and its device under test (a fixed resistance)
// in real time and serves the tester's text protocol over TCP on 127.0.0.1 only.
//
// Usage:    java stubs/TesterStub.java [--model M] [--serial S] [--ohms R] [--port P]
// Defaults: --model V104 --serial 12345 --ohms 5e9 --port 5025 (port 0 = any free port)
// Models starting with "95" (95x series) join the answers of one line's queries with ',',
// models starting with "V10" (V10x series) join them with ';'.
// A line "start" on standard input presses the start key (reported by rmtstart? if rmtstart,1).

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class TesterStub {
	public static void main(String[] args) throws IOException {
		String model = "V104", serial = "12345";
		double ohms = 5e9;
		int port = 5025;
		try {
			for (int i = 0; i < args.length; i += 2) {
				if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + args[i]);
				String v = args[i + 1];
				switch (args[i]) {
					case "--model" -> model = v;
					case "--serial" -> serial = v;
					case "--ohms" -> ohms = Double.parseDouble(v);
					case "--port" -> port = Integer.parseInt(v);
					default -> throw new IllegalArgumentException("unknown option " + args[i]);
				}
			}
			if (!(ohms > 0) || Double.isInfinite(ohms)) throw new IllegalArgumentException("--ohms must be > 0");
			if (!model.startsWith("95") && !model.startsWith("V10"))
				throw new IllegalArgumentException("--model must start with 95 or V10");
		} catch (IllegalArgumentException e) {
			System.err.println("TesterStub: " + e.getMessage());
			System.err.println("usage: java stubs/TesterStub.java [--model M] [--serial S] [--ohms R] [--port P]");
			System.exit(2);
		}
		Tester tester = new Tester(model, serial, ohms);
		Thread keys = new Thread(() -> readStartKey(tester), "start-key");
		keys.setDaemon(true);
		keys.start();
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		System.out.println("TesterStub " + model + " " + serial + " listening on 127.0.0.1:" + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			Thread client = new Thread(() -> serve(socket, tester), "client-" + socket.getPort());
			client.setDaemon(true);
			client.start();
		}
	}

	/** One client: read '\n'-terminated lines (ignoring '\r'), answer those that hold queries. */
	static void serve(Socket socket, Tester tester) {
		try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream()) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) {
				if (b == '\r') continue;
				if (b != '\n') {
					line.write(b);
					continue;
				}
				String reply = tester.process(line.toString(StandardCharsets.UTF_8));
				line.reset();
				if (reply != null) {
					out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away; the server keeps serving the others
		}
	}

	/** Standard input: each line "start" is a press of the tester's start key. */
	static void readStartKey(Tester tester) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String l; (l = in.readLine()) != null; )
				if (l.trim().equalsIgnoreCase("start")) tester.pressStart();
		} catch (IOException e) {
			// no usable stdin: then there is no start key
		}
	}

	/** One DCIR step as sent by add,DCIR,... (dwell NaN = user-terminated, high NaN = none). */
	record Step(double volts, double brkdn, double ramp, double dwell, double delay, String endOn,
			boolean ohmsCheck, double low, double high, String arcPeriod, String arcLimit,
			String discharge, boolean stopOnFail, String minLoad, String ground) {
		static Step parse(String[] p) {
			if (p.length != 17 || !p[1].equalsIgnoreCase("DCIR")) throw new IllegalArgumentException();
			double volts = num(p[2]), brkdn = num(p[3]);
			if (volts <= 0 || brkdn <= 0) throw new IllegalArgumentException();
			return new Step(volts, brkdn, num(p[4]), p[5].isEmpty() ? Double.NaN : num(p[5]), num(p[6]),
					word(p[7], "pass", "fail", "time", "stdy"), word(p[8], "amps", "ohms").equals("ohms"),
					num(p[9]), p[10].isEmpty() ? Double.NaN : num(p[10]), optNum(p[11]), optNum(p[12]),
					word(p[13], "none", "fast", "ramp"), word(p[14], "stop", "cont").equals("stop"),
					optNum(p[15]), word(p[16], "iso", "gnd"));
		}

		static double num(String s) {
			double d = Double.parseDouble(s); // NumberFormatException is an IllegalArgumentException
			if (!Double.isFinite(d) || d < 0) throw new IllegalArgumentException();
			return d;
		}

		static String optNum(String s) {
			if (!s.isEmpty()) num(s);
			return s;
		}

		static String word(String s, String... allowed) {
			for (String a : allowed) if (a.equalsIgnoreCase(s)) return a;
			throw new IllegalArgumentException();
		}
	}

	/** What happened to one step of the last run. */
	static final class Result {
		boolean ran;
		int status = Tester.NOT_RUN, samples;
		double volts, rampTime, dwellTime, peak, sum, last, highest = -Double.MAX_VALUE, lowest = Double.MAX_VALUE;

		void sample(double x) {
			highest = Math.max(highest, x);
			lowest = Math.min(lowest, x);
			sum += x;
			last = x;
			samples++;
		}
	}

	enum Phase {
		DELAY(1), RAMP(1), DWELL(2), DISCHARGE(3);
		final int code; // what phase? answers

		Phase(int code) { this.code = code; }
	}

	/** The simulated tester; one instance shared by all clients, every access synchronized. */
	static final class Tester {
		static final int HIGH = 0x1, LOW = 0x2, BREAKDOWN = 0x4, ABORTED = 0x10, NOT_RUN = 0x40000000;
		static final double DISCHARGE_SECONDS = 0.2;
		final String model, serial, sep;
		final double ohms;
		String name = "", swModel = "";
		int error, dcMinLoad, swCount;
		boolean remoteStart, startPressed;
		final List<Step> steps = new ArrayList<>();
		final Map<Integer, Map.Entry<String, List<Step>>> stores = new TreeMap<>();
		// run state: runSteps is a copy of steps taken at "run"
		boolean running;
		List<Step> runSteps = List.of();
		Result[] results = new Result[0];
		int cur;
		Phase phase = Phase.DELAY;
		boolean contPending;	// cont came before the user-terminated dwell began
		double phaseStart;

		Tester(String model, String serial, double ohms) {
			this.model = model;
			this.serial = serial;
			this.ohms = ohms;
			this.sep = model.startsWith("95") ? "," : ";";
		}

		static double now() { return System.nanoTime() / 1e9; }

		void fail(int code) {
			if (error == 0) error = code;
		}

		/** Argument counts of the fixed-form commands ("name" and "add" check their own). */
		static final Map<String, Integer> ARGS = Map.ofEntries(Map.entry("*idn?", 0), Map.entry("*err?", 0),
				Map.entry("name?", 0), Map.entry("run?", 0), Map.entry("step?", 0), Map.entry("phase?", 0),
				Map.entry("rslt?", 0), Map.entry("rmtstart?", 0), Map.entry("measrslt?", 1),
				Map.entry("steprslt?", 1), Map.entry("dcminload", 1), Map.entry("swcfg", 2), Map.entry("clear", 0),
				Map.entry("run", 0), Map.entry("cont", 0), Map.entry("abort", 0), Map.entry("rmtstart", 1),
				Map.entry("save", 2));

		synchronized void pressStart() {
			if (remoteStart) startPressed = true;
		}

		/** Processes one line; returns its reply, or null if it held no query. */
		synchronized String process(String line) {
			List<String> answers = new ArrayList<>();
			boolean query = false;
			for (String cmd : line.split(";")) {
				if (cmd.isBlank()) continue;
				String[] p = cmd.split(",", -1);
				for (int i = 0; i < p.length; i++) p[i] = p[i].trim();
				String head = p[0].toLowerCase(Locale.ROOT);
				advance(now());
				Integer n = ARGS.get(head);
				boolean ok = n == null || n == p.length - 1;
				if (!ok) fail(2);
				if (head.endsWith("?")) {
					query = true;
					answers.add(ok ? query(head, p) : "");
				} else if (ok) {
					command(head, p);
				}
			}
			return query ? String.join(sep, answers) : null;
		}

		String query(String head, String[] p) {
			switch (head) {
				case "*idn?": return "Acme," + model + "," + serial + ",1.0";
				case "*err?": {
					int e = error;
					error = 0; // the first error is kept until it is read
					return Integer.toString(e);
				}
				case "name?": return name;
				case "run?": return running ? "1" : "0";
				case "step?": return Integer.toString(running ? cur + 1 : 0);
				case "phase?": return Integer.toString(running ? phase.code : 0);
				case "rslt?": {
					int status = 0;
					for (Result r : results) if (r.ran) status |= r.status;
					return Integer.toString(status);
				}
				case "rmtstart?": {
					boolean pressed = startPressed;
					startPressed = false;
					return pressed ? "1" : "0";
				}
				case "measrslt?": {
					double v = volts(now());
					switch (p[1].toLowerCase(Locale.ROOT)) {
						case "volts": return Double.toString(v);
						case "brkdn": return Double.toString(running ? results[cur].peak : 0.0);
						case "amps": return Double.toString(v / ohms);
						case "ohms": return Double.toString(v == 0 ? 0.0 : ohms);
						default:
							fail(2);
							return "";
					}
				}
				case "steprslt?": {
					try {
						int n = Integer.parseInt(p[1]);
						if (n >= 1 && n <= Math.max(steps.size(), results.length)) return stepResult(n - 1);
					} catch (NumberFormatException e) {
						// falls through to the error
					}
					fail(2);
					return "";
				}
				default:
					fail(1);
					return "";
			}
		}

		void command(String head, String[] p) {
			switch (head) {
				case "name" -> {
					if (p.length < 2) fail(2);
					else name = String.join(",", Arrays.copyOfRange(p, 1, p.length));
				}
				case "dcminload" -> {
					if (p[1].equals("0") || p[1].equals("1")) dcMinLoad = Integer.parseInt(p[1]);
					else fail(2);
				}
				case "swcfg" -> {
					try {
						int count = Integer.parseInt(p[2]);
						if (count < 0) throw new NumberFormatException();
						swModel = p[1];
						swCount = count;
					} catch (NumberFormatException e) {
						fail(2);
					}
				}
				case "clear" -> {
					if (running) fail(3);
					else steps.clear();
				}
				case "add" -> {
					if (running) fail(3);
					else try {
						steps.add(Step.parse(p));
					} catch (IllegalArgumentException e) {
						fail(2);
					}
				}
				case "run" -> {
					if (running) fail(3);
					else if (steps.isEmpty()) fail(2);
					else {
						runSteps = List.copyOf(steps);
						results = new Result[runSteps.size()];
						for (int i = 0; i < results.length; i++) results[i] = new Result();
						running = true;
						startStep(0, now());
					}
				}
				case "cont" -> {
					if (running && phase == Phase.DWELL && Double.isNaN(runSteps.get(cur).dwell())) {
						double now = now();
						endPhase(runSteps.get(cur), results[cur], now);
						advance(now);
					} else if (running && phase != Phase.DISCHARGE) contPending = true;	// ends the coming dwell
				}
				case "abort" -> {
					if (running) {
						results[cur].status |= ABORTED;
						running = false;
					}
				}
				case "rmtstart" -> {
					if (p[1].equals("0") || p[1].equals("1")) {
						remoteStart = p[1].equals("1");
						startPressed = false;
					} else fail(2);
				}
				case "save" -> {
					try {
						stores.put(Integer.parseInt(p[1]), Map.entry(p[2], List.copyOf(steps)));
						System.out.println("store " + p[1] + " \"" + p[2] + "\": " + steps.size() + " steps");
					} catch (NumberFormatException e) {
						fail(2);
					}
				}
				default -> fail(1);
			}
		}

		// ---- simulation, computed from timestamps on every command ----

		double length(Step s, Phase ph) {
			return switch (ph) {
				case DELAY -> s.delay();
				case RAMP -> breaksDown(s) ? s.ramp() * s.brkdn() * ohms / s.volts() : s.ramp(); // trips early
				case DWELL -> Double.isNaN(s.dwell()) ? (contPending ? 0 : Double.POSITIVE_INFINITY) : s.dwell();
				case DISCHARGE -> s.discharge().equals("none") ? 0 : DISCHARGE_SECONDS;
			};
		}

		void startStep(int i, double at) {
			cur = i;
			contPending = false;
			results[i].ran = true;
			results[i].status = 0;
			enter(Phase.DELAY, at);
		}

		void enter(Phase ph, double at) {
			phase = ph;
			phaseStart = at;
		}

		/** Brings the running sequence up to time now, passing through every phase that ended. */
		void advance(double now) {
			while (running) {
				Step s = runSteps.get(cur);
				Result r = results[cur];
				double len = length(s, phase), t = Math.min(now - phaseStart, len);
				observe(s, r, t);
				if (t < len) return;
				endPhase(s, r, phaseStart + len);
			}
		}

		/** Records what the step looks like t seconds into the present phase. */
		void observe(Step s, Result r, double t) {
			if (phase == Phase.RAMP) {
				r.volts = s.ramp() > 0 ? round3(s.volts() * t / s.ramp()) : s.volts();
				r.rampTime = t;
				r.peak = Math.max(r.peak, r.volts / ohms);
			} else if (phase == Phase.DWELL) {
				r.dwellTime = t;
				r.sample(reading(s, r));
			}
		}

		/** Whether the current at the test voltage exceeds the breakdown limit (the ramp then trips). */
		boolean breaksDown(Step s) {
			return s.volts() / ohms > s.brkdn();
		}

		double reading(Step s, Result r) {
			return s.ohmsCheck() ? (r.volts == 0 ? 0 : ohms) : r.volts / ohms;
		}

		/** The present phase ends at time at: move to the next phase, step or the end of the run. */
		void endPhase(Step s, Result r, double at) {
			switch (phase) {
				case DELAY -> enter(Phase.RAMP, at);
				case RAMP -> {
					if (breaksDown(s)) r.status |= BREAKDOWN; // tripped: no dwell
					enter(breaksDown(s) ? Phase.DISCHARGE : Phase.DWELL, at);
				}
				case DWELL -> {
					r.dwellTime = at - phaseStart;
					double x = reading(s, r);
					r.sample(x);
					if (x < s.low()) r.status |= LOW;
					if (!Double.isNaN(s.high()) && x > s.high()) r.status |= HIGH;
					enter(Phase.DISCHARGE, at);
				}
				case DISCHARGE -> {
					if ((r.status != 0 && s.stopOnFail()) || cur + 1 >= runSteps.size()) running = false;
					else startStep(cur + 1, at);
				}
			}
		}

		/** Present output voltage. */
		double volts(double now) {
			if (!running) return 0;
			Result r = results[cur];
			return switch (phase) {
				case DELAY -> 0;
				case RAMP, DWELL -> r.volts;
				case DISCHARGE -> {
					double len = length(runSteps.get(cur), Phase.DISCHARGE);
					yield len > 0 ? round3(r.volts * Math.max(0, 1 - (now - phaseStart) / len)) : 0;
				}
			};
		}

		static double round3(double x) {
			return Math.round(x * 1000) / 1000.0;
		}

		/** The 19 comma-separated fields of step i's result. */
		String stepResult(int i) {
			Result r = i < results.length ? results[i] : null;
			if (r == null || !r.ran) return (i + 1) + ",0," + NOT_RUN + ",".repeat(16);
			String[] f = new String[19];
			Arrays.fill(f, "");
			f[0] = Integer.toString(i + 1);
			f[1] = Double.toString(round3(r.dwellTime));
			f[2] = Integer.toString(r.status);
			f[3] = Double.toString(r.volts);
			f[4] = Double.toString(round3(r.rampTime));
			f[5] = Double.toString(r.peak);
			double[] leak = r.samples == 0 ? new double[4] : new double[] {r.highest, r.lowest, r.sum / r.samples, r.last};
			for (int k = 0; k < 4; k++) f[7 + k] = Double.toString(leak[k]);
			for (int k = 15; k <= 18; k++) f[k] = "0"; // no arc simulation
			return String.join(",", f);
		}
	}
}
