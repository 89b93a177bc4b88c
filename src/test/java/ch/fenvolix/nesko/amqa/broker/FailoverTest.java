/*
 * Failover scenarios, both disabled, that run FailoverTestCase with a listener. The listener
 * checks that total consumed equals total produced and that the slave broker is active at the end.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.testcase.FailoverTestCase;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

class FailoverTest extends AbstractTest {

    @Test
    @Disabled
    void failoverTest01() {
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(1)
                .setProducerCount(1)
                .setProducerMsgSendCount(67)
                .setProducerMsgSendSleepDuration(800)
                .setConsumerCount(1)
                .build();

        FailoverTestCase.run(testCaseParameter, FailoverTest::verifyResultsListener);
    }

    @Test
    @Disabled
    void failoverTest02() {
        // Expected here is 3 clients × 5 producers × 67 messages = 1005 produced. The 20 consumers
        // together must also receive 1005, not 1005 each.
        TestCaseParameter testCaseParameter = createDefaultArtemisBuilder()
                .setClientCount(3)
                .setProducerCount(5)
                .setProducerMsgSendCount(67)
                .setProducerMsgSendSleepDuration(800)
                .setConsumerCount(20)
                .build();

        FailoverTestCase.run(testCaseParameter, FailoverTest::verifyResultsListener);
    }


    private static void verifyResultsListener(TestCaseParameter tp, List<Client> clients) {
        int totalProducedCount = tp.getClientStatistic().getTotalProducedCount();
        int totalConsumedCount = tp.getClientStatistic().getTotalConsumedCount();
        int totalProcessedExpected = tp.getClientCount() * tp.getProducerCount() * tp.getProducerMsgSendCount();
        // The slave's manager is used directly rather than the base class's alive-check chooser,
        // so cleanup always goes through the slave.
        JmxManager jmxManager = tp.getJmxManager(BrokerRole.SLAVE);
        // Read before the cleanup, which closes the manager.
        boolean slaveActive = jmxManager.getActiveMQServerControl().isActive();

        // Cleanup runs before the assertions, so a failing assertion does not skip it.
        deleteAddresses(jmxManager, tp.getDestinationGenerator().getAddressPrefix());

        Assertions.assertEquals(totalProcessedExpected, totalProducedCount);
        Assertions.assertEquals(totalProcessedExpected, totalConsumedCount);
        Assertions.assertTrue(slaveActive);
    }

}
