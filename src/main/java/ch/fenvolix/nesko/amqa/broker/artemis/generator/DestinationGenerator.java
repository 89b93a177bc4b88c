/*
 * Hands out producer and consumer destinations and uses a ClientStatistic to decide whether
 * messages or destinations are still left to consume.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator;

import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;

import javax.jms.Destination;

public interface DestinationGenerator {

    Destination nextProducerDestination();

    Destination nextConsumerDestination();

    boolean hasUnconsumedDestinations(ClientStatistic clientStatistic);

    boolean messageExpected(Destination destination, ClientStatistic clientStatistic);

    /**
     * Uses the runtime class's simple name, so each implementation prefixes its addresses with its
     * own class name.
     */
    default String getAddressPrefix() {
        return getClass().getSimpleName();
    }
}
