/*
 * Runs one scenario in three steps: on the master's manager, and on two hand-built profile pairs.
 * At the end, an address created through the master must be gone after clean-up runs on a
 * parameter whose master cannot be reached.
 */
package ch.fenvolix.nesko.amqa.broker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;

import java.util.Arrays;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.junit.jupiter.api.Test;

/**
 * The JMX managers against the running pair: they answer again after being closed, and the
 * address clean-up goes to the slave when no master answers.
 */
class JmxManagerIT extends AbstractTest {

    @Test
    void closedManagerAnswersAgainAndCleanupFallsBackToSlave() throws Exception {
        TestCaseParameter pair = createDefaultArtemisBuilder().build();
        JmxManager master = pair.getJmxManager(BrokerRole.MASTER);
        master.close();
        // The close just before left the connector null, so this call connects again.
        assertTrue(master.getActiveMQServerControl().isActive());
        master.close();
        // isAlive also works after close, because it reconnects through getActiveMQServerControl.
        assertTrue(master.isAlive());

        // Here the live broker stands as the slave, behind a master where no broker listens.
        ConnectionProfile live = pair.getConnectionProfiles()[0];
        ConnectionProfile nowhere = new ConnectionProfile(live.name(), "127.0.0.3", live.jmsPort(), live.jmxPort(), BrokerRole.MASTER);
        ConnectionProfile unknown = new ConnectionProfile("no-such-broker", live.host(), live.jmsPort(), live.jmxPort(), BrokerRole.SLAVE);
        // The JMX connection reaches the live host, but the object name is built from
        // no-such-broker. The version probe therefore fails, and isAlive returns false.
        assertFalse(createDefaultArtemisBuilder().setConnectionProfiles(new ConnectionProfile[]{live, unknown}).build().getJmxManager(BrokerRole.SLAVE).isAlive());
        TestCaseParameter masterGone = createDefaultArtemisBuilder()
                .setConnectionProfiles(new ConnectionProfile[]{nowhere, new ConnectionProfile(live.name(), live.host(), live.jmsPort(), live.jmxPort(), BrokerRole.SLAVE)})
                .build();
        // A master profile with nothing listening yields no manager.
        assertNull(masterGone.getJmxManager(BrokerRole.MASTER));

        // nanoTime keeps the address unique across runs.
        String address = "JmxManagerIT." + System.nanoTime();
        master.getActiveMQServerControl().createAddress(address, RoutingType.ANYCAST.name());
        deleteAddresses(masterGone, "JmxManagerIT.");
        // Checked through the master's own manager, the address is gone, so the clean-up reached
        // the live broker through the slave profile.
        assertFalse(Arrays.asList(master.getActiveMQServerControl().getAddressNames()).contains(address));
        master.close();
    }
}
