/*
 * Actor that passes each incoming message to the listener and, depending on its retry policy,
 * sends failed messages back to itself after a delay. A synchronous throw, a failed future and an
 * application-level failure result all go to onFailure, which counts the failure, logs it and
 * decides whether to retry. Future results come back to the actor as messages, so the retry and
 * failure counters change only inside receive. On success the counters reset and the original
 * sender gets an acknowledgement.
 */
package bellavik.kafka.messages.consumer

import akka.actor.{Actor, ActorRef}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success, Try}

sealed trait MessageReceiverActor[K, V] extends Actor {
   //Concrete classes Must Implement this method
   //This method will be called to notify the sender once the message processing has been completed successfully
   protected def sendSuccessfulMessage(currentSender: ActorRef): Unit

   protected def messageConsumerListener: MessageConsumerListener[K, V] with RetryPolicy

   /**
    * None means no retry budget is set; for a fixed retry count it holds the retries left for the
    * message being retried.
    */
   private var retriesRemaining: Option[Int] = None
   /**
    * Failures since the last success; it feeds the log text and the choice between warn and error.
    */
   private var failureCount: Int = 0

   override def receive: Receive = {
     // A processing result comes back as this message, so the counts are only changed on the
     // actor's own thread.
     case HandleResult(handle) => handle()
     case m =>
       // Captured here because sender() is only valid while this message is handled, and the retry
       // and acknowledgement happen later.
       val currentSender = sender()

       def tellWithDelay(currentSender: ActorRef, msg: Any) = {
         context.system.scheduler.scheduleOnce(messageConsumerListener.retryAfter){
           // Resends with the original sender so the eventual acknowledgement still reaches it.
           self.tell(msg, currentSender)
         }
       }

       def forwardToSelf() = {
         retriesRemaining match {
           case None => tellWithDelay(currentSender, m)
           // The budget is used up, so it is cleared for the next message and this one is not
           // resent.
           case Some(0) =>
             retriesRemaining = None
             messageConsumerListener.onRetriesExhausted()
           case Some(n) =>
             retriesRemaining = Some(n - 1)
             tellWithDelay(currentSender, m)
         }
       }

       def onFailure(message: Any, reason: Throwable): Any = {
         failureCount = failureCount + 1

         val errorMessage =
           s"""
             |Application failed on kafka TOPIC: ${messageConsumerListener.listenerConfig.versionedTopic.translated}
             |while processing MESSAGE: $message
             |due to ERROR: ${reason.getMessage}
             |after RETRYING: $failureCount times.""".stripMargin

         // With errorThreshold 3, failures one to three are logged as warnings and the fourth
         // onward as errors.
         if (failureCount <= messageConsumerListener.errorThreshold) ConsumerLogger.failedMessagesLogger.warn(errorMessage, reason)
         else ConsumerLogger.failedMessagesLogger.error(errorMessage, reason)

         messageConsumerListener match {
           case _: NoRetries =>
             messageConsumerListener.onRetriesExhausted()

           case _: InfiniteRetries =>
             retriesRemaining = None
             forwardToSelf()

           case p: FixedRetryCount =>
             // The budget is set only on the first failure: with retryCount 2 the first failure
             // leaves 1 and resends, the second leaves 0 and resends, and the third hits Some(0)
             // and exhausts, so three attempts in all.
             retriesRemaining = retriesRemaining.orElse(Some(p.retryCount))
             forwardToSelf()

           case _ =>
         }
       }

       // Try catches a synchronous throw from the listener; failures inside the returned future
       // are handled in onComplete.
       Try {
         messageConsumerListener.consumerLogger.info(s"Consumer Received Message: $m")
         messageConsumerListener.onMessageReceived(m)
       } match {
         case Failure(f) => onFailure(m, f)
         case Success(future) => future onComplete { result => self ! HandleResult(() => result match {
           case Failure(f) => onFailure(m, f)
           case Success(Left(failure: MessageProcessingFailed)) =>
             onFailure(m, ApplicationLevelFailure(failure))
           case Success(Right(_: MessageProcessingSuccessful)) =>
             failureCount = 0
             retriesRemaining = None
             sendSuccessfulMessage(currentSender)
         })}
       }
   }

   private case class HandleResult(handle: () => Unit)

   private case class ApplicationLevelFailure(underlying: MessageProcessingFailed)
    extends Exception(
      s"Kafka message failed due to $underlying",
      underlying.throwableOpt.orNull)
}

class KafkaMessageReceiverActor[K, V](
  override protected val messageConsumerListener: MessageConsumerListener[K, V] with RetryPolicy
) extends MessageReceiverActor[K, V] {

  override protected def sendSuccessfulMessage(currentSender: ActorRef): Unit = {
    // The Unit reply acts as the acknowledgement that the message was processed.
    currentSender ! ()
  }
}
