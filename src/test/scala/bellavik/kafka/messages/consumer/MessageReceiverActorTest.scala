/*
 * Drives KafkaMessageReceiverActor directly, with no broker, through listeners that count their
 * calls and exhaustions. CountingListener's self-type means it can only be built with a retry
 * policy mixed in, and the tests mix in NoRetries, FixedRetryCount and InfiniteRetries. A message
 * sent with ask is expected to be answered with Unit once it is finished. Messages sent with tell
 * are checked only through the exhaustion counter.
 */
package bellavik.kafka.messages.consumer

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.{ActorSystem, Props}
import akka.pattern.ask
import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.TestSupport.eventually
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

class MessageReceiverActorTest {

  /**
   * JUnit makes a new instance for each test, so each test gets a fresh actor system, which is
   * terminated after it.
   */
  private val actorSystem = ActorSystem("retries")

  @After def shutdown(): Unit = actorSystem.terminate()

  /** Fails the calls that `failsOn` picks by their number, in the way `failure` gives. */
  abstract class CountingListener(failsOn: Int => Boolean, failure: => Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]])
    extends MessageConsumerListener[String, String] {
    // The self-type requires a RetryPolicy, matching the parameter type of receiverOf.
    self: RetryPolicy =>
    val calls = new AtomicInteger
    val exhausted = new AtomicInteger

    override def listenerConfig = MessageConsumerListenerConfig(VersionedTopic("retries", None), "retries", "retries-1")

    def retryAfter: FiniteDuration = 10.millis

    def onRetriesExhausted(): Unit = exhausted.incrementAndGet()

    override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] =
      // Calls are numbered from 1. failure is by-name, so it is evaluated anew on each failing
      // call; that lets a throw happen inside onMessageReceived rather than when the listener is
      // built.
      if (failsOn(calls.incrementAndGet())) failure else Future.successful(Right(Completed))
  }

  private def receiverOf(listener: MessageConsumerListener[String, String] with RetryPolicy) =
    actorSystem.actorOf(Props(new KafkaMessageReceiverActor[String, String](listener)))

  @Test def retryPoliciesRedeliverAsConfigured(): Unit = {
    // Here the failure is an exception thrown directly, not a failed Future. With NoRetries there
    // is one call and one exhaustion.
    val noRetries = new CountingListener(_ => true, throw new RuntimeException("thrown")) with NoRetries
    receiverOf(noRetries) ! "message"
    assertTrue(eventually(noRetries.exhausted.get == 1))
    assertEquals(1, noRetries.calls.get)

    // Every call fails except call 2. The first message fails on call 1 and succeeds on its retry,
    // call 2. The second message fails on calls 3, 4 and 5 (the first try plus two retries) and is
    // then exhausted, which gives five calls.
    val fixedRetryCount = new CountingListener(_ != 2, Future.failed(new RuntimeException("failed"))) with FixedRetryCount {
      override def retryCount: Int = 2
    }
    val fixedReceiver = receiverOf(fixedRetryCount)
    assertEquals((), Await.result(fixedReceiver.ask("succeeds on its retry")(5.seconds), 5.seconds))
    fixedReceiver ! "always fails"
    assertTrue(eventually(fixedRetryCount.exhausted.get == 1))
    assertEquals(5, fixedRetryCount.calls.get)

    // Calls 1 to 3 answer Left(ServiceNotAvailable) and call 4 succeeds, so the ask completes
    // after four calls.
    val infiniteRetries = new CountingListener(_ <= 3, Future.successful(Left(ServiceNotAvailable))) with InfiniteRetries
    assertEquals((), Await.result(receiverOf(infiniteRetries).ask("message")(5.seconds), 5.seconds))
    assertEquals(4, infiniteRetries.calls.get)
  }

  @Test def aFailureIsHandledBetweenMessagesNotDuringOne(): Unit = {
    val listener = new CountingListener(_ == 1, Future.failed(new RuntimeException("failed"))) with NoRetries {
      @volatile var exhaustedWhileBusy = false
      override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] = {
        val result = super.onMessageReceived(message)
        // Handling "slow" sleeps for 500 ms and then records whether the exhaustion for "fails"
        // has already happened. The test requires that it has not happened by then, yet has
        // happened by the time "slow" is answered.
        if (message == "slow") { Thread.sleep(500); exhaustedWhileBusy = exhausted.get == 1 }
        result
      }
    }
    val receiver = receiverOf(listener)
    receiver ! "fails"
    assertEquals((), Await.result(receiver.ask("slow")(5.seconds), 5.seconds))
    assertEquals(1, listener.exhausted.get)
    assertFalse(listener.exhaustedWhileBusy)
  }
}
