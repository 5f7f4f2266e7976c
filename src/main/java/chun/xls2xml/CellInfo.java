package chun.xls2xml;

/**
 * セルの値(列の値、列番号)持つ
 */
final public class CellInfo
{
   /**
    * コンストラクタ
    *
    * @param i_nNum          セルの列番号
    * @param i_sValue        セルの値
    */
   public CellInfo(int i_nNum, String i_sValue)
   {
      // Both values are set only here, and the class has no setters. The column number is the
      // 0-based index as passed in.
      _nCellNum = i_nNum;
      _sCellValue = i_sValue;
   }// end public CellInfo(int i_nNum, String i_sValue)

    /**
    * セルの列番号を取得
    *
    * @return セルの列番号
    */
   public int getCellNum()
   {
      return _nCellNum;
   }// end public int getCellNum()

    /**
    * セルの値を取得
    *
    * @return セルの値
    */
   public String getCellValue()
   {
      return _sCellValue;
   }// end public String getCellValue()

    /**
     * XlsParser builds these only for non-empty values, so getCellValue() is never empty for its
     * cells.
     */
    private int _nCellNum;
   private String _sCellValue;
}
