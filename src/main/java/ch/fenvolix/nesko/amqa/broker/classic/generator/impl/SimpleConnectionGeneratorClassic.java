/*
 * Builds a new ActiveMQ connection factory on each call from the test case's connection profiles
 * and credential profile, and gives each factory its own client ID.
 */
package ch.fenvolix.nesko.amqa.broker.classic.generator.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.classic.generator.ConnectionGeneratorClassic;
import ch.fenvolix.nesko.amqa.broker.profile.ConnectionProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang3.RandomStringUtils;

public class SimpleConnectionGeneratorClassic implements ConnectionGeneratorClassic {

    /**
     * Counter shared across calls; it is atomic, so concurrent calls get distinct numbers.
     */
    private final AtomicInteger atomicInteger = new AtomicInteger();
    private final String id = RandomStringUtils.randomAlphanumeric(4);

    @Override
    public ActiveMQConnectionFactory next(TestCaseParameterClassic testCaseParameter) {
        String url = ConnectionProfile.buildClassicUrl(testCaseParameter.getConnectionProfiles());
        String user = testCaseParameter.getCredentialProfile().user();
        String password = testCaseParameter.getCredentialProfile().password();
        ActiveMQConnectionFactory activeMQConnectionFactory = new ActiveMQConnectionFactory(user, password, url);
        // The client ID joins the 4-character random generator id, the counter padded to four
        // digits and a random UUID, so the third call yields id-client-0003-uuid.
        activeMQConnectionFactory.setClientID(String.format("%s-client-%04d-%s", this.id, atomicInteger.incrementAndGet(), UUID.randomUUID()));
        return activeMQConnectionFactory;
    }

}
