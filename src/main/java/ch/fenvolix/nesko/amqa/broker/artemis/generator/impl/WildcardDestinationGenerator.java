/*
 * Gives every producer call its own numbered queue under a shared prefix, and gives consumers one
 * wildcard queue that matches all of them. Producers block until a consumer has asked for its
 * destination. Completion is judged on the total consumed across all queues.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.apache.commons.lang3.RandomStringUtils;

public class WildcardDestinationGenerator implements DestinationGenerator {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final AtomicInteger queueIdentifier = new AtomicInteger();
    // set by the consumer thread, polled by producer threads
    private volatile boolean consumerStarted = false;

    @Override
    public Destination nextProducerDestination() {
        // Checks every 500 ms; the first consumer call releases every waiting producer.
        while (!consumerStarted) {
            Helper.runUnchecked(() -> Thread.sleep(500));
        }
        // Example: the second producer call gets WildcardDestinationGenerator.<id>.wildcard.0002.
        return ActiveMQDestination.createQueue(String.format("%s.%s.wildcard.%04d", getAddressPrefix(), id, queueIdentifier.incrementAndGet()));
    }

    @Override
    public Destination nextConsumerDestination() {
        consumerStarted = true;
        // Ends in the broker's any-words wildcard "#" instead of a number, under the same prefix as
        // every producer address.
        return ActiveMQDestination.createQueue(String.format("%s.%s.wildcard.#", getAddressPrefix(), id));
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatistic clientStatistic) {
        TestCaseParameter tp = clientStatistic.getTestCaseParameter();
        // Example: 3 clients, 2 producers and a send count of 10 make consumption complete at
        // exactly 60 messages.
        return clientStatistic.getTotalConsumedCount() != (tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount());
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatistic clientStatistic) {
        // Ignores the destination, so each consumer keeps expecting messages until the overall
        // total is reached.
        return hasUnconsumedDestinations(clientStatistic);
    }
}
