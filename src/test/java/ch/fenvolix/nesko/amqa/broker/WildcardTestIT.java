/*
 * Integration tests that run the same producer and consumer scenario against both the Artemis
 * client API and the classic client API, with destinations from the wildcard generators. Each test
 * builds parameters from the inherited default builders, overridden here to use a wildcard
 * destination generator, and runs the case. The result goes to a verifyResultsListener overload,
 * which removes the created addresses and checks that every expected message was both produced and
 * consumed.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.WildcardDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.testcase.SimpleTestCase;
import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.WildcardDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.testcase.SimpleTestCaseClassic;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class WildcardTestIT extends AbstractTest {

    @Test
    void classicWildcardTest01() {
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(1)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, WildcardTestIT::verifyResultsListener);
    }

    @Test
    void classicWildcardTest02() {
        // Three clients, each with five producers sending seven messages, so 105 messages are
        // expected.
        TestCaseParameterClassic testCaseParameter = createDefaultClassicBuilder()
                .setClientCount(3)
                .setProducerCount(5)
                .setProducerMsgSendCount(7)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCaseClassic.run(testCaseParameter, WildcardTestIT::verifyResultsListener);
    }

    /**
     * JUnit's timeout is in seconds, so this test fails after 60 s, before a SimpleClient
     * consumer's own 2 minute idle cutoff would end it.
     */
    @Test
    @Timeout(60)
    void wildcardTest01() {
        // Smallest case: one client, one producer, one message, one consumer. A consumer name that
        // the broker does not take as a wildcard receives nothing, and the run never ends.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(1)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCase.run(testCaseParameter, WildcardTestIT::verifyResultsListener);
    }

    @Test
    void wildcardTest02() {
        // Same scale as classicWildcardTest02 on the Artemis client: 3 * 5 * 7 = 105 messages.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(3)
                .setProducerCount(5)
                .setProducerMsgSendCount(7)
                .setProducerMsgSendSleepDuration(100)
                .setConsumerCount(1)
                .build();

        SimpleTestCase.run(testCaseParameter, WildcardTestIT::verifyResultsListener);
    }

    /**
     * The expected total is clientCount * producerCount * producerMsgSendCount, e.g. 1 * 1 * 1 = 1
     * for the smallest case. Both the produced sum and the consumed sum must equal it.
     */
    private static void verifyResultsListener(TestCaseParameter tp, List<Client> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();

        int totalProcessedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        // Addresses under the generator's prefix are deleted before the assertions, so a failed
        // check does not leave addresses behind.
        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());
        Assertions.assertEquals(totalProcessedExpected, totalProducedCount);
        Assertions.assertEquals(totalProcessedExpected, totalConsumedCount);
    }

    /**
     * Same check for the classic client API; the overload is chosen by the parameter types that
     * the run method expects.
     */
    private static void verifyResultsListener(TestCaseParameterClassic tp, List<ClientClassic> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();

        int totalProcessedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();

        deleteAddresses(tp, tp.getDestinationGenerator().getAddressPrefix());
        Assertions.assertEquals(totalProcessedExpected, totalProducedCount);
        Assertions.assertEquals(totalProcessedExpected, totalConsumedCount);
    }

    /**
     * Swaps only the destination generator and keeps every other default.
     */
    @Override
    protected SimpleTestCaseParameter.Builder createDefaultArtemisBuilder() {
        return super.createDefaultArtemisBuilder()
                .setDestinationGenerator(new WildcardDestinationGenerator());
    }

    @Override
    protected SimpleTestCaseParameterClassic.Builder createDefaultClassicBuilder() {
        return super.createDefaultClassicBuilder()
                .setDestinationGenerator(new WildcardDestinationGeneratorClassic());
    }
}
