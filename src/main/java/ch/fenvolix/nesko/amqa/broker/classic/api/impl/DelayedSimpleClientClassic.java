/*
 * Same client as SimpleClientClassic, but waits a random 0 to 2 seconds before creating each
 * producer and consumer thread.
 */
package ch.fenvolix.nesko.amqa.broker.classic.api.impl;

import ch.fenvolix.nesko.amqa.broker.classic.api.TestCaseParameterClassic;
import ch.fenvolix.nesko.amqa.broker.helper.Helper;

import javax.jms.Connection;

public class DelayedSimpleClientClassic extends SimpleClientClassic {

  public DelayedSimpleClientClassic(final TestCaseParameterClassic testCaseParameter) {
    super(testCaseParameter);
  }

  @Override
  protected Thread createProducer(final int i, final Connection connection) {
    // The sleep runs in the thread calling run(), one creation after another and before any thread
    // starts, so 3 producers and 2 consumers can delay the start by up to 10 seconds.
    Helper.runUnchecked(() -> Thread.sleep((long) (Math.random() * 2_000)));
    return super.createProducer(i, connection);
  }

  @Override
  protected Thread createConsumer(final int i, final Connection connection) {
    Helper.runUnchecked(() -> Thread.sleep((long) (Math.random() * 2_000)));
    return super.createConsumer(i, connection);
  }
}
