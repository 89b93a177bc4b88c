/*
 * Integration tests for the publish-subscribe topic setup on the Artemis and the Classic client
 * stacks. They are built the same way as the queue tests but use topic destination generators. The
 * builder helpers set the consumer count and the generator from one subscriber count. Unlike the
 * queue listener, the listeners here expect each subscriber to receive every message, so the
 * expected consumed total is the produced total times the consumer count. Cleanup by address
 * prefix runs before the assertions, so a mismatch does not skip it.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PublishSubscribeTopicDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.testcase.SimpleTestCase;
import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PublishSubscribeTopicDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.testcase.SimpleTestCaseClassic;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class PublishSubscribeTopicTestIT extends AbstractTest {

    @Test
    void classicPublishSubscribeTopicTest01() {
        TestCaseParameterClassic testCaseParameter = createClassicDefaultBuilder(5)
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, PublishSubscribeTopicTestIT::verifyResultsListener);
    }

    @Test
    void classicPublishSubscribeTopicTest02() {
        // 10 subscribers with 2 clients, 1 producer and 5 messages: 10 messages produced and 10 ×
        // 10 = 100 consumed are expected.
        TestCaseParameterClassic testCaseParameter = createClassicDefaultBuilder(10)
                .setClientCount(2)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, PublishSubscribeTopicTestIT::verifyResultsListener);
    }

    @Test
    void publishSubscribeTopicTest01() {
        // Unlike the queue tests, the Artemis variants here set no client generator, and they send
        // with the same pause value as the Classic ones.
        TestCaseParameter testCaseParameter = createDefaultBuilder(5)
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .build();

        SimpleTestCase.run(testCaseParameter, PublishSubscribeTopicTestIT::verifyResultsListener);
    }

    @Test
    void publishSubscribeTopicTest02() {
        TestCaseParameter testCaseParameter = createDefaultBuilder(10)
                .setClientCount(2)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .build();

        SimpleTestCase.run(testCaseParameter, PublishSubscribeTopicTestIT::verifyResultsListener);
    }


    /**
     * Selected over the Classic overload by the listener type that SimpleTestCase.run takes as its
     * method reference target.
     */
    private static void verifyResultsListener(TestCaseParameter tp, List<Client> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        int totalProducedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();
        // The produced count is multiplied by the number of subscribers: test01 gives 1 × 1 × 5 =
        // 5 produced and 5 × 5 = 25 consumed.
        int totalConsumedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount() * tp.getConsumerCount();

        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProducedExpected, totalProducedCount);
        Assertions.assertEquals(totalConsumedExpected, totalConsumedCount);
    }

    /**
     * Same checks for the Classic stack; the base class overload for TestCaseParameterClassic
     * picks the master or the slave for the cleanup.
     */
    private static void verifyResultsListener(TestCaseParameterClassic tp, List<ClientClassic> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        int totalProducedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();
        int totalConsumedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount() * tp.getConsumerCount();

        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProducedExpected, totalProducedCount);
        Assertions.assertEquals(totalConsumedExpected, totalConsumedCount);
    }


    /**
     * Passing subscriberCount to both the consumer count and the topic generator keeps the number
     * of consumers equal to the number the generator is built for. The consumed-total formula
     * reads that consumer count.
     */
    protected SimpleTestCaseParameter.Builder createDefaultBuilder(int subscriberCount) {
        return super.createDefaultArtemisBuilder()
                .setConsumerCount(subscriberCount)
                .setDestinationGenerator(new PublishSubscribeTopicDestinationGenerator(subscriberCount));
    }

    /**
     * Classic counterpart using PublishSubscribeTopicDestinationGeneratorClassic; tests then set
     * only the client, producer, message and sleep values.
     */
    protected SimpleTestCaseParameterClassic.Builder createClassicDefaultBuilder(int subscriberCount) {
        return super.createDefaultClassicBuilder()
                .setConsumerCount(subscriberCount)
                .setDestinationGenerator(new PublishSubscribeTopicDestinationGeneratorClassic(subscriberCount));
    }

}
