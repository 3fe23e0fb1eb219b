package backlog.support

/**
 * Search forms of names.
 */
object Keyword {
  private val romaji = ("a i u e o ka ki ku ke ko sa shi su se so ta chi tsu te to na ni nu ne no ha hi fu he ho ma mi mu me mo " +
    "ya yu yo ra ri ru re ro wa wo n ga gi gu ge go za ji zu ze zo da di du de do ba bi bu be bo pa pi pu pe po").split(" ")
  private val hiragana = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわをんがぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ"
  private val kana     = romaji.zip(hiragana).toMap

  /**
   * The romaji of s read as hiragana and as katakana, e.g. "sakura" gives "さくら サクラ"; what
   * reads as no kana stays as it is.
   */
  def toMigemoKeyword(s: String): String = {
    def read(rest: String): String =
      if (rest.isEmpty) ""
      else (3 to 1 by -1).map(rest.take).find(kana.contains) match {
        case Some(r) => kana(r) + read(rest.drop(r.length))
        case None    => rest.head + read(rest.tail)
      }
    val hira = read(s.toLowerCase)
    s"$hira ${hira.map(c => if (c >= 'ぁ' && c <= 'ゖ') (c + 0x60).toChar else c)}"
  }
}
