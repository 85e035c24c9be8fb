package weblogic.corba.client.security;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;

/**
 * Builds the EstablishContext message that authenticates a subject to the target with a GSSUP
 * username and password token.
 */
public final class EstablishContextImpl {

	/**
	 * DER encoding of the GSSUP mechanism OID 2.23.130.1.1.1.
	 */
	static final byte[] GSSUP_MECH_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

	private final CompoundSecMechListImpl csml;
	private final Subject subject;
	private final Codec codec;
	private final ORB orb;

	public EstablishContextImpl(CompoundSecMechListImpl csml, Subject subject, Codec codec,
			ORB orb) {
		this.csml = csml;
		this.subject = subject;
		this.codec = codec;
		this.orb = orb;
	}

	/**
	 * Returns the EstablishContext for the subject's client context, registering a new one when
	 * the subject has none: no authorization elements, an absent identity token, and the GSSUP
	 * initial context token of the subject's first principal and its <code>char[]</code>
	 * password.
	 */
	public EstablishContext getContext()
	throws UnsupportedEncodingException, InvalidTypeForEncoding {
		ClientSecurityContext csc = ClientSecurityContext.getClientContext(subject);
		if (csc == null) csc = new ClientSecurityContext(subject);

		Principal user = subject.getPrincipals().iterator().next();
		char[] password = subject.getPrivateCredentials(char[].class).iterator().next();
		InitialContextToken token = new InitialContextToken(
			user.getName().getBytes("UTF-8"),
			new String(password).getBytes("UTF-8"),
			csml.getGSSUPTargetName());
		Any any = orb.create_any();
		InitialContextTokenHelper.insert(any, token);

		IdentityToken identity = new IdentityToken();
		identity.absent(true);
		return new EstablishContext(csc.getContextId(), new AuthorizationElement[0], identity,
			wrapGSSToken(codec.encode_value(any)));
	}

	/**
	 * Frames a GSSUP token as a GSS initial context token: tag 0x60, the DER length, the
	 * mechanism OID, then the token.
	 */
	private static byte[] wrapGSSToken(byte[] token) {
		int length = GSSUP_MECH_OID.length + token.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x60);
		if (length < 0x80) {
			out.write(length);
		} else {
			int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) out.write(length >>> (8 * i));
		}
		out.write(GSSUP_MECH_OID, 0, GSSUP_MECH_OID.length);
		out.write(token, 0, token.length);
		return out.toByteArray();
	}
}
