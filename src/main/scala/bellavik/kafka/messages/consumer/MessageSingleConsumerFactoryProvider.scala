/*
 * Implements MessageConsumerFactoryProvider as a Guice singleton, filling its actor system and
 * execution context by injection.
 */
package bellavik.kafka.messages.consumer

import akka.actor.ActorSystem
import com.google.inject.{ Inject, Singleton }

import scala.concurrent.ExecutionContext

/**
 * Use [[KafkaMessageConsumer.KafkaConsumerConfig]] configuration when creating the consumers.
 */
@Singleton
class MessageSingleConsumerFactoryProvider @Inject()(
  override val actorSystem:     ActorSystem,
  override val executionContext: ExecutionContext
) extends MessageConsumerFactoryProvider {
  /**
   * The return type is the singleton type of that object, so KafkaConsumerConfig itself is the
   * only value this can return.
   */
  override def consumerConfig: KafkaMessageConsumer.KafkaConsumerConfig.type = KafkaMessageConsumer.KafkaConsumerConfig
}
