/*
 * Names the dedicated logger used for recording failed Kafka messages.
 */
package bellavik.kafka.messages.consumer

import org.slf4j.LoggerFactory

object ConsumerLogger {
    private[consumer] val failedMessagesLogger = LoggerFactory.getLogger("kafka-failed-messages")
}
