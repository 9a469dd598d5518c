/*
 * Declares an asynchronous start and stop contract for consumers, and a factory that builds one
 * from a listener with a retry policy; Guice uses the batch factory by default.
 */
package bellavik.kafka.messages.consumer

import com.google.inject.ImplementedBy
import bellavik.kafka.messages.consumer.KafkaMessageConsumer.KafkaBatchConsumerImplFactory

import scala.concurrent.{ExecutionContext, Future}

trait MessageConsumer {
  def startConsumer()(implicit ec: ExecutionContext): Future[Unit]
  def stopConsumer()(implicit ec: ExecutionContext): Future[Unit]
}

@ImplementedBy(classOf[KafkaBatchConsumerImplFactory])
trait MessageConsumerFactory {
  def create[K, V](messageConsumerListener: MessageConsumerListener[K, V] with RetryPolicy): MessageConsumer
}
