// Stand-in for the qualified Play modes of the maker's shared configuration library.
package util.configurations

object QualifiedConfigurations {

  sealed abstract class QualifiedPlayMode(val prefix: String)
  case object ProdEnvironment extends QualifiedPlayMode("prod")
  case object StageEnvironment extends QualifiedPlayMode("stage")
  case object DevEnvironment extends QualifiedPlayMode("dev")
  case object TestEnvironment extends QualifiedPlayMode("test")

  def fromPrefix(prefix: String): QualifiedPlayMode =
    Seq(ProdEnvironment, StageEnvironment, DevEnvironment, TestEnvironment).find(_.prefix == prefix)
      .getOrElse(throw new IllegalArgumentException(s"Unknown qualified Play mode: $prefix"))
}
