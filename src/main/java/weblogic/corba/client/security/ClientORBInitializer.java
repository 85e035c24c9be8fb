package weblogic.corba.client.security;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.UserException;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import weblogic.security.subject.SubjectManager;

/**
 * Joins the client security to an ORB that names this class in its properties
 * (<code>org.omg.PortableInterceptor.ORBInitializerClass.&lt;this class&gt;</code>): adds a
 * <code>SecurityInterceptor</code>, registered as an initial reference under its name, and
 * installs a <code>SubjectStackDelegateImpl</code> on the subject stack.
 */
public class ClientORBInitializer extends LocalObject implements ORBInitializer {

	public void pre_init(ORBInitInfo info) {
	}

	/**
	 * PICurrent can only be resolved here.
	 */
	public void post_init(ORBInitInfo info) {
		try {
			Codec codec = info.codec_factory().create_codec(
				new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
			int slot = info.allocate_slot_id();
			Current piCurrent = CurrentHelper.narrow(
				info.resolve_initial_references("PICurrent"));
			SecurityInterceptor interceptor = new SecurityInterceptor(piCurrent, codec, slot);
			info.add_client_request_interceptor(interceptor);
			info.register_initial_reference(SecurityInterceptor.NAME, interceptor);
		} catch (UserException e) {
			throw new IllegalStateException(e);
		}
		SubjectManager.getSubjectManager().installDelegate(new SubjectStackDelegateImpl());
	}
}
