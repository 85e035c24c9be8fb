/*
 * Mirrors the subject stack into the ORB and relays each call along a chain of delegates. On push
 * or pop it hands the plain Subject of the identity now in force to the current thread's ORB info.
 * Then it forwards the same call to the next delegate, so every delegate in the chain sees each
 * change in order.
 */
package weblogic.corba.client.security;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectProxy;
import weblogic.security.subject.SubjectStackDelegate;

/**
 *
 * A mediator to interact with the subject stack of weblogic.security.subject.SubjectManager.
 *
 */
public class SubjectStackDelegateImpl implements SubjectStackDelegate
{
	/**
	 * Next delegate in the chain, or null at its end.
	 */
	private SubjectStackDelegate next;

	private static final boolean getDebug() {
		try {
			return Boolean.getBoolean("weblogic.debug.client.security");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Read once when the class loads; getDebug yields false if the property can't be read.
	 */
	private static final boolean DEBUG = getDebug();

    /**
     * The current subject is handed to the next delegate, if any, and otherwise returned
     * unchanged; this delegate only mirrors pushes and pops into the ORB.
     */
    public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity,
                                             AbstractSubject current) {
        return next == null ? current : next.getCurrentSubject(kernelIdentity, current);
    }

    public void pushSubject(AbstractSubject kernelIdentity,
                            AbstractSubject pushedUserIdentity) {
	
		ORBInfo info = ORBHelper.getORBHelper().getCurrent();
		if (DEBUG) p("pushSubject("+pushedUserIdentity+") for " + info 
	    	+ " in " + Thread.currentThread());
		
		// With no ORB info for this thread, only the ORB update is skipped; the chain is still
		// called.
		if (info != null) {
	    	// A null identity clears the ORB subject; any other identity must be a SubjectProxy or
	    	// the cast throws.
	    	info.setSubject(
				pushedUserIdentity==null?null:
			    	((SubjectProxy) pushedUserIdentity).getSubject());
		}
		if (next != null) next.pushSubject(kernelIdentity, pushedUserIdentity);
    }

    public void popSubject(AbstractSubject kernelIdentity,
                           AbstractSubject newUserIdentity) {

		ORBInfo info = ORBHelper.getORBHelper().getCurrent();
		if (DEBUG) p("popSubject("+newUserIdentity+") for " + info 
	    	+ " in " + Thread.currentThread());

		if (info != null) {
			info.setSubject(
				newUserIdentity==null?null:
			    	((SubjectProxy) newUserIdentity).getSubject());
		}
		if (next != null) next.popSubject(kernelIdentity, newUserIdentity);
    }

    public void addDelegate(SubjectStackDelegate delegate) {
		// Appends at the tail by recursion: adding A, then B, gives this → A → B.
		if(next == null) {
	    	next = delegate;
		} else {
	    	next.addDelegate(delegate);
		}
    }

	/**
	 * Dump an interesting message to stderr.
	 */
	protected static void p(String s) {
		System.err.println("<SubjectStackDelegateImpl> " + s);
	}
}
