/*
 * Drives a failover scenario against a master and slave broker pair. It first checks over JMX that
 * the master is active and the slave is a backup, then starts one thread per generated client.
 * After six seconds it forces the master to fail over, joins every client thread and passes the
 * clients to the verify listener.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.testcase;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;
import ch.fenvolix.nesko.amqa.broker.management.JmxManager;
import ch.fenvolix.nesko.amqa.broker.profile.BrokerRole;

import java.util.List;

import org.junit.jupiter.api.Assertions;

public final class FailoverTestCase extends TestCase {

  private FailoverTestCase() {}

  public static void run(
      final TestCaseParameter testCaseParameter, final VerifyListener verifyListener) {
    final JmxManager jmxManagerMaster = testCaseParameter.getJmxManager(BrokerRole.MASTER);
    final JmxManager jmxManagerSlave = testCaseParameter.getJmxManager(BrokerRole.SLAVE);
    Assertions.assertTrue(jmxManagerMaster.getActiveMQServerControl().isActive());
    Assertions.assertTrue(jmxManagerSlave.getActiveMQServerControl().isBackup());
    final List<Client> clients = createClients(testCaseParameter);
    final List<Thread> threads = mapToThreads(clients);
    threads.forEach(Thread::start);
    // The clients run for 6000 ms before the failover, so the failover lands while they are
    // mid-traffic.
    Helper.runUnchecked(() -> Thread.sleep(6000));
    Helper.runUnchecked(() -> jmxManagerMaster.getActiveMQServerControl().forceFailover());
    threads.forEach(t -> Helper.runUnchecked(t::join));
    verifyListener.verifyResults(testCaseParameter, clients);
  }
}
