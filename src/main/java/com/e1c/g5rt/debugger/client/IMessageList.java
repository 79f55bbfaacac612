package com.e1c.g5rt.debugger.client;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * The message list.
 */
@Localizable
public interface IMessageList {

	/**
	 * Message factory instance.
	 */
	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	/**
	 * Server.
	 *
	 * @return localized string
	 */
	@RuString("Сервер")
	String server_debug_target_name();

	/**
	 * Client.
	 *
	 * @return localized string
	 */
	@RuString("Клиент")
	String web_client_debug_target_name();

	/**
	 * Debug session is finished due to web client connection lost.
	 * If you don't want to stop the session, change start parameters.
	 *
	 * @return localized string
	 */
	@RuString("Сеанс отладки завершен, поскольку соединение с веб-клиентом потеряно. Если завершать сеанс не нужно, укажите подходящий параметр запуска.")
	String debug_session_finished_due_to_web_client_connection_lost();

	/**
	 * Error occurred on connection with the debugger on the server ({0})
	 *
	 * @param errorDetails error details
	 * @return localized string
	 */
	@RuString("Ошибка соединения с отладчиком на сервере ({0})")
	String connection_to_debug_server_error_occurred(String errorDetails);
}
