/*
 * Creates one text message per call whose body names the generator's runtime class.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.generator.TextMessageGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import javax.jms.Session;
import javax.jms.TextMessage;

public class SimpleTextMessageGeneratorClassic implements TextMessageGeneratorClassic {

    @Override
    public TextMessage next(Session session) {
        return Helper.getUnchecked(() -> {
            // getClass() returns the runtime class, so a subclass puts its own simple name into
            // the body.
            return session.createTextMessage(String.format("this message was created by '%s'", this.getClass().getSimpleName()));
        });
    }

}
