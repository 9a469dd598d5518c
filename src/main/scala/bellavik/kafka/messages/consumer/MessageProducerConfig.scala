/*
 * Holds optional key and value serializers for a producer; the String-typed default sets neither.
 */
package bellavik.kafka.messages.consumer

import org.apache.kafka.common.serialization.Serializer

object MessageProducerConfig {
  val default: MessageProducerConfig[String, String] = 
    MessageProducerConfig[String, String](None, None)
}

case class MessageProducerConfig[K,V](
  val keySerializer: Option[Serializer[K]],
  val valueSerializer: Option[Serializer[V]]
)
