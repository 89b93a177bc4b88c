/*
 * Supplies an Artemis JMS connection factory set up from a TestCaseParameter, one for each call to
 * next.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;

import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;

public interface ConnectionGenerator {

    ActiveMQJMSConnectionFactory next(TestCaseParameter testCaseParameter);
}
