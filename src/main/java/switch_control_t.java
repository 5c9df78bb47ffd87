/** Who drives the switch matrix: this computer over its own links, or the tester. */
public enum switch_control_t { switch_control_computer, switch_control_tester }
