package chun.xls2xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.model.FormulaParser;
import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * MS-Excel(poi.HSSF)とのインタフェース<br>
 * <br>
 * 【仕様】<br>
 * 　Javaコーディング仕様に準じて<br>
 */
final public class XlsParser
{
 
   /**
    * インスタンス取得（シングルトン）
    * @return インスタンス
    */
   public static XlsParser getInstance()
   {
      // There is one parser per thread, holding that thread's book and current sheet. It persists
      // across calls, which is why callers run clear() first.
      XlsParser inParser = (XlsParser)_inThreadLocal.get();
      if (inParser == null)
      {
         inParser = new XlsParser();
         _inThreadLocal.set(inParser);
      }
      return (inParser);
   }// end public static XlsParser getInstance()
   
   /**
    * コンストラクタ
    */
   private XlsParser()
   {
      clear();
   }

   /**
    * パラメーター初期化
    */
   public void clear()
   {
      // A value of -1 for either column bound means "not computed yet" for the current sheet.
      _inBook = null;
      _inCurSheet = null;
      _sCurSheetName = "";
      _nCurSheetFirstColNum = -1;
      _nCurSheetLastColNum = -1;
   }
   
   /**
    * Excelファイルを読み込む
    * @param i_sFilename  読み込みファイル
    * @throws Xls2XmlException ファイルの処理にエラーが発生した
    */
   public void setBook(String i_sFilename)
   throws Xls2XmlException
   {
      BufferedInputStream bis = null;
      try
      {
         // The stream is closed in finally. If close fails, that exception replaces any read error
         // thrown above.
         bis = new BufferedInputStream(new FileInputStream(i_sFilename));
         _inBook = new HSSFWorkbook(bis);
      }
      catch(Exception e)
      {
         throw new Xls2XmlException("ファイル読み込み失敗", e);
      }
      finally
      {
         if ( bis != null )
         {
            try
            {
               bis.close();
            }
            catch(IOException e)
            {
               throw new Xls2XmlException("ファイルクローズ失敗", e);
            }
         }
      }
   }// end public void setBook(String i_sFilename)

   /**
    * シート数を取得する
    * @return シート数
    */
   public int getNbSheets()
   {
      return( _inBook.getNumberOfSheets() );
   }// end public int getNbSheets()
   
   /**
    * 指定シートを読み込みシートをセットする
    * @param i_nNum          シート番号(0オリジン)
    */
   public void setCurSheet(int i_nNum)
   {
      // The column range belongs to one sheet, so switching sheets invalidates it.
      _inCurSheet = _inBook.getSheetAt(i_nNum);
      _sCurSheetName = _inBook.getSheetName(i_nNum);
      _nCurSheetFirstColNum = -1;
      _nCurSheetLastColNum = -1;
   }// end public void setCurSheet(int i_nNum)
   
   /**
    * 現在のシート名を返す
    * 
    * @return シート名
    */
   public String getCurSheetName()
   {
      return( _sCurSheetName );
   }// end public String getCurSheetName()
   
   /**
    * データが存在している一番「上」の行番号を取得
    * @return データが存在している一番「上」の行番号(0オリジン)
    */
   public int getFirstRowNum()
   {
      return( _inCurSheet.getFirstRowNum() );
   }// end public int getFirstRowNum()
   
   /**
    * データが存在している一番「下」の行番号を取得
    * @return データが存在している一番「下」の行番号(0オリジン)
    */
   public int getLastRowNum()
   {
      return( _inCurSheet.getLastRowNum() );
   }// end public int getLastRowNum()
   
   /**
    * 列数を更新
    */
   private void _calcColNum()
   {
      // The range is computed lazily, once per sheet. If the sheet has no cells both stay -1 and
      // the scan repeats on every call.
      if ( _nCurSheetFirstColNum < 0 || _nCurSheetLastColNum < 0 )
      {
         // 256 acts as a start value above any first column, so the first row with cells lowers it.
         int nMinColNum = 256;
         int nMaxColNum = -1;
         Iterator itRow = _inCurSheet.rowIterator();
         while( itRow.hasNext() )
         {
            HSSFRow inRow = (HSSFRow)itRow.next();
            int nFirstCol = inRow.getFirstCellNum();
            int nLastCol = inRow.getLastCellNum();
            // セルのない行（高さ・書式だけの行）の先頭列は -1 なので数えない
            if ( nFirstCol >= 0 && nFirstCol < nMinColNum )
            {
               nMinColNum = nFirstCol;
            }
            if ( nLastCol > nMaxColNum )
            {
               nMaxColNum = nLastCol;
            }
         }
         if ( nMinColNum < 256 ) _nCurSheetFirstColNum = nMinColNum;
         if ( nMaxColNum >= 0 )  _nCurSheetLastColNum = nMaxColNum;
      }
   }// end private void _calcColNum()
   
   /**
    * データが存在している一番「左」の列番号を取得
    * @return データが存在している一番「左」の列番号(0オリジン)
    */
   public int getFirstColNum()
   {
      // 未取得なら取得する
      _calcColNum();
      return( _nCurSheetFirstColNum );
   }// end public int getFirstColNum()
   
   /**
    * データが存在している一番「右」の列番号を取得
    * @return データが存在している一番「右」の列番号(0オリジン)
    */
   public int getLastColNum()
   {
      // 未取得なら取得する
      _calcColNum();
      return( _nCurSheetLastColNum );
   }// end public int getLastColNum()
   
   
   /**
    * 指定した行にあるセル情報リストを返す
    * 
    * セル情報は 列番号, 列内容 を持つ
    * 空セルは対象外になる
    * 
    * @param i_nRowNum {@link #getFirstRowNum() ...getLastRowNum}で取得した行番号
    * @return CellInfoクラスのArrayList
    */
   public List getCellInfosAtRow(int i_nRowNum)
   throws Xls2XmlException
   {
      HSSFRow inRow = _inCurSheet.getRow(i_nRowNum);
      if ( inRow == null )
      {
         // 指定列が空の場合、空のリストを返す
         return( new ArrayList() );
      }

      // 行情報
      int nFirstCol = inRow.getFirstCellNum();
      int nLastCol = inRow.getLastCellNum();
      // nLastCol is treated as an exclusive bound, both for this capacity and for the loop below.
      ArrayList ainRet = new ArrayList(nLastCol - nFirstCol);

      CellValueParser inParser = new CellValueParser();
      
      for( int nCol = nFirstCol; nCol < nLastCol; ++nCol )
      {
         // getCell takes a short column index here.
         HSSFCell inCell = inRow.getCell( (short)nCol );
         if ( inCell != null )
         {
            String sValue = null;
            try
            {
               sValue = inParser.parse(inCell);
            }
            catch(Xls2XmlException e)
            {
               // エラー位置をシート名とセル名(A1形式)で付け加える
               int nColHigh = nCol/26;
               int nColLow = nCol%26;
               String sColRow = "";
               if ( nColHigh != 0 ) sColRow += Character.toString((char)(nColHigh-1+'A'));
               sColRow += Character.toString((char)(nColLow+'A'));
               sColRow += (i_nRowNum+1);
               // The thrown text keeps the inner exception's string and adds the sheet and cell
               // position. A nested reference error therefore carries every position it passed
               // through.
               throw new Xls2XmlException( e + "\n"
                     +"シート(" +_sCurSheetName+ "), セル(" + sColRow +")" );
            }
            
            // Blank and empty-result cells are dropped. A row made only of them returns an empty
            // list.
            if ( sValue != null && sValue.length() != 0 )
            {
               ainRet.add(new CellInfo(nCol, sValue));
            }
         }
      }
      return( ainRet );
   }// end public List getCellInfosAtRow(int i_nRowNum)
   
   
   /**
    * セルの値を解析する
    *  
    */
   class CellValueParser
   {
      /**
       * セルの値を取得する
       * 
       * @param i_inCell         ターゲットセル
       * @return セルの値<br>
       *         [数値セル]  1.5 -> 1.5<br>
       *                     2.0 -> 2<br>
       *         [文字列セル]         と”を分ける.<br>
       *         [計算式セル]         1あるいはAであれば数値・文字列sとして扱う.<br>
       *                     B3ように1セルのみで範囲のないセル参照はセル内容とする<br>
       *                     それ以外の式は対応しない<br>
       * @throws Xls2XmlException セル参照に対して、まだ対応していない
       * 
       * TODO DATE型は対応していない
       */
      public String parse(HSSFCell i_inCell)
      throws Xls2XmlException
      {
         if ( i_inCell == null )
         {
            return( "" );
         }

         // セル内容のタイプ別の objでviewに変換する
         CellParser inParser = null;
         // BOOLEAN is routed to the string parser, while BLANK and ERROR go to the base parser,
         // which always yields "".
         int nType = i_inCell.getCellType();
         
         switch( nType )
         {
            case HSSFCell.CELL_TYPE_STRING:
            case HSSFCell.CELL_TYPE_BOOLEAN:
               inParser = new StringCellParser();
               break;
            case HSSFCell.CELL_TYPE_NUMERIC:
               inParser = new NumericCellParser();
               break;
            case HSSFCell.CELL_TYPE_FORMULA:
               inParser = new FormulaCellParser();
               break;
            case HSSFCell.CELL_TYPE_BLANK:
            case HSSFCell.CELL_TYPE_ERROR:
               inParser = new CellParser();
               break;
            default: // their is only 6 types of HSSFCell.Either of above is match.
               inParser = new CellParser();
         }// end of switch( nType )
         
         return( inParser.parse(i_inCell) );
      } // end public String parse(HSSFCell i_inCell)

      /**
       * セルのタイプで処理のクラス
       * 
       */
      class CellParser
      {
         /**
          * セルの値を取得する
          * 
          * @param i_inCell         ターゲットセル
          * @return セルの値
          * @throws Xls2XmlException セル参照に対して、まだ対応しない
          */
         public String parse(HSSFCell i_inCell)
         throws Xls2XmlException
         {
            // This is the template for subclasses: null input gives "", and subclasses override
            // only _parse.
            if ( i_inCell == null ) return( "" );
            return( _parse(i_inCell) );
         }
         
         /**
          * セルの値を取得する
          * 
          * @param i_inCell         ターゲットセル
          * @return セルの値
          * @throws Xls2XmlException セル参照に対して、まだ対応しない
          */
         protected String _parse(HSSFCell i_inCell)
         throws Xls2XmlException
         {
            return( "" );
         }
         
         /**
          * セル値が存在しているかどうか
          * 
          * @param i_sValue         セルの値
          * @return true:存在、false:存在していない（nullあるいはブランク）
          */
         protected boolean _checkValue(String i_sValue)
         {
            if ( i_sValue == null || i_sValue.length() == 0 )
            {
               return( false );
            }
            return( true );
         }
         
      }// end class CellParser {
      
      /**
       * 文字列セルタイプ処理のクラス
       * 
       */
      class StringCellParser extends CellParser
      {
         /**
          * セルの値を取得する
          * 
          * @param i_inCell      ターゲットセル
          * @return セルの値
          * @see CellParser#parse(HSSFCell)
          */
         protected String _parse(HSSFCell i_inCell)
         {
            // Newlines become the two characters backslash and n, so each value stays on one line.
            // Escaping runs before trimming, so "x\n" ends as "x\\n" and is not trimmed away.
            // 論理値セルは true / false の文字列にする
            String sValue = ( i_inCell.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN )
                            ? String.valueOf(i_inCell.getBooleanCellValue())
                            : i_inCell.getStringCellValue();
            if ( !_checkValue(sValue) )
            {
               return("");
            }
            // 改行コード
            sValue = sValue.replaceAll("\\n", "\\\\n");
            
            // 末尾のスペースをカット（\\s+$ をTrim）
            sValue = sValue.replaceFirst("\\s+$", "");
            return( sValue );
         }// end String _parse(HSSFCell i_inCell)

      }// end class StringCellParser 
      
      /**
       * 数値セルタイプ処理のクラス
       * 
       */
      class NumericCellParser extends CellParser
      {
         /**
          * セルの値を取得する
          * 
          * @param i_inCell      ターゲットセル
          * @return セルの値
          * @see CellParser#parse(HSSFCell)
          */
         protected String _parse(HSSFCell i_inCell)
         {
            // Only an exact trailing ".0" is cut. So 2.0 → "2" and 1.5 → "1.5", but 1e10 prints as
            // "1.0E10" and stays unchanged.
            String sValue = String.valueOf(i_inCell.getNumericCellValue());
            if ( !_checkValue(sValue) )
            {
               return("");
            }
            // 末尾に.0がある場合はカット
            sValue = sValue.replaceFirst("\\.0$", "");
            return( sValue );
         }// end String _parse(HSSFCell i_inCell)

      }// end class NumericCellParser extends CellParser

      
      /**
       * 計算式セルタイプ処理のクラス
       * 
       */
      class FormulaCellParser extends CellParser
      {
         /**
          * Group 1 is the sheet name before '!'. _inPtn has an empty group 1 so that groups 2 and
          * 3 mean column and row in both patterns. '$' markers for absolute references are
          * skipped. matches() needs the whole formula, so "A1+1" does not count as a reference.
          */
         private final Pattern _inSheetPtn =
            Pattern.compile("(.*)[!][$]*([A-Z]+)[$]*([0-9]+)");
         private final Pattern _inPtn =
            Pattern.compile("()[$]*([A-Z]+)[$]*([1-9]*[0-9]+)");
         /**
          * セルの値を取得する
          * 
          * @param i_inCell      ターゲットセル
          * @return セルの値（計算式の結果）
          * @throws Xls2XmlException 計算式は参照セルでない
          * @see CellParser#parse(HSSFCell)
          */
         protected String _parse0(HSSFCell i_inCell)
         throws Xls2XmlException
         {
            StringCellParser inParser = new StringCellParser();
            String sValue = inParser.parse(i_inCell);
            if ( !_checkValue(sValue) )
            {
               NumericCellParser inParser2 = new NumericCellParser();
               sValue = inParser2.parse(i_inCell);
            }
            
            if ( sValue.equals("NaN") )
            {
               FormulaRecordAggregate inAggregate = null;
               try
               {
                  // get the FormulaRecordAggregate by reflect()
                  Method method = i_inCell.getClass().getDeclaredMethod("getCellValueRecord", null);
                  method.setAccessible(true);
                  inAggregate = (FormulaRecordAggregate)method.invoke(i_inCell, null);
                  StringRecord sr = inAggregate.getStringRecord();
                  sValue = sr.getString();
                  // UTF16: LE -> BE変換（byteSwap）
                  sValue = new String(sValue.getBytes("UTF-16BE"), "UTF-16LE");
                  // 改行コード
                  sValue = sValue.replaceAll("\\n", "\\\\n");
                  // 末尾のスペースをカット（\\s+$ をTrim）
                  sValue = sValue.replaceFirst("\\s+$", "");
               }
               catch(Exception e)
               {
                  // 取得できない場合は空文字
                  sValue = "";
               }
            }
            
            return( sValue );
         }// end protected String _parse0(HSSFCell i_inCell)
         
         /**
          * セルの値を取得する
          * 
          * @param i_inCell      ターゲットセル
          * @return セルの値（計算式の結果）
          * @throws Xls2XmlException 計算式は参照セルでない
          * @see CellParser#parse(HSSFCell)
          */
         protected String _parse(HSSFCell i_inCell)
         throws Xls2XmlException
         {
            String sFormula = i_inCell.getCellFormula();
            Matcher inMatch = null;
            if ( sFormula.indexOf("!") != -1 )
            {
               // 別シートセル参照
               inMatch = _inSheetPtn.matcher(sFormula);
            }
            else
            {
               inMatch = _inPtn.matcher(sFormula);
            }
            
            if ( inMatch.matches() )
            {
               // セル参照のみの場合(A1, B2, A3)
               // 列
               byte[] achColChars = inMatch.group(2).getBytes();
               int nColNum = 0;
               if ( achColChars.length == 2 )
               {
                  // A, B, C, ..., AA, AB, AC, ...
                  nColNum += (achColChars[0] - 'A' + 1) * 26;
                  nColNum += achColChars[1] - 'A';
               }
               else
               {
                  // A, B, C, ...
                  nColNum = achColChars[0] - 'A';
               }
               // 行
               int nRowNum = Integer.parseInt(inMatch.group(3));
               nRowNum -= 1;
               
               // シート
               HSSFSheet inSheet = _inCurSheet;
               String sSheetName = inMatch.group(1);
               // An empty group 1 means a reference on the same sheet. A named sheet must exist in
               // this book.
               if ( sSheetName != null && sSheetName.length() != 0 )
               {
                  inSheet = _inBook.getSheet(sSheetName);
                  if ( inSheet == null )
                  {
                     throw new Xls2XmlException("セル参照のシート名が変です");
                  }
               }

               HSSFRow inRow = inSheet.getRow(nRowNum);
               if ( inRow == null )
               {
                  return("");
               }

               
               // 解析・・・循環参照になる場合が発生できるが今は対応しない
               HSSFCell inCell = inRow.getCell((short)nColNum);
               // The referenced cell goes through the full dispatch again, so a reference to
               // another reference is followed too. A missing cell returns "".
               CellValueParser inParser = new CellValueParser();
               return( inParser.parse(inCell) );
            }// end if ( inMatch.matches() )
            
            
            // A formula that is not a plain reference yields its cached result: the string first,
            // then the number.
            StringCellParser inParser = new StringCellParser();
            String sValue = inParser.parse(i_inCell);
            if ( !_checkValue(sValue) )
            {
               NumericCellParser inParser2 = new NumericCellParser();
               sValue = inParser2.parse(i_inCell);
            }
            
            // Only a "NaN" result is inspected further. A formula with more than one token is
            // rejected, while a single-token one returns "NaN" unchanged.
            if ( sValue.equals("NaN") )
            {
               // 計算式の解析
               Ptg[] ainPtgs = null;
               try
               {
                  // The formula is parsed against an empty Workbook only to count its tokens. Any
                  // parse failure is reported as an unsupported reference.
                  FormulaParser inFP = new FormulaParser(sFormula, new Workbook());
                  inFP.parse();
                  ainPtgs = inFP.getRPNPtg();
               }
               catch(Exception e)
               {
                  throw new Xls2XmlException("POI library が対応していないセル参照です");
               }
               
               if ( ainPtgs.length > 1 )
               {
                  // 演算子を含む式には対応していない
                  throw new Xls2XmlException(
                     "セル参照の " + ainPtgs[ainPtgs.length-1].toFormulaString(null)
                     + " 演算子には対応していません");
               }
            }
            
            return( sValue );
         }// end protected String _parse(HSSFCell i_inCell)

         
      }// end class FormulaCellParser extends CellParser
      
   }// end class CellValueParser {
   
   /**
    * These fields are package-private so the inner parsers can reach the book and current sheet.
    */
   HSSFWorkbook _inBook;
   HSSFSheet _inCurSheet;
   String _sCurSheetName;
   int _nCurSheetFirstColNum;
   int _nCurSheetLastColNum;
   
   private static final ThreadLocal _inThreadLocal = new ThreadLocal();
}
