/** Settings of a V10x series tester. */
public class V10xTesterSettings extends TesterSettings {
}
