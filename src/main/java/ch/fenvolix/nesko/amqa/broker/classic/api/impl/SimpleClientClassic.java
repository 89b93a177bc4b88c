/*
 * A classic ActiveMQ client that, when run, opens one connection from its factory and shares it
 * among the configured number of producer and consumer threads. Each producer opens a session,
 * sends the configured number of text messages to one destination and records each send in the
 * shared statistic. Consumers walk the destinations offered by the destination generator until the
 * statistic shows nothing left to consume. run() starts all threads and joins them, and only then
 * closes the connection, so the connection outlives every session built on it.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQDestination;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClientClassic implements ClientClassic {

  private final Logger LOG = LoggerFactory.getLogger(SimpleClientClassic.class);

  private final TestCaseParameterClassic testCaseParameter;
  private final ActiveMQConnectionFactory connectionFactory;
  private final ClientStatisticClassic clientStatisticClassic;

  public SimpleClientClassic(final TestCaseParameterClassic testCaseParameter) {
    this.testCaseParameter = testCaseParameter;
    this.clientStatisticClassic = testCaseParameter.getClientStatistic();
    // The factory is built once per client at construction, so its client id is fixed before any
    // thread is named from it.
    this.connectionFactory = testCaseParameter.getConnectionGenerator().next(testCaseParameter);
  }

  @Override
  public String getConnectionClientId() {
    return Helper.getUnchecked(connectionFactory::getClientID);
  }

  @Override
  public void run() {
    final Connection connection = Helper.getUnchecked(connectionFactory::createConnection);
    // All threads are created before any is started; subclasses override createProducer and
    // createConsumer to change what each thread does or when it is created.
    final List<Thread> producers =
        IntStream.rangeClosed(1, testCaseParameter.getProducerCount())
            .mapToObj(i -> createProducer(i, connection))
            .collect(Collectors.toList());
    final List<Thread> consumers =
        IntStream.rangeClosed(1, testCaseParameter.getConsumerCount())
            .mapToObj(i -> createConsumer(i, connection))
            .collect(Collectors.toList());
    producers.forEach(Thread::start);
    consumers.forEach(Thread::start);
    producers.forEach(t -> Helper.runUnchecked(t::join));
    consumers.forEach(t -> Helper.runUnchecked(t::join));
    // Closing only after every join keeps the sessions of still-running threads from losing their
    // connection.
    Helper.runUnchecked(connection::close);
  }

  protected Thread createProducer(final int i, final Connection connection) {
    return new Thread(
        () ->
            Helper.runUnchecked(
                () -> {
                  final DestinationGeneratorClassic destinationGenerator =
                      testCaseParameter.getDestinationGenerator();
                  final ActiveMQDestination destination =
                      destinationGenerator.nextProducerDestination();
                  final Session session =
                      testCaseParameter
                          .getSessionGenerator()
                          .next(connection, testCaseParameter.isSessionTransacted());
                  // Creates the queue or topic through the session before the producer is opened
                  // on it.
                  createDestination(session, destination);
                  final MessageProducer messageProducer = session.createProducer(destination);
                  for (int m = 1; m <= testCaseParameter.getProducerMsgSendCount(); m++) {
                    final TextMessage textMessage =
                        testCaseParameter.getTextMessageGenerator().next(session);
                    messageProducer.send(textMessage);
                    // In a non-transacted session commit does nothing. In a transacted one the
                    // commit can fail; the message is then rolled back and sent once more, and a
                    // second failure is not caught here.
                    try {
                      commit(session);
                    } catch (JMSException e) {
                      LOG.info(
                          "Could happen in case of failover when 'getTransacted() = true'. Try to send message {} again",
                          textMessage.getJMSMessageID(),
                          e);
                      session.rollback();
                      messageProducer.send(textMessage);
                      commit(session);
                    }
                    // Counted only after send and commit have succeeded, so a retried message is
                    // still counted once.
                    clientStatisticClassic.incrementProduced(destination);
                    LOG.info(
                        "message sent to destination {}: {{}, Content:\"{}\"} ",
                        destination,
                        textMessage.getJMSMessageID(),
                        textMessage.getText());
                    // The pause sits inside the loop, so 10 messages at 50 ms make a producer
                    // sleep 500 ms in all.
                    Thread.sleep(testCaseParameter.getProducerMsgSendSleepDuration());
                  }
                  session.close();
                }),
        String.format("%s-producer-%04d", getConnectionClientId(), i));
  }

  protected Thread createConsumer(final int i, final Connection connection) {
    return new Thread(
        () ->
            Helper.runUnchecked(
                () -> {
                  // Every consumer calls start on the shared connection because receive delivers
                  // nothing on a connection that has not been started; JMS ignores start on a
                  // connection that is already started.
                  connection.start();
                  final Session session =
                      testCaseParameter
                          .getSessionGenerator()
                          .next(connection, testCaseParameter.isSessionTransacted());
                  final DestinationGeneratorClassic destinationGenerator =
                      testCaseParameter.getDestinationGenerator();
                  // The outer loop asks the generator whether any destination still lacks messages
                  // according to the statistic; each turn takes the next consumer destination and
                  // opens a fresh consumer on it.
                  while (destinationGenerator.hasUnconsumedDestinations(clientStatisticClassic)) {
                    final ActiveMQDestination destination =
                        destinationGenerator.nextConsumerDestination();
                    final MessageConsumer messageConsumer = session.createConsumer(destination);
                    LOG.info("consumer created for destination: {}", destination);
                    boolean consumeMsgs = true;
                    long lastConsumedMsg = System.currentTimeMillis();
                    while (consumeMsgs) {
                      // The check comes before the receive, so after the generator reports that no
                      // further message is expected, one last receive is still attempted before
                      // the loop ends.
                      consumeMsgs =
                          destinationGenerator.messageExpected(destination, clientStatisticClassic);
                      // receive(100) waits at most 100 ms and returns null on timeout, so the
                      // expectation and idle checks run regularly.
                      final TextMessage textMessage = (TextMessage) messageConsumer.receive(100);
                      if (textMessage != null) {
                        // When the session is transacted, this commit acknowledges the message
                        // before it is counted.
                        commit(session);
                        lastConsumedMsg = System.currentTimeMillis();
                        clientStatisticClassic.incrementConsumed(destination);
                        LOG.info(
                            "message received from destination {}: {{}, Content:\"{}\"} ",
                            destination,
                            textMessage.getJMSMessageID(),
                            textMessage.getText());
                      }
                      // Idle time is measured from the last received message, or from consumer
                      // creation if none has arrived; a consumer that gets nothing for 120_000 ms
                      // gives up on that destination and moves on.
                      if (System.currentTimeMillis() > lastConsumedMsg + 120_000) {
                        consumeMsgs = false;
                        LOG.error("consumer is canceled because nothing has been received for 2 min");
                      }
                    }
                    LOG.info("consumer close for destination: {}", destination);
                    messageConsumer.close();
                  }
                  session.close();
                }),
        String.format("%s-consumer-%04d", getConnectionClientId(), i));
  }

  /**
   * A destination that is neither a queue nor a topic creates nothing here.
   */
  private void createDestination(final Session session, final ActiveMQDestination destination)
      throws JMSException {
    if (destination.isQueue()) {
      session.createQueue(destination.getPhysicalName());
    }
    if (destination.isTopic()) {
      session.createTopic(destination.getPhysicalName());
    }
  }

  private void commit(final Session session) throws JMSException {
    if (session.getTransacted()) {
      session.commit();
    }
  }
}
