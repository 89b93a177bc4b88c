/*
 * Holds the test settings in final fields, filled by its Builder. Each instance creates its own
 * ClientStatistic and hands itself to it, so every client built from the same parameters counts
 * into one shared statistic. JMX managers are created on the first request for a broker role and
 * then cached per connection profile. Builder.create supplies defaults that callers override
 * before build.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ClientGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ConnectionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.DestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.SessionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.TextMessageGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.PointToPointDestinationGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.SimpleClientGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.SimpleConnectionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.SimpleSessionGenerator;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.impl.SimpleTextMessageGenerator;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SimpleTestCaseParameter implements TestCaseParameter {

    private final CredentialProfile credentialProfile;
    /**
     * Stored and returned as given, without a copy, so later changes to the caller's array show
     * through in getJmxManager.
     */
    private final ConnectionProfile[] connectionProfiles;
    /**
     * Counts per client: each client runs producerCount producers that each send
     * producerMsgSendCount messages. A run therefore sends clientCount * producerCount *
     * producerMsgSendCount, e.g. 3 * 5 * 7 = 105.
     */
    private final int clientCount;
    private final int producerCount;
    private final int producerMsgSendCount;
    /**
     * Milliseconds a producer sleeps after each message.
     */
    private final int producerMsgSendSleepDuration;
    private final int consumerCount;
    /**
     * Passed to the session generator; SimpleClient commits after each send and receive only when
     * the resulting session is transacted.
     */
    private final boolean isSessionTransacted;
    /**
     * These generator instances are shared by every client and thread that reads them from this
     * object.
     */
    private final ClientGenerator clientGenerator;
    private final ConnectionGenerator connectionGenerator;
    private final SessionGenerator sessionGenerator;
    private final DestinationGenerator destinationGenerator;
    private final TextMessageGenerator textMessageGenerator;
    /**
     * One statistic per parameter object; getClientStatistic returns this same instance on each
     * call.
     */
    private final ClientStatistic clientStatistic;

    /**
     * Cache of JMX managers keyed by connection profile, filled lazily by getJmxManager.
     */
    private final Map<ConnectionProfile, JmxManager> jmxManagerHolder = new HashMap<>();

    public SimpleTestCaseParameter(
            CredentialProfile credentialProfile,
            ConnectionProfile[] connectionProfiles,
            int clientCount,
            int producerCount,
            int producerMsgSendCount,
            int producerMsgSendSleepDuration,
            int consumerCount,
            boolean isSessionTransacted,
            ClientGenerator clientGenerator,
            ConnectionGenerator connectionGenerator,
            SessionGenerator sessionGenerator,
            DestinationGenerator destinationGenerator,
            TextMessageGenerator textMessageGenerator) {

        this.credentialProfile = credentialProfile;
        this.connectionProfiles = connectionProfiles;
        this.clientCount = clientCount;
        this.producerCount = producerCount;
        this.producerMsgSendCount = producerMsgSendCount;
        this.producerMsgSendSleepDuration = producerMsgSendSleepDuration;
        this.consumerCount = consumerCount;
        this.isSessionTransacted = isSessionTransacted;
        this.clientGenerator = clientGenerator;
        this.connectionGenerator = connectionGenerator;
        this.sessionGenerator = sessionGenerator;
        this.destinationGenerator = destinationGenerator;
        this.textMessageGenerator = textMessageGenerator;

        // Created last, after all fields are set; ClientStatistic only stores the reference.
        this.clientStatistic = new ClientStatistic(this);
    }

    @Override
    public CredentialProfile getCredentialProfile() {
        return credentialProfile;
    }

    @Override
    public ConnectionProfile[] getConnectionProfiles() {
        return connectionProfiles;
    }

    @Override
    public int getClientCount() {
        return clientCount;
    }

    @Override
    public int getProducerCount() {
        return producerCount;
    }

    @Override
    public int getProducerMsgSendCount() {
        return producerMsgSendCount;
    }

    @Override
    public int getProducerMsgSendSleepDuration() {
        return producerMsgSendSleepDuration;
    }

    @Override
    public int getConsumerCount() {
        return consumerCount;
    }

    @Override
    public boolean isSessionTransacted() {
        return isSessionTransacted;
    }

    @Override
    public ClientGenerator getClientGenerator() {
        return clientGenerator;
    }

    @Override
    public ConnectionGenerator getConnectionGenerator() {
        return connectionGenerator;
    }

    @Override
    public SessionGenerator getSessionGenerator() {
        return sessionGenerator;
    }

    @Override
    public DestinationGenerator getDestinationGenerator() {
        return destinationGenerator;
    }

    @Override
    public TextMessageGenerator getTextMessageGenerator() {
        return textMessageGenerator;
    }

    @Override
    public ClientStatistic getClientStatistic() {
        return clientStatistic;
    }

    /**
     * Finds the first connection profile whose role equals brokerRole and throws a
     * RuntimeException when none matches. It then returns the cached manager for that profile, or
     * creates and caches one. A null brokerRole fails with NullPointerException, since equals is
     * called on it.
     */
    @Override
    public JmxManager getJmxManager(BrokerRole brokerRole) {

        // When several profiles share a role, only the first in array order is used.
        Optional<ConnectionProfile> optionalConnectionProfile = Arrays.stream(connectionProfiles).filter(connection -> brokerRole.equals(connection.role())).findFirst();
        if (!optionalConnectionProfile.isPresent()) {
            throw new RuntimeException(String.format("No connection found for role %s", brokerRole));
        }
        ConnectionProfile connectionProfile = optionalConnectionProfile.get();

        // A cache hit returns the manager made earlier for this profile, without creating a new
        // one.
        JmxManager jmxManager = jmxManagerHolder.get(connectionProfile);
        if(jmxManager != null){
            return jmxManager;
        }

        // If creating the manager throws, the catch returns the local variable, which still holds
        // null from the cache lookup. Nothing is cached, so the next call tries again.
        try {
            jmxManager = Helper.getUnchecked(() -> new JmxManager(this.getCredentialProfile(), connectionProfile));

            jmxManagerHolder.put(connectionProfile, jmxManager);

            return jmxManager;
        } catch (Exception ex) {
            //todo: reconnect on error?
            return jmxManager;
        }
    }

    /**
     * Fluent builder whose setters each return this for chaining. A Builder made with new instead
     * of create starts with zero counts, false, and null profiles and generators. build can be
     * called repeatedly; each result gets its own ClientStatistic but shares the generator
     * instances and profile array held here.
     */
    public static class Builder {

        private CredentialProfile credentialProfile;
        private ConnectionProfile[] connectionProfiles;
        private int clientCount;
        private int producerCount;
        private int producerMsgSendCount;
        private int producerMsgSendSleepDuration;
        private int consumerCount;
        private boolean isSessionTransacted;
        private ClientGenerator clientGenerator;
        private ConnectionGenerator connectionGenerator;
        private SessionGenerator sessionGenerator;
        private DestinationGenerator destinationGenerator;
        private TextMessageGenerator textMessageGenerator;

        public Builder setCredentialProfile(CredentialProfile credentialProfile) {
            this.credentialProfile = credentialProfile;
            return this;
        }

        public Builder setConnectionProfiles(ConnectionProfile[] connectionProfiles) {
            this.connectionProfiles = connectionProfiles;
            return this;
        }

        public Builder setClientCount(int clientCount) {
            this.clientCount = clientCount;
            return this;
        }

        public Builder setProducerCount(int producerCount) {
            this.producerCount = producerCount;
            return this;
        }

        public Builder setProducerMsgSendCount(int producerMsgSendCount) {
            this.producerMsgSendCount = producerMsgSendCount;
            return this;
        }

        public Builder setProducerMsgSendSleepDuration(int producerMsgSendSleepDuration) {
            this.producerMsgSendSleepDuration = producerMsgSendSleepDuration;
            return this;
        }

        public Builder setConsumerCount(int consumerCount) {
            this.consumerCount = consumerCount;
            return this;
        }

        public Builder setSessionTransacted(boolean isSessionTransacted) {
            this.isSessionTransacted = isSessionTransacted;
            return this;
        }

        public Builder setClientGenerator(ClientGenerator clientGenerator) {
            this.clientGenerator = clientGenerator;
            return this;
        }

        public Builder setConnectionGenerator(ConnectionGenerator connectionGenerator) {
            this.connectionGenerator = connectionGenerator;
            return this;
        }

        public Builder setSessionGenerator(SessionGenerator sessionGenerator) {
            this.sessionGenerator = sessionGenerator;
            return this;
        }

        public Builder setDestinationGenerator(DestinationGenerator destinationGenerator) {
            this.destinationGenerator = destinationGenerator;
            return this;
        }

        public Builder setTextMessageGenerator(TextMessageGenerator textMessageGenerator) {
            this.textMessageGenerator = textMessageGenerator;
            return this;
        }

        /**
         * Copies the current values into a new parameter object, so later setter calls on the
         * builder do not change objects already built.
         */
        public TestCaseParameter build() {
            return new SimpleTestCaseParameter(
                    credentialProfile, connectionProfiles, clientCount, producerCount, producerMsgSendCount, producerMsgSendSleepDuration, consumerCount, isSessionTransacted,
                    clientGenerator, connectionGenerator, sessionGenerator, destinationGenerator, textMessageGenerator);
        }

        /**
         * Defaults are one client, one producer sending one message with a 1 ms pause, one
         * consumer, and non-transacted sessions. Each simple generator is a fresh instance, and
         * destinations come from the point-to-point generator.
         */
        public static Builder create(CredentialProfile credentialProfile, ConnectionProfile[] connectionProfiles) {
            return new Builder()
                    .setCredentialProfile(credentialProfile)
                    .setConnectionProfiles(connectionProfiles)
                    .setClientCount(1)
                    .setProducerCount(1)
                    .setProducerMsgSendCount(1)
                    .setProducerMsgSendSleepDuration(1)
                    .setConsumerCount(1)
                    .setSessionTransacted(false)
                    .setClientGenerator(new SimpleClientGenerator())
                    .setConnectionGenerator(new SimpleConnectionGenerator())
                    .setSessionGenerator(new SimpleSessionGenerator())
                    .setDestinationGenerator(new PointToPointDestinationGenerator())
                    .setTextMessageGenerator(new SimpleTextMessageGenerator());
        }
    }
}
