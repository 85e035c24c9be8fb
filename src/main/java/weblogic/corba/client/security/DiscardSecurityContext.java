package weblogic.corba.client.security;

import org.omg.CORBA.portable.IDLEntity;

/**
 * IDL struct that tells the target to discard a client context:
 * <code>struct DiscardSecurityContext { long long client_context_id; };</code>
 */
public final class DiscardSecurityContext implements IDLEntity {

	public long client_context_id;

	public DiscardSecurityContext() {
	}

	public DiscardSecurityContext(long client_context_id) {
		this.client_context_id = client_context_id;
	}
}
