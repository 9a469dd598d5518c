package bellavik.kafka.messages

object KafkaObjects {

  /**
   * A topic and its optional version. Version 1 of orders is the Kafka topic v1.orders; with no
   * version it is orders.
   */
  case class VersionedTopic(topicName: String, versionOpt: Option[Int]) {
    def translated(): String = versionOpt.map(version => s"v$version.$topicName").getOrElse(topicName)
  }
}
