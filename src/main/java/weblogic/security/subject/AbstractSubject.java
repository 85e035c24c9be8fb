package weblogic.security.subject;

/**
 * An identity on the subject stack.
 */
public abstract class AbstractSubject {
}
