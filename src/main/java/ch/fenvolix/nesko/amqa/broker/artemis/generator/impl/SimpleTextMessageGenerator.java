/*
 * Creates a text message whose body names the generating class and whose Artemis
 * duplicate-detection property carries a fresh random UUID.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.generator.TextMessageGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.UUID;

import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.api.core.Message;

public class SimpleTextMessageGenerator implements TextMessageGenerator {

    @Override
    public TextMessage next(Session session) {
        return Helper.getUnchecked(() -> {
            String messageId = UUID.randomUUID().toString();
            TextMessage textMessage = session.createTextMessage(String.format("this message was created by '%s'", getClass().getSimpleName()));
            // A new UUID per call lets the broker's duplicate detection treat every generated
            // message as distinct, while resending the same message object keeps the same ID.
            textMessage.setStringProperty(Message.HDR_DUPLICATE_DETECTION_ID.toString(), messageId);
            return textMessage;
        });
    }
}
