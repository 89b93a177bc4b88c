/*
 * Opens one JMS session per call on the given connection with automatic acknowledgement.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.generator.SessionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import javax.jms.Connection;
import javax.jms.Session;

public class SimpleSessionGeneratorClassic implements SessionGeneratorClassic {

    @Override
    public Session next(Connection connection, boolean transacted) {
        // For a transacted session, JMS ignores the acknowledge mode, and commit and rollback
        // govern delivery instead.
        return Helper.getUnchecked(() -> connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE));
    }

}
