package weblogic.corba.client.security;

import java.util.Arrays;

import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.IOP.Codec;

/**
 * The target's compound security mechanism list, as its IOR publishes it.
 */
public final class CompoundSecMechListImpl {

	private final CompoundSecMechList list;

	public CompoundSecMechListImpl(CompoundSecMechList list, Codec codec) {
		this.list = list;
	}

	/**
	 * Returns the target name of the first mechanism that authenticates the client with GSSUP, or
	 * an empty name when none does.
	 */
	public byte[] getGSSUPTargetName() {
		for (CompoundSecMech mech : list.mechanism_list) {
			if (Arrays.equals(mech.as_context_mech.client_authentication_mech,
					EstablishContextImpl.GSSUP_MECH_OID)) {
				return mech.as_context_mech.target_name;
			}
		}
		return new byte[0];
	}
}
