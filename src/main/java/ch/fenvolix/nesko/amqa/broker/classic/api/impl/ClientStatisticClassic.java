/*
 * Counts produced and consumed messages per JMS destination for one test run, shared by all
 * producer and consumer threads. Each map holds one AtomicInteger per destination, created lazily
 * on first use, and the totals sum over every destination seen so far.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

public class ClientStatisticClassic {

  private final TestCaseParameterClassic testCaseParameter;
  private final Map<Destination, AtomicInteger> producedCounter = new ConcurrentHashMap<>();
  private final Map<Destination, AtomicInteger> consumedCounter = new ConcurrentHashMap<>();

  public ClientStatisticClassic(final TestCaseParameterClassic testCaseParameter) {
    this.testCaseParameter = testCaseParameter;
  }

  public void incrementProduced(final Destination destination) {
    getCounter(producedCounter, destination).incrementAndGet();
  }

  public void incrementConsumed(final Destination destination) {
    getCounter(consumedCounter, destination).incrementAndGet();
  }

  public int getProducedCount(final Destination destination) {
    return getCounter(producedCounter, destination).get();
  }

  public int getTotalProducedCount() {
    return producedCounter.values().stream().mapToInt(AtomicInteger::get).sum();
  }

  public int getConsumedCount(final Destination destination) {
    return getCounter(consumedCounter, destination).get();
  }

  public int getTotalConsumedCount() {
    return consumedCounter.values().stream().mapToInt(AtomicInteger::get).sum();
  }

  public TestCaseParameterClassic getTestCaseParameter() {
    return testCaseParameter;
  }

  /**
   * Any access, a read included, creates a zero counter for an unseen destination, so
   * getProducedCount on a new destination returns 0 and registers it.
   */
  private AtomicInteger getCounter(
      final Map<Destination, AtomicInteger> map, final Destination destination) {
    if (!map.containsKey(destination)) {
      create(map, destination);
    }
    return map.get(destination);
  }

  /**
   * Synchronized and rechecked so that two threads which both miss in getCounter end up sharing
   * one counter, instead of the second put replacing a counter the first has already incremented.
   */
  private synchronized void create(
      final Map<Destination, AtomicInteger> map, final Destination destination) {
    if (!map.containsKey(destination)) {
      map.put(destination, new AtomicInteger());
    }
  }
}
