/** What a DC insulation step checks: current (Amps) or resistance (Ohms). */
public enum hipot_check_t { check_DC_A, check_DC_Z }
