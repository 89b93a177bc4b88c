/*
 * Thread-safe counters of messages produced and consumed, kept per destination in two maps that
 * producer and consumer threads update at the same time. Counters are created on first use, so
 * reading the count of an unseen destination adds a zero entry. Totals sum all entries of one map
 * and are 0 while it is empty.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.api.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Destination;

public class ClientStatistic {

    private final TestCaseParameter testCaseParameter;

    private final Map<Destination, AtomicInteger> producedCounter = new ConcurrentHashMap<>();
    private final Map<Destination, AtomicInteger> consumedCounter = new ConcurrentHashMap<>();


    public ClientStatistic(TestCaseParameter testCaseParameter) {
        this.testCaseParameter = testCaseParameter;
    }

    public void incrementProduced(Destination destination){
        getCounter(producedCounter, destination).incrementAndGet();
    }

    public void incrementConsumed(Destination destination){
        getCounter(consumedCounter, destination).incrementAndGet();
    }

    public int getProducedCount(Destination destination) {
        return getCounter(producedCounter, destination).get();
    }

    public int getTotalProducedCount() {
        return producedCounter.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    public int getConsumedCount(Destination destination) {
       return getCounter(consumedCounter, destination).get();
    }

    public int getTotalConsumedCount() {
        return consumedCounter.values().stream().mapToInt(AtomicInteger::get).sum();
    }

    public TestCaseParameter getTestCaseParameter() {
        return testCaseParameter;
    }

    /**
     * The fast path reads without locking, and only a missing key takes the lock in create. A null
     * destination fails here, because ConcurrentHashMap rejects null keys.
     */
    private AtomicInteger getCounter(Map<Destination, AtomicInteger> map, Destination destination) {
        if (!map.containsKey(destination)) {
            create(map, destination);
        }
        return map.get(destination);
    }

    /**
     * The synchronized recheck stops two threads that both missed the key from each putting a
     * counter, which would drop increments made on the replaced one. Both maps share this one
     * lock.
     */
    private synchronized void create(Map<Destination, AtomicInteger> map, Destination destination) {
        if (!map.containsKey(destination)) {
            map.put(destination, new AtomicInteger());
        }
    }
}
