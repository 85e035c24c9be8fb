/*
 * Marshals a DiscardSecurityContext as one CDR long long, its client_context_id. The TypeCode is
 * built once on first use and shared by insert and by callers that decode context data.
 */
package weblogic.corba.client.security;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * IDL helper of <code>DiscardSecurityContext</code>.
 */
public final class DiscardSecurityContextHelper {

	private static TypeCode type;

	public static String id() {
		return "IDL:weblogic/corba/client/security/DiscardSecurityContext:1.0";
	}

	/**
	 * Synchronized so that concurrent first calls build a single cached TypeCode. It is built from
	 * the singleton ORB, not from the ORB carrying the request.
	 */
	public static synchronized TypeCode type() {
		if (type == null) {
			ORB orb = ORB.init();
			type = orb.create_struct_tc(id(), "DiscardSecurityContext", new StructMember[] {
				new StructMember("client_context_id", orb.get_primitive_tc(TCKind.tk_longlong),
					null) });
		}
		return type;
	}

	public static void insert(Any any, DiscardSecurityContext that) {
		OutputStream out = any.create_output_stream();
		write(out, that);
		// The Any is filled through a stream and read back with type(), so it carries the struct
		// TypeCode rather than a bare long long.
		any.read_value(out.create_input_stream(), type());
	}

	public static DiscardSecurityContext extract(Any any) {
		return read(any.create_input_stream());
	}

	public static DiscardSecurityContext read(InputStream in) {
		return new DiscardSecurityContext(in.read_longlong());
	}

	public static void write(OutputStream out, DiscardSecurityContext value) {
		// The 8-byte id is the whole wire form, so read and write must stay in step.
		out.write_longlong(value.client_context_id);
	}
}
