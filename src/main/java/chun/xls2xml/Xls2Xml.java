/*
 * Converts one Excel workbook into XML written to a byte stream. main creates an instance,
 * parseArg applies the encoding and line-end options and picks the input file, then run drives the
 * per-thread XlsParser and XmlDomWriter. run selects each sheet in turn, reads its rows from first
 * to last as lists of cells, and turns each row that has cells into a row element with one cell
 * element per value. The encoding and line ending are instance fields that must be set before run,
 * which hands the line ending to the writer and the encoding to both the stream and the XML
 * declaration.
 */
package chun.xls2xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * 1.Excel形式ファイルから、Excelブックの情報をXMLに変換する<br>
 * 2.XMLに保存対象：「ブック」「シート」「行」「セル」<br>
 * 3.コマンドライン  xls2xml [option] ファイル > (xmlファイル)<br>
 * [option]は、下に参照。<br>
 */
final public class Xls2Xml
{
   /** エンコード方式：UTF8  */
   public static final int s_nEncUTF = 0;
   /** エンコード方式：Japan EUC  */
   public static final int s_nEncEUC = 1;
   /** エンコード方式：SJIS  */
   public static final int s_nEncSJIS = 2;
   
   /** 改行コード方式：windows  */
   public static final int s_nEolWIN = 0;
   /** 改行コード方式：Unix  */
   public static final int s_nEolUNX = 1;
   /** 改行コード方式：Macintosh  */
   public static final int s_nEolMAC = 2;
   
   /**
    * コンストラクタ
    */
   public Xls2Xml()
   {
      // The default line ending follows the OS name: Windows gets CRLF and names starting with Mac
      // get CR. Any other name, or a missing property, keeps the field's LF default.
      String sOsType = System.getProperty("os.name");
      if ( sOsType != null )
      {
         if ( sOsType.startsWith("Windows") )
         {
            _sEol = "\r\n";
         }
         else if ( sOsType.startsWith("Mac") )
         {
            _sEol = "\r";
         }
      }
   }
   
   /**
    * XMLエンコーディング方式を設定
    * 
    * @param i_nEncType      エンコーディング方式  {@value #s_nEncUTF ... #s_nEncSJIS}
    */
   public void setEncoding(int i_nEncType)
   {
      // A code outside 0..2 matches no case and leaves the current encoding unchanged, so UTF-8
      // stays unless a valid code is given.
      switch( i_nEncType )
      {
        case s_nEncUTF:
           _sEncoding = "UTF-8";
           break;
        case s_nEncEUC:
           _sEncoding = "EUC-JP";
           break;
        case s_nEncSJIS:
           _sEncoding = "Windows-31J";
           break;
      }
   }
   
   /**
    * XML保存コードを設定
    * 
    * @param i_nEolType      改行コード方式 {@value #s_nEolWIN ... #s_nEolMAC}
    */
   public void setEolType(int i_nEolType)
   {
      // As in setEncoding, an unknown code keeps the current line ending, which may be the
      // OS-derived one set by the constructor.
      switch(i_nEolType)
      {
        case s_nEolWIN:
           _sEol = "\r\n";
           break;
        case s_nEolUNX:
           _sEol = "\n";
           break;
        case s_nEolMAC:
           _sEol = "\r";
           break;
      }
   }
   
   /**
    * excelファイルを読込、XMLファイル(stdoutに出力)へ変換する
    * 
    * @param i_inStream      出力ファイルストリームへ
    * @param i_sXlsFilename  入力ファイル名
    * @throws Xls2XmlException エラーが発生した
    */
   public void run(OutputStream i_inStream, String i_sXlsFilename)
   throws Xls2XmlException
   {
      // The parser and writer are per-thread instances reused across calls, so clear must run
      // first to drop the workbook and DOM left by an earlier run.
      XlsParser inParser = XlsParser.getInstance();
      inParser.clear();
      XmlWriter inWriter = XmlDomWriter.getInstance();
      inWriter.clear();
      inWriter.setEol(_sEol);
      
      // excel読込
      inParser.setBook(i_sXlsFilename);
      // xml先頭
      inWriter.beginBook();
      
      // シート毎の処理
      int nNbSheets = inParser.getNbSheets();
      for( int nSheet = 0; nSheet < nNbSheets; ++nSheet )
      {
         inParser.setCurSheet(nSheet);
         // xmlにシートタグ生成
         inWriter.beginSheet(nSheet, inParser.getCurSheetName());
         
         // 行毎の処理
         int nRow;
         // Rows between the first and last row numbers that have no cells come back as empty lists
         // and are skipped below.
         for( nRow = inParser.getFirstRowNum(); nRow <= inParser.getLastRowNum(); ++nRow )
         {
            List ainCells = inParser.getCellInfosAtRow(nRow);
            // A row element is opened only when the list has cells, and the same test at the end
            // closes it, so beginRow and endRow stay paired and empty rows leave no element.
            if ( ainCells.size() > 0 )
            {
               // XMLにrowタグ生成
               inWriter.beginRow();
            }
           
            // セル毎処理
            Iterator itCell = ainCells.iterator();
            while( itCell.hasNext() )
            {
               CellInfo inCell = (CellInfo)itCell.next();
               // xmlに情報付け加え
               inWriter.addCell(nRow,
                     inCell.getCellNum(), inCell.getCellValue());
            }
            if ( ainCells.size() > 0 )
            {
               // XMLにrow閉じタグ生成
               inWriter.endRow();
            }
         }// end of for row
         
         // xmlのシート部分（sheet）を閉じる
         inWriter.endSheet();
      }// end of シート毎の for文
      
      // ドキュメンント全体にかかるものを閉じる
      inWriter.endBook();
      
      // parserからXMLに変換
      try
      {
         // One encoding name sets both the stream's bytes and the XML declaration, so they agree.
         // toWriter closes the BufferedWriter, which also closes the given stream, System.out when
         // called from main.
         inWriter.toWriter(new BufferedWriter(
               new OutputStreamWriter(i_inStream, _sEncoding)), _sEncoding);
      }
      catch( UnsupportedEncodingException e )
      {
         throw new Xls2XmlException(_sEncoding + ": サポート外のエンコーディングです", e);
      }
      
   }// end public void run(OutputStream i_inStream, String i_sXlsFilename)
   
   

   /**
    * このフレームワークの使い方
    */
   private void _dispUsage()
   {
      System.err.println("usage: xls2xml [option] excelファイル");
      System.err.println("option:");
      System.err.println(" -u: UTF-8出力(default)");
      System.err.println(" -e: EUC出力");
      System.err.println(" -s: ShiftJIS出力");
      System.err.println(" -windows: \\r\\n改行");
      System.err.println(" -unix: \\n改行");
      System.err.println(" -mac: \\r改行            ※改行コードのデフォルトは、OSの改行コードと同じです");
   }
   
   /**
    * コマンドライン引数をチェックする
    * 
    * @param args            コマンドライン引数
    * @return pathname
    */
   public String parseArg(String[] args)
   {
      // With no arguments the usage text is printed, the loop does nothing, and the empty name
      // returned makes main stop.
      if ( args.length == 0 )
      {
         _dispUsage();
      }
      
      String sRetFilename = "";
      for( int nArg = 0; nArg < args.length; ++nArg )
      {
         // Options apply left to right, so with "-u -e" the last one wins, and unknown dash
         // options are ignored. Each existing file replaces the previous name. At the first
         // missing file the name collected so far is returned, e.g. "a.xls b.xls" with b.xls
         // missing returns "a.xls".
         if ( args[nArg].startsWith("-") )
         {
            // オプション系
            if ( args[nArg].equals("-u") )
            {
               setEncoding(s_nEncUTF);
            }
            else if ( args[nArg].equals("-e") )
            {
               setEncoding(s_nEncEUC);
            }
            else if ( args[nArg].equals("-s") )
            {
               setEncoding(s_nEncSJIS);
            }
            else if ( args[nArg].equals("-windows") )
            {
               setEolType(s_nEolWIN);
            }
            else if ( args[nArg].equals("-unix") )
            {
               setEolType(s_nEolUNX);
            }
            else if ( args[nArg].equals("-mac") )
            {
               setEolType(s_nEolMAC);
            }
         }
         else
         {
            // ファイル
            File inFile = new File(args[nArg]);
            if ( !inFile.exists() )
            {
               System.err.println(
                  args[nArg] + " : ファイルがありません");
               _dispUsage();
               return sRetFilename;
            }
            
            sRetFilename = args[nArg];
         }
      }
      return sRetFilename;
   }
   
   /**
    * main
    * 
    * @param args            コマンドライン引数
    */
   public static void main(String[] args)
   {
      Xls2Xml inXls2Xml = new Xls2Xml();
      String sXlsFilename = inXls2Xml.parseArg(args);
      // An empty name means no usable file was given, and usage has already been printed.
      if ( sXlsFilename.length() == 0 )
      {
         return;
      }
      
      try
      {
         inXls2Xml.run(System.out, sXlsFilename);
      }
      catch(Exception e)
      {
         // Errors end as one message on stderr. An Xls2XmlException built with a cause already
         // carries that cause's class and message.
         System.err.println(e.getMessage());
      }
   }// end public static void main(String[] args)
   

   
   /** xmlエンコーディング */
   private String _sEncoding = "UTF-8";
   /** XML保存コード */
   private String _sEol      = "\n";
   
} // end public class Xls2Xml
