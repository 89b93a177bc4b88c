/*
 * Contract for creating one text message through a given JMS session.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator;

import javax.jms.Session;
import javax.jms.TextMessage;

public interface TextMessageGeneratorClassic {

    TextMessage next(Session session);

}
