public class SiTools {
	private static final String[] PREFIXES = {"p", "n", "\u00b5", "m", "", "k", "M", "G", "T"};

	/** The value with an SI prefix and at most three significant digits, e.g. 5e9 and "Ω" give "5 GΩ". */
	public static String toString(double value, String unit) {
		if (Double.isNaN(value) || Double.isInfinite(value)) return value + " " + unit;
		if (value == 0) return "0 " + unit;
		int p = (int) Math.floor(Math.log10(Math.abs(value)) / 3);
		p = Math.max(-4, Math.min(4, p));
		double mantissa = value / Math.pow(1000, p);
		java.math.BigDecimal m = new java.math.BigDecimal(mantissa).round(new java.math.MathContext(3)).stripTrailingZeros();
		return m.toPlainString() + " " + PREFIXES[p + 4] + unit;
	}

	/** A result field; an empty or unreadable one is shown as "-". */
	public static String toString(String value, String unit) {
		try {
			return toString(Double.parseDouble(value), unit);
		} catch (NumberFormatException e) {
			return "-";
		}
	}
}
