package chun.xls2xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML形式出力用のコントロール
 *
 * XMLのタグ仕様
 * <excel_workbook>
 * <sheets>
 *    <sheet>
 *       <page>番号</page>
 *       <pagetitle>タイトル</pagetitle>
 *       <rows>
 *          <row>
 *             <cell row=1 col=1>セル内容</cell>
 *          </row>
 *       </rows>
 *    </sheet>
 *    ...
 * </sheets>
 * </excel_workbook>
 */
final public class XmlDomWriter extends XmlWriter
{
   /**
    * インスタンス取得（シングルトン）
    * @return インスタンス
    */
   public static XmlDomWriter getInstance()
   {
      // There is one writer per thread, and its document tree persists until clear().
      XmlDomWriter inWriter = (XmlDomWriter)_inThreadLocal.get();
      if (inWriter == null)
      {
         inWriter = new XmlDomWriter();
         _inThreadLocal.set(inWriter);
      }
      return (inWriter);
   }// end public static XmlDomWriter getInstance()
   
   /**
    * コンストラクタ
    */
   private XmlDomWriter()
   {
      clear();
   }
   
   /**
    * テキストノードを作成する
    * 
    * @param i_sElement       elementのタイプ名
    * @param i_sText          elementのテキスト内容
    * @return テキストノード
    */
   private Element _createTextNodeElement(String i_sElement,
                          String i_sText)
   {
       // The value goes in as a text node, so the serializer escapes characters such as '<' and
       // '&' on output.
       Node inText = _inDocument.createTextNode(i_sText);
       Element inNode = _inDocument.createElement(i_sElement);
       inNode.appendChild(inText);
       return( inNode );
   }

   /**
    * 処理しているノードの位置をチェックする
    * 
    * @param i_sRightNodeName 期待するノード名
    * @param i_sExceptionMsg  例外メッセージ
    * @throws Xls2XmlException ノードの位置はそうではない
    */
   private void _checkCurNodePosition(String i_sRightNodeName, String i_sExceptionMsg)
   throws Xls2XmlException
   {
      // _inCurNode is the insertion point. Every begin and end call checks it against the expected
      // element, so calls out of order throw instead of producing misnested XML.
      if ( _inCurNode == null
           || !_inCurNode.getNodeName().equals(i_sRightNodeName) )
      {
         throw new Xls2XmlException(i_sExceptionMsg);
      }
   }
   
   /**
    * パラメーター初期化
    */
   public void clear()
   {
      // Each clear starts a new document with only the root and the cursor on it. That is the
      // state beginBook requires.
      _inDocument = null;
      _inRoot = null;
      _inCurNode = null;
      
      DocumentBuilderFactory inFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder inBuilder = null;
      try
      {
         inBuilder = inFactory.newDocumentBuilder();
      }
      catch(ParserConfigurationException e)
      {
         e.printStackTrace();
      }
      _inDocument = inBuilder.newDocument();
      _inRoot = _inDocument.createElement("excel_workbook");
      _inDocument.appendChild(_inRoot);
      _inCurNode = _inRoot;
   }// end public void clear()

   /**
    * 出力の改行コードを設定する
    * @param i_sEol      改行コード文字列
    */
   public void setEol(String i_sEol)
   {
      _sEol = i_sEol;
   }
   
   /**
    * 出力始まり(booktag)
    * 指定したExcelファイル情報をインタフェースに渡す
    * @throws Xls2XmlException 出力できない
   */
   public void beginBook() throws Xls2XmlException
   {
      // 前の場所をチェックする
      _checkCurNodePosition( "excel_workbook",
                             "<sheets>が<excel_workbook>の下じゃない");
      
      // book情報は今「なし」
      Node inNode = _inDocument.createElement( "sheets" );
      // Sheets hang under the root. After beginBook, the cursor stays on "sheets" until endBook.
      _inRoot.appendChild(inNode);
      // 現在のノード場所を更新
      _inCurNode = inNode;
   }

   /**
    * 出力終わり(/booktag)
    * 指定したExcelファイル情報をインタフェースに渡す
    * @throws Xls2XmlException 出力できない
    * @see #beginBook
    */
   public void endBook() throws Xls2XmlException
   {
      // 現在のノード場所を更新
      _inCurNode = _inCurNode.getParentNode();
      // 前の場所をチェックする
      _checkCurNodePosition("excel_workbook", "endBook の位置がおかしい");
   }

   /**
    * 出力始まり(sheettag)
    * 
    * @param i_nSheetNum        シート番号
    * @param i_sSheetTitle      シートのタイトル
    * @throws Xls2XmlException  出力できない
    */
   public void beginSheet(int i_nSheetNum, String i_sSheetTitle)
   throws Xls2XmlException
   {
      // 前の場所をチェックする
      _checkCurNodePosition( "sheets",
                             "<sheet>が<sheets>の下じゃない");
      
      // シート作成（ノード）
      // <sheet>
      //   <page>番号</page>
      //   <pagetitle>タイトル</pagetitle>
      //   <rows>
      Element inNode = _inDocument.createElement( "sheet" );
      Element inPageNode = _createTextNodeElement( "page",
                             String.valueOf(i_nSheetNum) );
      Element inPageTitleNode = _createTextNodeElement( "pagetitle",
                             i_sSheetTitle) ;
      Element inRows = _inDocument.createElement( "rows" );
      
      inNode.appendChild(inPageNode);
      inNode.appendChild(inPageTitleNode);
      inNode.appendChild(inRows);
      _inCurNode.appendChild(inNode);
      // The cursor moves to "rows", not "sheet", so endSheet must climb two levels and check each
      // one.
      _inCurNode = inRows;
   } // end public void beginSheet(int i_nSheetNum, String i_sSheetTitle)

   /**
    * 出力終り(/sheettag)
    * 「セクション終わりを意味を持つ」
    * @see #beginSheet
    * @throws Xls2XmlException  出力できない
    */
   public void endSheet()
   throws Xls2XmlException
   {
      // 現在のノード場所を更新
      _inCurNode = _inCurNode.getParentNode();
      // 前の場所をチェックする
      _checkCurNodePosition("sheet", "beginSheet の位置がおかしい");
      // 現在のノード場所を更新
      _inCurNode = _inCurNode.getParentNode();
      // 前の場所をチェックする
      _checkCurNodePosition("sheets", "beginSheet の位置がおかしい");
   }// end public void endSheet()

   /**
    * 出力行始まり(rowtag)
    * @throws Xls2XmlException  出力できない
    */
   public void beginRow() throws Xls2XmlException
   {
      // 前の場所をチェックする
      _checkCurNodePosition( "rows",
            "<row>が<rows>の下じゃない");
      
      Element inNode = _inDocument.createElement( "row" );
      _inCurNode.appendChild(inNode);
      _inCurNode = inNode;
   }

   /**
    * 出力行終わり(/rowtag)
    * @throws Xls2XmlException  出力できない
    * @see #beginRow
    */
   public void endRow() throws Xls2XmlException
   {
      // 現在のノード場所を更新
      _inCurNode = _inCurNode.getParentNode();
      // 前の場所をチェックする
      _checkCurNodePosition("rows", "endRow の位置がおかしい");
   }
   
   /**
    * セルの情報を読み込む
    * @param i_nRowNum       行番号
    * @param i_nColNum       列番号
    * @param i_sValue        セルの値
    * @throws Xls2XmlException xmlWriterの例外
    */
   public void addCell(int i_nRowNum, int i_nColNum, String i_sValue)
   throws Xls2XmlException
   {
      // 前の場所をチェックする
      _checkCurNodePosition("row", "<cell>が<row>の下じゃない");
      // The row and col attributes are 0-based POI indices. For example, cell B3 is written as
      // row="2" col="1".
      Element inNode = _createTextNodeElement( "cell", i_sValue );
      inNode.setAttribute( "row", String.valueOf(i_nRowNum) );
      inNode.setAttribute( "col", String.valueOf(i_nColNum) );
      _inCurNode.appendChild(inNode);
   }// end public void addCell(int i_nRowNum, int i_nColNum, String i_sValue)
      
   /**
    * 保持しているデータをWriterに渡す
    * 
    * @param i_inWriter      保持しているデータ出力のWriter（stdoutなど）
    * @param i_sEncoding     Xmlのエンコードコーディング
    * @throws Xls2XmlException 出力できない
    */
   public void toWriter(Writer i_inWriter, String i_sEncoding)
   throws Xls2XmlException
   {
      try
      {
         // The encoding property only sets the XML declaration. The caller's writer decides the
         // actual bytes, so both must be given the same name.
         DOMSource inSource = new DOMSource(_inDocument);
         TransformerFactory inFactory = TransformerFactory.newInstance ();
         Transformer inTrans = inFactory.newTransformer ();
         
         /** エンコーディング方式指定 */
         inTrans.setOutputProperty (OutputKeys.ENCODING, i_sEncoding);
         /** 自動的に改行を出力(改行・インデント) yes/no */
         inTrans.setOutputProperty (OutputKeys.INDENT, "yes");
         /** 1階層に対するインデント空間数の指定（Indentがyesのときのみ） */
         inTrans.setOutputProperty ("{http://xml.apache.org/xslt}indent-amount", "2");
         
         StringWriter inXml = new StringWriter();
         inTrans.transform (inSource, new StreamResult(inXml));
         // 改行をsetEolで指定した改行コードにする（値の中の改行は\nか&#13;になっている）
         i_inWriter.write(inXml.toString().replaceAll("\r?\n", _sEol));
      }
      catch(Exception e)
      {
         // 失敗は呼び出し元に伝える（変換中の内容は出力しない）
         throw new Xls2XmlException("XML出力失敗", e);
      }
      finally
      {
         try
         {
            // Closing flushes the buffered writer and also closes the underlying stream, which is
            // System.out when run from main.
            i_inWriter.close();
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
   }


   private Document _inDocument;
   private Node _inRoot;
   private Node _inCurNode;
   /** 出力の改行コード */
   private String _sEol = "\n";
   
   private static final ThreadLocal _inThreadLocal = new ThreadLocal();
}
