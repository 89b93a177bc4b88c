/*
 * Runs one test client: a single JMS connection from the configured connection generator, shared
 * by a set of producer threads and consumer threads. Each producer sends a fixed number of text
 * messages to one destination. Each consumer works through the destinations the destination
 * generator hands out until that generator reports none left unconsumed. Both sides count in the
 * ClientStatistic shared by the test case, and that statistic is passed to the generator to decide
 * when consuming is done. run creates all threads, starts them, joins them and only then closes
 * the connection.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClient implements Client {

    private final Logger LOG = LoggerFactory.getLogger(SimpleClient.class);

    private final TestCaseParameter testCaseParameter;

    private final ActiveMQJMSConnectionFactory connectionFactory;
    private final ClientStatistic clientStatistic;

    public SimpleClient(TestCaseParameter testCaseParameter) {
        this.testCaseParameter = testCaseParameter;
        this.clientStatistic = testCaseParameter.getClientStatistic();
        // The factory is taken once per client, so every thread of this client shares it and its
        // client ID.
        this.connectionFactory = testCaseParameter.getConnectionGenerator().next(testCaseParameter);
    }


    @Override
    public String getConnectionClientId() {
        return Helper.getUnchecked(connectionFactory::getClientID);
    }

    @Override
    public void run() {
        // One connection serves all threads of this client; JMS lets a connection be shared across
        // threads, while each session stays with one thread.
        Connection connection = Helper.getUnchecked(connectionFactory::createConnection);


        // All threads are built before any is started, so subclass hooks that delay creation run
        // here on the calling thread. A count of zero gives an empty range and no threads.
        List<Thread> producers = IntStream.rangeClosed(1, testCaseParameter.getProducerCount())
                .mapToObj(i -> createProducer(i, connection))
                .collect(Collectors.toList());

        List<Thread> consumers = IntStream.rangeClosed(1, testCaseParameter.getConsumerCount())
                .mapToObj(i -> createConsumer(i, connection))
                .collect(Collectors.toList());

        producers.forEach(Thread::start);
        consumers.forEach(Thread::start);

        // join producers
        producers.forEach(t -> Helper.runUnchecked(t::join));

        // join consumers
        consumers.forEach(t -> Helper.runUnchecked(t::join));

        // we can only close the connection when the consumers are finished and the producer has also finished
        Helper.runUnchecked(connection::close);
    }

    /**
     * Builds, without starting, a thread that sends getProducerMsgSendCount messages through its
     * own session to one destination picked once, then closes the session. For i = 3 the thread is
     * named like "<clientId>-producer-0003".
     */
    protected Thread createProducer(final int i, Connection connection) {
        return new Thread(() -> {
            Helper.runUnchecked(() -> {
                DestinationGenerator destinationGenerator = testCaseParameter.getDestinationGenerator();
                Destination destination = destinationGenerator.nextProducerDestination();

                Session session = testCaseParameter.getSessionGenerator().next(connection, testCaseParameter.isSessionTransacted());

                MessageProducer messageProducer = session.createProducer(destination);
                for(int m=1; m <= testCaseParameter.getProducerMsgSendCount() ; m++){
                    TextMessage textMessage = testCaseParameter.getTextMessageGenerator().next(session);
                    messageProducer.send(textMessage);
                    try {
                        commit(session);
                    }catch (JMSException e) {
                        // If the commit fails, the transaction is rolled back and the same message
                        // is sent and committed once more. A second failure ends the thread
                        // through the exception.
                        LOG.info("Could happen in case of failover when 'getTransacted() = true'. Try to send message {} again", textMessage.getJMSMessageID(), e);
                        session.rollback();
                        messageProducer.send(textMessage);
                        commit(session);
                    }

                    // The message is counted only after its send has been committed, or at once on
                    // a non-transacted session.
                    clientStatistic.incrementProduced(destination);
                    LOG.info("message sent to destination {}: {{}, Content:\"{}\"} ", destination, textMessage.getJMSMessageID(), textMessage.getText());

                    // The sleep follows every message, the last one included, so one producer
                    // takes at least the message count times the pause.
                    Thread.sleep(testCaseParameter.getProducerMsgSendSleepDuration());
                }

                session.close();

            });
        }, String.format("%s-producer-%04d", getConnectionClientId(), i));
    }

    protected Thread createConsumer(final int i, Connection connection) {
        return new Thread(() -> {
            Helper.runUnchecked(() -> {
                // Every consumer thread calls start, because receive delivers nothing until the
                // connection is started. JMS ignores repeat calls on a started connection.
                connection.start();

                Session session = testCaseParameter.getSessionGenerator().next(connection, testCaseParameter.isSessionTransacted());

                DestinationGenerator destinationGenerator = testCaseParameter.getDestinationGenerator();
                // Keeps taking destinations while the generator, looking at the shared counts,
                // reports some not yet fully consumed.
                while(destinationGenerator.hasUnconsumedDestinations(clientStatistic)) {
                    Destination destination = destinationGenerator.nextConsumerDestination();

                    MessageConsumer messageConsumer = session.createConsumer(destination);
                    LOG.info("consumer created for destination: {}", destination);
                    boolean consumeMsgs = true;
                    // The idle clock starts when the consumer is created and is reset on each
                    // message. The check below ends the loop after 2 * 60 * 1000 = 120000 ms
                    // without a message.
                    long lastConsumedMsg = System.currentTimeMillis();
                    while(consumeMsgs){
                        //stop if the number for messages expected have been consumed
                        consumeMsgs = destinationGenerator.messageExpected(destination, clientStatistic);
                        // Waits at most 100 ms and returns null on timeout, so the loop keeps
                        // rechecking the expected count and the idle limit.
                        TextMessage textMessage = (TextMessage) messageConsumer.receive(100);
                        if (textMessage != null) {
                            // In a transacted session the commit acknowledges the message; the
                            // count is raised only after it.
                            commit(session);
                            lastConsumedMsg = System.currentTimeMillis();
                            clientStatistic.incrementConsumed(destination);
                            LOG.info("message received from destination {}: {{}, Content:\"{}\"} ", destination, textMessage.getJMSMessageID(), textMessage.getText());
                        }

                        //stop if nothing was received for the last 2 minutes
                        if(System.currentTimeMillis() > lastConsumedMsg + (2 * 60 * 1000) ){
                            consumeMsgs = false;
                            LOG.error("consumer is canceled because nothing has been received for 2 min");
                        }
                    }
                    // Each destination gets a fresh consumer, closed before the next destination
                    // is taken.
                    messageConsumer.close();
                }
                session.close();
            });
        }, String.format("%s-consumer-%04d", getConnectionClientId(), i));
    }

    /**
     * Commits only transacted sessions and does nothing for any other session.
     */
    private void commit(Session session) throws JMSException {
        if(session.getTransacted()){
            session.commit();
        }
    }
}
