package ch.fenvolix.nesko.amqa.broker.classic.testcase;

import ch.fenvolix.nesko.amqa.broker.classic.api.ClientClassic;
import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TestCaseClassic {

  /**
   * Builds getClientCount() clients with one generator call each.
   */
  static List<ClientClassic> createClients(final TestCaseParameterClassic testCaseParameter) {
    return IntStream.rangeClosed(1, testCaseParameter.getClientCount())
        .mapToObj(i -> testCaseParameter.getClientGenerator().next(testCaseParameter))
        .collect(Collectors.toList());
  }

  /**
   * Each thread is named after its client's connection client id. The threads are not started.
   */
  static List<Thread> mapToThreads(final List<ClientClassic> clients) {
    return clients.stream()
        .map(client -> new Thread(client, client.getConnectionClientId()))
        .collect(Collectors.toList());
  }

  public interface VerifyListener {

    void verifyResults(TestCaseParameterClassic testCaseParameter, List<ClientClassic> clients);
  }
}
