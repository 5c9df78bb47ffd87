/** One switch unit: its model and, when the computer controls it, its link. */
public class SwitchSettings {
	String model = "";
	InterfaceFactory.physical_interface_t pc_interface = InterfaceFactory.physical_interface_t.physical_ethernet;
	String[] isettings = {""};
}
