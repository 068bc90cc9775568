package pt.bratevex.dif.dem.managers.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Reads the messages of a class from the UTF-8 properties file &lt;SimpleName&gt;.messages.properties
 * next to the class on the classpath, whose keys are &lt;message id&gt;.&lt;language id&gt;. A class
 * without that file has no messages.
 */
public class MessageManagerImpl implements IMessageManager {

	public MessageList collectEntityMessagesFromRepository(Class<?> clazz) {
		Map<String, Map<String, String>> messagesPerLanguage = new HashMap<String, Map<String, String>>();
		// The relative name resolves in the class's own package, so the file must sit next to the
		// class. Null means the class has no messages, which gives an empty list.
		InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".messages.properties");

		if (in != null) {
			Properties properties = new Properties();

			// A Reader is used so the file is read as UTF-8 rather than ISO-8859-1. Closing the
			// reader also closes the stream.
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				properties.load(reader);
			}
			catch (IOException e) {
				throw new RuntimeException("Cannot read the messages of " + clazz.getName(), e);
			}
			for (String key : properties.stringPropertyNames()) {
				// The key splits at its last dot, so "welcome.title.pt" is language "pt" and
				// message "welcome.title".
				String languageID = key.substring(key.lastIndexOf('.') + 1);

				if (!messagesPerLanguage.containsKey(languageID)) {
					messagesPerLanguage.put(languageID, new HashMap<String, String>());
				}
				messagesPerLanguage.get(languageID).put(key.substring(0, key.lastIndexOf('.')), properties.getProperty(key));
			}
		}

		return new MessageList(messagesPerLanguage);
	}

}
