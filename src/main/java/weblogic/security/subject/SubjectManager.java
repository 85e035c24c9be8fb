package weblogic.security.subject;

import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps each thread's subject stack and hands its pushes, pops and current subject to the
 * installed delegate.
 */
public class SubjectManager {

	private static final SubjectManager MANAGER = new SubjectManager();

	private static final AbstractSubject KERNEL_ID = new AbstractSubject() {};

	private final ThreadLocal<Deque<AbstractSubject>> stack =
		ThreadLocal.withInitial(ArrayDeque::new);

	private volatile SubjectStackDelegate delegate;

	public static SubjectManager getSubjectManager() {
		return MANAGER;
	}

	public static PrivilegedAction<AbstractSubject> getKernelIdentityAction() {
		return () -> KERNEL_ID;
	}

	/**
	 * Installs the delegate; a further one is chained to the first through addDelegate.
	 */
	public synchronized void installDelegate(SubjectStackDelegate d) {
		if (delegate == null) {
			delegate = d;
		} else {
			delegate.addDelegate(d);
		}
	}

	/**
	 * Returns the top of the calling thread's stack, <code>SubjectProxy.ANON</code> when it is
	 * empty, as the delegate returns it.
	 */
	public AbstractSubject getCurrentSubject(AbstractSubject kernelId) {
		AbstractSubject top = stack.get().peek();
		if (top == null) top = SubjectProxy.ANON;
		return delegate == null ? top : delegate.getCurrentSubject(kernelId, top);
	}

	public void pushSubject(AbstractSubject kernelId, AbstractSubject subject) {
		stack.get().push(subject);
		if (delegate != null) delegate.pushSubject(kernelId, subject);
	}

	public void popSubject(AbstractSubject kernelId) {
		Deque<AbstractSubject> s = stack.get();
		s.pop();
		if (delegate != null) delegate.popSubject(kernelId, s.peek());
	}
}
