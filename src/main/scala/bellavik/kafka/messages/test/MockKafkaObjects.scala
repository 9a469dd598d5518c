/*
 * Defines the versioned topic that the mock consumer and producer share, and a one-field message
 * with its JSON format.
 */
package bellavik.kafka.messages.test

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import play.api.libs.json.Json

object MockKafkaObjects {

  val mockTopic: VersionedTopic = VersionedTopic("mock-kafka", Some(1))

  case class MockKafkaMessage(message: String)
  object MockKafkaMessage {
    implicit val formats = Json.format[MockKafkaMessage]
  }

}
