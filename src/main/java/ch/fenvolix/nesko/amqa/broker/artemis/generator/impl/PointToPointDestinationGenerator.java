/*
 * Gives each producer call a new numbered queue and lets consumers take those queues in the order
 * they were created. Producer queues are recorded in producerDestinations, which both the consumer
 * hand-out and the completion checks read, so producers must ask for their destinations before
 * consumers do. Completion is judged per queue against the send count.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * PointToPointDestinationGenerator is generating point to point destinations.
 * <p>
 * If all consumers have been delivered, it will restart from first destination.
 */
public class PointToPointDestinationGenerator implements DestinationGenerator {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final AtomicInteger queueIdentifier = new AtomicInteger();
    private final Queue<ActiveMQDestination> producerDestinations = new LinkedBlockingQueue<>();
    /**
     * Starts empty so that the first consumer call takes a snapshot of the producer queues.
     */
    private Queue<ActiveMQDestination> consumerDestinations = new ArrayBlockingQueue<>(1);

    @Override
    public Destination nextProducerDestination() {
        // Example: the third call creates PointToPointDestinationGenerator.<id>.0003, because
        // incrementAndGet makes the first number 0001.
        ActiveMQDestination destination = ActiveMQDestination.createQueue(String.format("%s.%s.%04d", getAddressPrefix(), id, queueIdentifier.incrementAndGet()));
        producerDestinations.add(destination);
        return destination;
    }

    @Override
    public Destination nextConsumerDestination() {
        if (consumerDestinations.isEmpty()) {
            // ArrayBlockingQueue rejects a capacity of zero, so at least one producer queue must
            // exist first; producer queues added after a snapshot only appear at the next refill.
            consumerDestinations = new ArrayBlockingQueue<>(producerDestinations.size(), false, producerDestinations);
        }
        return consumerDestinations.poll();
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatistic clientStatistic) {
        int expected = clientStatistic.getTestCaseParameter().getProducerMsgSendCount();
        // True while any producer queue did not get exactly the send count or still has messages
        // left to consume. Example: send count 10, produced 10 and consumed 7 on one queue gives
        // true; with no producer queues the result is false.
        return producerDestinations.stream().anyMatch(
                d -> {
                    int produced = clientStatistic.getProducedCount(d);
                    int consumed = clientStatistic.getConsumedCount(d);
                    return produced != expected || produced != consumed;
                }
        );
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatistic clientStatistic) {
        // Per queue: with a send count of 5, a consumed count of 5 means no further message is
        // expected there.
        return clientStatistic.getConsumedCount(destination) != clientStatistic.getTestCaseParameter().getProducerMsgSendCount();
    }
}
