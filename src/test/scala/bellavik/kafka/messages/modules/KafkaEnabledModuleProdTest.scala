/*
 * In prod mode with prod.kafka.producers.enabled set to false, the bound producer is the disabled
 * one. Every send fails, and the error names the setting.
 */
package bellavik.kafka.messages.modules

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.TestSupport._
import bellavik.kafka.messages.producer.DisabledKafkaProducerImpl
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

object KafkaEnabledModuleProdTest {
  @BeforeClass def disabled(): Unit = settings("qualified-play-mode" -> "prod", "prod.kafka.producers.enabled" -> "false")
}

class KafkaEnabledModuleProdTest {

  @Test def disabledProducerFailsEverySend(): Unit = {
    val producer = boundProducer()
    assertTrue(producer.isInstanceOf[DisabledKafkaProducerImpl[_, _]])
    // failed.get throws if the send succeeds, so success also fails this test.
    val failure = Try(Await.result(producer.send(VersionedTopic("orders", Some(1)), "key", "value"), 5.seconds)).failed.get
    assertTrue(failure.getMessage.contains("kafka.producers.enabled"))
  }
}
