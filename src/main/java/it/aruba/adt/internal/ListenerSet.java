/*
 * Keeps an ordered, synchronized set of listeners and calls a method on each of them by name
 * through reflection. Adding and removing listeners take the lock. Dispatch copies the set under
 * the lock, then calls the listeners outside it in the order they were added. The target method is
 * chosen per listener by name, argument count and runtime argument types, so listeners need no
 * common interface.
 */
package it.aruba.adt.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Insieme ordinato di listener, senza null e senza duplicati. I metodi vengono invocati per nome
 * su una copia dell'insieme, cosi' un listener puo' rimuoversi mentre viene chiamato.
 */
public class ListenerSet<T>
{
    private final ArrayList<T> m_aListeners = new ArrayList<>();

    public synchronized void addListener(T oListener)
    {
        // contains compares with equals, so a listener equal to one already present is ignored and
        // not added twice.
        if (oListener == null || m_aListeners.contains(oListener))
            return;

        m_aListeners.add(oListener);
    }

    public synchronized void removeListener(T oListener)
    {
        m_aListeners.remove(oListener);
    }

    public synchronized void clear()
    {
        m_aListeners.clear();
    }

    public synchronized boolean hasListeners()
    {
        return !m_aListeners.isEmpty();
    }

    public synchronized boolean isEmpty()
    {
        return m_aListeners.isEmpty();
    }

    /**
     * Chiama su ogni listener il metodo pubblico con quel nome e quel numero di argomenti i cui
     * parametri accettano gli argomenti dati (anche null e tipi primitivi). L'eccezione lanciata
     * da un listener arriva al chiamante cosi' com'e'.
     */
    public void invokeMethodOnAllListeners(String szMethodName, Object... aArgs)
    {
        ArrayList<T> aSnapshot;
        synchronized (this)
        {
            // Copying under the lock lets a listener add or remove itself during dispatch without
            // disturbing the loop; such changes take effect from the next call.
            aSnapshot = new ArrayList<>(m_aListeners);
        }

        for (T oListener : aSnapshot)
        {
            // The lookup is repeated for each listener because each one may be of a different
            // class.
            Method oMethod = findMethod(oListener.getClass(), szMethodName, aArgs);
            if (oMethod == null)
                throw new IllegalStateException("Metodo " + szMethodName + " non trovato in " + oListener.getClass().getName());

            try
            {
                oMethod.invoke(oListener, aArgs);
            }
            catch (InvocationTargetException oException)
            {
                Throwable oCause = oException.getCause();
                if (oCause instanceof RuntimeException)
                    throw (RuntimeException) oCause;
                if (oCause instanceof Error)
                    throw (Error) oCause;
                // An unchecked cause is rethrown as it is, and a checked one is wrapped; either
                // way, the listeners after this one are not called.
                throw new RuntimeException(oCause);
            }
            catch (IllegalAccessException oException)
            {
                throw new IllegalStateException(oException);
            }
        }
    }

    private static Method findMethod(Class<?> oClass, String szMethodName, Object[] aArgs)
    {
        for (Method oMethod : oClass.getMethods())
        {
            if (!oMethod.getName().equals(szMethodName))
                continue;

            Class<?>[] aTypes = oMethod.getParameterTypes();
            // With no arguments, aArgs is an empty array, so only parameterless methods match.
            if (aTypes.length != aArgs.length)
                continue;

            boolean bMatch = true;
            for (int n = 0; n < aTypes.length && bMatch; n++)
                bMatch = accepts(aTypes[n], aArgs[n]);

            if (bMatch)
            {
                // This lets the call go through when the listener's class is not itself public.
                // The first fitting method in getMethods order wins, and overloads that both fit
                // are not ranked.
                oMethod.setAccessible(true);
                return oMethod;
            }
        }

        return null;
    }

    private static boolean accepts(Class<?> oType, Object oArg)
    {
        if (oArg == null)
            return !oType.isPrimitive();

        // Primitive parameters are compared through their wrapper class, so an Integer argument
        // matches an int parameter.
        return box(oType).isInstance(oArg);
    }

    private static Class<?> box(Class<?> oType)
    {
        if (!oType.isPrimitive())
            return oType;
        if (oType == int.class)
            return Integer.class;
        if (oType == boolean.class)
            return Boolean.class;
        if (oType == long.class)
            return Long.class;
        if (oType == double.class)
            return Double.class;
        if (oType == float.class)
            return Float.class;
        if (oType == short.class)
            return Short.class;
        if (oType == byte.class)
            return Byte.class;
        // char is the only primitive parameter type left at this point.
        return Character.class;
    }
}
