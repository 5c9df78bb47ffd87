/** Settings of a 95x series tester. */
public class Nine5xTesterSettings extends TesterSettings {
}
