/*
 * Runs producers and consumers against one in-process broker that is started once for the class,
 * with each test on its own topic so that offsets from different tests never mix. send waits for
 * each record before writing the next one, so records land in order and are all written before a
 * listener starts. startListener gives each listener its own actor system and returns only after
 * onStart has finished. The tests check the translated topic name, offsets, in-order delivery with
 * commits, resuming from a committed offset, and batch sizes.
 */
package bellavik.kafka.messages

import akka.actor.ActorSystem
import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.TestSupport._
import bellavik.kafka.messages.consumer.KafkaMessageConsumer.{BatchConsumerConfig, KafkaBatchConsumerImplFactory}
import bellavik.kafka.messages.consumer.{MessageConsumerFactory, MessageProducerConfig, MessageSingleConsumerFactoryProvider}
import bellavik.kafka.messages.producer.{GenericKafkaProducer, KafkaProducerImpl}
import net.manub.embeddedkafka.EmbeddedKafka
import org.apache.kafka.common.serialization.{IntegerSerializer, StringSerializer}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

object KafkaRoundTripTest {
  /**
   * Topics are created under their translated names, since VersionedTopic("single", Some(1))
   * becomes v1.single.
   */
  @BeforeClass def start(): Unit = startKafka("v1.produced", "v1.single", "v1.batch")
  @AfterClass def stop(): Unit = EmbeddedKafka.stop()
}

class KafkaRoundTripTest {

  /**
   * Lazy, so the producer is only built on the first send; the first test builds its own producers
   * and never touches this one.
   */
  private lazy val producer = new KafkaProducerImpl

  private def send(topic: VersionedTopic, values: String*): Unit =
    // Every record has the empty key, and each send is awaited before the next, so a, b, c take
    // offsets 0, 1, 2.
    values.foreach(value => Await.result(producer.send(topic, "", value), 30.seconds))

  private def startListener(topic: VersionedTopic, factory: ActorSystem => MessageConsumerFactory): RecordingListener = {
    val actorSystem = ActorSystem()
    val listener = new RecordingListener(factory(actorSystem), topic)
    // onStart takes the listener's own dispatcher as its execution context, not the global one.
    Await.result(listener.onStart()(actorSystem.dispatcher), 30.seconds)
    listener
  }

  @Test def producersWriteToTheTranslatedTopic(): Unit = {
    val topic = VersionedTopic("produced", Some(1))
    val boundProducer = TestSupport.boundProducer()
    assertTrue(boundProducer.isInstanceOf[KafkaProducerImpl])
    assertEquals("v1.produced", Await.result(boundProducer.send(topic, "key", "value"), 30.seconds).topic)
    val genericProducer = new GenericKafkaProducer[String, Integer](
      MessageProducerConfig(Some(new StringSerializer), Some(new IntegerSerializer)))
    // Offset 1 because the bound producer's record above took offset 0 in the same topic.
    assertEquals(1L, Await.result(genericProducer.send(topic, "key", 2), 30.seconds).offset)
  }

  @Test def singleConsumerReceivesInOrderAndCommits(): Unit = {
    val topic = VersionedTopic("single", Some(1))
    val singleFactory = (actorSystem: ActorSystem) => new MessageSingleConsumerFactoryProvider(actorSystem, actorSystem.dispatcher).get
    send(topic, "a", "b", "c")
    val listener = startListener(topic, singleFactory)
    assertEquals(Seq("a", "b", "c"), listener.take(3))
    // Offset 3 is the next offset to read after a, b and c at 0 to 2. The commit may lag behind
    // delivery, so the check is polled.
    assertTrue(eventually(committedOffset("recording", topic).contains(3L)))
    Await.result(listener.onStop(), 30.seconds)

    send(topic, "d")
    // A new listener in the same group, recording, starts from the committed offset 3, so it
    // receives only d and not a, b, c again.
    assertEquals(Seq("d"), startListener(topic, singleFactory).take(1))
  }

  @Test def batchConsumerHandsOnBatchesOfAtMostBatchSize(): Unit = {
    val topic = VersionedTopic("batch", Some(1))
    val values = (1 to 5).map(_.toString)
    send(topic, values: _*)
    val listener = startListener(topic, actorSystem =>
      new KafkaBatchConsumerImplFactory(actorSystem, actorSystem.dispatcher, BatchConsumerConfig(2, 1.second)))
    var batches = Seq.empty[Seq[Any]]
    // For the batch consumer, each delivered message is one batch, so batches are collected until
    // all five values are in. With a batch size of 2, that could be 2, 2 and 1.
    while (batches.flatten.size < values.size) batches :+= listener.take(1).head.asInstanceOf[Seq[Any]]
    assertTrue(batches.forall(_.size <= 2))
    // Comparing the flattened batches with the sent values also checks that order holds across
    // batches.
    assertEquals(values, batches.flatten)
  }
}
