/*
 * Sets up one publish queue address plus a fixed set of consumer queues under it, named in the
 * address::queue form. Each consumer takes one consumer queue, and producers only get the publish
 * address once all of those queues are taken. Completion is judged on the total consumed across
 * all consumers, not per queue.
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

public class PublishSubscribeQueueDestinationGenerator implements DestinationGenerator {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    /**
     * Set in a field initializer, so it already exists when the constructor body reads its
     * address.
     */
    private final ActiveMQDestination publishDestination = ActiveMQDestination.createQueue(String.format("%s.%s", getAddressPrefix(), id));
    private final Queue<ActiveMQDestination> consumerDestination;

    public PublishSubscribeQueueDestinationGenerator(int subscribersCount) {
        // Example: 3 subscribers give consumer-0001 to consumer-0003 under the address; a count of
        // 0 or less leaves the queue empty, so producers do not wait.
        consumerDestination = IntStream.rangeClosed(1, subscribersCount)
                .mapToObj(i -> ActiveMQDestination.createQueue(String.format("%s::consumer-%04d", publishDestination.getAddress(), i)))
                .collect(Collectors.toCollection(LinkedBlockingQueue::new));
    }

    @Override
    public Destination nextProducerDestination() {
        // Sending waits until every consumer queue has been handed out, checking every 500 ms: a
        // message sent before any consumer queue exists goes to a queue that nobody reads.
        while (!consumerDestination.isEmpty()) {
            Helper.runUnchecked(() -> Thread.sleep(500));
        }
        return publishDestination;
    }

    @Override
    public Destination nextConsumerDestination() {
        Destination dest = consumerDestination.poll();
        if (dest == null) {
            // Once every prepared queue has been handed out, each further consumer gets the queue
            // numbered 0100.
            return ActiveMQDestination.createQueue(String.format("%s::consumer-%04d", publishDestination.getAddress(), 100));
        } else {
            return dest;
        }
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatistic clientStatistic) {
        // Ignores the statistic: true only while some consumer queue has not yet been handed out.
        return !consumerDestination.isEmpty();
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatistic clientStatistic) {
        TestCaseParameter tp = clientStatistic.getTestCaseParameter();
        // Example: send count 10, 2 producers and 3 clients make 60 in total; the destination
        // argument is not used.
        return clientStatistic.getTotalConsumedCount() != (tp.getProducerMsgSendCount() * tp.getProducerCount() * tp.getClientCount());
    }
}
