/*
 * Runs Xls2Xml.main on sample workbooks with command-line style arguments and checks what it
 * writes to standard output and standard error. Each test calls _run, which swaps System.out and
 * System.err for byte buffers, restores them, and stores the error text in _sErr, so _sErr only
 * holds the latest run. Each test decodes the output bytes itself, because their charset depends
 * on the -e option.
 */
package chun.xls2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Xls2Xml.main をコマンドラインと同じ引数で動かすテスト
 */
public class Xls2XmlTest
{
   /** テスト用ブックの場所 */
   private static final String s_sDir = "src/test/resources/";

   /**
    * main を実行し、標準出力をバイト列で返す（標準エラーは _sErr に入れる）
    * @param i_asArgs        コマンドライン引数
    * @return 標準出力のバイト列
    */
   private byte[] _run(String[] i_asArgs) throws Exception
   {
      // Keep the real streams so the finally block can put them back even when main throws;
      // otherwise later tests and the runner would write into a discarded buffer.
      PrintStream inOut = System.out;
      PrintStream inErr = System.err;
      ByteArrayOutputStream inOutBytes = new ByteArrayOutputStream();
      ByteArrayOutputStream inErrBytes = new ByteArrayOutputStream();
      try
      {
         System.setOut(new PrintStream(inOutBytes));
         // Errors are captured as UTF-8 with autoflush, matching the charset used to decode them
         // below, so the Japanese messages compare correctly.
         System.setErr(new PrintStream(inErrBytes, true, "UTF-8"));
         Xls2Xml.main(i_asArgs);
      }
      finally
      {
         System.setOut(inOut);
         System.setErr(inErr);
      }
      // This is reached only when main returns normally; if it throws, the exception passes on and
      // _sErr keeps the previous run's text.
      _sErr = inErrBytes.toString("UTF-8");
      return( inOutBytes.toByteArray() );
   }

   /**
    * ブックのシート・行・セルがXMLになる
    */
   @Test
   public void testConvertBook() throws Exception
   {
      // Each real newline and the indentation after it are removed, so the expected XML can be
      // matched as one string however it is indented. The literal backslash-n in the cell text is
      // kept, because the regex matches only a newline character.
      String sXml = new String(_run(new String[] { s_sDir + "book.xls" }), "UTF-8")
                    .replaceAll("\\n\\s*", "");
      assertTrue(sXml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
      assertTrue(sXml.contains("<excel_workbook><sheets><sheet><page>0</page><pagetitle>品目</pagetitle><rows>"
            + "<row><cell col=\"0\" row=\"0\">名前</cell><cell col=\"1\" row=\"0\">2</cell>"
            + "<cell col=\"2\" row=\"0\">1.5</cell></row>"
            + "<row><cell col=\"0\" row=\"1\">two\\nlines</cell>"
            + "<cell col=\"2\" row=\"1\">a &lt;b&gt; &amp; c</cell></row>"
            + "<row><cell col=\"0\" row=\"3\">2</cell><cell col=\"1\" row=\"3\">名前</cell>"
            + "<cell col=\"2\" row=\"3\">3.5</cell><cell col=\"3\" row=\"3\">名前x</cell>"
            + "<cell col=\"4\" row=\"3\">other</cell><cell col=\"5\" row=\"3\">2</cell></row>"
            + "</rows></sheet><sheet><page>1</page><pagetitle>My Sheet</pagetitle>"
            + "<rows><row><cell col=\"0\" row=\"0\">other</cell></row></rows></sheet>"
            + "</sheets></excel_workbook>"));
      assertEquals("", _sErr);
   }

   /**
    * -e で EUC-JP の宣言とバイト列になる
    */
   @Test
   public void testEncodingEuc() throws Exception
   {
      String sXml = new String(_run(new String[] { "-e", s_sDir + "book.xls" }), "EUC-JP");
      assertTrue(sXml.startsWith("<?xml version=\"1.0\" encoding=\"EUC-JP\""));
      assertTrue(sXml.contains("<pagetitle>品目</pagetitle>"));
   }

   /**
    * -windows で全ての行が \r\n で終わる
    */
   @Test
   public void testEolWindows() throws Exception
   {
      String sXml = new String(_run(new String[] { "-windows", s_sDir + "book.xls" }), "UTF-8");
      assertTrue(sXml.endsWith("</excel_workbook>\r\n"));
      // (?s) lets the dot span lines, so the pattern finds any newline that is not preceded by a
      // carriage return, and one bare newline anywhere fails the test.
      assertFalse(sXml.matches("(?s).*[^\\r]\\n.*"));
   }

   /**
    * 論理値セルは true / false になり、その参照も辿られる
    */
   @Test
   public void testBooleanCells() throws Exception
   {
      String sXml = new String(_run(new String[] { s_sDir + "boolean.xls" }), "UTF-8")
                    .replaceAll("\\n\\s*", "");
      assertTrue(sXml.contains("<row><cell col=\"0\" row=\"0\">true</cell>"
            + "<cell col=\"1\" row=\"0\">false</cell><cell col=\"2\" row=\"0\">ok</cell>"
            + "<cell col=\"3\" row=\"0\">true</cell></row>"));
      assertEquals("", _sErr);
   }

   /**
    * 演算子を含み結果がエラーの式は、シートとセルの位置と共にエラーになり、何も出力しない
    */
   @Test
   public void testUnsupportedFormula() throws Exception
   {
      // An empty output shows that nothing is written when a formula fails, not even the XML
      // declaration.
      assertEquals(0, _run(new String[] { s_sDir + "operator.xls" }).length);
      assertTrue(_sErr.contains("セル参照の / 演算子には対応していません"));
      assertTrue(_sErr.contains("シート(計算), セル(B1)"));
   }

   /**
    * ファイルがない場合、ブックでない場合のメッセージ
    */
   @Test
   public void testBadFiles() throws Exception
   {
      assertEquals(0, _run(new String[] { s_sDir + "none.xls" }).length);
      assertTrue(_sErr.contains("none.xls : ファイルがありません"));
      assertTrue(_sErr.contains("usage: xls2xml [option] excelファイル"));

      // A file that exists and ends in .xls but holds plain text exercises the read-failure path
      // rather than the missing-file path; deleteOnExit removes it when the JVM ends.
      File inText = File.createTempFile("text", ".xls");
      inText.deleteOnExit();
      FileOutputStream inStream = new FileOutputStream(inText);
      inStream.write("not a workbook".getBytes("UTF-8"));
      inStream.close();
      assertEquals(0, _run(new String[] { inText.getPath() }).length);
      assertTrue(_sErr.contains("ファイル読み込み失敗"));
   }

   /** 最後の実行の標準エラー */
   private String _sErr;
}
