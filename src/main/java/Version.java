/**
 * Holds the application version string as one shared static field.
 */
public class Version
{
    public static String QtInsiteVersion = "1.1.2";
}
