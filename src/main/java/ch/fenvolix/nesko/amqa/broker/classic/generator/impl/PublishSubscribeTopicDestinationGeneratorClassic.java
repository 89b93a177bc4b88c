/*
 * Publishes to one topic and prepares one named topic per subscriber, with names derived from the
 * publish topic's name and handed out one per consumer call. The pool of untaken names gates
 * producers and marks the run unfinished while any remain. Each subscriber topic is expected to
 * receive sends per producer times producers times clients messages.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.lang3.RandomStringUtils;

public class PublishSubscribeTopicDestinationGeneratorClassic implements DestinationGeneratorClassic {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final ActiveMQTopic publishDestination;
    private final Queue<ActiveMQTopic> subscriberDestinations;

    public PublishSubscribeTopicDestinationGeneratorClassic(int subscribersCount) {
        publishDestination = new ActiveMQTopic(String.format("%s.%s", this.getAddressPrefix(), this.id));
        // With subscribersCount 3 and publish name P, this yields P::subscriber-0001 to
        // P::subscriber-0003; a count of zero leaves the pool empty, so producers never wait.
        subscriberDestinations = IntStream.rangeClosed(1, subscribersCount)
                .mapToObj(i -> new ActiveMQTopic(String.format("%s::subscriber-%04d", publishDestination.getPhysicalName(), i)))
                .collect(Collectors.toCollection(LinkedBlockingQueue::new));
    }

    @Override
    public ActiveMQDestination nextProducerDestination() {
        // wait until every subscriber has taken its destination before publishing
        while (!subscriberDestinations.isEmpty()) {
            // Re-checks every 500 ms, with no timeout.
            Helper.runUnchecked(() -> Thread.sleep(500));
        }

        return publishDestination;
    }

    @Override
    public ActiveMQDestination nextConsumerDestination() {
        ActiveMQDestination dest = subscriberDestinations.poll();
        if (dest == null) {
            // Consumers beyond subscribersCount all share one extra topic name ending in
            // subscriber-0100.
            return new ActiveMQTopic(String.format("%s::subscriber-%04d", publishDestination.getPhysicalName(), 100));
        } else {
            return dest;
        }
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatisticClassic clientStatisticClassic) {
        // Ignores the statistics; only outstanding subscriber names count.
        return !subscriberDestinations.isEmpty();
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatisticClassic clientStatisticClassic) {
        TestCaseParameterClassic tp = clientStatisticClassic.getTestCaseParameter();
        // Unlike the queue variant, this compares the given destination's own count: with 5 sends,
        // 2 producers and 3 clients, each subscriber topic expects 30 messages.
        return clientStatisticClassic.getConsumedCount(destination) != tp.getProducerMsgSendCount() * tp.getProducerCount() * tp.getClientCount();
    }

}
