/*
 * In dev mode with both dev keys set to false, the bound producer is the mock producer. Its send
 * still completes and reports the translated topic. A listener also starts and stops without a
 * consumer.
 */
package bellavik.kafka.messages.modules

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.TestSupport._
import bellavik.kafka.messages.consumer.{MessageConsumer, MessageConsumerFactory, MessageConsumerListener, RetryPolicy}
import bellavik.kafka.messages.producer.MockKafkaProducerImpl
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object KafkaEnabledModuleDevTest {
  @BeforeClass def disabled(): Unit =
    settings("qualified-play-mode" -> "dev", "dev.kafka.producers.enabled" -> "false", "dev.kafka.listeners.enabled" -> "false")
}

class KafkaEnabledModuleDevTest {

  @Test def disabledProducerLogsAndCompletes(): Unit = {
    val producer = boundProducer()
    assertTrue(producer.isInstanceOf[MockKafkaProducerImpl[_, _]])
    // No broker is started in this class, yet send completes with v1.orders, the translated name
    // of orders version 1.
    assertEquals("v1.orders", Await.result(producer.send(VersionedTopic("orders", Some(1)), "key", "value"), 5.seconds).topic)
  }

  @Test def disabledListenersCreateNoConsumer(): Unit = {
    val factory = new MessageConsumerFactory {
      // This factory cannot make a consumer: create only throws. The listener is therefore started
      // and stopped here with no consumer and no broker behind it.
      override def create[K, V](listener: MessageConsumerListener[K, V] with RetryPolicy): MessageConsumer =
        throw new AssertionError("no consumer is created while listeners are disabled")
    }
    val listener = new RecordingListener(factory, VersionedTopic("orders", Some(1)))
    Await.result(listener.onStart(), 5.seconds)
    Await.result(listener.onStop(), 5.seconds)
  }
}
