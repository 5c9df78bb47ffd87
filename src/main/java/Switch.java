/** Holds the links to computer-controlled switches, handed over by the Run view once connected. */
public class Switch {
	static Interface[] io;

	public static void configureIo(Interface[] links) {
		io = links;
	}
}
