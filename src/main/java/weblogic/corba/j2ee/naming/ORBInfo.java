package weblogic.corba.j2ee.naming;

import javax.security.auth.Subject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

import weblogic.corba.client.security.SecurityInterceptor;

/**
 * One ORB, whose <code>SecurityInterceptor</code> is registered under its name.
 */
public class ORBInfo {

	private final ORB orb;

	public ORBInfo(ORB orb) {
		this.orb = orb;
	}

	/**
	 * Hands the subject, or <code>null</code> to clear it, to this ORB's interceptor.
	 */
	public void setSubject(Subject subject) {
		try {
			((SecurityInterceptor) orb.resolve_initial_references(SecurityInterceptor.NAME))
				.setSubject(subject, orb);
		} catch (InvalidName in) {
			throw new SecurityException(in.getMessage());
		}
	}
}
