/*
 * Immutable holder of one classic test run's settings, built through the nested Builder.
 * Builder.create fills in defaults of one client, one producer, one message, one consumer and a
 * non-transacted session, along with the simple generators. The constructor creates the shared
 * ClientStatisticClassic from this object, so every client given these parameters counts into the
 * same statistic. getJmxManager picks the first connection profile with the requested role and
 * keeps one JmxManager per profile in a map, building it on first request.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ClientGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ConnectionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.SessionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.TextMessageGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.PointToPointDestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.SimpleClientGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.SimpleConnectionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.SimpleSessionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.impl.SimpleTextMessageGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SimpleTestCaseParameterClassic implements TestCaseParameterClassic {

  private final CredentialProfile credentialProfile;
  /**
   * The array is stored and returned as given, so changes the caller makes to it after
   * construction show up here.
   */
  private final ConnectionProfile[] connectionProfiles;
  private final int clientCount;
  private final int producerCount;
  private final int producerMsgSendCount;
  /**
   * Milliseconds each producer sleeps after each sent message.
   */
  private final int producerMsgSendSleepDuration;
  private final int consumerCount;
  private final boolean isSessionTransacted;
  private final ClientGeneratorClassic clientGenerator;
  private final ConnectionGeneratorClassic connectionGenerator;
  private final SessionGeneratorClassic sessionGenerator;
  private final DestinationGeneratorClassic destinationGenerator;
  private final TextMessageGeneratorClassic textMessageGenerator;
  /**
   * One statistic per parameter object, handed to every client through getClientStatistic.
   */
  private final ClientStatisticClassic clientStatisticClassic;
  /**
   * Filled lazily by getJmxManager; an entry is added only after a manager has been constructed.
   */
  private final Map<ConnectionProfile, JmxManager> jmxManagerHolder = new HashMap<>();

  public SimpleTestCaseParameterClassic(
      final CredentialProfile credentialProfile,
      final ConnectionProfile[] connectionProfiles,
      final int clientCount,
      final int producerCount,
      final int producerMsgSendCount,
      final int producerMsgSendSleepDuration,
      final int consumerCount,
      final boolean isSessionTransacted,
      final ClientGeneratorClassic clientGenerator,
      final ConnectionGeneratorClassic connectionGenerator,
      final SessionGeneratorClassic sessionGenerator,
      final DestinationGeneratorClassic destinationGenerator,
      final TextMessageGeneratorClassic textMessageGenerator) {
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
    // Created last, after every field is assigned, so the statistic receives a fully set parameter
    // object.
    this.clientStatisticClassic = new ClientStatisticClassic(this);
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
  public ClientGeneratorClassic getClientGenerator() {
    return clientGenerator;
  }

  @Override
  public ConnectionGeneratorClassic getConnectionGenerator() {
    return connectionGenerator;
  }

  @Override
  public SessionGeneratorClassic getSessionGenerator() {
    return sessionGenerator;
  }

  @Override
  public DestinationGeneratorClassic getDestinationGenerator() {
    return destinationGenerator;
  }

  @Override
  public TextMessageGeneratorClassic getTextMessageGenerator() {
    return textMessageGenerator;
  }

  @Override
  public ClientStatisticClassic getClientStatistic() {
    return clientStatisticClassic;
  }

  @Override
  public JmxManager getJmxManager(final BrokerRole role) {
    // Because of findFirst, when two profiles share a role only the first one in the array is ever
    // used.
    Optional<ConnectionProfile> optionalConnectionProfile =
        Arrays.stream(connectionProfiles).filter(connection -> role.equals(connection.role())).findFirst();
    // A role with no matching profile fails at once with a RuntimeException that names the role.
    if (!optionalConnectionProfile.isPresent()) {
      throw new RuntimeException(String.format("No connection found for role %s", role));
    }
    final ConnectionProfile connectionProfile = optionalConnectionProfile.get();
    // The lookup relies on ConnectionProfile equality: when the same profile is found on a later
    // call, the same JmxManager instance is returned, so callers share one instance per profile.
    JmxManager jmxManager = jmxManagerHolder.get(connectionProfile);
    if (jmxManager != null) {
      return jmxManager;
    }
    // If constructing the manager throws an Exception, nothing is cached and the catch returns
    // jmxManager, which is still null because the assignment never completed; a later call tries
    // to build it again.
    try {
      jmxManager =
          Helper.getUnchecked(() -> new JmxManager(getCredentialProfile(), connectionProfile));
      jmxManagerHolder.put(connectionProfile, jmxManager);
      return jmxManager;
    } catch (Exception e) {
      return jmxManager;
    }
  }

  /**
   * Mutable builder. Every field starts at the Java default (null, 0 or false) unless set, and
   * build() passes the values through without checks, so create gives the complete starting point.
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
    private ClientGeneratorClassic clientGenerator;
    private ConnectionGeneratorClassic connectionGenerator;
    private SessionGeneratorClassic sessionGenerator;
    private DestinationGeneratorClassic destinationGenerator;
    private TextMessageGeneratorClassic textMessageGenerator;

    /**
     * Each setter returns this so that calls chain, as create does.
     */
    public Builder setCredentialProfile(final CredentialProfile credentialProfile) {
      this.credentialProfile = credentialProfile;
      return this;
    }

    public Builder setConnectionProfiles(final ConnectionProfile[] connectionProfiles) {
      this.connectionProfiles = connectionProfiles;
      return this;
    }

    public Builder setClientCount(final int clientCount) {
      this.clientCount = clientCount;
      return this;
    }

    public Builder setProducerCount(final int producerCount) {
      this.producerCount = producerCount;
      return this;
    }

    public Builder setProducerMsgSendCount(final int producerMsgSendCount) {
      this.producerMsgSendCount = producerMsgSendCount;
      return this;
    }

    public Builder setProducerMsgSendSleepDuration(final int producerMsgSendSleepDuration) {
      this.producerMsgSendSleepDuration = producerMsgSendSleepDuration;
      return this;
    }

    public Builder setConsumerCount(final int consumerCount) {
      this.consumerCount = consumerCount;
      return this;
    }

    public Builder setSessionTransacted(final boolean sessionTransacted) {
      isSessionTransacted = sessionTransacted;
      return this;
    }

    public Builder setClientGenerator(final ClientGeneratorClassic clientGenerator) {
      this.clientGenerator = clientGenerator;
      return this;
    }

    public Builder setConnectionGenerator(final ConnectionGeneratorClassic connectionGenerator) {
      this.connectionGenerator = connectionGenerator;
      return this;
    }

    public Builder setSessionGenerator(final SessionGeneratorClassic sessionGenerator) {
      this.sessionGenerator = sessionGenerator;
      return this;
    }

    public Builder setDestinationGenerator(final DestinationGeneratorClassic destinationGenerator) {
      this.destinationGenerator = destinationGenerator;
      return this;
    }

    public Builder setTextMessageGenerator(final TextMessageGeneratorClassic textMessageGenerator) {
      this.textMessageGenerator = textMessageGenerator;
      return this;
    }

    /**
     * Each call makes a new parameter object with its own ClientStatisticClassic, so two builds
     * from one builder do not share counters, though they do share the generator instances held by
     * the builder.
     */
    public TestCaseParameterClassic build() {
      return new SimpleTestCaseParameterClassic(
          credentialProfile,
          connectionProfiles,
          clientCount,
          producerCount,
          producerMsgSendCount,
          producerMsgSendSleepDuration,
          consumerCount,
          isSessionTransacted,
          clientGenerator,
          connectionGenerator,
          sessionGenerator,
          destinationGenerator,
          textMessageGenerator);
    }

    /**
     * Starts from a minimal run: credentials and profiles as given, each count set to 1, a 1 ms
     * pause between sends and no transactions. It adds a new SimpleClientGeneratorClassic,
     * SimpleConnectionGeneratorClassic, SimpleSessionGeneratorClassic,
     * PointToPointDestinationGeneratorClassic and SimpleTextMessageGeneratorClassic. Any setter
     * called afterwards overrides a default.
     */
    public static Builder create(
        final CredentialProfile credentialProfile,
        final ConnectionProfile[] connectionProfiles) {
      return new Builder()
          .setCredentialProfile(credentialProfile)
          .setConnectionProfiles(connectionProfiles)
          .setClientCount(1)
          .setProducerCount(1)
          .setProducerMsgSendCount(1)
          .setProducerMsgSendSleepDuration(1)
          .setConsumerCount(1)
          .setSessionTransacted(false)
          .setClientGenerator(new SimpleClientGeneratorClassic())
          .setConnectionGenerator(new SimpleConnectionGeneratorClassic())
          .setSessionGenerator(new SimpleSessionGeneratorClassic())
          .setDestinationGenerator(new PointToPointDestinationGeneratorClassic())
          .setTextMessageGenerator(new SimpleTextMessageGeneratorClassic());
    }
  }
}
