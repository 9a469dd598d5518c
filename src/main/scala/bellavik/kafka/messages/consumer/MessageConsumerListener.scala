/*
 * Defines Kafka message listeners that handle one message at a time and report the outcome as a
 * typed success or failure, each listener carrying a retry policy through its self-type. The
 * auto-start base class keeps at most one consumer, built by the injected factory when onStart
 * runs and dropped once onStop's stop future completes. Both lifecycle calls are skipped, with a
 * warning and an already completed future, whenever KafkaEnabledModule reports listeners disabled.
 * Each retry-policy trait throws IllegalStateException from the member that does not apply to it.
 */
package bellavik.kafka.messages.consumer

import bellavik.kafka.messages.modules.KafkaEnabledModule
import org.slf4j.LoggerFactory

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
//##############################################################
//################ MessageConsumerListener #####################
//##############################################################

trait MessageConsumerListener[K, V] {
  // Any concrete listener must also mix in a RetryPolicy, so the policy's members are available on
  // the listener.
  self: RetryPolicy =>

  def listenerConfig: MessageConsumerListenerConfigBase[K, V]

  def streams: Int = 1

  @inline def consumerLogger = LoggerFactory.getLogger(getClass)

  /**
   * The message is untyped; Left means a failure outcome and Right means success.
   */
  def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]]
}

abstract class GenericAutoStartMessageConsumerListener[K, V](messageConsumerFactory: MessageConsumerFactory) extends MessageConsumerListener[K, V] with RetryPolicy {

  /**
   * This is None before the first start and again after a stop has finished.
   */
  private var messageConsumer: Option[MessageConsumer] = None

  val logger = LoggerFactory.getLogger(getClass)

  final def onStart()(implicit ec: ExecutionContext) = skipIfDisabled {
    logger.info(s"Starting AutoStartMessageConsumerListener for ${listenerConfig.versionedTopic.translated}")
    // A repeated onStart while a consumer exists starts nothing and returns a completed future.
    if (messageConsumer.isEmpty) {
      val newMessageConsumer = messageConsumerFactory.create(this)
      messageConsumer = Some(newMessageConsumer)
      newMessageConsumer.startConsumer
    }
    else {
      Future.successful(Unit)
    }
  }

  final def onStop()(implicit ec: ExecutionContext) = skipIfDisabled {
    messageConsumer
      .map(_.stopConsumer)
      .getOrElse(Future.successful(Unit))
      .map(_ => messageConsumer = None)
  }

  /**
   * The by-name action is evaluated only when listeners are enabled.
   */
  private def skipIfDisabled(action: => Future[Any]): Future[Any] = {
    if(KafkaEnabledModule.listenersEnabled) action
    else {
      KafkaEnabledModule.warnOnListenersDisabled()
      Future.successful(Unit)
    }
  }
}

/**
 * This variant fixes both key and value types to String.
 */
abstract class AutoStartMessageConsumerListener(messageConsumerFactory: MessageConsumerFactory)
  extends GenericAutoStartMessageConsumerListener[String, String](messageConsumerFactory)

sealed trait MessageProcessingSuccessful

case object Completed extends MessageProcessingSuccessful

sealed trait MessageProcessingFailed {
  def throwableOpt: Option[Throwable]
}

case object Overflow extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case object ServiceNotAvailable extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case object MessageNotRecognized extends MessageProcessingFailed {
  override def throwableOpt: Option[Throwable] = None
}

case class FailedToProcess(msg:String, throwableOpt: Option[Throwable]) extends MessageProcessingFailed {
  /**
   * The auxiliary constructor and the companion apply let FailedToProcess("text") be built with no
   * throwable.
   */
  def this(msg: String) = this(msg, None)
}

object FailedToProcess {
  def apply(msg: String):FailedToProcess = new FailedToProcess(msg)
}

//##############################################################
//#################### RetryPolicy #############################
//##############################################################
sealed trait RetryPolicy {

  def onRetriesExhausted(): Unit

  def errorThreshold = 0

  def retryAfter: FiniteDuration
}

/**
 * Asking this policy for a retry delay throws IllegalStateException.
 */
trait NoRetries extends RetryPolicy {

  override def retryAfter: FiniteDuration = throw new IllegalStateException
}

trait InfiniteRetries extends RetryPolicy {

  /**
   * This policy is never meant to run out of retries, so reaching exhaustion throws
   * IllegalStateException.
   */
  override def onRetriesExhausted(): Unit = throw new IllegalStateException
}

trait FixedRetryCount extends RetryPolicy {

  def retryCount: Int
}
