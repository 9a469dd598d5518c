/*
 * Starts the mock example, which brings up the broker, the settings and the Guice modules. It then
 * waits up to 30 s for the group mock-kafka-example to commit offset 1 on the mock topic, the
 * offset after its one message.
 */
package bellavik.kafka.messages.modules

import bellavik.kafka.messages.TestSupport.{committedOffset, eventually}
import bellavik.kafka.messages.example.MockKafkaExample
import bellavik.kafka.messages.test.MockKafkaObjects.mockTopic
import org.junit.Assert._
import org.junit.Test

class MockKafkaModuleTest {

  @Test def mockMessageIsConsumedAndCommitted(): Unit = {
    MockKafkaExample.start()
    assertTrue(eventually(committedOffset("mock-kafka-example", mockTopic).contains(1L)))
  }
}
