/*
 * Defines the single operation for producing mock messages.
 */
package bellavik.kafka.messages.test

trait MockKafkaProducer {
  def writeKafkaMessages(): Unit
}
