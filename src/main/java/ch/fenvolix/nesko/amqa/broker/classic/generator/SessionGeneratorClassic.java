/*
 * Contract for opening one JMS session on a given connection, transacted or not.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator;

import javax.jms.Connection;
import javax.jms.Session;

public interface SessionGeneratorClassic {

    Session next(Connection connection, boolean transacted);

}
