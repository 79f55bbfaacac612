package com.e1c.g5.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in: makes the implementation of a {@link Localizable} interface. In Russian a method gives
 * its {@link RuString} text, in any other language the text under the method's name in the
 * properties file beside the interface; arguments fill {0}, {1} and so on.
 */
public final class LocalizableFactory {

    public static <T> T create(Class<T> localizableInterface) {
        Properties texts = loadTexts(localizableInterface);
        Object proxy = Proxy.newProxyInstance(localizableInterface.getClassLoader(),
            new Class<?>[] { localizableInterface },
            (instance, method, arguments) -> fill(textOf(method, texts), arguments));
        return localizableInterface.cast(proxy);
    }

    private static String textOf(Method method, Properties texts) {
        RuString russian = method.getAnnotation(RuString.class);
        if (russian != null && "ru".equals(G5I18nActionTemplate.currentLocale().getLanguage())) {
            return russian.value();
        }
        return texts.getProperty(method.getName(), method.getName());
    }

    private static String fill(String text, Object[] arguments) {
        if (arguments == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < arguments.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(arguments[i]));
        }
        return result;
    }

    private static Properties loadTexts(Class<?> localizableInterface) {
        Properties texts = new Properties();
        try (InputStream stream = localizableInterface.getResourceAsStream(
            localizableInterface.getSimpleName() + ".properties")) {
            if (stream != null) {
                texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }

    private LocalizableFactory() {
    }
}
