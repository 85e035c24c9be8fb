/*
 * Stand-in for a CSIv2 target server, which can't be had here. It does the SAS target work for
 * real on the same ORB as the client: it publishes a GSSUP mechanism list in one object's IOR,
 * checks each EstablishContext's user name, password and target name, keeps stateful contexts,
 * and answers with CompleteEstablishContext or ContextError.
 *
 * Run: Target <ior file> <ior file without mechanism list> <user>:<password>...
 */
package csiv2;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import weblogic.corba.client.security.DiscardSecurityContextHelper;

/**
 * The served object: <code>whoami</code> returns the user authenticated for the request,
 * <code>forget</code> drops every stateful context, <code>fail</code> raises INTERNAL.
 */
public class Target extends DynamicImplementation {

	/** GSSUP mechanism OID 2.23.130.1.1.1, DER encoded. */
	static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

	/** This target's GSS exported name: tag, OID length, OID, name length, name. */
	static final byte[] TARGET_NAME = { 0x04, 0x01, 0x00, 0x08, 0x06, 0x06, 0x67, (byte) 0x81,
		0x02, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x06, 't', 'a', 'r', 'g', 'e', 't' };

	static final Map<String, String> users = new ConcurrentHashMap<>();
	static final Map<Long, String> contexts = new ConcurrentHashMap<>();
	/** One line for each SAS message handled. */
	public static final List<String> handled = Collections.synchronizedList(new ArrayList<>());

	static int slot;
	/** True while the POA whose IORs carry the mechanism list is created. */
	static boolean publishing;
	static Current piCurrent;
	static ORB orb;

	public static void main(String[] args) throws Exception {
		String[] iors = start(Arrays.copyOfRange(args, 2, args.length));
		Files.writeString(Path.of(args[0]), iors[0]);
		Files.writeString(Path.of(args[1]), iors[1]);
		System.out.println("target ready");
		orb.run();
	}

	/**
	 * Starts the target ORB on 127.0.0.1 for the given <code>user:password</code> pairs and
	 * returns the IOR with the mechanism list, then the one without.
	 */
	public static String[] start(String... logins) throws Exception {
		for (String login : logins) {
			users.put(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
		}
		Properties p = new Properties();
		p.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
		p.put("org.omg.PortableInterceptor.ORBInitializerClass." + Interceptors.class.getName(), "");
		orb = ORB.init(new String[0], p);
		piCurrent = CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
		POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		root.the_POAManager().activate();
		publishing = true;
		POA secure = root.create_POA("secure", root.the_POAManager(), new org.omg.CORBA.Policy[0]);
		publishing = false;
		return new String[] {
			orb.object_to_string(secure.id_to_reference(secure.activate_object(new Target()))),
			orb.object_to_string(root.servant_to_reference(new Target())) };
	}

	static void log(String line) {
		handled.add(line);
		System.out.println(line);
	}

	public void invoke(ServerRequest request) {
		request.arguments(orb.create_list(0));
		String op = request.operation();
		if (op.equals("forget")) {
			contexts.clear();
		} else if (op.equals("fail")) {
			throw new INTERNAL("fail");
		}
		try {
			Any user = piCurrent.get_slot(slot);
			Any result = orb.create_any();
			result.insert_string(op.equals("whoami") ? user.extract_string() : op);
			request.set_result(result);
		} catch (UserException e) {
			throw new INTERNAL(e.toString());
		}
	}

	public String[] _all_interfaces(POA poa, byte[] oid) {
		return new String[] { "IDL:csiv2/Target:1.0" };
	}

	/**
	 * The target's interceptors: the mechanism list in the IORs of the secure POA, and the
	 * SAS checks on each request.
	 */
	public static class Interceptors extends LocalObject
	implements ORBInitializer, IORInterceptor, ServerRequestInterceptor {

		private Codec codec;

		public void pre_init(ORBInitInfo info) {
		}

		public void post_init(ORBInitInfo info) {
			try {
				codec = info.codec_factory().create_codec(
					new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
				slot = info.allocate_slot_id();
				info.add_ior_interceptor(this);
				info.add_server_request_interceptor(this);
			} catch (UserException e) {
				throw new IllegalStateException(e);
			}
		}

		public String name() {
			return "csiv2.Target";
		}

		public void destroy() {
		}

		public void establish_components(IORInfo info) {
			if (!publishing) return;
			CompoundSecMech mech = new CompoundSecMech(EstablishTrustInClient.value,
				new TaggedComponent(TAG_NULL_TAG.value, new byte[0]),
				new AS_ContextSec(EstablishTrustInClient.value, EstablishTrustInClient.value,
					GSSUP_OID, TARGET_NAME),
				new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0],
					new byte[0][], 0));
			Any any = orb.create_any();
			CompoundSecMechListHelper.insert(any,
				new CompoundSecMechList(true, new CompoundSecMech[] { mech }));
			try {
				info.add_ior_component(
					new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, codec.encode_value(any)));
			} catch (UserException e) {
				throw new IllegalStateException(e);
			}
		}

		public void receive_request_service_contexts(ServerRequestInfo ri) {
			String user = "anonymous";
			try {
				ServiceContext discard = ri.get_request_service_context(1111834893);
				long id = DiscardSecurityContextHelper.extract(codec.decode_value(
					discard.context_data, DiscardSecurityContextHelper.type())).client_context_id;
				contexts.remove(id);
				log("discard id=" + id);
			} catch (BAD_PARAM none) {
			} catch (UserException e) {
				throw new MARSHAL(e.toString());
			}
			try {
				ServiceContext sc = ri.get_request_service_context(SecurityAttributeService.value);
				SASContextBody sas = SASContextBodyHelper.extract(
					codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
				if (sas.discriminator() == MTEstablishContext.value) {
					user = establish(ri, sas.establish_msg());
				} else if (sas.discriminator() == MTMessageInContext.value) {
					long id = sas.in_context_msg().client_context_id;
					user = contexts.get(id);
					if (user == null) {
						log("no context id=" + id);
						refuse(ri, id, 4);
					}
					log("in-context id=" + id);
				}
			} catch (BAD_PARAM none) {
			} catch (UserException e) {
				throw new MARSHAL(e.toString());
			}
			Any any = orb.create_any();
			any.insert_string(user);
			try {
				ri.set_slot(slot, any);
			} catch (UserException e) {
				throw new INTERNAL(e.toString());
			}
		}

		/**
		 * Checks the GSSUP token of an EstablishContext, answers it, and returns the user.
		 */
		private String establish(ServerRequestInfo ri, EstablishContext ec) throws UserException {
			long id = ec.client_context_id;
			InitialContextToken token = InitialContextTokenHelper.extract(codec.decode_value(
				unwrap(ec.client_authentication_token), InitialContextTokenHelper.type()));
			String user = new String(token.username, StandardCharsets.UTF_8);
			String password = new String(token.password, StandardCharsets.UTF_8);
			// Only the GSSUP token is checked here. The identity token and authorization elements
			// of the EstablishContext are never read, whereas a CSIv2 target evaluates an identity
			// token that is not absent.
			if (!password.equals(users.get(user)) || !Arrays.equals(token.target_name, TARGET_NAME)) {
				log("refused id=" + id + " user=" + user);
				refuse(ri, id, 1);
			}
			log("establish id=" + id + " user=" + user);
			if (id != 0) contexts.put(id, user);
			SASContextBody reply = new SASContextBody();
			reply.complete_msg(new CompleteEstablishContext(id, id != 0, new byte[0]));
			ri.add_reply_service_context(encode(reply), true);
			return user;
		}

		/**
		 * Answers with a ContextError of the given major status, minor 1, and NO_PERMISSION.
		 */
		private void refuse(ServerRequestInfo ri, long id, int major) throws UserException {
			SASContextBody reply = new SASContextBody();
			reply.error_msg(new ContextError(id, major, 1, new byte[0]));
			ri.add_reply_service_context(encode(reply), true);
			throw new NO_PERMISSION();
		}

		private ServiceContext encode(SASContextBody body) throws UserException {
			Any any = orb.create_any();
			SASContextBodyHelper.insert(any, body);
			return new ServiceContext(SecurityAttributeService.value, codec.encode_value(any));
		}

		/**
		 * Strips the GSS initial token framing (0x60, DER length, GSSUP OID) from a token.
		 */
		private static byte[] unwrap(byte[] token) {
			int i = 1;
			int length = token[i++] & 0xff;
			if (length >= 0x80) {
				int bytes = length & 0x7f;
				for (length = 0; bytes-- > 0; ) length = (length << 8) | (token[i++] & 0xff);
			}
			if (token[0] != 0x60 || length != token.length - i
					|| !Arrays.equals(Arrays.copyOfRange(token, i, i + GSSUP_OID.length), GSSUP_OID)) {
				throw new NO_PERMISSION("not a GSSUP token");
			}
			return Arrays.copyOfRange(token, i + GSSUP_OID.length, token.length);
		}

		public void receive_request(ServerRequestInfo ri) {
		}

		public void send_reply(ServerRequestInfo ri) {
		}

		public void send_exception(ServerRequestInfo ri) {
		}

		public void send_other(ServerRequestInfo ri) {
		}
	}
}
