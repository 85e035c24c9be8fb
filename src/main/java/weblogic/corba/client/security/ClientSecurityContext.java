package weblogic.corba.client.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;

import org.omg.IOP.ServiceContext;

/**
 * The client security context of one subject, known by a positive id that is unique in this
 * process. Once the target completes a stateful context, it holds the MessageInContext service
 * context that later requests send.
 */
public final class ClientSecurityContext {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	private static final Map<Long, ClientSecurityContext> CONTEXTS = new ConcurrentHashMap<>();

	private final long contextId = NEXT_ID.incrementAndGet();

	private final Subject subject;

	private volatile ServiceContext messageInContext;

	/**
	 * Creates a new context for the subject and registers it.
	 */
	ClientSecurityContext(Subject subject) {
		this.subject = subject;
		CONTEXTS.put(contextId, this);
	}

	public static ClientSecurityContext getClientContext(Subject subject) {
		for (ClientSecurityContext csc : CONTEXTS.values()) {
			if (csc.subject == subject) return csc;
		}
		return null;
	}

	public static ClientSecurityContext getClientContext(long id) {
		return CONTEXTS.get(id);
	}

	public static void removeClientContext(long id) {
		CONTEXTS.remove(id);
	}

	public long getContextId() {
		return contextId;
	}

	public ServiceContext getMessageInContext() {
		return messageInContext;
	}

	public void setMessageInContext(ServiceContext messageInContext) {
		this.messageInContext = messageInContext;
	}
}
