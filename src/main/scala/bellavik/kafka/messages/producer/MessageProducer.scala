package bellavik.kafka.messages.producer

import com.google.inject.Singleton
import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.consumer.MessageProducerConfig
import bellavik.kafka.messages.modules.KafkaEnabledModule
import bellavik.kafka.messages.properties.PropertyLoader
import org.apache.kafka.clients.producer.internals.{FutureRecordMetadata, ProduceRequestResult}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.TopicPartition
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future, blocking}

/**
  * This trait (concept) can produce messages into Kafka queues.
  *
  * @tparam K Key type of the message to be sent.
  * @tparam V Value type of the message to be sent.
  */
trait MessageProducer[K, V] {

  /**
    * This method helps in publishing the set of messages to a version of the topic.
    *
    * @param topic VersionedTopic object where the messages will be published.
    * @param key Partition key for the message.
    * @param value Message value
    *
    * @return A future which denotes the result of the operation.
    */
  def send(topic: VersionedTopic, key: K, value: V)(implicit executionContext: ExecutionContext): Future[RecordMetadata]
}


/**
  * This class implements MessageProducer trait and writes messages to Kafka Queues.
  *
  * @param messageProducerConfig An object containing the key and value serializers used by Kafka.
  * @tparam K Key type of the message to be sent.
  * @tparam V Value type of the message to be sent.
  */
abstract class AbstractKafkaProducer[K, V](messageProducerConfig: MessageProducerConfig[K, V])
  extends MessageProducer[K, V] {

  /**
   * Built when the instance is constructed, so each instance owns one KafkaProducer and its
   * connections. A missing serializer is passed as null, which makes Kafka use the serializer
   * class named in the loaded properties.
   */
  private[messages] val producer = new KafkaProducer[K, V](
    PropertyLoader.producer,
    messageProducerConfig.keySerializer.orNull,
    messageProducerConfig.valueSerializer.orNull)

  /**
    * @inheritdoc
    */
  override final def send(topic: VersionedTopic, key: K, value: V)(implicit ec: ExecutionContext)
  : Future[RecordMetadata] = {
    // get() waits for the broker acknowledgement, so the call is wrapped in blocking to let the
    // execution context add threads. A failed send shows up as a failed Future, not a thrown
    // exception.
    Future {
      blocking {
        producer.send(new ProducerRecord[K, V](topic.translated(), key, value)).get()
      }
    }
  }
}

/**
 * Uses MessageProducerConfig.default for String keys and values.
 */
class KafkaProducerImpl extends AbstractKafkaProducer[String, String](MessageProducerConfig.default)

class GenericKafkaProducer[K, V](messageProducerConfig: MessageProducerConfig[K, V])
  extends AbstractKafkaProducer[K, V](messageProducerConfig)

/**
  * A default implementation of MessageProducer which throws exceptions when its methods are called.
  * This is used when the kafka producers are disabled.
  */
@Singleton
private[messages] class DisabledKafkaProducerImpl[K, V] extends MessageProducer[K, V] {
  /**
    * An implementation of the send method which throws an exception when the Kafka Producers have been disabled.
    *
    * @inheritdoc
    */
  override def send(topic: VersionedTopic, key: K, value: V)
                   (implicit ec: ExecutionContext)
  : Future[RecordMetadata] = {
    // Thrown inside the Future so callers get a failed Future rather than an exception from send
    // itself. The message includes the key and value.
    Future {
      throw new Exception(s"[SEVERE] Kafka producers have been disabled by setting " +
        s"${KafkaEnabledModule.producersEnabledConfigKey}. " +
        s"Message | Key: $key | Value: $value")
    }
  }
}

/**
  * An implementation of MessageProducer which only logs the messages instead of sending them.
  * This is used when the kafka producers are disabled.
  */
@Singleton
private[messages] class MockKafkaProducerImpl[K, V] extends MessageProducer[K, V] {
  val logger = LoggerFactory.getLogger(this.getClass)
  /**
    * An implementation of the send method which logs the message when the Kafka Producers have been disabled.
    *
    * @inheritdoc
    */
  override def send(topic: VersionedTopic, key: K, value: V)
                   (implicit ec: ExecutionContext)
  : Future[RecordMetadata] = {
    // Key and value are written to the info log in full.
    logger.info(s"Kafka producers have been disabled by setting " +
      s"${KafkaEnabledModule.producersEnabledConfigKey}. " +
      s"Message | Key: $key | Value: $value")
    val topicPartition = new TopicPartition(topic.translated(), -1)
    val produceRequestResult = new ProduceRequestResult(topicPartition)
    produceRequestResult.set(-1L, -1L, null)
    produceRequestResult.done()
    Future {
      blocking {
        new FutureRecordMetadata(produceRequestResult, -1, -1, -1L, -1, -1).get()
      }
    }
  }
}
