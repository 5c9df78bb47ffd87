/**
 * Arc detection on or off, with its current limit and period.
 */
public class ArcSettings {
	boolean enabled = false;
	int arc_detection_limit = 10;		// mA
	int arc_detection_period = 10;		// us
}
