/*
 * Starts the CSIv2 target once with the login alice:secret, then builds one client ORB through
 * ClientORBInitializer and resolves two references from it. One reference carries the GSSUP
 * mechanism list and the other has none. Each test sets the thread's current ORB and remembers how
 * far Target.handled has grown. Assertions read only the log lines added since then and compare
 * the context ids parsed from them. The ORB, the SubjectManager and the target's log are static
 * and shared by all tests, so context ids keep rising across the run. After each test, subjects
 * are popped until the stack is anonymous again.
 */
package weblogic.corba.client.security;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;

import com.sun.security.auth.UserPrincipal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CSI.ContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;

import csiv2.Target;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;
import weblogic.security.subject.SubjectStackDelegate;

/**
 * Runs the jobs with a client ORB started by ClientORBInitializer against the stand-in target.
 */
class SecurityInterceptorTest {

	static ORB orb;
	static String[] iors;
	static org.omg.CORBA.Object secure;
	static org.omg.CORBA.Object plain;
	static final SubjectManager sm = SubjectManager.getSubjectManager();
	static final AbstractSubject kernelId = SubjectManager.getKernelIdentityAction().run();

	/**
	 * Index into Target.handled at the start of the test, because that list keeps growing across
	 * every test in the run.
	 */
	int mark;

	@BeforeAll
	static void start() throws Exception {
		// iors[0] comes from the POA whose IORs publish the mechanism list; iors[1] has no list.
		iors = Target.start("alice:secret");
		Properties p = new Properties();
		p.put("org.omg.PortableInterceptor.ORBInitializerClass."
			+ ClientORBInitializer.class.getName(), "");
		orb = ORB.init(new String[0], p);
		secure = orb.string_to_object(iors[0]);
		plain = orb.string_to_object(iors[1]);
	}

	@BeforeEach
	void current() {
		// Set for each test because ORBHelper keeps the current ORB per thread.
		ORBHelper.getORBHelper().setCurrent(new ORBInfo(orb));
		mark = Target.handled.size();
	}

	/**
	 * Empties the subject stack so the next test starts anonymous; each pop is also passed on to
	 * the installed delegate.
	 */
	@AfterEach
	void popAll() {
		while (sm.getCurrentSubject(kernelId) != SubjectProxy.ANON) sm.popSubject(kernelId);
	}

	static Subject push(String user, String password) {
		Subject subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(user));
		subject.getPrivateCredentials().add(password.toCharArray());
		sm.pushSubject(kernelId, new SubjectProxy(subject));
		return subject;
	}

	/** Calls the operation with DII, as the example client does. */
	static String call(org.omg.CORBA.Object target, String op) throws Exception {
		Request request = target._request(op);
		request.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
		request.invoke();
		if (request.env().exception() != null) throw request.env().exception();
		return request.return_value().extract_string();
	}

	/** What the target handled since the test began, with context ids as found. */
	List<String> handled() {
		// Copied so the result no longer depends on later additions to the shared list.
		return new ArrayList<>(Target.handled.subList(mark, Target.handled.size()));
	}

	static Any slot() throws Exception {
		Current piCurrent = CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
		// Reads slot 0, on the assumption that the slot allocated by ClientORBInitializer is the
		// first one this ORB hands out.
		return piCurrent.get_slot(0);
	}

	static long id(String line) {
		// Takes the number after the last "id=", e.g. "establish id=7 user=alice" gives 7.
		return Long.parseLong(line.replaceAll(".*id=(\\d+).*", "$1"));
	}

	@Test
	void startJoinsInterceptorAndSubjectStack() throws Exception {
		assertInstanceOf(SecurityInterceptor.class,
			orb.resolve_initial_references(SecurityInterceptor.NAME));
		Subject subject = push("alice", "secret");
		// Pushing a subject should put a Subject into the interceptor's slot. Principals are
		// compared rather than the object itself.
		assertEquals(subject.getPrincipals(), ((Subject) slot().extract_Value()).getPrincipals());
	}

	@Test
	void authenticatedCallCarriesUserToTarget() throws Exception {
		push("alice", "secret");
		assertEquals("alice", call(secure, "whoami"));
		assertTrue(handled().get(0).matches("establish id=\\d+ user=alice"), handled().toString());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		push("alice", "wrong");
		assertThrows(NO_PERMISSION.class, () -> call(secure, "whoami"));
		// A bad password makes the target log "refused" and answer with NO_PERMISSION.
		assertTrue(handled().get(0).startsWith("refused"), handled().toString());
	}

	@Test
	void statefulContextIsReused() throws Exception {
		push("alice", "secret");
		call(secure, "whoami");
		assertEquals("alice", call(secure, "whoami"));
		List<String> h = handled();
		// The second call should send a MessageInContext carrying the id that the first call
		// established.
		assertEquals("in-context id=" + id(h.get(0)), h.get(1));
	}

	@Test
	void lostContextIsReestablishedAndDiscarded() throws Exception {
		push("alice", "secret");
		call(secure, "whoami");
		// forget clears the target's contexts while the client still holds its MessageInContext.
		// The next whoami is refused with "no context id=old" and is then followed by a discard of
		// the old id and a fresh establish. Both follow within that same call, which still returns
		// alice.
		call(secure, "forget");
		assertEquals("alice", call(secure, "whoami"));
		List<String> h = handled();
		long old = id(h.get(0));
		assertEquals(List.of("no context id=" + old, "discard id=" + old), h.subList(2, 4));
		assertTrue(h.get(4).matches("establish id=\\d+ user=alice") && id(h.get(4)) != old, h.toString());
	}

	@Test
	void exceptionReplyDropsContext() throws Exception {
		push("alice", "secret");
		call(secure, "whoami");
		// The fail operation raises INTERNAL after the SAS check has passed. The next call must
		// first discard the old context, then establish a new id (h[2] and h[3], after establish
		// and in-context).
		assertThrows(INTERNAL.class, () -> call(secure, "fail"));
		assertEquals("alice", call(secure, "whoami"));
		List<String> h = handled();
		long old = id(h.get(0));
		assertEquals("discard id=" + old, h.get(2));
		assertTrue(h.get(3).matches("establish id=\\d+ user=alice") && id(h.get(3)) != old, h.toString());
	}

	@Test
	void noSecurityWhereNoneApplies() throws Exception {
		// With no subject pushed, and for a reference without a mechanism list, no SAS or discard
		// context is sent, so the target logs nothing.
		assertEquals("anonymous", call(secure, "whoami"));
		push("alice", "secret");
		assertEquals("anonymous", call(plain, "whoami"));
		assertEquals(List.of(), handled());
	}

	@Test
	void subjectStackIsMirroredAndChained() throws Exception {
		List<String> seen = new ArrayList<>();
		// A second delegate is chained onto the one ClientORBInitializer installed, through
		// addDelegate. This one records each push and pop and returns the current subject
		// unchanged.
		sm.installDelegate(new SubjectStackDelegate() {
			public AbstractSubject getCurrentSubject(AbstractSubject k, AbstractSubject current) {
				return current;
			}
			public void pushSubject(AbstractSubject k, AbstractSubject pushed) {
				seen.add("push");
			}
			public void popSubject(AbstractSubject k, AbstractSubject top) {
				seen.add("pop");
			}
			public void addDelegate(SubjectStackDelegate d) {
			}
		});
		Subject first = push("alice", "secret");
		push("bob", "other");
		sm.popSubject(kernelId);
		// After bob is popped, the slot holds alice's subject again, which is the identity now on
		// top.
		assertEquals(first.getPrincipals(), ((Subject) slot().extract_Value()).getPrincipals());
		sm.popSubject(kernelId);
		// After the last pop the stack is empty, so the slot is left as an empty Any of kind
		// tk_null.
		assertEquals(TCKind.tk_null, slot().type().kind());
		assertEquals(List.of("push", "push", "pop", "pop"), seen);
	}

	@Test
	void debugTraceOfExampleClient() throws Exception {
		Path ior = Files.createTempFile("ior", "");
		Files.writeString(ior, iors[0]);
		// Runs the example Client in a separate JVM with this classpath and the debug property
		// set. It makes two whoami calls, so the trace should show both an establish and a
		// MessageInContext.
		Process client = new ProcessBuilder(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "-Dweblogic.debug.client.security=true",
			"Client", ior.toString(), "alice", "secret", "whoami", "whoami").start();
		String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(client.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, client.waitFor());
		assertEquals("alice\nalice\n", out);
		assertTrue(err.contains("<SubjectStackDelegateImpl> pushSubject(")
			&& err.contains("<SecurityInterceptor> adding security context")
			&& err.contains("<SecurityInterceptor> adding MessageInContext"), err);
	}

	@Test
	void pendingDiscardsAreKeptAndSentNewestFirstOneACall() throws Exception {
		SecurityInterceptor interceptor =
			(SecurityInterceptor) orb.resolve_initial_references(SecurityInterceptor.NAME);
		// Seventeen pending ids are queued before any call. Each call should carry one discard,
		// newest first, 1017 down to 1001. The extra call at the end shows no discard is left
		// over.
		for (long id = 1001; id <= 1017; id++) interceptor.pushRemovedContextId(id);
		push("alice", "secret");
		List<String> expected = new ArrayList<>();
		for (long id = 1017; id >= 1001; id--) {
			call(secure, "whoami");
			expected.add("discard id=" + id);
		}
		call(secure, "whoami");
		assertEquals(expected, handled().stream().filter(l -> l.startsWith("discard")).toList());
	}

	@Test
	void normalReplyWithErrorOrUnknownSasBodyIsMarshal() throws Exception {
		Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
			.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
		// Built directly, without PICurrent and with slot 0, because only receive_reply's check on
		// the reply service context is exercised.
		SecurityInterceptor interceptor = new SecurityInterceptor(null, codec, 0);
		SASContextBody error = new SASContextBody();
		error.error_msg(new ContextError(1, 1, 1, new byte[0]));
		SASContextBody unknown = new SASContextBody();
		// A MessageInContext is not a valid reply body, and neither is a ContextError on a normal
		// reply; both must raise MARSHAL.
		unknown.in_context_msg(new MessageInContext(1, false));
		for (SASContextBody body : new SASContextBody[] { error, unknown }) {
			Any any = orb.create_any();
			SASContextBodyHelper.insert(any, body);
			ServiceContext sc = new ServiceContext(SecurityInterceptor.SecurityAttributeService,
				codec.encode_value(any));
			ClientRequestInfo ri = (ClientRequestInfo) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ClientRequestInfo.class },
				(proxy, m, args) -> m.getName().equals("get_reply_service_context") ? sc : null);
			assertThrows(MARSHAL.class, () -> interceptor.receive_reply(ri));
		}
	}
}
