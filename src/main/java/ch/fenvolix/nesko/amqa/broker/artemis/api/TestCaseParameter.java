/*
 * Read-only settings for one broker test run: how many clients, producers, consumers and messages,
 * the pause between sends, whether sessions are transacted, the broker credentials and connection
 * profiles, and the generator strategies that create connections, sessions, destinations and
 * messages. Clients such as SimpleClient read these values and record sent and received counts in
 * the shared ClientStatistic returned here.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api;

import ch.fenvolix.nesko.amqa.broker.artemis.api.impl.ClientStatistic;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ClientGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ConnectionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.SessionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.TextMessageGenerator;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

public interface TestCaseParameter {
    public int getClientCount();

    public int getProducerCount();

    public int getProducerMsgSendCount();

    /**
     * Pause in milliseconds that SimpleClient sleeps after each sent message.
     */
    public int getProducerMsgSendSleepDuration();

    public int getConsumerCount();

    public boolean isSessionTransacted();

    public CredentialProfile getCredentialProfile();

    public ConnectionProfile[] getConnectionProfiles();

    public ClientGenerator getClientGenerator();

    public ConnectionGenerator getConnectionGenerator();

    public SessionGenerator getSessionGenerator();

    public DestinationGenerator getDestinationGenerator();

    public TextMessageGenerator getTextMessageGenerator();

    public ClientStatistic getClientStatistic();

    public JmxManager getJmxManager(BrokerRole brokerRole);

}
