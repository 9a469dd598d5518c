/*
 * Shared helpers for the tests. They start the embedded broker on fixed ports, set JVM system
 * properties before the configuration is loaded, fetch the producer that KafkaEnabledModule binds
 * through Guice, read committed offsets with an admin client, and poll conditions until a
 * deadline. RecordingListener queues every message it receives and reports success, so a test
 * reads deliveries in order with take.
 */
package bellavik.kafka.messages

import java.util.Properties
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.consumer._
import bellavik.kafka.messages.modules.KafkaEnabledModule
import bellavik.kafka.messages.producer.MessageProducer
import com.google.inject.{Guice, Key, TypeLiteral}
import net.manub.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.common.TopicPartition

import scala.concurrent.{ExecutionContext, Future}

object TestSupport {

  /** A real Kafka broker and ZooKeeper, in-process on the localhost ports of the bundled properties. */
  implicit val kafkaConfig: EmbeddedKafkaConfig = EmbeddedKafkaConfig(kafkaPort = 9092, zooKeeperPort = 2181)

  def startKafka(topics: String*): Unit = {
    EmbeddedKafka.start()
    topics.foreach(EmbeddedKafka.createCustomTopic(_))
  }

  /** Settings read once per JVM must be set before anything loads the configuration. */
  def settings(pairs: (String, String)*): Unit = pairs.foreach { case (key, value) => System.setProperty(key, value) }

  def boundProducer(): MessageProducer[String, String] =
    // A new injector is made on each call, so the binding follows whatever settings are in place
    // at that moment. The anonymous TypeLiteral subclass keeps the String, String type arguments
    // in the key.
    Guice.createInjector(new KafkaEnabledModule).getInstance(Key.get(new TypeLiteral[MessageProducer[String, String]] {}))

  /**
   * Lazy, so it only connects when committedOffset is first called, after the broker is up.
   */
  private lazy val adminClient = {
    val properties = new Properties()
    properties.put("bootstrap.servers", s"localhost:${kafkaConfig.kafkaPort}")
    AdminClient.create(properties)
  }

  def committedOffset(group: String, topic: VersionedTopic): Option[Long] =
    // Only partition 0 is read. Option turns a missing entry, for a group that has committed
    // nothing on that partition, into None. get blocks until the admin call finishes.
    Option(adminClient.listConsumerGroupOffsets(group).partitionsToOffsetAndMetadata().get()
      .get(new TopicPartition(topic.translated(), 0))).map(_.offset)

  def eventually(condition: => Boolean): Boolean = {
    val deadline = System.currentTimeMillis() + 30000
    // The condition is checked every 100 ms for up to 30 s. The final evaluation decides the
    // result, so a timeout returns false instead of throwing.
    while (!condition && System.currentTimeMillis() < deadline) Thread.sleep(100)
    condition
  }

  class RecordingListener(factory: MessageConsumerFactory, topic: VersionedTopic)
    extends AutoStartMessageConsumerListener(factory) with NoRetries {
    /**
     * The consumer's thread puts messages here and the test thread takes them, with no bound on
     * size.
     */
    val received = new LinkedBlockingQueue[Any]
    override val listenerConfig = MessageConsumerListenerConfig(topic, "recording", "recording-1")

    override def onMessageReceived(message: Any)(implicit ec: ExecutionContext): Future[Either[MessageProcessingFailed, MessageProcessingSuccessful]] = {
      received.put(message)
      // Every message succeeds, so its offset can be committed and NoRetries never comes into
      // play.
      Future.successful(Right(Completed))
    }

    override def onRetriesExhausted(): Unit = ()

    /**
     * Each element waits up to 30 s. On a timeout, poll gives null in the sequence instead of
     * failing.
     */
    def take(count: Int): Seq[Any] = Seq.fill(count)(received.poll(30, TimeUnit.SECONDS))
  }
}
