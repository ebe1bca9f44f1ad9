package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Stand-in for the maker's factory of message implementations: each method of the interface
 * returns its {@link DefaultString} pattern formatted with the call's arguments.
 */
public final class LocalizableFactory {
    private LocalizableFactory() {}

    /**
     * @param localizable an interface whose methods carry {@link DefaultString}.
     * @return an implementation of that interface.
     */
    public static Object create(Class<?> localizable) {
        return Proxy.newProxyInstance(localizable.getClassLoader(), new Class<?>[] {localizable},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() != Object.class) {
                    return MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args);
                }
                // equals, hashCode and toString behave as for any object.
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return localizable.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            });
    }
}
