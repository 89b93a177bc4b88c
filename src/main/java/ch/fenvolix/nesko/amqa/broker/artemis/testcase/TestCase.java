/*
 * Shared helpers for the test cases build the configured number of clients from the client
 * generator and wrap each one in a thread named after it; the listener interface receives the
 * clients once all threads have ended.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.testcase;

import ch.fenvolix.nesko.amqa.broker.artemis.api.Client;
import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TestCase {

  static List<Client> createClients(final TestCaseParameter testCaseParameter) {
    // rangeClosed(1, n) asks the generator n times, so a count of 0 yields an empty list.
    return IntStream.rangeClosed(1, testCaseParameter.getClientCount())
        .mapToObj(i -> testCaseParameter.getClientGenerator().next(testCaseParameter))
        .collect(Collectors.toList());
  }

  static List<Thread> mapToThreads(final List<Client> clients) {
    return clients.stream()
        .map(client -> new Thread(client, client.getConnectionClientId()))
        .collect(Collectors.toList());
  }

  public interface VerifyListener {

    void verifyResults(TestCaseParameter testCaseParameter, List<Client> clients);
  }
}
