/*
 * Integration tests that run the publish-subscribe queue destination setup on both the Artemis and
 * the Classic client stacks. Each builder helper sets the consumer count and the destination
 * generator from the same subscriber count. Each test then sets client, producer and message
 * counts before SimpleTestCase or SimpleTestCaseClassic runs it. The listener reads the
 * statistics, deletes the addresses under the generator's prefix, and asserts that the produced
 * and consumed totals both equal clients × producers × messages.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.DelayedSimpleClientGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PublishSubscribeQueueDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.testcase.SimpleTestCase;
import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PublishSubscribeQueueDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.testcase.SimpleTestCaseClassic;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class PointToPointMultipleQueuesTestIT extends AbstractTest {

    @Test
    void classicPublishSubscribeQueueTest01() {
        // The Classic variant sends with no sleep between messages and sets no client generator.
        TestCaseParameterClassic testCaseParameter = createClassicDefaultBuilder(5)
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(0)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, PointToPointMultipleQueuesTestIT::verifyResultsListener);
    }

    @Test
    void publishSubscribeQueueTest01() {
        // The Artemis variants swap in DelayedSimpleClientGenerator as the client generator.
        TestCaseParameter testCaseParameter = createDefaultBuilder(5)
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .setClientGenerator(new DelayedSimpleClientGenerator())
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointMultipleQueuesTestIT::verifyResultsListener);
    }

    @Test
    void publishSubscribeQueueTest02() {
        // With 2 clients, 1 producer and 5 messages, 10 messages are expected to be produced and
        // 10 consumed in total, even though 10 consumers are attached.
        TestCaseParameter testCaseParameter = createDefaultBuilder(10)
                .setClientCount(2)
                .setProducerCount(1)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .setClientGenerator(new DelayedSimpleClientGenerator())
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointMultipleQueuesTestIT::verifyResultsListener);
    }


    /**
     * The method reference in each test selects this overload or the Classic one by the listener
     * parameter types that run expects.
     */
    private static void verifyResultsListener(TestCaseParameter tp, List<Client> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        // Consumption is expected to equal production, not to scale with the consumer count:
        // test01 expects 1 × 1 × 5 = 5 for both.
        int totalProducedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        // Deletion happens before the assertions, so a count mismatch does not skip it; the base
        // class picks the master or the slave for it.
        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProducedExpected, totalProducedCount);
        Assertions.assertEquals(totalProducedExpected, totalConsumedCount);
    }

    private static void verifyResultsListener(TestCaseParameterClassic tp, List<ClientClassic> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        int totalProducedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProducedExpected, totalProducedCount);
        Assertions.assertEquals(totalProducedExpected, totalConsumedCount);
    }


    /**
     * The consumer count and the generator get the same subscriberCount, which keeps them matched;
     * callers set only the other counts afterwards.
     */
    protected SimpleTestCaseParameter.Builder createDefaultBuilder(int subscriberCount) {
        return super.createDefaultArtemisBuilder()
                .setConsumerCount(subscriberCount)
                .setDestinationGenerator(new PublishSubscribeQueueDestinationGenerator(subscriberCount));
    }

    protected SimpleTestCaseParameterClassic.Builder createClassicDefaultBuilder(int subscriberCount) {
        return super.createDefaultClassicBuilder()
                .setConsumerCount(subscriberCount)
                .setDestinationGenerator(new PublishSubscribeQueueDestinationGeneratorClassic(subscriberCount));
    }

}
