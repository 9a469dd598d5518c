/*
 * With only the bare key kafka.producers.enabled set, binding the producer must fail with an error
 * that has "risky configuration" somewhere in its chain of causes.
 */
package bellavik.kafka.messages.modules

import bellavik.kafka.messages.TestSupport._
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object KafkaEnabledModuleBareKeyTest {
  @BeforeClass def bareKey(): Unit = settings("kafka.producers.enabled" -> "false")
}

class KafkaEnabledModuleBareKeyTest {

  @Test def bareKeyIsRefused(): Unit = {
    val failure = try { boundProducer(); None } catch { case error: Throwable => Some(error) }
    // If binding succeeds, the chain starts at null and is empty, so the assertion fails.
    val causes = Iterator.iterate(failure.orNull)(_.getCause).takeWhile(_ != null)
    assertTrue(causes.exists(cause => String.valueOf(cause.getMessage).contains("risky configuration")))
  }
}
