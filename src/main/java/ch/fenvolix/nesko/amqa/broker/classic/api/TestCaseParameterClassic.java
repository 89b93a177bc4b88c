/*
 * Read-only configuration and shared services for one classic test run: counts and timing for
 * clients, producers and consumers, the transaction mode, broker credentials and connection
 * profiles, and the generators for clients, connections, sessions, destinations and messages. It
 * also provides the shared statistic and JMX access per broker role.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api;

import ch.fenvolix.nesko.amqa.broker.classic.api.impl.ClientStatisticClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ClientGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ConnectionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.DestinationGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.SessionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.TextMessageGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;
import ch.fenvolix.nesko.amqa.broker.profile.CredentialProfile;

public interface TestCaseParameterClassic {

  int getClientCount();

  int getProducerCount();

  int getProducerMsgSendCount();

  /**
   * SimpleClientClassic passes this to Thread.sleep after every sent message, so it is in
   * milliseconds.
   */
  int getProducerMsgSendSleepDuration();

  int getConsumerCount();

  /**
   * When true, SimpleClientClassic commits after each send and after each received message.
   */
  boolean isSessionTransacted();

  CredentialProfile getCredentialProfile();

  ConnectionProfile[] getConnectionProfiles();

  ClientGeneratorClassic getClientGenerator();

  ConnectionGeneratorClassic getConnectionGenerator();

  SessionGeneratorClassic getSessionGenerator();

  DestinationGeneratorClassic getDestinationGenerator();

  TextMessageGeneratorClassic getTextMessageGenerator();

  ClientStatisticClassic getClientStatistic();

  JmxManager getJmxManager(BrokerRole role);
}
