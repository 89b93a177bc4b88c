/*
 * Contract for building an ActiveMQ connection factory from one test case's parameters on each
 * call.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;

import org.apache.activemq.ActiveMQConnectionFactory;

public interface ConnectionGeneratorClassic {

    ActiveMQConnectionFactory next(TestCaseParameterClassic testCaseParameter);

}
