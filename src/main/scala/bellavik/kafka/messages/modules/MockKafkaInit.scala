/*
 * Eager Guice singleton whose constructor starts a MockKafkaConsumer over the injected consumer
 * factory, then has the mock producer write its messages.
 */
package bellavik.kafka.messages
package modules

import scala.concurrent.ExecutionContext

import com.google.inject.{ Inject, Singleton }
import test.{ MockKafkaConsumer, MockKafkaProducer }

@Singleton
class MockKafkaInit @Inject() (
  val messageConsumerFactory: consumer.MessageConsumerFactory,
  implicit val executionContext: ExecutionContext,
  mockKafkaProducer: MockKafkaProducer
) {
  // Runs in the constructor, so these effects happen when Guice creates the instance.
  new MockKafkaConsumer(messageConsumerFactory).onStart()
  mockKafkaProducer.writeKafkaMessages()
}
