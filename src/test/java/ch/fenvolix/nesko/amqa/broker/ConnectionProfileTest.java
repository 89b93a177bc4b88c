/*
 * The core URL is checked by letting the Artemis JMS connection factory parse it and reading its
 * settings back; the classic URL is checked as an exact string. The role lookup is tried through
 * both parameter builders with only the master profile present.
 */
package ch.fenvolix.nesko.amqa.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.util.Arrays;
import java.util.List;

import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;
import org.junit.jupiter.api.Test;

/**
 * How the profiles reach the brokers: the client URLs over the whole pair, and the JMX manager
 * looked up by role.
 */
class ConnectionProfileTest {

    /**
     * Two brokers with different hosts and JMS ports; the URLs must list them in this array order.
     */
    private static final ConnectionProfile[] PAIR = {
            new ConnectionProfile("a", "127.0.0.1", 61616, 1099, BrokerRole.MASTER),
            new ConnectionProfile("b", "127.0.0.2", 61617, 1099, BrokerRole.SLAVE)};

    @Test
    void clientUrlsNameBothBrokersAndFollowAFailover() {
        // Try-with-resources closes the factory after its parsed settings are read.
        try (ActiveMQJMSConnectionFactory factory = new ActiveMQJMSConnectionFactory(ConnectionProfile.buildUrl(PAIR))) {
            assertTrue(factory.isHA());
            assertEquals(-1, factory.getReconnectAttempts());
            // Each static connector carries the host and port parsed from one tcp entry, in URL
            // order.
            assertEquals(List.of("127.0.0.1:61616", "127.0.0.2:61617"), Arrays.stream(factory.getStaticConnectors())
                    .map(c -> c.getParams().get("host") + ":" + c.getParams().get("port")).toList());
        }
        assertEquals("failover:(tcp://127.0.0.1:61616,tcp://127.0.0.2:61617)", ConnectionProfile.buildClassicUrl(PAIR));
    }

    @Test
    void aRoleWithoutProfileHasNoJmxManager() {
        CredentialProfile credentials = new CredentialProfile("admin", "admin");
        ConnectionProfile[] masterOnly = {PAIR[0]};
        // Both builders must fail the same way when the role has no profile: a RuntimeException
        // with this exact message.
        assertEquals("No connection found for role SLAVE", assertThrows(RuntimeException.class,
                () -> SimpleTestCaseParameter.Builder.create(credentials, masterOnly).build().getJmxManager(BrokerRole.SLAVE)).getMessage());
        assertEquals("No connection found for role SLAVE", assertThrows(RuntimeException.class,
                () -> SimpleTestCaseParameterClassic.Builder.create(credentials, masterOnly).build().getJmxManager(BrokerRole.SLAVE)).getMessage());
    }
}
