package chun.xls2xml;

import java.io.Writer;

/**
 * XML形式出力のインタフェース
 * {@link Xls2Xml#run} はこの型を通して出力する
 */
public abstract class XmlWriter
{
   /**
    * パラメーター初期化
    */
   public abstract void clear();

   /**
    * 出力の改行コードを設定する
    * @param i_sEol      改行コード文字列
    */
   public abstract void setEol(String i_sEol);

   /**
    * 出力始まり(booktag)
    * @throws Xls2XmlException 出力できない
    */
   public abstract void beginBook() throws Xls2XmlException;

   /**
    * 出力終わり(/booktag)
    * @throws Xls2XmlException 出力できない
    */
   public abstract void endBook() throws Xls2XmlException;

   /**
    * 出力始まり(sheettag)
    * @param i_nSheetNum        シート番号
    * @param i_sSheetTitle      シートのタイトル
    * @throws Xls2XmlException  出力できない
    */
   public abstract void beginSheet(int i_nSheetNum, String i_sSheetTitle)
   throws Xls2XmlException;

   /**
    * 出力終り(/sheettag)
    * @throws Xls2XmlException  出力できない
    */
   public abstract void endSheet() throws Xls2XmlException;

   /**
    * 出力行始まり(rowtag)
    * @throws Xls2XmlException  出力できない
    */
   public abstract void beginRow() throws Xls2XmlException;

   /**
    * 出力行終わり(/rowtag)
    * @throws Xls2XmlException  出力できない
    */
   public abstract void endRow() throws Xls2XmlException;

   /**
    * セルの情報を出力する
    * @param i_nRowNum       行番号
    * @param i_nColNum       列番号
    * @param i_sValue        セルの値
    * @throws Xls2XmlException 出力できない
    */
   public abstract void addCell(int i_nRowNum, int i_nColNum, String i_sValue)
   throws Xls2XmlException;

   /**
    * 保持しているデータをWriterに渡す
    * @param i_inWriter      出力先のWriter
    * @param i_sEncoding     Xmlのエンコーディング
    * @throws Xls2XmlException 出力できない
    */
   public abstract void toWriter(Writer i_inWriter, String i_sEncoding)
   throws Xls2XmlException;
}// end public abstract class XmlWriter
