/*
 * Each call to writeKafkaMessages schedules one JSON mock message, which is sent to the mock topic
 * five seconds later. The call returns as soon as the send is scheduled. The send then runs on the
 * single scheduler thread that this singleton owns.
 */
package bellavik.kafka.messages.test

import java.util.concurrent.{ScheduledThreadPoolExecutor, TimeUnit}

import com.google.inject.{Inject, Singleton}
import bellavik.kafka.messages.producer.MessageProducer
import bellavik.kafka.messages.test.MockKafkaObjects.mockTopic
import org.slf4j.{Logger, LoggerFactory}
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext
import scala.util.Random

@Singleton
class MockKafkaProducerImpl @Inject()()
                              (implicit val executionContext: ExecutionContext,
                               val messageProducer: MessageProducer[String, String]) extends MockKafkaProducer {

  val logger: Logger = LoggerFactory.getLogger(getClass)
  /**
   * With one thread, sends scheduled by repeated calls run one after another.
   */
  val executor = new ScheduledThreadPoolExecutor(1)

  override def writeKafkaMessages(): Unit = {
    logger.warn(s"[start] writeKafkaMessages")

    executor.schedule(new Runnable {
      override def run(): Unit = {
        // The payload looks like {"message":"Sending message 42"}.
        val message: String = Json.stringify(Json.toJson(MockKafkaObjects.MockKafkaMessage(s"Sending message ${Random.nextLong()}")))
        // The key is empty, and the result of send is not used.
        messageProducer.send(topic = mockTopic, key = "", value = message)
      }
    }, 5, TimeUnit.SECONDS)
  }
}
