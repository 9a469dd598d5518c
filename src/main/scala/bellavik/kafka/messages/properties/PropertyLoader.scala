/*
 * Builds Kafka client Properties by first loading a bundled classpath properties file and then
 * overlaying a custom file whose path comes from configuration, where a missing custom file is
 * only logged. ConsumerActorParams reads the consumer Properties once when built and exposes lazy
 * values taken from them and from its listener config.
 */
package bellavik.kafka.messages.properties

import java.io.FileInputStream
import java.util.Properties

import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.consumer.MessageConsumerListenerConfigBase
import org.slf4j.LoggerFactory
import util.Configurations

import scala.io.Source

object PropertyLoader {

  val logger = LoggerFactory.getLogger(this.getClass)

  def producer: Properties = {
    val property = new Properties()
    val bundled = Source.fromURL(getClass.getResource(s"/kafka_producer.properties"))
    try property.load(bundled.reader()) finally bundled.close()

    //Load custom properties if available at the specified location
    val customConfigLocation = Configurations.getConfig("kafka-producer-properties")
    // Properties.load replaces entries that already exist, so any key in the custom file overrides
    // the bundled value.
    try {
      val custom = new FileInputStream(customConfigLocation)
      try property.load(custom) finally custom.close()
    } catch {
      // Only a missing file is tolerated; other I/O errors propagate to the caller.
      case e: java.io.FileNotFoundException => {
        logger.info(s"Custom kafka producer config file does not exist at location: $customConfigLocation")
      }
    }
    property
  }

  def consumer: Properties = {
    val property = new Properties()
    val bundled = Source.fromURL(getClass.getResource(s"/kafka_consumer.properties"))
    try property.load(bundled.reader()) finally bundled.close()

    //Load custom properties if available at the specified location
    val customConfigLocation = Configurations.getConfig("kafka-consumer-properties")
    try {
      val custom = new FileInputStream(customConfigLocation)
      try property.load(custom) finally custom.close()
    } catch {
      case e: java.io.FileNotFoundException =>
        logger.info(s"Custom kafka consumer config file does not exist at location: $customConfigLocation")
    }

    property
  }
}

case class ConsumerActorParams[K,V](config : MessageConsumerListenerConfigBase[K,V]) {

  /**
   * Read eagerly, so each new instance reads both property files again.
   */
  private val consumerProperty: Properties = PropertyLoader.consumer

  lazy val consumerGroup = config.consumerGroup
  lazy val groupInstanceId = config.instanceId

  lazy val bootstrapServers = consumerProperty.getProperty("bootstrap.servers")
  lazy val zkConnect = consumerProperty.getProperty("zkConnect")

  /**
   * With a version of 2, topic "orders" and group "g1" this gives "v2.orders.g1"; with no version
   * it gives "v.orders.g1".
   */
  lazy val actorName = s"v${versionedTopic.versionOpt.getOrElse("") }." +
                       s"${versionedTopic.topicName}.${config.consumerGroup}"
  lazy val versionedTopic: VersionedTopic = config.versionedTopic
}
