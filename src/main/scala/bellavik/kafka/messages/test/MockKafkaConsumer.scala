/*
 * Listens on the mock topic and logs each message it receives. The consumer group is read from
 * configuration, and each instance gets a random suffix. A non-null message is logged and reported
 * as completed. A null message is logged as an error and reported as not recognized. The mixed-in
 * retry behaviour gets a five-second delay from retryAfter.
 */
package bellavik.kafka.messages.test

import java.util.concurrent.TimeUnit

import com.google.inject.Inject
import bellavik.kafka.messages.consumer.{AutoStartMessageConsumerListener, Completed, InfiniteRetries, MessageConsumerFactory, MessageConsumerListenerConfig, MessageNotRecognized, MessageProcessingFailed, MessageProcessingSuccessful}
import bellavik.kafka.messages.test.MockKafkaObjects.mockTopic
import util.Configurations

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Random

class MockKafkaConsumer @Inject()(val messageConsumerFactory: MessageConsumerFactory)
  extends AutoStartMessageConsumerListener(messageConsumerFactory) with InfiniteRetries {

  override def listenerConfig: MessageConsumerListenerConfig = {
    val consumerGroup: String = Configurations.getString(key = "application-title")
    // The random long is appended directly, so it may be negative. If the title were "svc", the
    // instance could be "svc-123". Each call builds a new name because listenerConfig is a def.
    val instance: String = consumerGroup + Random.nextLong()
    MessageConsumerListenerConfig(mockTopic, consumerGroup, instance)
  }

  override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] = {
    // Only a null message reaches the else branch.
    if (message != null) {
      logger.info(s"- Message received - Message ${message}")
      Future.successful(Right(Completed))
    } else {
      logger.error(s"- Empty message received - Message ${message}")
      Future.successful(Left(MessageNotRecognized))
    }
  }

  /**
   * The delay is fixed at five seconds and does not change with the number of attempts.
   */
  override def retryAfter: FiniteDuration = FiniteDuration(5, TimeUnit.SECONDS)
}
