package weblogic.corba.j2ee.naming;

/**
 * Knows which ORB each thread uses.
 */
public class ORBHelper {

	private static final ORBHelper HELPER = new ORBHelper();

	private final ThreadLocal<ORBInfo> current = new ThreadLocal<>();

	public static ORBHelper getORBHelper() {
		return HELPER;
	}

	/**
	 * Returns the ORB that the calling thread uses, or <code>null</code> when none is set.
	 */
	public ORBInfo getCurrent() {
		return current.get();
	}

	public void setCurrent(ORBInfo info) {
		current.set(info);
	}
}
