/*
 * Base class for the broker integration tests. Its constructor fills in default system properties,
 * then builds one credential profile and two connection profiles, one per broker, in the MASTER
 * and SLAVE roles. Subclasses start from the Artemis or Classic builder it returns, which already
 * holds both profiles and the credentials, and then add their own counts. After a run, the
 * deleteAddresses overloads remove addresses by prefix through JMX, using the master when it is
 * alive and the slave otherwise.
 */
package ch.fenvolix.nesko.amqa.broker;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.SimpleTestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.impl.SimpleTestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;

public abstract class AbstractTest {

    private final ConnectionProfile brokerA;
    private final ConnectionProfile brokerB;
    private final CredentialProfile credentialProfile;

    /**
     * checkProperties must run first: every property read below would otherwise return null for an
     * unset key, and Integer.parseInt throws on null.
     */
    public AbstractTest() {
        checkProperties();
        // Both brokers share one JMS port and one JMX port; a non-numeric value makes the
        // constructor throw NumberFormatException.
        int jmsPort = Integer.parseInt(System.getProperty("broker-jms-port"));
        int jmxPort = Integer.parseInt(System.getProperty("broker-jmx-port"));
        this.brokerA = new ConnectionProfile(System.getProperty("broker-a-name"), System.getProperty("broker-a-host"), jmsPort, jmxPort, BrokerRole.MASTER);
        this.brokerB = new ConnectionProfile(System.getProperty("broker-b-name"), System.getProperty("broker-b-host"), jmsPort, jmxPort, BrokerRole.SLAVE);
        this.credentialProfile = new CredentialProfile(System.getProperty("broker-user"), System.getProperty("broker-pw"));
    }

    /**
     * Runs after every test and blocks the test thread for 5000 ms before the next test in the
     * class begins.
     */
    @AfterEach
    public void waitFiveSeconds() throws InterruptedException {
        Thread.sleep(5000);
    }

    protected SimpleTestCaseParameter.Builder createDefaultArtemisBuilder() {
        // A new array is built on each call, always with broker A first and broker B second.
        ConnectionProfile[] connectionProfiles = new ConnectionProfile[]{brokerA, brokerB};
        return SimpleTestCaseParameter.Builder.create(credentialProfile, connectionProfiles);
    }

    protected SimpleTestCaseParameterClassic.Builder createDefaultClassicBuilder() {
        ConnectionProfile[] connectionProfiles = new ConnectionProfile[]{brokerA, brokerB};
        return SimpleTestCaseParameterClassic.Builder.create(credentialProfile, connectionProfiles);
    }

    protected static void deleteAddresses(TestCaseParameter tp, String addressPrefix) {
        // The master is chosen only if a manager exists and reports alive; otherwise the slave
        // manager is used as returned.
        JmxManager master = tp.getJmxManager(BrokerRole.MASTER);
        if (master != null && master.isAlive()) {
            deleteAddresses(master, addressPrefix);
        } else {
            deleteAddresses(tp.getJmxManager(BrokerRole.SLAVE), addressPrefix);
        }
    }

    /**
     * Same master-then-slave choice as the Artemis overload, for the Classic parameter type.
     */
    protected static void deleteAddresses(TestCaseParameterClassic tp, String addressPrefix) {
        JmxManager master = tp.getJmxManager(BrokerRole.MASTER);
        if (master != null && master.isAlive()) {
            deleteAddresses(master, addressPrefix);
        } else {
            deleteAddresses(tp.getJmxManager(BrokerRole.SLAVE), addressPrefix);
        }
    }

    /**
     * Deletes every address whose name starts with the prefix. The true argument forces deletion
     * even when queues are still bound. The passed manager is closed at the end, also on failure.
     */
    protected static void deleteAddresses(JmxManager jmxManager, String addressPrefix) {
        try {
            // The names are read once. The filter keeps names that begin with the prefix, so
            // prefix "run1" matches "run1.q0" but not "q0.run1".
            String[] addresses = jmxManager.getActiveMQServerControl().getAddressNames();
            Arrays.stream(addresses)
                    .filter(a -> a.startsWith(addressPrefix))
                    .forEach(a -> Helper.runUnchecked(() -> jmxManager.getActiveMQServerControl().deleteAddress(a, true)));
        } finally {
            jmxManager.close();
        }
    }

    private void checkProperties() {
        if (System.getProperty("broker-user") == null) System.setProperty("broker-user", "admin");
        if (System.getProperty("broker-pw") == null) System.setProperty("broker-pw", "admin");
        if (System.getProperty("broker-a-name") == null) System.setProperty("broker-a-name", "amqa-node-master");
        if (System.getProperty("broker-b-name") == null) System.setProperty("broker-b-name", "amqa-node-slave");
        if (System.getProperty("broker-a-host") == null) System.setProperty("broker-a-host", "203.0.113.10");
        if (System.getProperty("broker-b-host") == null) System.setProperty("broker-b-host", "203.0.113.11");
        if (System.getProperty("broker-jms-port") == null) System.setProperty("broker-jms-port", "61616");
        if (System.getProperty("broker-jmx-port") == null) System.setProperty("broker-jmx-port", "1099");
    }

}
