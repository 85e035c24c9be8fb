package weblogic.security.subject;

/**
 * Told of each push and pop on the subject stack, and asked for the current subject.
 */
public interface SubjectStackDelegate {

	AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity, AbstractSubject current);

	void pushSubject(AbstractSubject kernelIdentity, AbstractSubject pushedUserIdentity);

	/**
	 * @param newUserIdentity the identity now on top, or <code>null</code> when none remains
	 */
	void popSubject(AbstractSubject kernelIdentity, AbstractSubject newUserIdentity);

	void addDelegate(SubjectStackDelegate delegate);
}
