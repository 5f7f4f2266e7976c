package chun.xls2xml;

/**
 * Xls2Xml例外クラス
 */
final public class Xls2XmlException extends Exception
{
   /**
    * コンストラクタ
    */
   public Xls2XmlException()
   {
      super();
   }
   
   /**
    * コンストラクタ
    * 
    * @param i_sMsg          エラーメッセージ
    */
   public Xls2XmlException(String i_sMsg)
   {
      super(i_sMsg);
   }
   
   /**
    * コンストラクタ
    * 
    * @param i_sMsg          エラーメッセージ
    * @param i_inEx          Exception取得先
    */
   public Xls2XmlException(String i_sMsg, Exception i_inEx)
   {
      // The cause's class and message are folded into this message. The cause itself is not
      // chained, so getCause() returns null.
      super( i_sMsg
             + "\n[ " + i_inEx.getClass().toString() + " ] "
             + i_inEx.getMessage() );
   }

} // end public class Xls2XmlException
