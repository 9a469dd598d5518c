package bellavik.kafka.messages.example

import akka.actor.ActorSystem
import bellavik.kafka.messages.TestSupport
import bellavik.kafka.messages.modules.{KafkaEnabledModule, MockKafkaModule}
import bellavik.kafka.messages.test.MockKafkaObjects
import com.google.inject.{AbstractModule, Guice, Injector}

import scala.concurrent.ExecutionContext

/**
 * The host's part of a service in development, as a Play application would do it, with an
 * in-process Kafka broker and ZooKeeper standing in for the cluster. The mock consumer logs the
 * mock message about five seconds after the start. Runs until stopped.
 */
object MockKafkaExample {

  def start(): Injector = {
    TestSupport.settings(
      "application-title" -> "mock-kafka-example",
      "kafka-producer-properties" -> "conf/kafka_producer.properties",
      "kafka-consumer-properties" -> "conf/kafka_consumer.properties",
      "qualified-play-mode" -> "dev",
      "dev.kafka.producers.enabled" -> "true",
      "dev.kafka.listeners.enabled" -> "true",
      "akka.kafka.consumer.kafka-clients.auto.offset.reset" -> "earliest")
    TestSupport.startKafka(MockKafkaObjects.mockTopic.translated())
    Guice.createInjector(new HostModule, new KafkaEnabledModule, new MockKafkaModule)
  }

  def main(args: Array[String]): Unit = start()

  class HostModule extends AbstractModule {
    override def configure(): Unit = {
      val actorSystem = ActorSystem("mock-kafka-example")
      bind(classOf[ActorSystem]).toInstance(actorSystem)
      bind(classOf[ExecutionContext]).toInstance(actorSystem.dispatcher)
    }
  }
}
