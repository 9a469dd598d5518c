/*
 * Describes how a Kafka listener is set up: a trait holds the versioned topic, consumer group,
 * instance id and optional key and value deserializers. One case class fixes both deserializers to
 * a string one, and another takes them as parameters for any key and value types.
 */
package bellavik.kafka.messages.consumer

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import org.apache.kafka.common.serialization.{Deserializer, StringDeserializer}

object MessageConsumerListenerConfig {
  /**
   * One instance is shared by every string config, for keys and values alike.
   */
  private val stringDeserializer = new StringDeserializer
}

case class MessageConsumerListenerConfig(override val versionedTopic: VersionedTopic,
                                         override val consumerGroup: String,
                                         override val instanceId: String)
  extends MessageConsumerListenerConfigBase[String, String] {
  override val keyDeserializer: Option[Deserializer[String]] = Some(MessageConsumerListenerConfig.stringDeserializer)
  override val valueDeserializer: Option[Deserializer[String]] = Some(MessageConsumerListenerConfig.stringDeserializer)
}

case class GenericMessageConsumerListenerConfig[K, V](override val versionedTopic: VersionedTopic,
                                                      override val consumerGroup: String,
                                                      override val instanceId: String,
                                                      override val keyDeserializer: Option[Deserializer[K]],
                                                      override val valueDeserializer: Option[Deserializer[V]])
  extends MessageConsumerListenerConfigBase[K, V]


trait MessageConsumerListenerConfigBase[K, V]{
  val versionedTopic: VersionedTopic
  val consumerGroup: String
  val instanceId: String
  /**
   * Option lets a config leave a deserializer unset; the string config always sets both.
   */
  val keyDeserializer: Option[Deserializer[K]]
  val valueDeserializer: Option[Deserializer[V]]
}
