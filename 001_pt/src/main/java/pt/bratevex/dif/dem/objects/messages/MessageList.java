package pt.bratevex.dif.dem.objects.messages;

import java.util.Collections;
import java.util.Map;

/**
 * A set of messages, keyed by message id, for each language.
 */
public class MessageList {

	private final Map<String, Map<String, String>> messagesPerLanguage;

	/**
	 * @param messagesPerLanguage the messages (id to text) of each language, keyed by language id
	 */
	public MessageList(Map<String, Map<String, String>> messagesPerLanguage) {
		// The map is kept rather than copied, so later changes by its owner show here.
		this.messagesPerLanguage = messagesPerLanguage;
	}

	/**
	 * @return the messages of the given language; empty when the language has none
	 */
	public Map<String, String> getMessages(String languageID) {
		Map<String, String> messages = messagesPerLanguage.get(languageID);

		// An unknown language gives an immutable empty map, never null, so callers must not put
		// into it.
		return messages == null ? Collections.<String, String>emptyMap() : messages;
	}

}
