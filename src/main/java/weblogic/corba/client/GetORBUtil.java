package weblogic.corba.client;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ClientRequestInfo;

public final class GetORBUtil {

	/**
	 * Returns the ORB that sends the request.
	 */
	public static ORB getOrb(ClientRequestInfo ri) {
		return ((ObjectImpl) ri.effective_target())._orb();
	}
}
