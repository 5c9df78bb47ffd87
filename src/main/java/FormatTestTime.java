import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatTestTime {
	/** The run's date and time of day, joined by separator. */
	public static String format(long time, String separator) {
		Date d = new Date(time);
		return new SimpleDateFormat("yyyy-MM-dd").format(d) + separator + new SimpleDateFormat("HH:mm:ss").format(d);
	}
}
