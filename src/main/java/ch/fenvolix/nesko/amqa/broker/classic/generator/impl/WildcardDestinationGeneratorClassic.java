/*
 * Gives each producer call a fresh numbered queue under one wildcard branch and gives consumers
 * one wildcard queue covering them all. A volatile flag, set by the first consumer call, releases
 * producers. Completion compares total consumption with clients times producers times sends per
 * producer.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.lang3.RandomStringUtils;

public class WildcardDestinationGeneratorClassic implements DestinationGeneratorClassic {

    private final String id = RandomStringUtils.randomAlphanumeric(8);
    private final AtomicInteger queueIdentifier = new AtomicInteger();
    /**
     * This is volatile so that producer threads looping in nextProducerDestination see the write
     * made on the consumer's thread.
     */
    private volatile boolean consumerStarted = false;

    @Override
    public ActiveMQDestination nextProducerDestination() {
        // producers wait until the wildcard consumer has been handed its destination
        while(!consumerStarted){
            Helper.runUnchecked(() -> Thread.sleep(500));
        }
        // Every call takes the next number, even repeated calls from one producer, giving
        // wildcard.0001, then wildcard.0002.
        return new ActiveMQQueue(String.format("%s.%s.wildcard.%04d", this.getAddressPrefix(), this.id, this.queueIdentifier.incrementAndGet()));
    }

    @Override
    public ActiveMQDestination nextConsumerDestination() {
        this.consumerStarted = true;
        // In ActiveMQ Classic the > wildcard matches all trailing name segments, so this covers
        // every numbered queue handed to producers.
        return new ActiveMQQueue(String.format("%s.%s.wildcard.>", this.getAddressPrefix(), this.id));
    }

    @Override
    public boolean hasUnconsumedDestinations(ClientStatisticClassic clientStatisticClassic) {
        TestCaseParameterClassic tp = clientStatisticClassic.getTestCaseParameter();
        // With 2 clients, 3 producers and 4 sends each, the run stays unfinished until 24 messages
        // are consumed in total.
        return clientStatisticClassic.getTotalConsumedCount() != tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();
    }

    @Override
    public boolean messageExpected(Destination destination, ClientStatisticClassic clientStatisticClassic) {
        // The destination is ignored; the expectation is global.
        return hasUnconsumedDestinations(clientStatisticClassic);
    }

}
