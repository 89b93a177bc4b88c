/*
 * Creates one Artemis JMS connection factory per call. The factory points at the URL built from
 * the test case's connection profiles, uses the user and password of its credential profile, and
 * gets its own client ID.
 */
package ch.fenvolix.nesko.amqa.broker.artemis.generator.impl;

import ch.fenvolix.nesko.amqa.broker.artemis.api.TestCaseParameter;
import ch.fenvolix.nesko.amqa.broker.artemis.generator.ConnectionGenerator;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.artemis.jms.client.ActiveMQJMSConnectionFactory;
import org.apache.commons.lang3.RandomStringUtils;

public class SimpleConnectionGenerator implements ConnectionGenerator {

    private final AtomicInteger atomicInteger = new AtomicInteger();
    private final String id = RandomStringUtils.randomAlphanumeric(4);

    @Override
    public ActiveMQJMSConnectionFactory next(TestCaseParameter testCaseParameter) {
        String url = ConnectionProfile.buildUrl(testCaseParameter.getConnectionProfiles());
        String user = testCaseParameter.getCredentialProfile().user();
        String password = testCaseParameter.getCredentialProfile().password();
        ActiveMQJMSConnectionFactory activeMQJMSConnectionFactory = new ActiveMQJMSConnectionFactory(url, user, password);
        // Example: on the second call from this instance the ID is <id>-client-0002-<random UUID>;
        // the counter numbers factories within one generator and the UUID keeps IDs apart across
        // generators.
        activeMQJMSConnectionFactory.setClientID(String.format("%s-client-%04d-%s", id, atomicInteger.incrementAndGet(), UUID.randomUUID()));
        return activeMQJMSConnectionFactory;
    }
}
