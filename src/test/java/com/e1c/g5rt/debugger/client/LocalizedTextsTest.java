/*
 * Checks that agent type names and the connection error message follow the locale active inside
 * G5I18nActionTemplate.executeWithLocale, comparing Russian and English texts.
 */
package com.e1c.g5rt.debugger.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5.i18n.G5I18nActionTemplate;
import com.e1c.g5rt.debugger.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * J21: Russian and English texts for target names and messages.
 */
class LocalizedTextsTest {

    private static List<String> textsIn(Locale locale) {
        List<String> texts = new ArrayList<>();
        // All three texts are produced inside the action, so the locale it sets is the one in
        // force when they are read.
        G5I18nActionTemplate.executeWithLocale(locale, () -> {
            texts.add(DebugAgentType.fromProtocolMessage(Protocol.DebugAgentType.WebClient).getLocalizedName());
            texts.add(DebugAgentType.fromProtocolMessage(Protocol.DebugAgentType.Server).getLocalizedName());
            // The detail text "timeout" ends up in parentheses at the end of the localized
            // message.
            texts.add(new DebugServerConnectionException("timeout").getMessage());
        });
        return texts;
    }

    @Test
    void textsFollowTheLocaleOfTheAction() {
        // The expected lists keep the order in which textsIn collects the texts: WebClient name,
        // Server name, error message.
        assertEquals(List.of("Клиент", "Сервер", "Ошибка соединения с отладчиком на сервере (timeout)"),
            textsIn(new Locale("ru", "RU")));
        assertEquals(List.of("Client", "Server", "Error occurred on connection with the debugger on the server (timeout)"),
            textsIn(Locale.ENGLISH));
    }
}
