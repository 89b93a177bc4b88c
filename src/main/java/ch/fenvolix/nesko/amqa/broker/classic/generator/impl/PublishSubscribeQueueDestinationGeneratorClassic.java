/*
 * Sends every message to one publish queue and prepares one named consumer queue per subscriber,
 * with names derived from the publish queue's name. Consumers take the names one per call. The
 * pool of untaken names gates producers and drives the unconsumed check. Completion compares total
 * consumption with sends per producer times producers times clients.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ClientGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.lang3.RandomStringUtils;

public class PublishSubscribeQueueDestinationGeneratorClassic implements DestinationGeneratorClassic {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final ActiveMQDestination publishDestination;
    private final Queue<ActiveMQDestination> consumerDestination;

    public PublishSubscribeQueueDestinationGeneratorClassic(int subscribersCount) {
        publishDestination = new ActiveMQQueue(String.format("%s.%s", this.getAddressPrefix(), this.id));
        // With subscribersCount 2 and publish name P, this yields P::consumer-0001 and
        // P::consumer-0002; a count of zero or less leaves the pool empty, so producers never
        // wait.
        consumerDestination = IntStream.rangeClosed(1, subscribersCount)
                .mapToObj(i -> new ActiveMQQueue(String.format("%s::consumer-%04d", publishDestination.getPhysicalName(), i)))
                .collect(Collectors.toCollection(LinkedBlockingQueue::new));
    }


    @Override
    public ActiveMQDestination nextProducerDestination() {
        // Like the topic generator, producers wait until every consumer has taken its name: a
        // message sent before then can land in a queue that no consumer reads.
        while (!consumerDestination.isEmpty()) {
            // Re-checks every 500 ms with no timeout; the loop never ends if fewer consumers ask
            // than subscribersCount.
            Helper.runUnchecked(() -> Thread.sleep(500));
        }
        return publishDestination;
    }

    @Override
    public ActiveMQDestination nextConsumerDestination() {
        ActiveMQDestination dest = consumerDestination.poll();
        if (dest == null) {
            // Once all prepared names are taken, every further consumer gets the same extra name
            // ending in consumer-0100.
            return new ActiveMQQueue(String.format("%s::consumer-%04d", publishDestination.getPhysicalName(), 100));
        }
        return dest;
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatisticClassic clientStatisticClassic) {
        // Ignores the statistics; this is true only while prepared names remain.
        return !consumerDestination.isEmpty();
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatisticClassic clientStatisticClassic) {
        TestCaseParameterClassic tp = clientStatisticClassic.getTestCaseParameter();
        // The destination argument is ignored: with 5 sends, 2 producers and 3 clients, messages
        // are expected until 30 have been consumed in total.
        return clientStatisticClassic.getTotalConsumedCount() != tp.getProducerMsgSendCount() * tp.getProducerCount() * tp.getClientCount();
    }

    /**
     * Stateless factory that creates a new SimpleClientClassic from the given test parameters on
     * each call.
     */
    public static class SimpleClientGeneratorClassic implements ClientGeneratorClassic {

        @Override
        public ClientClassic next(TestCaseParameterClassic testCaseParameter) {
            return new SimpleClientClassic(testCaseParameter);
        }

    }

}
