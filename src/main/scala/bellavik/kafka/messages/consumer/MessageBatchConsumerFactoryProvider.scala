/*
 * Guice-injected provider that hands its injected actor system and execution context to
 * MessageConsumerFactoryProvider and selects KafkaMessageConsumer's consumer configuration.
 */
package bellavik.kafka.messages.consumer

import akka.actor.ActorSystem
import com.google.inject.{Inject, Singleton}
import bellavik.kafka.messages.consumer.KafkaMessageConsumer.KafkaConsumerConfig

import scala.concurrent.ExecutionContext

@Singleton
class MessageBatchConsumerFactoryProvider @Inject()
(
 override val actorSystem: ActorSystem,
 override val executionContext: ExecutionContext
) extends MessageConsumerFactoryProvider {
  /**
   * Returns the KafkaConsumerConfig companion object itself, typed by its singleton type, rather
   * than a built configuration instance.
   */
  override def consumerConfig: KafkaConsumerConfig.type = KafkaMessageConsumer.KafkaConsumerConfig
}
