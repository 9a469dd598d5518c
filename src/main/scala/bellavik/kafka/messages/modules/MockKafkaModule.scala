/*
 * Binds the consumer factory through MessageSingleConsumerFactoryProvider, the mock producer to
 * its implementation, and MockKafkaInit, all eagerly, so MockKafkaInit's startup work runs when
 * the injector is created.
 */
package bellavik.kafka.messages
package modules

import com.google.inject.AbstractModule

/**
 * For testing/development environments to enable consumption of produced messages.
 */
class MockKafkaModule extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[consumer.MessageConsumerFactory]).toProvider(classOf[consumer.MessageSingleConsumerFactoryProvider]).asEagerSingleton()
    bind(classOf[modules.MockKafkaInit]).asEagerSingleton()
    bind(classOf[test.MockKafkaProducer]).to(classOf[test.MockKafkaProducerImpl]).asEagerSingleton()
  }
}
