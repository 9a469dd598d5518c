/*
 * Guice provider that chooses the consumer factory from the configuration: the plain config object
 * gives a single-message factory, and a batch config gives a batch factory that carries that
 * config.
 */
package bellavik.kafka.messages.consumer

import akka.actor.ActorSystem
import com.google.inject.Provider
import bellavik.kafka.messages.consumer.KafkaMessageConsumer._

import scala.concurrent.ExecutionContext

trait MessageConsumerFactoryProvider extends Provider[MessageConsumerFactory] {

  def actorSystem: ActorSystem

  def executionContext: ExecutionContext

  def consumerConfig: ConsumerConfig

  /**
   * Lazy, so each provider builds one factory and returns the same one on every later call.
   */
  override lazy val get = consumerConfig match {
    case KafkaConsumerConfig => new KafkaConsumerImplFactory(actorSystem, executionContext)
    case batchConfig: BatchConsumerConfig => new KafkaBatchConsumerImplFactory(actorSystem, executionContext, batchConfig)
  }
}
