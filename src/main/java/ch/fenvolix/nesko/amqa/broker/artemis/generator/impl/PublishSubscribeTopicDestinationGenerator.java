/*
 * Sets up one topic address plus a fixed set of subscriber names under it, in the address::queue
 * form. Each consumer takes one subscriber name, and producers get the topic only after every name
 * is taken, so each subscriber exists before the first message is published.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.Destination;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.apache.commons.lang3.RandomStringUtils;

public class PublishSubscribeTopicDestinationGenerator implements DestinationGenerator {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final ActiveMQDestination publishDestination = ActiveMQDestination.createTopic(String.format("%s.%s", getAddressPrefix(), id));
    private final Queue<ActiveMQDestination> subscriberDestinations;

    public PublishSubscribeTopicDestinationGenerator(int subscribersCount) {
        // Example: 2 subscribers give subscriber-0001 and subscriber-0002 under the topic address;
        // publishDestination is already set because field initializers run before the constructor
        // body.
        subscriberDestinations = IntStream.rangeClosed(1, subscribersCount)
                .mapToObj(i -> ActiveMQDestination.createTopic(String.format("%s::subscriber-%04d", publishDestination.getAddress(), i)))
                .collect(Collectors.toCollection(LinkedBlockingQueue::new));
    }

    @Override
    public Destination nextProducerDestination() {
        // Checks every 500 ms until the last subscriber name has been taken by a consumer.
        while (!subscriberDestinations.isEmpty()) {
            Helper.runUnchecked(() -> Thread.sleep(500));
        }
        return publishDestination;
    }

    @Override
    public Destination nextConsumerDestination() {
        Destination dest = subscriberDestinations.poll();
        if (dest == null) {
            // Consumers beyond the prepared set all get the subscriber numbered 0100.
            return ActiveMQDestination.createTopic(String.format("%s::subscriber-%04d", publishDestination.getAddress(), 100));
        } else {
            return dest;
        }
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatistic clientStatistic) {
        return !subscriberDestinations.isEmpty();
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatistic clientStatistic) {
        TestCaseParameter tp = clientStatistic.getTestCaseParameter();
        // Unlike the queue variant, this counts per destination, since each subscriber receives
        // every message: send count 10, 2 producers and 3 clients mean 60 on each subscriber.
        return clientStatistic.getConsumedCount(destination) != (tp.getProducerMsgSendCount() * tp.getProducerCount() * tp.getClientCount());
    }
}
