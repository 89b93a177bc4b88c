/*
 * Contract for handing out producer and consumer destinations and for judging, from client
 * statistics, whether a run still awaits messages.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator;

import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;

public interface DestinationGeneratorClassic {

    ActiveMQDestination nextProducerDestination();

    ActiveMQDestination nextConsumerDestination();

    boolean hasUnconsumedDestinations(ClientStatisticClassic clientStatisticClassic);

    boolean messageExpected(Destination destination, ClientStatisticClassic clientStatisticClassic);

    /**
     * Uses the simple name of the runtime class, so each implementation's destination names start
     * with its own class name.
     */
    default String getAddressPrefix() {
        return this.getClass().getSimpleName();
    }

}
