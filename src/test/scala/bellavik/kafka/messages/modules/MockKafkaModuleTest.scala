package bellavik.kafka.messages.modules

import java.util.Properties

import bellavik.kafka.messages.TestSupport.eventually
import bellavik.kafka.messages.example.MockKafkaExample
import bellavik.kafka.messages.test.MockKafkaObjects.mockTopic
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.common.TopicPartition
import org.junit.Assert._
import org.junit.Test

class MockKafkaModuleTest {

  @Test def mockMessageIsConsumedAndCommitted(): Unit = {
    MockKafkaExample.start()
    val properties = new Properties()
    properties.put("bootstrap.servers", "localhost:9092")
    val adminClient = AdminClient.create(properties)
    val partition = new TopicPartition(mockTopic.translated(), 0)
    def committedOffset = Option(adminClient.listConsumerGroupOffsets("mock-kafka-example")
      .partitionsToOffsetAndMetadata().get().get(partition)).map(_.offset)
    assertTrue(eventually(committedOffset.contains(1L)))
  }
}
