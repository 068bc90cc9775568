package pt.bratevex.dif.dem.managers;

import pt.bratevex.dif.dem.objects.messages.MessageList;

/**
 * Gives the translated messages that belong to a class.
 */
public interface IMessageManager {

	/**
	 * @return the messages kept in the message repository for the given class
	 */
	public MessageList collectEntityMessagesFromRepository(Class<?> clazz);

}
