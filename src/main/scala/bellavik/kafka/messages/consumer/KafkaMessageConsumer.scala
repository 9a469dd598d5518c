/*
 * Reads a Kafka topic as an Akka Streams committable source and groups records into batches by
 * count or elapsed time. Each batch goes to a receiver actor, and the batch's offsets are
 * committed only after that actor replies. Before the stream runs, startConsumer waits for a
 * ZooKeeper lookup of registered topics and exits the JVM if the subscribed topic is absent.
 * stopConsumer needs startConsumer to have run first; it shuts the stream down and then stops the
 * actor. Subclasses choose the batch size and timeout, and each has an injectable factory.
 */
package bellavik.kafka.messages.consumer

import akka.actor.{ActorSystem, Props}
import akka.kafka.scaladsl.Consumer.Control
import akka.kafka.scaladsl.Consumer
import akka.kafka.{ConsumerMessage, ConsumerSettings, Subscriptions}
import akka.pattern.{ask, gracefulStop}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Keep, Sink}
import akka.util.Timeout
import com.google.inject.{Inject, Singleton}
import bellavik.kafka.messages.KafkaObjects.VersionedTopic
import bellavik.kafka.messages.properties.ConsumerActorParams
import org.I0Itec.zkclient.exception.ZkNoNodeException
import org.I0Itec.zkclient.{ZkClient, ZkConnection}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.concurrent.{Await, ExecutionContext, Future, blocking}
import scala.concurrent.duration._

abstract class KafkaMessageConsumer[K,V](listener: MessageConsumerListener[K,V] with RetryPolicy)(implicit val ec: ExecutionContext ,actorSystem: ActorSystem) extends MessageConsumer {
  val logger = LoggerFactory.getLogger(this.getClass)
  private implicit val actorMaterializer : ActorMaterializer = akka.stream.ActorMaterializer.create(actorSystem)
  private val consumerActorParams = new ConsumerActorParams[K,V](listener.listenerConfig)
  /**
   * The actor is created in the constructor under the configured name, so a second consumer with
   * the same actor name in one actor system fails at construction.
   */
  protected val messageReceiverActor = actorSystem.actorOf(Props(new KafkaMessageReceiverActor[K,V](listener)), consumerActorParams.actorName)
  /**
   * None until startConsumer runs the stream; stopConsumer checks it to decide whether there is a
   * stream to shut down.
   */
  private var consumerControl:Option[Control] = None
  protected def batchSize: Int
  protected def batchTimeoutDuration: FiniteDuration

  /**
   * Each call builds a fresh, unstarted graph; Keep.left keeps the Kafka Control as the
   * materialized value rather than the sink's completion.
   */
  def consumerStream = {
    val consumerSettings = ConsumerSettings(actorSystem, listener.listenerConfig.keyDeserializer, listener.listenerConfig.valueDeserializer)
      .withBootstrapServers(consumerActorParams.bootstrapServers)
      .withGroupId(consumerActorParams.consumerGroup)
    // groupedWithin emits when batchSize records arrive or the timeout passes; with 100 and 5
    // seconds, a busy topic yields 100 at once, while 7 records in 5 seconds yield 7.
    Consumer.committableSource(consumerSettings, Subscriptions.topics(consumerActorParams.versionedTopic.translated))
      .groupedWithin(batchSize, batchTimeoutDuration)
      .mapAsync(1) { batch =>
        // Only record values reach processBatch; keys are dropped. The offsets are folded into one
        // batch so a single commit covers the whole group.
        processBatch(batch.map(_.record.value())).map { _ =>
          batch.map(_.committableOffset)
            .foldLeft(ConsumerMessage.CommittableOffsetBatch.empty)(_.updated(_))
        }.flatMap { committableOffsetBatch =>
          committableOffsetBatch.commitScaladsl().map(_ => ()) // commit to Kafka
        }.recover {
          case (err) => logger.error(s"[KafkaMessageConsumer] Kafka Recovery: $err")
        }
      }.toMat(Sink.ignore)(Keep.left)
  }

  protected def processBatch(batch: Seq[Any]): Future[Unit]

  override def startConsumer()(implicit ec: ExecutionContext) = {
    // Blocks the caller with no time limit; if the topic is missing, the process exits inside the
    // check instead of returning.
    Await.result(ensureTopicAvailability(listener.listenerConfig.versionedTopic), Duration.Inf)
    consumerControl = Some(consumerStream.run())
    Future.successful()
  }

  /**
   * shutdown completes before the actor is stopped, so an in-flight batch can still get its reply;
   * gracefulStop fails its future if the actor is not stopped within 1000 seconds.
   */
  override def stopConsumer()(implicit ec: ExecutionContext) = {
    consumerControl match {
      case Some(control) =>
          for{
            _ <- control.shutdown()
            _ <- gracefulStop(messageReceiverActor, 1000.second)
          } yield()
      case None =>
        logger.error(s"[KafkaMessageConsumer] Stop called before, starting the consumer for  ${consumerActorParams.versionedTopic.translated} ")
        Future.successful()
    }
  }

  // Terminates the process when the topic is not registered in ZooKeeper
  final private def ensureTopicAvailability(topic: VersionedTopic)(implicit ec: ExecutionContext) = {
    val BrokersPath = "/brokers"
    val BrokerTopicsPath = BrokersPath + "/topics"

    def createZkClientAndConnection(zkUrl: String,
                                    sessionTimeout: Int,
                                    connectionTimeout: Int): (ZkClient, ZkConnection) = {
      val zkConnection = new ZkConnection(zkUrl, sessionTimeout)
      val zkClient = new ZkClient(zkConnection, connectionTimeout, null)
      (zkClient, zkConnection)
    }

    // A missing topics node gives an empty list instead of an exception, for example on a cluster
    // with no topics yet.
    def getChildrenParentMayNotExist(zkClient: ZkClient, path: String): Seq[String] = {
      try {
        zkClient.getChildren(path).asScala
      } catch {
        case e: ZkNoNodeException => Nil
      }
    }

    def getAllTopics(zkClient: ZkClient): Seq[String] = {
      val topics = getChildrenParentMayNotExist(zkClient, BrokerTopicsPath)
      if (topics == null) Seq.empty[String]
      else topics
    }
    case class TopicNotFound(s: String) extends Exception(s)
    Future {
      blocking {
        val (zkClient, zkConnection) = createZkClientAndConnection(consumerActorParams.zkConnect, 30000, 30000)
        // The client is closed whether the lookup succeeds or throws; a thrown error fails the
        // future, which Await rethrows in startConsumer.
        val availableTopicList = try getAllTopics(zkClient) finally zkClient.close()
        // The check uses the same translated name the stream subscribes to.
        if (!availableTopicList.contains(topic.translated)) {
          logger.error(s"Cannot start a kafka consumer since topic ${topic.translated} does not exists in kafka cluster.", TopicNotFound(s"Could not find topic ${topic.translated}"))
          // Exits with a failure status, as the consumer could not start.
          System.exit(1)
        }
      }
    }
  }

}

object KafkaMessageConsumer {
  sealed trait ConsumerConfig
  case object KafkaConsumerConfig extends ConsumerConfig
  case class BatchConsumerConfig(batchSize: Int, batchTimeOut: FiniteDuration) extends ConsumerConfig

  case class SingleMessageKafkaConsumer[K,V](listener: MessageConsumerListener[K,V] with RetryPolicy, actorSystem: ActorSystem, executionContext: ExecutionContext) extends KafkaMessageConsumer(listener)(executionContext, actorSystem) {
    override protected def batchSize: Int = 1
    override protected def batchTimeoutDuration: FiniteDuration = 50.millisecond

    /**
     * With batchSize 1, groupedWithin never emits more than one record, which the assert relies
     * on. The ask fails if the reply is not a Unit.
     */
    override def processBatch(batch: Seq[Any]): Future[Unit] = {
      assert(batch.size == 1, "[KafkaMessageConsumer] SingleMessageConsumer can accept batches of size 1")
      (messageReceiverActor ? batch.head).mapTo[Unit]
    }
  }

  case class BatchMessageKafkaConsumer[K,V](listener: MessageConsumerListener[K,V] with RetryPolicy, actorSystem: ActorSystem, executionContext: ExecutionContext, batchConsumerConfig: BatchConsumerConfig) extends KafkaMessageConsumer(listener)(executionContext, actorSystem) {
    override protected def batchSize: Int = batchConsumerConfig.batchSize
    override protected def batchTimeoutDuration: FiniteDuration = batchConsumerConfig.batchTimeOut

    /**
     * The whole sequence is sent as a single message, so the receiver gets every value of the
     * batch at once.
     */
    override def processBatch(batch: Seq[Any]): Future[Unit] = {
      (messageReceiverActor ? batch).mapTo[Unit]
    }
  }

  @Singleton
  class KafkaConsumerImplFactory @Inject()(actorSystem: ActorSystem, executionContext: ExecutionContext) extends MessageConsumerFactory {
    override def create[K, V](messageConsumerListener: MessageConsumerListener[K, V] with RetryPolicy): MessageConsumer = {
      SingleMessageKafkaConsumer[K, V](messageConsumerListener, actorSystem, executionContext)
    }
  }

  /**
   * Injection needs a BatchConsumerConfig binding for this factory.
   */
  @Singleton
  class KafkaBatchConsumerImplFactory @Inject()(actorSystem: ActorSystem, executionContext: ExecutionContext,
                                                batchConsumerConfig: BatchConsumerConfig) extends MessageConsumerFactory {
    override def create[K, V](messageConsumerListener: MessageConsumerListener[K, V] with RetryPolicy): MessageConsumer = {
      BatchMessageKafkaConsumer[K,V](messageConsumerListener, actorSystem, executionContext, batchConsumerConfig)
    }
  }

  /**
   * Both subclasses' asks use this timeout, so a receiver reply is awaited for up to 30 days
   * before the ask fails.
   */
  implicit val msgProcessingTimeout: Timeout = 30.days
}
