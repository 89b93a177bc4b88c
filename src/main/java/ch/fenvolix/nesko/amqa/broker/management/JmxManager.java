/*
 * Holds one JMX connection to a broker and builds Artemis server-control proxies on it. The
 * constructor connects at once, and close drops the connector; the next getActiveMQServerControl
 * call then connects again. isAlive probes with a version call and closes on any failure, so later
 * use starts a new connection.
 */
package ch.fenvolix.nesko.amqa.broker.management;

import ch.fenvolix.nesko.amqa.broker.helper.Helper;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServerInvocationHandler;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.artemis.api.core.management.ActiveMQServerControl;
import org.apache.activemq.artemis.api.core.management.ObjectNameBuilder;

/**
 * JMX connection to one broker. A closed manager connects again when it is used.
 */
public class JmxManager {

    private final CredentialProfile credentialProfile;
    private final ConnectionProfile connectionProfile;
    /**
     * Null while closed. connect sets it and close clears it, which is how
     * getActiveMQServerControl knows to reconnect.
     */
    private JMXConnector connector;

    public JmxManager(CredentialProfile credentialProfile, ConnectionProfile connectionProfile) throws IOException {
        this.credentialProfile = credentialProfile;
        this.connectionProfile = connectionProfile;
        connect();
    }

    public synchronized ActiveMQServerControl getActiveMQServerControl() {
        if (connector == null) {
            Helper.runUnchecked(this::connect);
        }
        // A new proxy is built on each call and addressed by the broker name in the profile. The
        // MBean is only reached when a method is invoked on the proxy, so a wrong name fails at
        // that call, not here.
        return Helper.getUnchecked(() -> MBeanServerInvocationHandler.newProxyInstance(
                connector.getMBeanServerConnection(),
                ObjectNameBuilder.create("org.apache.activemq.artemis", connectionProfile.name(), true).getActiveMQServerObjectName(),
                ActiveMQServerControl.class,
                false));
    }

    /**
     * True when the broker answers over JMX.
     */
    public boolean isAlive() {
        try {
            getActiveMQServerControl().getVersion();
            return true;
        } catch (Exception e) {
            // Closing makes the next use reconnect instead of reusing a broken connector.
            close();
            return false;
        }
    }

    public synchronized void close() {
        if (connector != null) {
            try {
                connector.close();
            } catch (IOException e) {
                // the connection is gone either way
            }
            // Cleared even when close failed, so a reconnect follows.
            connector = null;
        }
    }

    private synchronized void connect() throws IOException {
        JMXServiceURL url = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", connectionProfile.host(), connectionProfile.jmxPort()));
        String[] credentials = {credentialProfile.user(), credentialProfile.password()};
        connector = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, credentials));
    }
}
