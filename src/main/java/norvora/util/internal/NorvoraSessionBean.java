/*
 * Base for session beans that run named server methods: each instance keeps the SessionContext the
 * container hands it, and its invoke overloads fill in locale, user and transaction type before
 * reaching the static invoke. That static form sets up the thread's TransactionInfo, finds the
 * method by reflection and runs it between begin and commit. Any failure is rolled back and turned
 * into SvrRemoteException, and the connection is closed in a finally block on every path.
 */
package norvora.util.internal;

import norvora.util.exception.SvrRemoteException;
import norvora.util.reflection.ReflectionUtils;
import norvora.util.resources.ProgramLocale;
import norvora.util.transaction.TransactionInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.EJBContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;

/**
 * The base of the session beans: it keeps the bean's SessionContext and invokes server methods,
 * named as "package.Class.method", in a transaction of the bean's type.
 */
public abstract class NorvoraSessionBean implements SessionBean, TimedObject {

  private static final long serialVersionUID = 1L;

  /**
   * Set by the container through setSessionContext; the instance invoke overloads pass it on, so
   * it must be set before they are called.
   */
  private SessionContext sessionContext;

  protected abstract TransactionInfo.TransactionType getTransactionType();

  @Override
  public void setSessionContext(final SessionContext context) {
    setOnlySessionContext(context);
  }

  protected void setOnlySessionContext(final SessionContext context) {
    sessionContext = context;
  }

  public SessionContext getSessionContext() {
    return sessionContext;
  }

  /**
   * The container callbacks for activation, passivation and removal have nothing to do here.
   */
  @Override
  public void ejbActivate() {
  }

  @Override
  public void ejbPassivate() {
  }

  @Override
  public void ejbRemove() {
  }

  /** This bean starts no timers of its own. */
  @Override
  public void ejbTimeout(final Timer timer) {
  }

  /**
   * Uses the subclass's transaction type and the stored SessionContext.
   */
  protected Object invoke(final String locale, final String methodName, final Object[] arguments,
      final String customUserId, final String deferredUserName) throws SvrRemoteException {

    return invoke(getTransactionType(), this, sessionContext, locale, methodName, arguments,
        customUserId, deferredUserName);
  }

  /**
   * The program locale is the JVM default, such as "en_US".
   */
  protected Object invoke(final String methodName, final Object[] arguments, final String userID,
      final String deferredUserName) throws SvrRemoteException {

    return invoke(ProgramLocale.getDefaultServerLocale(), methodName, arguments, userID,
        deferredUserName);
  }

  /**
   * With no custom or deferred user, the method runs as the caller principal.
   */
  protected Object invoke(final String methodName, final Object[] arguments)
  throws SvrRemoteException {

    return invoke(methodName, arguments, null, null);
  }

  /**
   * Runs methodName with the arguments (null for none) in a TransactionInfo of the type, as
   * customUserId, else deferredUserName, else the caller, and returns its value; any failure comes
   * back as SvrRemoteException.
   */
  public static Object invoke(final TransactionInfo.TransactionType type, final Object bean,
      final EJBContext context, final String locale, final String methodName,
      final Object[] arguments, final String customUserId, final String deferredUserName)
      throws SvrRemoteException {

    // customUserId wins over deferredUserName, and the caller principal is used only when both are
    // null, so context must be non-null in that case.
    String user = customUserId != null ? customUserId : deferredUserName;
    if (user == null) {
      user = context.getCallerPrincipal().getName();
    }
    // Replaces any TransactionInfo left on this thread; getInfo on the next line depends on this
    // call coming first.
    TransactionInfo.setTransactionInfo(type, bean, context, user);
    final TransactionInfo info = TransactionInfo.getInfo();
    info.setProgramLocale(locale);
    // A null argument list becomes empty, so only methods with no parameters can match it.
    final Object[] args = arguments != null ? arguments : new Object[0];
    try {
      // Splits at the last dot, e.g. "a.b.Task.run" gives class "a.b.Task" and method "run"; a
      // name without a dot throws here and comes back through the catch as SvrRemoteException.
      final int dot = methodName.lastIndexOf('.');
      final Class<?> methodClass = ReflectionUtils.getClass(methodName.substring(0, dot));
      // getMethods lists public methods, inherited ones included; the first with the right name
      // and parameter count is run, so argument types are not compared.
      for (final Method method : methodClass.getMethods()) {
        if (method.getName().equals(methodName.substring(dot + 1))
            && method.getParameterTypes().length == args.length) {
          // The transaction starts only once a method has been found, so it spans just this call.
          info.begin();
          // Static methods are called with no target; otherwise a new instance is made through the
          // no-argument constructor on each call, and an exception thrown inside arrives wrapped
          // in InvocationTargetException.
          final Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null
              : methodClass.newInstance(), args);
          info.commit();
          return result;
        }
      }
      // Reached when no method matched; handled by the same catch as any other failure.
      throw new NoSuchMethodException(methodName);
    } catch (final Throwable e) {
      // Rollback acts only on an active bean-managed transaction, so it does nothing when the
      // failure came before begin or the container runs the transaction.
      info.rollback();
      throw HandleException.getRemoteException(e, locale);
    } finally {
      // Runs on success and failure alike, so the connection opened lazily during the call never
      // outlives it.
      info.closeConnection();
    }
  }
}
