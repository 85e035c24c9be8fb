/*
 * Reads a target IOR from the file named by the first argument and starts an ORB whose properties
 * name ClientORBInitializer, so the security interceptor and subject stack delegate are in place
 * before any call. When a user is given, it pushes a Subject holding a UserPrincipal and a char[]
 * password under the kernel identity. It then invokes each remaining argument as a no-argument DII
 * operation returning a string, printing the result or the exception class name. Finally it pops
 * the subject and destroys the ORB.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.util.Properties;

import javax.security.auth.Subject;

import com.sun.security.auth.UserPrincipal;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;

import weblogic.corba.client.security.ClientORBInitializer;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 * Example client: Client &lt;ior file&gt; &lt;user or -&gt; &lt;password&gt; &lt;operation&gt;...
 * calls each operation on the target as the user, or anonymously for <code>-</code>.
 */
public class Client {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		p.put("org.omg.PortableInterceptor.ORBInitializerClass."
			+ ClientORBInitializer.class.getName(), "");
		ORB orb = ORB.init(new String[0], p);
		// The thread's current ORB is set before any subject is pushed. ORBInfo is the type that
		// hands a subject to this ORB's SecurityInterceptor.
		ORBHelper.getORBHelper().setCurrent(new ORBInfo(orb));
		org.omg.CORBA.Object target = orb.string_to_object(Files.readString(Path.of(args[0])));

		SubjectManager sm = SubjectManager.getSubjectManager();
		AbstractSubject kernelId = AccessController.doPrivileged(
			SubjectManager.getKernelIdentityAction());
		boolean anonymous = args[1].equals("-");
		if (!anonymous) {
			Subject subject = new Subject();
			subject.getPrincipals().add(new UserPrincipal(args[1]));
			// The password is stored as a char[] because EstablishContextImpl takes the first
			// char[] private credential as the GSSUP password.
			subject.getPrivateCredentials().add(args[2].toCharArray());
			sm.pushSubject(kernelId, new SubjectProxy(subject));
		}
		for (int i = 3; i < args.length; i++) {
			Request request = target._request(args[i]);
			request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
			try {
				request.invoke();
				// DII invoke reports a system exception through the environment instead of
				// throwing it. It is rethrown so that the catch prints its class name, such as
				// org.omg.CORBA.NO_PERMISSION for a wrong password.
				if (request.env().exception() != null) throw request.env().exception();
				System.out.println(request.return_value().extract_string());
			} catch (Exception e) {
				System.out.println(e.getClass().getName());
			}
		}
		// The pop happens only after a push, since popping the empty thread stack in
		// SubjectManager would throw NoSuchElementException from ArrayDeque.pop.
		if (!anonymous) sm.popSubject(kernelId);
		orb.destroy();
	}
}
