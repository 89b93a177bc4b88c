/*
 * Unit tests of the Artemis and classic destination generators, each checked side by side. They
 * pin down three things. The first is the order and names of the destinations handed to consumers.
 * The second is when messageExpected and hasUnconsumedDestinations turn false as the client
 * statistic counts produced and consumed messages. The third is that nextProducerDestination
 * blocks until enough consumers have taken their destinations.
 */
package ch.fenvolix.nesko.amqa.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PointToPointDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PublishSubscribeQueueDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PublishSubscribeTopicDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.WildcardDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PointToPointDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PublishSubscribeQueueDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PublishSubscribeTopicDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.WildcardDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.jms.Destination;

import org.apache.activemq.artemis.jms.client.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;

/**
 * The rules that decide which destination a consumer takes next and when a scenario is done, for
 * both client APIs. No broker is needed.
 */
class DestinationGeneratorTest {

    private static final CredentialProfile CREDENTIALS = new CredentialProfile("admin", "admin");
    /**
     * One profile is enough, because the parameters are built only to obtain a fresh statistic.
     */
    private static final ConnectionProfile[] PROFILES = {new ConnectionProfile("a", "127.0.0.1", 61616, 1099, BrokerRole.MASTER)};

    /**
     * The statistic of one client whose producers each send sendCount messages.
     */
    private static ClientStatistic statistic(int producerCount, int sendCount) {
        // The two counts set what the generators below treat as complete. For example,
        // statistic(2, 2) makes each of two point-to-point queues done after two consumed
        // messages.
        return SimpleTestCaseParameter.Builder.create(CREDENTIALS, PROFILES)
                .setProducerCount(producerCount).setProducerMsgSendCount(sendCount).build().getClientStatistic();
    }

    private static ClientStatisticClassic classicStatistic(int producerCount, int sendCount) {
        return SimpleTestCaseParameterClassic.Builder.create(CREDENTIALS, PROFILES)
                .setProducerCount(producerCount).setProducerMsgSendCount(sendCount).build().getClientStatistic();
    }

    /**
     * Calls the supplier count times in order, so take(g::next, 3) holds the first three results;
     * the lists then compare element by element with equals.
     */
    private static <T> List<T> take(Supplier<T> supplier, int count) {
        return Stream.generate(supplier).limit(count).toList();
    }

    @Test
    void consumersCycleOverProducerQueuesOrFallBackToQueue0100() {
        PointToPointDestinationGenerator pointToPoint = new PointToPointDestinationGenerator();
        // Two producer calls create the two queues that consumers should cycle through.
        List<Destination> queues = take(pointToPoint::nextProducerDestination, 2);
        // A third consumer call wraps back to the first queue.
        assertEquals(List.of(queues.get(0), queues.get(1), queues.get(0)), take(pointToPoint::nextConsumerDestination, 3));

        PointToPointDestinationGeneratorClassic classicPointToPoint = new PointToPointDestinationGeneratorClassic();
        List<Destination> classicQueues = take(classicPointToPoint::nextProducerDestination, 2);
        assertEquals(List.of(classicQueues.get(0), classicQueues.get(1), classicQueues.get(0)), take(classicPointToPoint::nextConsumerDestination, 3));

        // The consumer destinations are taken before the producer one. The producer's address is
        // then used to spell the expected fully qualified names address::queue.
        PublishSubscribeQueueDestinationGenerator queue = new PublishSubscribeQueueDestinationGenerator(1);
        List<Destination> consumerQueues = take(queue::nextConsumerDestination, 2);
        String address = ((ActiveMQDestination) queue.nextProducerDestination()).getAddress();
        // Expected consumer queues, in order: consumer-0001, then consumer-0100, both under the
        // producer's address.
        assertEquals(List.of(ActiveMQDestination.createQueue(address + "::consumer-0001"), ActiveMQDestination.createQueue(address + "::consumer-0100")),
                consumerQueues);

        PublishSubscribeQueueDestinationGeneratorClassic classicQueue = new PublishSubscribeQueueDestinationGeneratorClassic(1);
        List<Destination> classicConsumerQueues = take(classicQueue::nextConsumerDestination, 2);
        // The classic side reads the address from the physical name and expects the same queue
        // names.
        String classicAddress = classicQueue.nextProducerDestination().getPhysicalName();
        assertEquals(List.of(new ActiveMQQueue(classicAddress + "::consumer-0001"), new ActiveMQQueue(classicAddress + "::consumer-0100")),
                classicConsumerQueues);

        PublishSubscribeTopicDestinationGenerator topic = new PublishSubscribeTopicDestinationGenerator(1);
        // With one subscriber configured, this single consumer call is enough for the producer
        // call on the next line to return without blocking.
        ActiveMQDestination subscriber = (ActiveMQDestination) topic.nextConsumerDestination();
        String topicAddress = ((ActiveMQDestination) topic.nextProducerDestination()).getAddress();
        // Subscriber destinations are topics named address::subscriber-0001, then
        // address::subscriber-0100 on the second call.
        assertEquals(ActiveMQDestination.createTopic(topicAddress + "::subscriber-0001"), subscriber);
        assertEquals(ActiveMQDestination.createTopic(topicAddress + "::subscriber-0100"), topic.nextConsumerDestination());

        PublishSubscribeTopicDestinationGeneratorClassic classicTopic = new PublishSubscribeTopicDestinationGeneratorClassic(1);
        // The classic topic generator must return the same subscriber names as ActiveMQTopic
        // instances.
        org.apache.activemq.command.ActiveMQDestination classicSubscriber = classicTopic.nextConsumerDestination();
        String classicTopicAddress = classicTopic.nextProducerDestination().getPhysicalName();
        assertEquals(new ActiveMQTopic(classicTopicAddress + "::subscriber-0001"), classicSubscriber);
        assertEquals(new ActiveMQTopic(classicTopicAddress + "::subscriber-0100"), classicTopic.nextConsumerDestination());
    }

    @Test
    void pointToPointIsDoneWhenEveryQueueGaveAllItsProducerSent() {
        // Two producers send two messages each, so each queue is done only after two of its
        // messages have been consumed.
        ClientStatistic statistic = statistic(2, 2);
        PointToPointDestinationGenerator generator = new PointToPointDestinationGenerator();
        Destination first = generator.nextProducerDestination();
        Destination second = generator.nextProducerDestination();
        // First has two messages produced and consumed; second has one produced and none consumed.
        Stream.of(first, first, second).forEach(statistic::incrementProduced);
        Stream.of(first, first).forEach(statistic::incrementConsumed);
        // First has reached the per-producer count, so nothing more is expected there, while
        // second still expects messages.
        assertFalse(generator.messageExpected(first, statistic));
        assertTrue(generator.messageExpected(second, statistic));
        assertTrue(generator.hasUnconsumedDestinations(statistic));
        statistic.incrementProduced(second);
        statistic.incrementConsumed(second);
        // Second has consumed only one of its two, so the scenario stays open.
        assertTrue(generator.hasUnconsumedDestinations(statistic));
        statistic.incrementConsumed(second);
        // Both queues now show two consumed, which closes the scenario.
        assertFalse(generator.hasUnconsumedDestinations(statistic));

        // One producer sends two messages to a single classic queue.
        ClientStatisticClassic classicStatistic = classicStatistic(1, 2);
        PointToPointDestinationGeneratorClassic classicGenerator = new PointToPointDestinationGeneratorClassic();
        Destination queue = classicGenerator.nextProducerDestination();
        classicStatistic.incrementProduced(queue);
        classicStatistic.incrementConsumed(queue);
        // After one of the two messages the queue still expects more; after the second, both
        // checks turn false.
        assertTrue(classicGenerator.messageExpected(queue, classicStatistic));
        assertTrue(classicGenerator.hasUnconsumedDestinations(classicStatistic));
        classicStatistic.incrementProduced(queue);
        classicStatistic.incrementConsumed(queue);
        assertFalse(classicGenerator.messageExpected(queue, classicStatistic));
        assertFalse(classicGenerator.hasUnconsumedDestinations(classicStatistic));
    }

    @Test
    void sharedAddressesCountTheTotalOrEachSubscriber() {
        // One producer sends two messages, and the queue generator is built with 2.
        ClientStatistic statistic = statistic(1, 2);
        PublishSubscribeQueueDestinationGenerator queue = new PublishSubscribeQueueDestinationGenerator(2);
        Destination firstQueue = queue.nextConsumerDestination();
        // hasUnconsumedDestinations stays true until both consumer queues have been handed out,
        // and turns false right after, before any message is counted.
        assertTrue(queue.hasUnconsumedDestinations(statistic));
        Destination secondQueue = queue.nextConsumerDestination();
        assertFalse(queue.hasUnconsumedDestinations(statistic));
        statistic.incrementConsumed(firstQueue);
        // One message has been consumed in total, so the other queue still expects one.
        assertTrue(queue.messageExpected(secondQueue, statistic));
        statistic.incrementConsumed(secondQueue);
        // Two consumed across both queues match the two sent, so no queue expects more, not even
        // first with only one of its own.
        assertFalse(queue.messageExpected(firstQueue, statistic));

        ClientStatisticClassic classicStatistic = classicStatistic(1, 2);
        // The classic topic generator instead counts each subscriber on its own.
        PublishSubscribeTopicDestinationGeneratorClassic topic = new PublishSubscribeTopicDestinationGeneratorClassic(2);
        Destination firstSubscriber = topic.nextConsumerDestination();
        assertTrue(topic.hasUnconsumedDestinations(classicStatistic));
        Destination secondSubscriber = topic.nextConsumerDestination();
        assertFalse(topic.hasUnconsumedDestinations(classicStatistic));
        // The first subscriber receives both messages, the second only one.
        Stream.of(firstSubscriber, firstSubscriber, secondSubscriber).forEach(classicStatistic::incrementConsumed);
        // First has its two and is done; second still expects one.
        assertFalse(topic.messageExpected(firstSubscriber, classicStatistic));
        assertTrue(topic.messageExpected(secondSubscriber, classicStatistic));

        // Two producers send one message each, all read through one wildcard consumer destination.
        ClientStatistic wildcardStatistic = statistic(2, 1);
        WildcardDestinationGenerator wildcard = new WildcardDestinationGenerator();
        Destination all = wildcard.nextConsumerDestination();
        wildcardStatistic.incrementConsumed(all);
        // Only one of the two messages has been consumed, so the wildcard is still open.
        assertTrue(wildcard.hasUnconsumedDestinations(wildcardStatistic));
        wildcardStatistic.incrementConsumed(all);
        assertFalse(wildcard.hasUnconsumedDestinations(wildcardStatistic));
        // The consumer destination was already taken, so this producer call returns. With both
        // messages consumed, nothing more is expected on it.
        assertFalse(wildcard.messageExpected(wildcard.nextProducerDestination(), wildcardStatistic));
    }

    @Test
    void producersWaitForTheirConsumers() throws Exception {
        // A cached pool gives each blocking producer call its own thread, so none waits behind
        // another.
        ExecutorService executor = Executors.newCachedThreadPool();
        WildcardDestinationGenerator wildcard = new WildcardDestinationGenerator();
        CompletableFuture<Destination> wildcardProducer = CompletableFuture.supplyAsync(wildcard::nextProducerDestination, executor);
        WildcardDestinationGeneratorClassic classicWildcard = new WildcardDestinationGeneratorClassic();
        CompletableFuture<Destination> classicWildcardProducer = CompletableFuture.supplyAsync(classicWildcard::nextProducerDestination, executor);
        PublishSubscribeTopicDestinationGenerator topic = new PublishSubscribeTopicDestinationGenerator(2);
        CompletableFuture<Destination> topicProducer = CompletableFuture.supplyAsync(topic::nextProducerDestination, executor);
        // Only one of the two subscribers is taken here, which must not release the topic
        // producer.
        topic.nextConsumerDestination();
        PublishSubscribeQueueDestinationGenerator queue = new PublishSubscribeQueueDestinationGenerator(1);
        CompletableFuture<Destination> queueProducer = CompletableFuture.supplyAsync(queue::nextProducerDestination, executor);
        PublishSubscribeQueueDestinationGeneratorClassic classicQueue = new PublishSubscribeQueueDestinationGeneratorClassic(1);
        CompletableFuture<Destination> classicQueueProducer = CompletableFuture.supplyAsync(classicQueue::nextProducerDestination, executor);
        // The producers get one second to return; a generator that did not block would have
        // finished by then.
        Thread.sleep(1000);
        // None may be done yet. The topic has one of its two subscribers, and the other generators
        // have had no consumer call.
        assertFalse(wildcardProducer.isDone() || classicWildcardProducer.isDone() || topicProducer.isDone()
                || queueProducer.isDone() || classicQueueProducer.isDone());

        // Taking the consumer destinations releases the waiting producers.
        String all = ((ActiveMQDestination) wildcard.nextConsumerDestination()).getName();
        String classicAll = classicWildcard.nextConsumerDestination().getPhysicalName();
        topic.nextConsumerDestination();
        queue.nextConsumerDestination();
        classicQueue.nextConsumerDestination();
        // The producer destination equals the consumer's wildcard name with # replaced by 0001;
        // the classic one does the same with >.
        assertEquals(all.replace("#", "0001"), ((ActiveMQDestination) wildcardProducer.get(2, TimeUnit.SECONDS)).getName());
        assertEquals(classicAll.replace(">", "0001"), ((ActiveMQQueue) classicWildcardProducer.get(2, TimeUnit.SECONDS)).getPhysicalName());
        // These only have to return within two seconds; a producer that is still blocked fails the
        // test with a TimeoutException.
        topicProducer.get(2, TimeUnit.SECONDS);
        queueProducer.get(2, TimeUnit.SECONDS);
        classicQueueProducer.get(2, TimeUnit.SECONDS);
        // Shutdown lets the idle pool threads end.
        executor.shutdown();
    }
}
