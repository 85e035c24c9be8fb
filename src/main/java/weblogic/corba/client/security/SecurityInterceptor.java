package weblogic.corba.client.security;

import java.io.UnsupportedEncodingException;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;

import com.sun.corba.se.impl.logging.OMGSystemException;

import weblogic.corba.client.GetORBUtil;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 * Implements the client <code>ClientRequestInterceptor</code> for the
 * Security Attribute Service layer of the CSI.
 *
 */
public final class SecurityInterceptor extends LocalObject
implements ClientRequestInterceptor
{
	/**
	 * Any exception from reading the property, such as a SecurityException, turns debug output off
	 * instead of failing class initialization.
	 */
	private static boolean getDebug() {
		try {
			return Boolean.getBoolean("weblogic.debug.client.security");
		} catch (Exception e) {
			return false;
		}
	}

	private static final boolean DEBUG = getDebug();

	/**
	 * Initial size of the cache of removed client context ids.
	 */
	private static final int INITIAL_CONTEXT_IDS_LENGTH = 16;
	
    /**
     * Name of the interceptor lets us re-order it if we need to.
     */
    public static final String NAME = "SecurityInterceptor";

    /**
     * Security attribute service context ID.
     */
    public static final int SecurityAttributeService = org.omg.IOP.SecurityAttributeService.value;

    private AbstractSubject kernelId = null;

    /**
     * Minor status code for CE exception returned by an upstream
     * client interceptor.
     */
    public int CEMinor = 1;

    /**
     * Major status code for CE exception for invalid evidence in the
     * request.
     */
    public int CEMajorInvalidEvidence = 1;

    /**
     * Major status code for CE exception for an invalid mechanism in
     * the request.
     */
    public int CEMajorInvalidMechanism = 2;

    /**
     * Major status code for CE exception for conflicting evidence in
     * the request.
     */
    public int CEMajorConflictingEvidence = 3;

    /**
     * Major status code for CE exception for there being no security
     * context for the <code>client_context_id</code> specified in the
     * request.
     */
    public int CEMajorNoContext = 4;

    /**
     * The local copy of the Current object.
     */
    private Current piCurrent;

    /**
     * The local copy of the Codec object.
     */
    private Codec codec;

    /**
     * The slot where the subject is kept.
     */
    private int slot;
    
    /**
     * Stack of client context ids removed locally whose discard has not yet been sent. It starts
     * at 16 slots and doubles when full.
     */
    private long[] removedContextIds = new long[INITIAL_CONTEXT_IDS_LENGTH];
    /**
     * Index of the top entry, or -1 when the stack is empty.
     */
    private int removedContextIdTopIndex = -1;

    /**
     * Constructor for the security interceptor.
     *
     * @param     piCurrent     the request cumulative state
     * @param     codec         the current codec
     * @param     slot          the slot where the subject is kept
     */
    public SecurityInterceptor(Current piCurrent, Codec codec, int slot) {
	this.piCurrent = piCurrent;
	this.codec = codec;
	this.slot = slot;
	// Without permission for the kernel identity, kernelId stays null and is passed as null to
	// getCurrentSubject.
	try {
	    kernelId =
		AccessController.doPrivileged(
		    SubjectManager.getKernelIdentityAction());
	} catch (AccessControlException ace) {}
    }

    /**
     * Returns the name of this interceptor.
     *
     * @return name of this interceptor
     */
    public String name() {
	return NAME;
    }

    /**
     * Sets the current subject.  If the subject argument is
     * <code>null</code>, the current subject is cleared.
     *
     * @param     as                  the new subject or <code>null</code>
     * @throws SecurityException the ORB current subject couldn't be
     *                               initialized or updated
     */
    public void setSubject(final Subject as, ORB orb) {
	try {
	    // An Any with nothing inserted is stored when the subject is null, which clears the slot.
	    Any any = orb.create_any();
	    if (as != null) any.insert_Value(as);
	    piCurrent.set_slot(slot, any);
	} catch (InvalidSlot is) {
	    throw new SecurityException(is.getMessage());
	}
    }

    /**
     * Destroys this interceptor.  This is normally called by the ORB
     * to clean up the interceptor before it's deallocated by the ORB
     * runtime.
     */
    public void destroy() { }

    /**
     * This operation is called by the ORB to send the request to the
     * target.
     *
     * @param     ri            request info for this call
     * @exception ForwardRequest   this won't happen...
     */
    public void send_request(ClientRequestInfo ri)
    throws ForwardRequest {

	if (DEBUG) p("send_request(<" +
	    Integer.toHexString(ri.effective_target()._hash(Integer.MAX_VALUE)) +
	    ">." + ri.operation() + ")");

	try {

	    AbstractSubject subject =
		SubjectManager.getSubjectManager().getCurrentSubject(kernelId);
	    // Anonymous callers send no SAS service context at all.
	    if (subject == SubjectProxy.ANON) { return; }

	    if (subject instanceof SubjectProxy) {
		Subject ctx = ((SubjectProxy) subject).getSubject();
		if (ctx != null) {

		    /**
		     * See if we already established a security context for the
		     * subject.
		     */
		    ClientSecurityContext csc =
			ClientSecurityContext.getClientContext(ctx);

		    /**
		     * If we have a client context and the message in context is
		     * set, then the context is established, so we just add the
		     * message in context to the request.
		     */
		    if (csc != null && csc.getMessageInContext() != null) {
			if (DEBUG) p("adding MessageInContext");
			ri.add_request_service_context(
			    csc.getMessageInContext(), true);
		    /**
		     * If we don't have a client context or the message in
		     * context is not set, then we get the tagged components from
		     * the ior in order to create an ESTABLISHCONTEXT message.
		     */
		    } else {
			// Only the first component returned is used to build the establish message.
			TaggedComponent[] comp = ri.get_effective_components(TAG_CSI_SEC_MECH_LIST.value);
			if (DEBUG) p("adding security context from " +
			    comp.length + " components for " + ctx);
			ri.add_request_service_context(
			    createEstablishContext(comp[0], ctx, ri), true);
		    }
		    // At most one pending discard rides on each request. Several removed ids therefore
		    // drain over as many later requests, newest first. Only a positive id is sent; -1
		    // means the stack is empty.
		    long removedContextId = popRemovedContextId();
		    if(removedContextId >0) {
			   ri.add_request_service_context(	
				    createDiscardSecurityContext(removedContextId, ri), true);
		    }
		} else {
		    if (DEBUG) p("null security context for " +
			Thread.currentThread());
		}
	    } else {
		if (DEBUG) p("no security context for " + Thread.currentThread());
	    }
	} catch (UserException ue) {
	    if (DEBUG) p("couldn't marshal security context: " + ue);
	} catch (UnsupportedEncodingException uee) {
	    if (DEBUG) p("couldn't marshal security context: " + uee);
	} catch (BAD_PARAM bp) {

	    // A BAD_PARAM with this minor code is ignored, so the request goes out without a security
	    // context. Any other minor code is rethrown to the ORB.
	    switch (bp.minor) {

		/**
		 * This is thrown by <code>ri.get_effective_components</code>
		 * if there is no mech list in the request target.
		 */
		case OMGSystemException.INVALID_COMPONENT_ID:
		    if (DEBUG) p("no mech list in request target for: " +
			ri.operation() + "()");
		    break;

		default:
		    if (DEBUG) bp.printStackTrace();
		    if (DEBUG) p("couldn't marshal security context: " + bp);
		    throw bp;
	    }

	}
    }

    /**
     * This operation is never used by the ORB.
     *
     * @param     ri the request cumulative state
     */
    public void send_poll(ClientRequestInfo ri) {
	if (DEBUG) p("send_poll(" + ri.operation() + ")");
    }

    /**
     * This operation is called by the ORB to receive the reply from
     * the target.  If the reply contains a stateful completed security
     * context, a message in context is stored for the client context.
     *
     * @param     ri the request cumulative state
     */
    public void receive_reply(ClientRequestInfo ri) {
	if (DEBUG) p("receive_reply(" + ri.operation() + ")");
	try {
	    CompleteEstablishContext cec = getCompleteEstablishContext(ri);
	    // Only a stateful completion is cached. Later requests for the same subject then send the
	    // short MessageInContext instead of a full establish message. A MARSHAL from
	    // getCompleteEstablishContext is not caught here and leaves this method.
	    if(cec != null && cec.context_stateful) {
		ClientSecurityContext.getClientContext(
		    cec.client_context_id).setMessageInContext(
			createMessageInContext(
			    cec.client_context_id,
			    GetORBUtil.getOrb(ri)));
	    }
	} catch (UserException ue) {
	    if (DEBUG) ue.printStackTrace();
	}
    }

    /**
     * This operation is called by the ORB to receive an exception
     * from the target.
     *
     * This method looks for SAS ContextError messages and retries the
     * request if the server no longer knows the client context.
     *
     * @param     ri the request cumulative state
     * @exception ForwardRequest to reissue the request
     */
    public void receive_exception(ClientRequestInfo ri)
    throws ForwardRequest {
	if (DEBUG) p("receive_exception(" + ri.operation() + ")");

	try {
	    /*
	     * Try to get the ContextError structure.
	     */
	    ContextError ce = getContextError(ri);
	    if (ce != null) {
	    
	    	/*
	    	 * Here we check the minor and majors to see if we have a context but the 
	    	 * server doesn't think we do. In this case we need to create a new client
	    	 * Security Context and we do this by forwarding the request to our self,
	    	 * essentially retrying.
	    	 */
	    	if(ce.minor_status == CEMinor &&
			ce.major_status == CEMajorNoContext &&
			ClientSecurityContext.getClientContext(ce.client_context_id) != null) {

			/**
		     * Remove the client context.
		     */
			ClientSecurityContext.removeClientContext(ce.client_context_id);
			// Removal must precede the forward. On the reissued call send_request finds no cached
			// context, sends a new establish message, and pops this id so the server is told to
			// discard it.
			pushRemovedContextId(ce.client_context_id);

			/**
			 * Force the call to reissue.
			 */
			if (DEBUG) p("client context not valid, retrying");
			// Forwarding to the same target makes the ORB reissue the request through this
			// interceptor.
			throw new ForwardRequest(ri.effective_target());
	    	
	    	} else {
			    /**
			     * Else print a message.
			     */
			    if (DEBUG) p("SAS authentication failed: " + ce);
	    	}
	    } else {
	    	//No SAS context so remove the client context if there is one
	    	removeClientSecurityContext();
	    }
	} catch (TypeMismatch tm) {
	    if (DEBUG) tm.printStackTrace();
	} catch (FormatMismatch fm) {
	    if (DEBUG) fm.printStackTrace();
	}
    }

    /**
     * This operation is called by the ORB to receive other replies
     * from the target.
     *
     * @param     ri the request cumulative state
     */
    public void receive_other(ClientRequestInfo ri) {
	if (DEBUG) p("receive_other(" + ri.operation() + ")");
    }

    /**
     * Creates a service context for an establish context request for
     * the given subject and compound security mechanism list.
     */
    private ServiceContext createEstablishContext(
	TaggedComponent comp,
	Subject subject, ClientRequestInfo requestInfo)
    throws InvalidTypeForEncoding,
	UnsupportedEncodingException,
	FormatMismatch,
	TypeMismatch {

	// The same Any is reused below to carry the outgoing SAS body, replacing the decoded mechanism
	// list.
	Any any = codec.decode_value(
	    comp.component_data, CompoundSecMechListHelper.type());

	CompoundSecMechListImpl csml = new CompoundSecMechListImpl(
	    CompoundSecMechListHelper.extract(any), codec);

	SASContextBody sas = new SASContextBody();

	EstablishContextImpl ec =
	    new EstablishContextImpl(csml, subject, codec, GetORBUtil.getOrb(requestInfo));

	sas.establish_msg(ec.getContext());

	SASContextBodyHelper.insert(any, sas);

	byte[] cdr = codec.encode_value(any);

	return new ServiceContext(SecurityAttributeService, cdr);
    }

    /**
     * Creates a service context for an MessageInContext message for
     * the given client context id.
     */
    private ServiceContext createMessageInContext(
		long		contextId,
		ORB		orb)
	throws InvalidTypeForEncoding, FormatMismatch {

	/**
	 * Create the message in context object.
	 */
	SASContextBody sas = new SASContextBody();
	// discard_context is false so the target keeps the stateful context for later requests.
	sas.in_context_msg(new MessageInContext(contextId, false));

	/**
	 * Wrap it in an Any.
	 */
	Any any = orb.create_any();
	SASContextBodyHelper.insert(any, sas);

	/**
	 * Marshal it.
	 */
	byte[] cdr = codec.encode_value(any);

	/**
	 * Return the service context.
	 */
	return new ServiceContext(SecurityAttributeService, cdr);
    }

    /**
     * Creates a service context for a DiscardSecurityContext message for
     * the given client context id.
     */
    private ServiceContext createDiscardSecurityContext(
		long		contextId,
		ClientRequestInfo ri)
	throws InvalidTypeForEncoding, FormatMismatch {

    ORB orb = GetORBUtil.getOrb(ri);
	/**
	 * Wrap it in an Any.
	 */
	Any any = orb.create_any();
	// This goes in its own service context id, separate from SecurityAttributeService, so it can
	// travel on the same request as the SAS context.
	DiscardSecurityContextHelper.insert(any, new DiscardSecurityContext(contextId));

	/**
	 * Marshal it.
	 */
	byte[] cdr = codec.encode_value(any);

	/**
	 * Return the service context.
	 */
	return new ServiceContext(1111834893, cdr);
    }

    /**
     * This operation uses information contained in the request info
     * object <code>ri</code> to attempt to retrieve a
     * <code>CompleteEstablishContext</code> message.  The reply
     * service context <code>SecurityAttributeService</code> is
     * retrieved and decoded into an <code>Any</code> and then
     * deserialized into a <code>SASContextBody</code>.  If the
     * discriminator of the <code>SASContextBody</code> indicates it
     * contains a <code>CompleteEstablishContext</code> message, the
     * <code>CompleteEstablishContext</code> message is retrieved from
     * the <code>SASContextBody</code> and returned to the caller.
     *
     * @param     ri the request cumulative state
     * @return    <code>CompleteEstablishContext</code> if found,
     *            <code>null</code> otherwise
     * @throws    TypeMismatch
     * @throws    FormatMismatch
     */
    private CompleteEstablishContext getCompleteEstablishContext(
	ClientRequestInfo ri)
    throws TypeMismatch, FormatMismatch {

	try {

	    ServiceContext secsc =
		ri.get_reply_service_context(SecurityAttributeService);

	    if (DEBUG) p("found SAS context for " + ri.operation() + "()");
	    Any any =
		codec.decode_value(
		    secsc.context_data, SASContextBodyHelper.type());

	    SASContextBody sas = SASContextBodyHelper.extract(any);

	    // A completion message is returned. An error becomes a MARSHAL. Any other body is also
	    // rejected as unsupported.
	    switch (sas.discriminator()) {

		case MTCompleteEstablishContext.value:
		{
		    return sas.complete_msg();
		}
		case MTContextError.value:
		{
		    throw new MARSHAL("CSI authentication error");
		}
	    }

	    throw new MARSHAL("Unsupported CSI reply");

	} catch (BAD_PARAM bpe) {
	    // A BAD_PARAM with this minor code means a null return. Every other minor code is
	    // rethrown.
	    if (bpe.minor != OMGSystemException.INVALID_SERVICE_CONTEXT_ID) { throw bpe; }
	}

	return null;
    }

    /**
     * This operation uses information contained in the request info
     * object <code>ri</code> to attempt to retrieve a
     * <code>ContextError</code> message.  The reply service context
     * <code>SecurityAttributeService</code> is retrieved and decoded
     * into an <code>Any</code> and then deserialized into a
     * <code>SASContextBody</code>.  If the discriminator of the
     * <code>SASContextBody</code> indicates it contains a
     * <code>ContextError</code> message, the
     * <code>ContextError</code> message is retrieved from the
     * <code>SASContextBody</code> and returned to the caller.
     *
     * @param     ri the request cumulative state
     * @return    a <code>ContextError</code> if found,
     *            <code>null</code> otherwise
     * @throws    TypeMismatch
     * @throws    FormatMismatch
     */
    private ContextError getContextError(ClientRequestInfo ri)
    throws TypeMismatch, FormatMismatch {

	// only system exception replies can carry a ContextError
	if (ri.reply_status() != SYSTEM_EXCEPTION.value) return null;

	try {

	    ServiceContext secsc =
		ri.get_reply_service_context(SecurityAttributeService);
	    if (DEBUG) p("found SAS ContextError for " + ri.operation() + "()");
	    Any any =
		codec.decode_value(
		    secsc.context_data, SASContextBodyHelper.type());
	    SASContextBody sas = SASContextBodyHelper.extract(any);

	    if (sas.discriminator() == MTContextError.value) {
		return sas.error_msg();
	    }

	} catch (BAD_PARAM bpe) {
	    // This minor code, or a NullPointerException while reading the reply context, yields null
	    // rather than an error.
	    if (bpe.minor != OMGSystemException.INVALID_SERVICE_CONTEXT_ID) { throw bpe; }
	} catch (NullPointerException npe) {}

	return null;
    }

    /**
     * Dump an interesting message to stderr.
     */
    protected static void p(String s) {
	System.err.println("<SecurityInterceptor> " + s);
    }
    
	/**
	 * Removes the cached context of the current non-anonymous subject and queues its id. The next
	 * outgoing request then carries a discard for it.
	 */
	public void removeClientSecurityContext() {
		AbstractSubject subject =
			SubjectManager.getSubjectManager().getCurrentSubject(kernelId);
		if (subject != SubjectProxy.ANON) {
			if (subject instanceof SubjectProxy) {
				Subject as =
					((SubjectProxy)subject).getSubject();
				ClientSecurityContext csc =
					ClientSecurityContext.getClientContext(as);
								
				if (csc != null) {
			        // the id is remembered so the next request discards it on the server
				    ClientSecurityContext.removeClientContext(
				       csc.getContextId());
				    
				    pushRemovedContextId(csc.getContextId());
                }
            }
        }
	}
	
	/**
	 * Synchronized with pushRemovedContextId, because one interceptor serves concurrent requests.
	 */
	synchronized long popRemovedContextId() {
		if (removedContextIdTopIndex >= 0) {	
			if (DEBUG) {
				p("ClientContextId:"+removedContextIds[removedContextIdTopIndex] +" is returned from cache.");
			}
			return removedContextIds[removedContextIdTopIndex--];
		}
		return -1;
	}
	
	synchronized void pushRemovedContextId(long contextId) {
		// A full array doubles before the push, e.g. 16 ids already held grows it to 32. Entries
		// are never lost.
		if (removedContextIdTopIndex+1 >= removedContextIds.length) {
			long[] newCachedContextIds = new long[removedContextIds.length *2];
			System.arraycopy(removedContextIds, 0, newCachedContextIds, 0, removedContextIds.length);
			if (DEBUG) {
				p("removedContextIds table is expanded from " + removedContextIds.length 
						+" to " + newCachedContextIds.length);
			}
			removedContextIds = newCachedContextIds;
		}
		removedContextIds[++removedContextIdTopIndex] = contextId;
		if (DEBUG) {
			p("ClientContextId:"+contextId+" is returned to cache at " +removedContextIdTopIndex);
		}
	}
}
