/*
 * Opens a session on the given connection with automatic acknowledgement and passes the transacted
 * flag through.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.generator.SessionGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import javax.jms.Connection;
import javax.jms.Session;

public class SimpleSessionGenerator implements SessionGenerator {
    @Override
    public Session next(Connection connection, boolean transacted) {
        // JMS ignores the acknowledge mode when transacted is true, and such a session
        // acknowledges on commit instead.
        return Helper.getUnchecked(() -> connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE));
    }
}
