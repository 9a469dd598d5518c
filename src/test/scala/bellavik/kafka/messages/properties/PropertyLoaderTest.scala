/*
 * Writes a temporary producer file that holds only bootstrap.servers and names it in a system
 * property before the configuration is loaded. The test expects that value to win while bundled
 * keys such as value.serializer remain. The consumer keeps its bundled properties when the custom
 * file it names does not exist.
 */
package bellavik.kafka.messages.properties

import java.io.File
import java.nio.file.Files

import bellavik.kafka.messages.TestSupport.settings
import org.apache.kafka.common.serialization.StringSerializer
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object PropertyLoaderTest {
  @BeforeClass def customProducerFile(): Unit = {
    val file = File.createTempFile("custom_kafka_producer", ".properties")
    // The file is deleted only when the JVM exits, not at the end of the test.
    file.deleteOnExit()
    Files.write(file.toPath, "bootstrap.servers=custom-host:9093\n".getBytes)
    settings("kafka-producer-properties" -> file.getPath)
  }
}

class PropertyLoaderTest {

  @Test def customFileOverridesTheBundledProperties(): Unit = {
    val producer = PropertyLoader.producer
    assertEquals("custom-host:9093", producer.getProperty("bootstrap.servers"))
    assertEquals(classOf[StringSerializer].getName, producer.getProperty("value.serializer"))
    // application.conf names a custom consumer file that doesn't exist
    assertEquals("localhost:2181", PropertyLoader.consumer.getProperty("zkConnect"))
  }
}
