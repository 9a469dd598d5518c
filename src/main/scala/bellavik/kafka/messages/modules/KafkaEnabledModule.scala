/*
 * Chooses which String-to-String MessageProducer Guice binds, from the producers flag and the
 * qualified Play mode, and logs warnings when listeners or producers are off. Both flags are read
 * once, when the companion object first initializes, and a bare unqualified key makes that read
 * throw. Each branch binds the producer as an eager singleton and also eagerly builds a private
 * check class whose only constructor argument is the producer, so an unresolvable producer fails
 * injector creation.
 */
package bellavik.kafka.messages
package modules

import com.google.inject.Inject

import org.slf4j.LoggerFactory

import com.google.inject.{ AbstractModule, TypeLiteral }

import util.Configurations
import util.configurations.QualifiedConfigurations._

/**
 * Binds the MessageProducer implementation depending on whether Kafka producers are enabled
 * and on the qualified Play mode.
 */
class KafkaEnabledModule extends AbstractModule {

  override def configure(): Unit = {

    import KafkaEnabledModule._

    if (!listenersEnabled) {
      warnOnListenersDisabled()
    }

    // Created once and completed by exactly one branch of the match below.
    val binder = bind(new TypeLiteral[producer.MessageProducer[String, String]] {})
    (producersEnabled, Configurations.qualifiedPlayMode) match {
      // Producers off in prod or stage binds the disabled implementation, which the severe warning
      // says throws on every produced message.
      case (false, ProdEnvironment | StageEnvironment) =>
        warnSevereOnProducersDisabled()
        binder.to(new TypeLiteral[producer.DisabledKafkaProducerImpl[String, String]] {}).asEagerSingleton()
        bind(classOf[KafkaMessageProducerBindingCheck]).asEagerSingleton()

      // Producers off in dev or test binds the mock producer instead.
      case (false, DevEnvironment | TestEnvironment) =>
        warnOnProducersDisabled()
        binder.to(new TypeLiteral[producer.MockKafkaProducerImpl[String, String]] {}).asEagerSingleton()
        bind(classOf[KafkaMessageProducerBindingCheck]).asEagerSingleton()

      // Enabled in any mode binds the real implementation, named without type parameters.
      case (true, _) =>
        binder.to(new TypeLiteral[producer.KafkaProducerImpl] {}).asEagerSingleton()
        bind(classOf[KafkaMessageProducerBindingCheck]).asEagerSingleton()
    }
  }

}
object KafkaEnabledModule {

  val logger = LoggerFactory.getLogger(getClass)

  /**
   * Both keys come from one helper; for example "producers" gives kafka.producers.enabled.
   */
  val (listenersEnabledConfigKey, producersEnabledConfigKey) = {
    def key(name: String): String = s"kafka.$name.enabled"
    (key("listeners"), key("producers"))
  }
  /**
   * Evaluated at object initialization, so later configuration changes are not seen.
   */
  val listenersEnabled = isEnabled(listenersEnabledConfigKey)
  val producersEnabled = isEnabled(producersEnabledConfigKey)

  private def isEnabled(configKey: String): Boolean = {
    // disallow empty path bare config
    if (Configurations.findBooleanPathOpt(configKey).contains(configKey)) {
      throw new RuntimeException(s"The $configKey is a risky configuration and should not be used as a bare configuration; " + s"prefix with qualified Play mode (and if possible also environment).")
    } else {
      // An unset key falls back by mode, and each listed mode yields true, so a missing key leaves
      // the feature enabled.
      Configurations.getBooleanOpt(configKey).getOrElse {
        Configurations.qualifiedPlayMode match {
          case ProdEnvironment | StageEnvironment =>
            true
          case DevEnvironment | TestEnvironment =>
            true
        }
      }
    }
  }

  def warnOnListenersDisabled(): Unit = logger.warn(s"AutoStartMessageConsumerListener is disabled. " + s"Enable by setting $listenersEnabledConfigKey to true.")
  def warnSevereOnProducersDisabled(): Unit = logger.warn(s"[SEVERE] Kafka producers have been disabled by setting $producersEnabledConfigKey. " + s"ALL PRODUCED MESSAGES WILL THROW AN EXCEPTION.")
  def warnOnProducersDisabled(): Unit = logger.warn(s"Using MockKafkaProducerImpl. " + s"Enable by setting $producersEnabledConfigKey to true.")

  /** Ensure MessageProducer is bound */
  private class KafkaMessageProducerBindingCheck @Inject() (
    messageProducer: producer.MessageProducer[String, String]
  )
}
