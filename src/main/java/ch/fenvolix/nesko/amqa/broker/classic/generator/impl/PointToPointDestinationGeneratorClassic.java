/*
 * Gives each producer its own numbered queue and hands those same queues to consumers in creation
 * order. Producer queues pile up in producerDestinations. Consumers draw from a snapshot of them
 * that is rebuilt whenever it runs dry. Completion is judged per queue against the per-producer
 * send count.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.lang3.RandomStringUtils;

public class PointToPointDestinationGeneratorClassic implements DestinationGeneratorClassic {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final AtomicInteger queueIdentifier = new AtomicInteger();
    private final Queue<ActiveMQDestination> producerDestinations = new LinkedBlockingQueue<>();
    private Queue<ActiveMQDestination> consumerDestinations = new ArrayBlockingQueue<>(1);

    @Override
    public ActiveMQDestination nextProducerDestination() {
        // The counter increments before use, so names end in 0001, 0002 and so on; %04d pads to
        // four digits but never truncates larger numbers.
        ActiveMQDestination destination = new ActiveMQQueue(String.format("%s.%s.%04d", this.getAddressPrefix(), this.id, this.queueIdentifier.incrementAndGet()));
        producerDestinations.add(destination);
        return destination;
    }

    @Override
    public ActiveMQDestination nextConsumerDestination() {
        if (consumerDestinations.isEmpty()) {
            // Copies every producer queue known at this moment. Once each copy has been polled,
            // the next call copies again, so with 0001 and 0002 consumers get 0001, 0002, 0001.
            // With no producer queue yet, the capacity is zero and the ArrayBlockingQueue
            // constructor throws IllegalArgumentException.
            consumerDestinations = new ArrayBlockingQueue<>(producerDestinations.size(),false, producerDestinations);
        }
        return consumerDestinations.poll();
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatisticClassic clientStatisticClassic) {
        int expected = clientStatisticClassic.getTestCaseParameter().getProducerMsgSendCount();
        return producerDestinations.stream().anyMatch(
                d -> {
                    int produced = clientStatisticClassic.getProducedCount(d);
                    int consumed = clientStatisticClassic.getConsumedCount(d);
                    // With 10 sends expected, a queue at 10 produced and 9 consumed still counts
                    // as unconsumed, as does one at 9 produced and 9 consumed.
                    return produced != expected || produced != consumed;
                }
        );
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatisticClassic clientStatisticClassic) {
        return clientStatisticClassic.getConsumedCount(destination) != clientStatisticClassic.getTestCaseParameter().getProducerMsgSendCount();
    }

}
