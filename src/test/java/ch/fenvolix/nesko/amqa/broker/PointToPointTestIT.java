/*
 * Runs point-to-point message scenarios against the two brokers set up by the base class, through
 * both the Artemis and the classic client API. Each test takes a builder preset with both
 * connection profiles and the shared credentials, sets counts and the per-send sleep, and passes
 * the built parameter to a runner along with a verification callback. The callback reads the
 * produced and consumed totals, removes the run's addresses over JMX, and only then asserts. The
 * compiler picks the matching verifyResultsListener overload from the parameter types each
 * runner's callback expects. The inherited five-second wait follows every test.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.DelayedSimpleClientGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.testcase.SimpleTestCase;
import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.DelayedSimpleClientGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.testcase.SimpleTestCaseClassic;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each scenario runs against both the Artemis and the classic client API, with identical counts
 * and the same verification rule.
 */
class PointToPointTestIT extends AbstractTest {

    @Test
    void classicPointToPointTest01() {
        // One client with one producer sending one message, so the callback expects 1 × 1 × 1 = 1
        // produced and 1 consumed.
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(1)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        // The classic runner receives the overload typed for TestCaseParameterClassic and
        // ClientClassic.
        SimpleTestCaseClassic.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    void classicPointToPointTest02() {
        // This expects 5 × 5 × 20 = 500 messages produced and the same 500 consumed.
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(5)
                .setProducerCount(5)
                .setProducerMsgSendCount(20)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    void pointToPointTest01() {
        // Same counts as classicPointToPointTest01, so both APIs are checked against an
        // expectation of exactly one message.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(1)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    void pointToPointTest02() {
        // Mirrors classicPointToPointTest02 on the Artemis API, so the expectation is 500 messages
        // here as well.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(5)
                .setProducerCount(5)
                .setProducerMsgSendCount(20)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    void pointToPointTest03() {
        // This expects 50 × 5 × 100 = 25,000 messages. At 500 per producer sleep over 100 sends,
        // it is the longest-running case in this class.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(50)
                .setProducerCount(5)
                .setProducerMsgSendCount(100)
                .setProducerMsgSendSleepDuration(500)
                .setConsumerCount(5)
                .setClientGenerator(new DelayedSimpleClientGenerator())
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    /**
     * The expectation is 3 × 2 × 5 = 30 messages. If the whole test, including the runner and
     * verification, exceeds 60 seconds, JUnit fails it.
     */
    @Test
    @Timeout(60)
    void transactedPointToPointTest01() {
        // Every send and every receive is committed on its own. Several clients' consumers share
        // the queues, so a received message that is not committed would be counted again.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(3)
                .setProducerCount(2)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .setConsumerCount(3)
                .setSessionTransacted(true)
                .build();

        SimpleTestCase.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    @Timeout(60)
    void classicTransactedPointToPointTest01() {
        // Classic counterpart of the transacted Artemis test, with the same counts, so 30 messages
        // are expected and the same 60-second limit applies.
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(3)
                .setProducerCount(2)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .setConsumerCount(3)
                .setSessionTransacted(true)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }

    @Test
    void classicDelayedPointToPointTest01() {
        // Producers and consumers start after a random delay each.
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(3)
                .setProducerCount(2)
                .setProducerMsgSendCount(5)
                .setProducerMsgSendSleepDuration(20)
                .setConsumerCount(2)
                .setClientGenerator(new DelayedSimpleClientGeneratorClassic())
                .build();

        // The delays change only when clients start, not the counts, so verification still expects
        // 3 × 2 × 5 = 30 messages.
        SimpleTestCaseClassic.run(testCaseParameter, PointToPointTestIT::verifyResultsListener);
    }


    /**
     * In point-to-point each message is consumed once, so the consumed expectation equals the
     * produced one regardless of consumer count.
     */
    private static void verifyResultsListener(TestCaseParameter tp, List<Client> clients) {
        // These totals come from statistics aggregated over all clients of the run, not from the
        // clients list passed in.
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        // The product is plain int arithmetic. For the transacted case it traces as 3 clients × 2
        // producers × 5 sends = 30.
        int totalProcessedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        // Cleanup runs before the assertions, so addresses are removed even when an assertion
        // fails.
        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        // The expected value comes first, so a failure message reports the computed product as
        // expected and the counted total as actual.
        Assertions.assertEquals(totalProcessedExpected, totalProducedCount);
        Assertions.assertEquals(totalProcessedExpected, totalConsumedCount);
    }

    /**
     * Classic counterpart with the same rule: consumed equals clients × producers × sends.
     */
    private static void verifyResultsListener(TestCaseParameterClassic tp, List<ClientClassic> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        int totalProcessedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        // This overload sends cleanup to the master's JMX manager when it is present and alive,
        // otherwise to the slave's, and closes whichever one it used.
        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProcessedExpected, totalProducedCount);
        // Both assertions compare against the same product. A run that loses or duplicates
        // messages on the consumer side fails here even when every send succeeded.
        Assertions.assertEquals(totalProcessedExpected, totalConsumedCount);
    }

}
