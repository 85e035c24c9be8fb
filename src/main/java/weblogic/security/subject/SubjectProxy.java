package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * An identity that wraps a <code>javax.security.auth.Subject</code>.
 */
public class SubjectProxy extends AbstractSubject {

	/**
	 * The anonymous identity, current when nothing is pushed.
	 */
	public static final SubjectProxy ANON = new SubjectProxy(new Subject());

	private final Subject subject;

	public SubjectProxy(Subject subject) {
		this.subject = subject;
	}

	public Subject getSubject() {
		return subject;
	}
}
