// Stand-in for the maker's shared configuration library, which can't be had: only the members
// this library calls, handing on to Typesafe Config (application.conf and -D system properties).
package util

import com.typesafe.config.{Config, ConfigFactory}
import util.configurations.QualifiedConfigurations

object Configurations {

  private def config: Config = ConfigFactory.load()

  def getString(key: String): String = config.getString(key)

  def getConfig(key: String): String = getString(key)

  /** Stands in for Play's mode: the setting qualified-play-mode is prod, stage, dev or test. */
  def qualifiedPlayMode: QualifiedConfigurations.QualifiedPlayMode =
    QualifiedConfigurations.fromPrefix(getString("qualified-play-mode"))

  /** The key under the qualified Play mode (dev.kafka.producers.enabled) if set, else the bare key if set. */
  def findBooleanPathOpt(key: String): Option[String] =
    Seq(s"${qualifiedPlayMode.prefix}.$key", key).find(config.hasPath)

  def getBooleanOpt(key: String): Option[Boolean] = findBooleanPathOpt(key).map(config.getBoolean)
}
