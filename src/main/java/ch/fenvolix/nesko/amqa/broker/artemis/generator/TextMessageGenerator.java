/*
 * Creates a JMS text message within a given session.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator;

import javax.jms.Session;
import javax.jms.TextMessage;

public interface TextMessageGenerator {

    TextMessage next(Session session);
}
