/*
 * Opens a JMS session on a given connection, transacted or not.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator;

import javax.jms.Connection;
import javax.jms.Session;

public interface SessionGenerator {

    Session next(Connection connection, boolean transacted);
}
