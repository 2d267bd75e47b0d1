/*
 * Build-wide switches, all tied to one private debug flag, plus a log tag string.
 */
package ms.salt.cpumonitormini;

public final class Const {
	private static final boolean DEBUG_MODE = false;
	public static final boolean ENABLE_PRINT_STACK_TRACE = DEBUG_MODE;
	public static final boolean ENABLE_LOG = DEBUG_MODE;
	public static final String ID_LOG = "Salt";
}
