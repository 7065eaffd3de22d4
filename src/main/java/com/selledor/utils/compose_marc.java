/*
 * Edits MARC-style records held in a BulkTable and turns them into holding-copy rows. Each row has
 * a three-character tag under "name", a two-character "idx" and a "value" whose subfields start
 * with the 0x1f delimiter followed by a one-character code. The public *_pre methods read one
 * instruction per condition-table row. Each passes the current record through a private *_one
 * routine and reassigns the result, so every instruction sees the output of the one before.
 * marcAddHold emits INSERT statements or XML per copy, and updKindno keeps a per-class counter in
 * the kindno table.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Has only static methods and no fields, so calls share no state; each editing method returns a
 * BulkTable that callers must use in place of the one they passed, as the *_pre loops do by
 * reassigning marcFieldBt.
 */
public final class compose_marc
{
    /**
     * Moves data from tag marcName, or one of its subfields, to marcNameChange. A matching row is
     * chosen by its idx when marcIdx is not blank, otherwise by its 1-based occurrence number
     * marcFieldPosition, with -1 choosing every occurrence. A chosen row is renamed in place, has
     * a subfield code renamed, or loses the extracted text, which is queued in new_val and added
     * afterwards through marcAddField_one. Rows of other tags and rows not chosen are copied
     * unchanged in their original order.
     */
    private static BulkTable marcChangeField_one(BulkTable bulktable,String marcName,String marcIdx,
        int marcFieldPosition,int marcSubFieldPosition,String marcNameChange,int isAddField)
        throws Exception
    {
        // A subfield position of 0 is read as 1, so positions count from 1 and getSubVAl and
        // changeSubFieldStr receive the same value.
        if(marcSubFieldPosition == 0)
        {
            marcSubFieldPosition = 1;
        }
        // Kept with its subfield code because the queued values are later added through
        // marcAddField_one, which needs the full name, e.g. "300a", to choose between a new field
        // and a new subfield.
        String marcNameChange_old = marcNameChange;
        String sub_idx = "";
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        // A tag with a subfield code is split here: "200a" leaves marcName "200" and sub_idx as
        // the delimiter plus "a", which is the exact text searched for inside values.
        if(marcName.length()>3)
        {
            sub_idx = sDL_1 + marcName.substring(3);
            marcName = marcName.substring(0,3);
        }
        String sub_idx_change = "";
        if(marcNameChange.length()>3)
        {
            sub_idx_change = sDL_1 + marcNameChange.substring(3);
            marcNameChange = marcNameChange.substring(0,3);
        }
        BulkTable bt = new BulkTable(); 
        String val = ""; 
        int rowCounts_old = bulktable.getRowCounts();
        BulkTable new_val = new BulkTable();
        // Counts every row with the tag, including rows skipped below, so marcFieldPosition 2
        // means the second occurrence in the record, not the second row that carries the subfield.
        int idx_num = 0;
        for (int i = 0; i < rowCounts_old; i++)
        {
            if (((String) bulktable.getValue(i, "name")).equals(marcName))
            {
                idx_num++;
                // A non-blank marcIdx selects rows by their idx alone and ignores
                // marcFieldPosition; only when it is blank does the occurrence number decide.
                if(!marcIdx.trim().equals(""))
                {
                    if(!((String) bulktable.getValue(i, "idx")).equals(marcIdx))
                    {
                        // getRow takes i+1 for the row that getValue reads at i; keep that offset
                        // when adding more pass-through copies.
                        bt.putValueByRow(bulktable.getRow(i+1));
                        continue;
                    }
                }
                else
                {   
                    if(marcFieldPosition != -1 && marcFieldPosition != idx_num)
                    {
                        bt.putValueByRow(bulktable.getRow(i+1));   
                        continue;
                    }
                }            
                if(sub_idx.equals(""))
                {
                    val = bulktable.getValue(i, "value") +"";
                    if(sub_idx_change.equals(""))
                    {
                        // Whole-field rename: the row keeps its table position, idx and value, and
                        // only the tag changes, so the record is not re-sorted by tag.
                        bt.putValueByRow(getChangeRowHash(marcNameChange,(String) bulktable.getValue(i, "idx"),val)); 
                    }
                    else
                    {
                        // The whole field value becomes the text of a new subfield, and the source
                        // row is not copied into bt, so the field leaves its old place.
                        RowHash rowhash = new RowHash(); 
                        // The capitalised "Value" key is used only inside the new_val queue and is
                        // read back with the same spelling after the loop.
                        rowhash.put("Value",val);
                        new_val.putValueByRow(rowhash);
                    }
                }
                else
                {
                    val = bulktable.getValue(i, "value") +"";
                    // Rows of the tag that lack the source subfield are kept as they are, even
                    // when their position or idx selected them.
                    if(val.indexOf(sub_idx)== -1)
                    {
                        bt.putValueByRow(bulktable.getRow(i+1));
                    }
                    else
                    {
                        // Same tag with a target subfield code: only the code of the
                        // marcSubFieldPosition-th occurrence is swapped, e.g. delimiter plus "a"
                        // becoming delimiter plus "b", and the text stays where it was.
                        if(!sub_idx_change.equals("") && marcName.equals(marcNameChange))
                        {
                            bt.putValueByRow(getChangeRowHash(marcNameChange,(String) bulktable.getValue(i, "idx"),changeSubFieldStr(val,sub_idx,sub_idx_change,marcSubFieldPosition)));
                        }
                        else
                        {
                            String sub_val = "";
                            // getSubVAl returns the field without the chosen occurrence plus the
                            // occurrence text, or null when the field holds fewer occurrences; val
                            // then stays whole and the row is rebuilt unchanged.
                            String [] tmp_arr = getSubVAl(val,marcName,sub_idx,marcSubFieldPosition);
                            if(tmp_arr != null && tmp_arr.length > 1)
                            {
                                val = tmp_arr[0];
                                sub_val = tmp_arr[1];
                                RowHash rowhash = new RowHash(); 
                                rowhash.put("Value",sub_val);
                                new_val.putValueByRow(rowhash);
                                rowhash = null;
                           }
                           // A field whose only subfield was extracted leaves an empty string and
                           // is dropped instead of being kept as an empty row.
                           if(!val.equals(""))
                           {
                                bt.putValueByRow(getChangeRowHash(marcName,(String) bulktable.getValue(i, "idx"),val));
                           }
                        }                        
                    }
                }
            }
            else
            {    
                bt.putValueByRow(bulktable.getRow(i+1));
            }
        }
        bulktable = null;
        // Queued texts are added only after every row is copied, each with an idx of two spaces
        // and isAddField passed as isNewField; every add returns a new table, hence the
        // reassignment of bt.
        rowCounts_old = new_val.getRowCounts();
        for(int i=0;i<rowCounts_old;i++)
        {
            String tmp_marcIdx = "  ";
            String tmp_marcValue = new_val.getValue(i,"Value")+"";
            bt = marcAddField_one(bt,marcNameChange_old,tmp_marcIdx,tmp_marcValue,isAddField);      
        }
        return bt;
    }    
    //marcFieldPosition1仅支持从1开始,或者等于-1(表示所有可能重复字段)
    private static BulkTable marcUnionField_one(BulkTable bulktable,String marcNameAdd,String marcIdxAdd,String marcNameChangeBefore1,int marcFieldPosition1,
        int marcSubFieldPosition1,String marcNameChangeBefore2,int marcFieldPosition2,int marcSubFieldPosition2,String marcValueAdd1,String marcValueAdd2,String marcValueAdd3,int isAddField)
        throws Exception
    {
        // Builds one field marcNameAdd from marcValueAdd1, the first value, marcValueAdd2, the
        // second value and marcValueAdd3. Each value is a whole field or one subfield occurrence
        // taken from the record. The loop only collects values; the field is then added through
        // marcAddField_one on the original table.
        if(marcSubFieldPosition1 == 0)
        {
            marcSubFieldPosition1 = 1;
        }
        if(marcSubFieldPosition2 == 0)
        {
            marcSubFieldPosition2 = 1;
        }
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        String sub_idx_change1 = "";
        String sub_idx_change2 = "";
        if(marcNameChangeBefore1.length()>3){
            sub_idx_change1 = sDL_1 + marcNameChangeBefore1.substring(3);
            marcNameChangeBefore1 = marcNameChangeBefore1.substring(0,3);
        }    
        if(marcNameChangeBefore2.length()>3){
            sub_idx_change2 = sDL_1 + marcNameChangeBefore2.substring(3);
            marcNameChangeBefore2 = marcNameChangeBefore2.substring(0,3);
        }
        BulkTable bt = new BulkTable(); 
        String val1 = ""; 
        String val2 = "";        
        int rowCounts_old = bulktable.getRowCounts();
        int idx_num1 = 0;
        int idx_num2 = 0;
        for (int i = 0; i < rowCounts_old; i++)
        {
            //先获取第一条的值
            if (((String) bulktable.getValue(i, "name")).equals(marcNameChangeBefore1))
            {
                // The counter advances for every row of the first tag, so marcFieldPosition1
                // counts occurrences across the record; with -1 the first row that yields a
                // non-empty value wins, because val1 is then no longer empty.
                idx_num1++;
                if((marcFieldPosition1 == -1 || marcFieldPosition1 == idx_num1) && val1.equals(""))
                {
                    if(sub_idx_change1.equals(""))
                    {
                        val1 = bulktable.getValue(i, "value") +"";
                    }
                    else
                    {
                        String tmpval1 = bulktable.getValue(i, "value") +"";
                        // A chosen row without the subfield yields nothing, yet it has still used
                        // up its occurrence number above.
                        if(tmpval1.indexOf(sub_idx_change1)!= -1)
                        {
                            String [] tmp_arr = getSubVAl(tmpval1,marcNameChangeBefore1,sub_idx_change1,marcSubFieldPosition1);
                            if(tmp_arr != null && tmp_arr.length > 1)
                            {
                                val1 = tmp_arr[1];
                            }
                        }
                    }
                }
            }
            //再获取第二条的值 
            if((!marcNameChangeBefore2.equals("")) && ((String) bulktable.getValue(i, "name")).equals(marcNameChangeBefore2))
            {
                // The second source works like the first but is skipped entirely when
                // marcNameChangeBefore2 is blank, so val2 stays empty.
                idx_num2++;
                if((marcFieldPosition2 == -1 || marcFieldPosition2 == idx_num2) && val2.equals(""))
                {
                    if(sub_idx_change2.equals(""))
                    {
                        val2 = bulktable.getValue(i, "value") +"";
                    }
                    else
                    {
                        String tmpval2 = bulktable.getValue(i, "value") +"";
                        if(tmpval2.indexOf(sub_idx_change2)!= -1)
                        {
                            String [] tmp_arr = getSubVAl(tmpval2,marcNameChangeBefore2,sub_idx_change2,marcSubFieldPosition2);
                            if(tmp_arr != null && tmp_arr.length > 1)
                            {
                                val2 = tmp_arr[1];
                            }
                        }                        
                    }
                }
            }            
        }
        // Example: marcValueAdd1 "(", marcValueAdd2 "", marcValueAdd3 ")" with val1 "abc" and no
        // second source give "(abc)"; the pieces are joined even when a source was missing, so
        // fixed text alone still produces a field.
        String tmp_marcValue = marcValueAdd1+val1+marcValueAdd2+val2+marcValueAdd3;
        // Only a fully empty result leaves the record as it is, and the same table object is then
        // returned.
        if(!tmp_marcValue.equals(""))
        {
            bt = marcAddField_one(bulktable,marcNameAdd,marcIdxAdd,tmp_marcValue,isAddField);
        }
        else
        {
            bt = bulktable;
        }
        return bt;
    }
    /**
     * Finds the marcSubFieldPosition-th occurrence of sub_idx and returns a pair: the field with
     * that occurrence (delimiter, code and text) removed, and the occurrence text. Returns null
     * when there are fewer occurrences. Example with D for the delimiter: "DaXDbYDaZ", sub_idx
     * "Da", position 2 gives {"DaXDbY", "Z"}.
     */
    private static String [] getSubVAl(String val, String marcName,String sub_idx,int marcSubFieldPosition)
        throws Exception
    {
        String new_val = "";
        String sub_val = "";
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        if(marcSubFieldPosition == 0)
        {
            marcSubFieldPosition = 1;
        }
        int i=0;
        String befor_str = "";String after_str = "";
        while(val.indexOf(sub_idx)!=-1)
        {
            i++;
            // befor_str accumulates everything already passed, and earlier occurrences are added
            // back to it at the end of each round, so the first element rebuilds the field without
            // only the chosen occurrence.
            befor_str = befor_str + val.substring(0,val.indexOf(sub_idx));
            after_str = val.substring(val.indexOf(sub_idx)+sub_idx.length());
            // An occurrence's text runs to the next delimiter of any code; val restarts at that
            // delimiter so later subfields are searched again.
            if(after_str.indexOf(sDL_1)!=-1)
            {
                sub_val = after_str.substring(0,after_str.indexOf(sDL_1));
                val = after_str.substring(after_str.indexOf(sDL_1));
                new_val = befor_str+after_str.substring(after_str.indexOf(sDL_1));
            }
            else 
            {
                // Last subfield in the field: its text runs to the end and nothing is left after
                // it.
                val = after_str;
                new_val = befor_str;
                sub_val = after_str;
            }
            if(marcSubFieldPosition == i)
            {
                String [] tmparr = {new_val,sub_val};
                return tmparr;
            }
            befor_str = befor_str + sub_idx + sub_val;
        }
        return null;
    }
    /**
     * Replaces the code of the marcSubFieldPosition-th occurrence of sub_idx with sub_idx_change
     * and keeps all text. Example with D for the delimiter: "DaXDaY", "Da" to "Db", position 2
     * gives "DaXDbY". With fewer occurrences the last rebuilt string, equal to the input, is
     * returned. With none the result is "", so callers first check that sub_idx occurs.
     */
    private static String changeSubFieldStr(String val,String sub_idx,String sub_idx_change,int marcSubFieldPosition)
        throws Exception
    {
        String new_val = "";
        String old_val = val;
        String before_str="";
        String after_str="";
        if(marcSubFieldPosition == 0)
        {
            marcSubFieldPosition = 1;
        }                
        int i=0; 
        while(old_val.indexOf(sub_idx)!= -1)
        {
            i++;
            before_str = before_str + old_val.substring(0,old_val.indexOf(sub_idx));
            old_val = old_val.substring(old_val.indexOf(sub_idx) + sub_idx.length());  
            if(i == marcSubFieldPosition)
            {
                new_val = before_str + sub_idx_change + old_val;
                break;
            }
            else
            {
                new_val = before_str + sub_idx + old_val;
                before_str = before_str + sub_idx;
            }
        }
        return new_val;
    }
    /**
     * Builds a record row with the lower-case keys name, idx and value that every other method
     * here reads.
     */
    private static RowHash getChangeRowHash(String marcName,String idx,String value)
        throws Exception
    {
        RowHash rowhash = new RowHash();
        rowhash.put("name", marcName);
        rowhash.put("idx", idx);
        rowhash.put("value", value);      
        return rowhash;        
    }   
    /**
     * Applies each change instruction in table order, feeding the result of one into the next. Any
     * exception, including a NumberFormatException from a blank or non-numeric position cell, is
     * printed and null is returned, so callers must test for null rather than expect the input
     * back.
     */
    public static BulkTable marcChangeField_pre(BulkTable marcFieldBt,BulkTable conditionBt)
        throws Exception
    {
        try
        {
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String marcName = conditionBt.getValue(j,"marcName")+"";
                String marcIdx = conditionBt.getValue(j,"marcIdxChange")+"";
                // If getValue gives null, the +"" concatenation yields the text "null", which
                // parseInt rejects, ending the whole batch.
                int marcFieldPosition = Integer.parseInt(conditionBt.getValue(j,"marcFieldPosition")+"");
                int marcSubFieldPosition = Integer.parseInt(conditionBt.getValue(j,"marcSubFieldPosition")+"");
                String marcNameChange = conditionBt.getValue(j,"marcNameChange")+"";
                int isAddField = Integer.parseInt(conditionBt.getValue(j,"isAddField")+"");
                marcFieldBt = marcChangeField_one(marcFieldBt,marcName,marcIdx,marcFieldPosition,marcSubFieldPosition,marcNameChange,isAddField);
            }
            return marcFieldBt;
        }
        catch(Exception sqle)
        {
           System.out.println(sqle.toString());
        }
        return null;
    }
     /**
      * Same pattern for union instructions: each row names a target, two sources with occurrence
      * and subfield positions, three fixed texts and isAddField; a failure prints and returns
      * null.
      */
     public static BulkTable marcUnionField_pre(BulkTable marcFieldBt,BulkTable conditionBt)
        throws Exception
    {
        try
        {
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String marcNameAdd = conditionBt.getValue(j,"marcNameAdd")+"";
                String marcIdxAdd = conditionBt.getValue(j,"marcIdxAdd")+"";
                String marcNameChangeBefore1 = conditionBt.getValue(j,"marcNameChangeBefore1")+"";
                int marcFieldPosition1 =  Integer.parseInt(conditionBt.getValue(j,"marcFieldPosition1")+"");  
                int marcSubFieldPosition1 = Integer.parseInt(conditionBt.getValue(j,"marcSubFieldPosition1")+"");
                String marcNameChangeBefore2 = conditionBt.getValue(j,"marcNameChangeBefore2")+"";
                int marcFieldPosition2 =  Integer.parseInt(conditionBt.getValue(j,"marcFieldPosition2")+"");  
                int marcSubFieldPosition2 = Integer.parseInt(conditionBt.getValue(j,"marcSubFieldPosition2")+"");
                String marcValueAdd1 = conditionBt.getValue(j,"marcValueAdd1")+"";
                String marcValueAdd2 = conditionBt.getValue(j,"marcValueAdd2")+"";
                String marcValueAdd3 = conditionBt.getValue(j,"marcValueAdd3")+"";
                int isAddField = Integer.parseInt(conditionBt.getValue(j,"isAddField")+"");
                marcFieldBt = marcUnionField_one(marcFieldBt,marcNameAdd,marcIdxAdd,marcNameChangeBefore1,marcFieldPosition1,marcSubFieldPosition1,
                    marcNameChangeBefore2,marcFieldPosition2,marcSubFieldPosition2,marcValueAdd1,marcValueAdd2,marcValueAdd3,isAddField);
            }
            return marcFieldBt;
        }
        catch(Exception sqle)
        {
           System.out.println(sqle.toString());
        }
        return null;
    }    
    
    /**
     * Rewrites every occurrence of sub_idx in val by one of four rules chosen from marcIdx,
     * marcValue and isRePart. Text outside those subfields is copied unchanged, and an occurrence
     * that matches no rule is kept as it was. Here marcIdx is a 0-based character offset inside
     * the subfield text.
     */
    private static String marcUpdSubField(String val,String sub_idx,String sDL_1,int marcIdx,String marcValue,String marcValueNew,int isRePart)
        throws Exception
    {
        String new_val = "";
        while(val.indexOf(sub_idx)!= -1)
        {
            String new_val_tmp = "";
            String before_Str = val.substring(0,val.indexOf(sub_idx));
            String after_Str = val.substring(val.indexOf(sub_idx) + sub_idx.length());  
            String this_idx_value = "";
            // The occurrence text ends at the next delimiter; val becomes the rest from that
            // delimiter, or "" at the end of the field, which ends the loop.
            if(after_Str.indexOf(sDL_1) == -1)
            {
                this_idx_value = after_Str;
                val = "";
            }
            else
            {
                this_idx_value = after_Str.substring(0,after_Str.indexOf(sDL_1));
                val = after_Str.substring(after_Str.indexOf(sDL_1));
            }
            new_val_tmp = before_Str + sub_idx + this_idx_value;
            // marcIdx -1 without isRePart replaces the whole text: always when marcValue is empty,
            // otherwise only when the text equals marcValue exactly.
            if(marcIdx == -1 && isRePart == 0)
            {
                if(marcValue.equals("") || this_idx_value.equals(marcValue))
                    new_val_tmp = before_Str + sub_idx + marcValueNew;
            }
            else if(marcIdx == -1 && !marcValue.equals("") && isRePart == 1)
            {
                // Partial replace uses String.replaceAll, so marcValue is read as a regular
                // expression and marcValueNew as a replacement pattern; a "." in marcValue matches
                // any character.
                new_val_tmp = before_Str + sub_idx + this_idx_value.replaceAll(marcValue,marcValueNew);
            }
            else if(marcIdx != -1 && isRePart == 0 && marcIdx > this_idx_value.length() && marcValue.equals(""))
            {
                // An offset past the end of the text, with no marcValue, appends marcValueNew:
                // text "AB", marcIdx 5, new "C" gives "ABC".
                new_val_tmp = before_Str + sub_idx + this_idx_value + marcValueNew;
            }
            else if(marcIdx != -1 && isRePart == 0 && marcIdx <= this_idx_value.length())
            {                
                if(marcValue.equals(""))
                {
                    int marcValueNewLength = marcValueNew.length();
                    // Overwrite from the offset: "ABCDE", marcIdx 1, new "xy" gives "AxyDE"; if
                    // the new text runs past the end the tail is dropped, so "ABC", marcIdx 2, new
                    // "xyz" gives "ABxyz".
                    String tmpStr = (marcValueNewLength+marcIdx > this_idx_value.length())?"":this_idx_value.substring(marcIdx+marcValueNewLength);
                    new_val_tmp = before_Str + sub_idx + this_idx_value.substring(0,marcIdx) + marcValueNew + tmpStr;
                }
                else
                {
                    int marcValueLength = marcValue.length();
                    // With marcValue given, the text at the offset must equal it and fit inside
                    // the text; then exactly that span is swapped, so the length may change:
                    // "ABCDE", marcIdx 1, marcValue "BC", new "z" gives "AzDE".
                    if(marcValueLength+marcIdx<=this_idx_value.length())
                    {
                        if(this_idx_value.substring(marcIdx,marcIdx+marcValueLength).equals(marcValue))
                        {
                             new_val_tmp = before_Str + sub_idx + this_idx_value.substring(0,marcIdx) + marcValueNew +this_idx_value.substring(marcIdx+marcValueLength);
                        }
                    }
                }
            }  
            new_val = new_val+new_val_tmp;
        }
        // Whatever follows the last occurrence, including subfields with other codes, is appended
        // unchanged.
        new_val = new_val + val;
        return new_val;
    }
    /**
     * Applies the same four rules as marcUpdSubField to the whole string. Its caller passes idx
     * and value joined, so offsets 0 and 1 are the two idx characters and offset 2 is the first
     * value character; a whole replacement must likewise supply the two idx characters first.
     */
    private static String marcUpdOneField(String val,int marcIdx,String marcValue,String marcValueNew,int isRePart)
        throws Exception
    {
        String new_val = val;//为原字段值;
        if(isRePart==0 && marcIdx == -1 && marcValue.equals(""))
        {
            new_val = marcValueNew;//如果marcValue为""则整个字段替换为marcValueNew
        }
        else if(isRePart==1 && marcIdx == -1 && !marcValue.equals(""))
        {
           // Unlike the subfield path, the partial replacement here goes through
           // dcheckUtil.replaceAll rather than String.replaceAll.
           new_val = dcheckUtil.replaceAll(val,marcValue,marcValueNew);
        }
        else 
        {   
            if(isRePart==0 && marcIdx != -1 && marcIdx > val.length() && marcValue.equals("") )
                //如果marcIdx>val.length(),则val不变.marcValueNew为原val基本上的追加.
            {
                new_val = val+marcValueNew;
            }
            else if(isRePart==0 && marcIdx != -1 && marcIdx <= val.length())
            {                
                int marcValueNewLength = marcValueNew.length();
                if(marcValue.equals(""))//如果marcValue为"",字段中第marcIdx位替换成marcValueNew;len(marcValue)=0;
                {
                    String after_str = (marcValueNewLength+marcIdx > val.length())?"":val.substring(marcIdx+marcValueNewLength);
                    new_val = val.substring(0,marcIdx) + marcValueNew + after_str;
                }
                else//如果marcValue不为"",字段中从第marcIdx位开始的marcValue替换成marcValueNew,
                    //即在字段val中替换存在其中的marcValue
                {
                    int marcValueLength = marcValue.length();
                    // The match must fit inside val and sit exactly at marcIdx; otherwise new_val
                    // stays the original string.
                    if((marcValueLength+marcIdx)<=val.length())
                    {
                        if(val.substring(marcIdx,marcIdx+marcValueLength).equals(marcValue))
                        {
                            new_val = val.substring(0,marcIdx) + marcValueNew + val.substring(marcIdx+marcValueLength);                            
                        }
                    }
                }
            }
        }
        return new_val;
    }         
    /**
     * Plain update: passes isAddField 0, so a missing field or subfield is never created.
     */
    private static BulkTable marcUpdField_one(BulkTable bulktable,String marcName,int marcIdx,
        String marcValue,String marcValueNew,int isRePart) throws Exception
    {
        int isAddField = 0;
        return marcUpdField_one_new(bulktable,marcName,marcIdx,marcValue,marcValueNew,isRePart,isAddField);
    }
 
    /**
     * Runs update instructions in order from the marcNameUpd, marcIdxUpd, marcValueUpd,
     * marcValueUpdNew and isRePart columns; on any exception it prints and returns null.
     */
    public static BulkTable marcUpdField_pre(BulkTable marcFieldBt,BulkTable conditionBt)
        throws Exception
    {
        try
        {
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String marcName = conditionBt.getValue(j,"marcNameUpd")+"";
                int marcIdx = Integer.parseInt(conditionBt.getValue(j,"marcIdxUpd")+"");
                String marcValue = conditionBt.getValue(j,"marcValueUpd")+"";
                String marcValueNew = conditionBt.getValue(j,"marcValueUpdNew")+"";
                int isRePart = Integer.parseInt(conditionBt.getValue(j,"isRePart")+"");
                marcFieldBt = marcUpdField_one(marcFieldBt,marcName,marcIdx,marcValue,marcValueNew,isRePart);
            }
            return marcFieldBt;
        }
        catch(Exception sqle)
        {
           System.out.println(sqle.toString());
        }
        return null;        
    }
    //如果没有该字段则返回-1
    private static int isHaveField(BulkTable bulktable,String marcName) throws Exception
    {   
        // The loop does not stop at the first match, so the result is the index of the last row
        // with the tag.
        int isHaveField=-1;
        int rowCounts_old = bulktable.getRowCounts();
        for (int i = 0; i < rowCounts_old; i++)
        {
            if (((String) bulktable.getValue(i, "name")).equals(marcName))
            {
                isHaveField = i;
            }
        }
        return isHaveField;
    }
                    
    /**
     * Inserts one row with tag marcName, idx marcIdx and value sub_idx + marcValue before the
     * first row whose trimmed tag compares greater, or at the end if none does. String.compareTo
     * orders three-character tags character by character, so adding "210" to 001, 200, 300 places
     * it before 300. With isNewField 0, meeting a row with the same tag copies the remaining rows
     * unchanged and skips the final append.
     */
    public static BulkTable marcAddField(BulkTable bulktable,String marcName,String sub_idx,String marcIdx,String marcValue,int isNewField) throws Exception
    {
        BulkTable bt = new BulkTable(); 
        String marcName_tmp = "";
        int marcNameNumOrder=0;
        boolean isAdd = false;
        boolean canAdd = true;//若已有相同的字段,就不能再插入本字段.
        RowHash rowhash = new RowHash();
        rowhash.put("name", marcName);
        rowhash.put("idx", marcIdx);    
        rowhash.put("value", sub_idx+marcValue);
        int rowCounts_old = bulktable.getRowCounts();
        for (int i = 0; i < rowCounts_old; i++)
        {
            if(isNewField == 0 && marcName.equals(bulktable.getValue(i, "name") +""))
            {
                canAdd = false;
            }
            if(!canAdd)
            {
                bt.putValueByRow(bulktable.getRow(i+1));
                continue;
            }
            marcName_tmp = (bulktable.getValue(i, "name") +"").trim();
            // isAdd makes the insertion happen once, at the first greater tag.
            if(!isAdd && (marcName_tmp.compareTo(marcName)>0))
            {
                isAdd = true;
                bt.putValueByRow(rowhash);
            }
            bt.putValueByRow(bulktable.getRow(i+1));
        }	
        if(canAdd && !isAdd)
        {
            bt.putValueByRow(rowhash);
        }
        return bt;        
    }
    
    /**
     * Places sub_idx + marcValue among the subfields of marcValueOld before the first subfield
     * whose code sorts after the new one, ignoring case; for the same letter a lower-case code
     * goes before an upper-case one. Text before the first delimiter, such as idx characters, is
     * copied back without a delimiter. Without any delimiter, or with an empty sub_idx, the new
     * subfield is appended.
     */
    private static String sortSubField(String marcValueOld,String sub_idx,String marcValue)
        throws Exception
    {
        String new_val = "";
    	String sDL_1 = java.lang.Character.toString((char)0x1f); 
    	if((marcValueOld.indexOf(sDL_1)!= -1)
             && !sub_idx.equals(""))
        {
            boolean isInsert = false;
            // split takes a regular expression, but the single 0x1f character has no special
            // meaning there, so it splits at each delimiter; the empty first piece of a value that
            // begins with the delimiter is skipped by the length check below.
            String [] tmpArr = marcValueOld.split(sDL_1);
            for(int i=0;i<tmpArr.length;i++)
            {
	        // Each non-empty piece starts with its own code, which is compared with
	        // sub_idx.charAt(1), the code after the delimiter.
	        if(tmpArr[i].length()>0)
		{
	            //出现第一个大
	            if(!isInsert
	                && (tmpArr[i].toLowerCase().charAt(0)> sub_idx.toLowerCase().charAt(1)
		        || (tmpArr[i].toLowerCase().charAt(0) == sub_idx.toLowerCase().charAt(1) && tmpArr[i].charAt(0)<sub_idx.charAt(1))
                    ))
	            {
	               isInsert = true;
		       new_val = new_val + sub_idx + marcValue;		
	            }
	            // Only a first piece that had no delimiter before it is copied without one; every
	            // other piece gets its delimiter back.
	            if(i==0 && !marcValueOld.substring(0,1).equals(sDL_1))
		    {
		       new_val = new_val + tmpArr[i];
		    }
	            else
	            {
		       new_val = new_val +sDL_1+tmpArr[i];
		    }
	     	}
     	    }
	    // No existing code sorts after the new one, so the new subfield goes last.
	    if(!isInsert)
	    {
                 new_val = new_val + sub_idx + marcValue;		
	    }
    	}
        else
        {
            new_val = marcValueOld + sub_idx + marcValue;
        }
        return new_val;
    }
    //如果要插入子字段
    private static BulkTable marcAddSubField(BulkTable bulktable,String marcName,String sub_idx,String marcIdx,String marcValue,int isNewField) throws Exception
    {
        // Merges the new subfield into every row with the tag, so each occurrence of a repeated
        // field gets it, and each row keeps its idx and position.
        BulkTable bt = new BulkTable();
        int rowCounts_old = bulktable.getRowCounts();
        boolean isAdd = false;
        for (int i = 0; i < rowCounts_old; i++)
        {
            if ((bulktable.getValue(i, "name") +"").equals(marcName))
            {
                RowHash rowhash = new RowHash(); 
                rowhash.put("name", marcName);
                rowhash.put("idx", (String) bulktable.getValue(i, "idx"));
                rowhash.put("value",sortSubField(bulktable.getValue(i, "value")+"",sub_idx,marcValue));
                bt.putValueByRow(rowhash);
            }
            else
            {
                bt.putValueByRow(bulktable.getRow(i+1));
            }
        }
        return bt;
    }
    //在字段原数据中添加新的marc字段
    //默认插入规则如下:
    //首先按marcName的大小顺序插入(如001<020<200)
    //再按排序原则插入到子字段中
    private static BulkTable marcAddField_one(BulkTable bulktable,String marcName,String marcIdx,String marcValue,int isNewField) throws Exception
    {
        //子字段
        String sub_idx = "";
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        // Splits "200a" into tag "200" and the delimiter-plus-code prefix, as the other *_one
        // methods do.
        if(marcName.length()>3)
        {
            sub_idx = sDL_1 + marcName.substring(3);
            marcName = marcName.substring(0,3);
        }
        //先判断是否有这个字段
        int isHaveTheField = -1;
        isHaveTheField = isHaveField(bulktable,marcName);
        //如果有这个字段,而且包含子字段.则按字段原有状态和排序原则插入;
        if(isHaveTheField!=-1 && !sub_idx.equals("") && isNewField!=1)
        {
            // Merging into an existing field needs all three: the tag present, a subfield code,
            // and isNewField other than 1; with isNewField 1 a separate field is always created.
            bulktable  = marcAddSubField(bulktable,marcName,sub_idx,marcIdx,marcValue,isNewField);
        }
        //否则作为新字段插入
        else
        {
            // New-field path: the subfield prefix, if any, starts the value, so "200a" with
            // "Title" makes the value delimiter + "a" + "Title"; with isNewField 0 nothing is
            // added when the tag already exists.
            bulktable = marcAddField(bulktable,marcName,sub_idx,marcIdx,marcValue,isNewField);
        }
        return bulktable;
    }    

    /**
     * Runs add instructions in order from the marcNameAdd, marcIdxAdd, marcValueAdd and isNewField
     * columns; on any exception it prints and returns null.
     */
    public static BulkTable marcAddField_pre(BulkTable marcFieldBt,BulkTable conditionBt)
        throws Exception
    {
        try
        {
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String marcName = conditionBt.getValue(j,"marcNameAdd")+"";
                String marcIdx = conditionBt.getValue(j,"marcIdxAdd")+"";
                String marcValue = conditionBt.getValue(j,"marcValueAdd")+"";
                int isNewField = Integer.parseInt(conditionBt.getValue(j,"isNewField")+"");
                marcFieldBt = marcAddField_one(marcFieldBt,marcName,marcIdx,marcValue,isNewField);
            }
            return marcFieldBt;
        }
        catch(Exception sqle)
        {
           System.out.println(sqle.toString());
        }
        return null;
    }    

    //删除val中符合位置marcSubIdx和值marcValue条件的sub_idx子字段
    private static String getNewVal(String val,String sub_idx,String sDL_1,int marcSubIdx,String marcValue)
    {
        // Occurrences are numbered from 1 across the field. One is deleted when its number matches
        // marcSubIdx, or marcSubIdx is -1, and its text equals marcValue, or marcValue is empty.
        // Example with D for the delimiter: "DaXDbYDaZ", sub_idx "Da", marcSubIdx 2, marcValue ""
        // gives "DaXDbY".
        String new_val = "";
        int sub_idx_num = 0;
        while(val.indexOf(sub_idx)!= -1)
        {
            sub_idx_num++;
            String before_Str = val.substring(0,val.indexOf(sub_idx));
            String after_Str = val.substring(val.indexOf(sub_idx) + sub_idx.length());  
            String this_idx_value = "";
            if(after_Str.indexOf(sDL_1) == -1)
            {
                this_idx_value = after_Str;
                val = "";
            }
            else
            {
                this_idx_value = after_Str.substring(0,after_Str.indexOf(sDL_1));
                val = after_Str.substring(after_Str.indexOf(sDL_1));
            }
            //如果子字段idx位置不对,则该子字段不删除
            if(marcSubIdx != -1 && marcSubIdx != sub_idx_num)
            {
                new_val = new_val + before_Str+sub_idx+this_idx_value;  
            }
            else if(!marcValue.equals("") && !marcValue.equals(this_idx_value))
            {
                new_val = new_val + before_Str+sub_idx+this_idx_value;  
            }
            else
            {
                // Deleting keeps only the text before the occurrence, so its delimiter, code and
                // text all disappear.
                new_val = new_val + before_Str;            
            }
        }
        // Appends the rest after the last occurrence, which holds any later subfields with other
        // codes.
        new_val = new_val + val;
        return new_val;
    }
    /**
     * Deletes whole occurrences of a tag, or subfields inside them, choosing occurrences by
     * 1-based marcIdx or -1 for all. It declares no checked exception, and every row it does not
     * touch is copied in order.
     */
    public static BulkTable marcDelField_one(BulkTable bulktable,String marcName,int marcIdx,
        int marcSubIdx,String marcValue)
    {    
        BulkTable bt = new BulkTable(); 
        //子字段
        String sub_idx = "";
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        if(marcName.length()>3)
        {
            sub_idx = sDL_1 + marcName.substring(3);
            marcName = marcName.substring(0,3);
        }
        String val = ""; String new_val = "";
        int idx_num = 0;
        int rowCounts_old = bulktable.getRowCounts();
        for (int i = 0; i < rowCounts_old; i++)
        {
            if (((String) bulktable.getValue(i, "name")).equals(marcName))
            {
                idx_num++;
                if(marcIdx != -1 && marcIdx != idx_num)
                {
                    bt.putValueByRow(bulktable.getRow(i+1));   
                    continue;
                }
                // Without a subfield code the chosen occurrence is simply not copied, which
                // deletes the whole field.
                if(sub_idx.equals(""))
                {
                    //没有子字段时删除整个字段,不放入结果
                }
                else
                {
                    val = bulktable.getValue(i, "value") +"";
                    if(val.indexOf(sub_idx)== -1)
                    {
                        bt.putValueByRow(bulktable.getRow(i+1));
                    }
                    else
                    {
                        //marcValue !=""说明要删除的字段其值为marcValue的子字段
                        new_val = getNewVal(val,sub_idx,sDL_1,marcSubIdx,marcValue);
                        // The rebuilt row is kept even when the deletion left its value empty;
                        // only the whole-field path removes rows.
                        RowHash rowhash = new RowHash(); 
                        rowhash.put("name", marcName);
                        rowhash.put("idx", (String) bulktable.getValue(i, "idx"));
                        rowhash.put("value",new_val);
                        bt.putValueByRow(rowhash); 
                    }
                }
            }
            else
            {    
                bt.putValueByRow(bulktable.getRow(i+1));
            }
        }
        return bt;
    }
    /**
     * Runs delete instructions in order from the marcNameDel, marcIdxDel, marcSubIdxDel and
     * marcValueDel columns; on any exception it prints and returns null.
     */
    public static BulkTable marcDelField_pre(BulkTable marcFieldBt,BulkTable conditionBt)
        throws Exception
    {
        try
        {
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String marcName = conditionBt.getValue(j,"marcNameDel")+"";
                int marcIdx = Integer.parseInt(conditionBt.getValue(j,"marcIdxDel")+"");
                int marcSubIdx = Integer.parseInt(conditionBt.getValue(j,"marcSubIdxDel")+"");
                String marcValue = conditionBt.getValue(j,"marcValueDel")+"";
                marcFieldBt = marcDelField_one(marcFieldBt,marcName,marcIdx,marcSubIdx,marcValue);
            }
            return marcFieldBt;
        }
        catch(Exception sqle)
        {
           System.out.println(sqle.toString());
        }
        return null;
    }    
    /**
     * Returns the sourceMarc of the last condition row whose holdColStr matches, or "" when none
     * does, because later matches overwrite earlier ones.
     */
    private static String getsourceMarc(BulkTable conditionBt,String holdColStr_get)
        throws Exception
    {
        String sourceMarc_get = "";
        for(int j=0;j<conditionBt.getRowCounts();j++)
        {
            String sourceMarc = conditionBt.getValue(j,"sourceMarc")+"";
            String holdColStr = conditionBt.getValue(j,"holdColStr")+"";
            if(holdColStr.equals(holdColStr_get))
            {
                sourceMarc_get = sourceMarc;
            }
        }
        return sourceMarc_get;
    }
    /**
     * Counts how many values a source spec yields: every occurrence of the subfield across all
     * rows of the tag, or the number of rows of the tag when no subfield is given. Two rows
     * holding subfield b twice and once give 3 for "905b". subField needs at least three
     * characters or substring throws.
     */
    private static int getColNum(String sDL_1,BulkTable fieldBt,String subField)
    {
        int colNum=0;
        String marcName = subField.substring(0,3);
        String this_subField="";
        if(subField.length()>3)
        {
            this_subField=sDL_1+subField.substring(3);
        }
        for (int i=0;i<fieldBt.getRowCounts();i++)
        {
            String tmpName = fieldBt.getValue(i, "name") +"";
            String marcVal = fieldBt.getValue(i, "value") +"";
            if(tmpName.equals(marcName))
            {
                if(!this_subField.equals(""))
                {            
                    // Each pass moves marcVal past one occurrence, so the loop ends after the last
                    // one.
                    while(marcVal.indexOf(this_subField)!=-1)
                    {
                        int tmpIdx = marcVal.indexOf(this_subField);
                        String beforeStr = marcVal.substring(0,tmpIdx);
                        String afterStr = marcVal.substring(tmpIdx+this_subField.length());
                        marcVal = afterStr;
                        String this_sub_val="";
                        if(afterStr.indexOf(sDL_1)==-1)
                        {
                            this_sub_val = afterStr;
                        }
                        else
                        {
                            this_sub_val = afterStr.substring(0,afterStr.indexOf(sDL_1));
                        }
                        colNum++;
                    }
                }
                else
                {
                    colNum++;
                }
            }
        }
        return colNum;
    }
    private static String getTodayStr(){
        GregorianCalendar today = new GregorianCalendar();
        // Builds year-month-day with no zero padding; Calendar.MONTH counts from 0, hence the +1,
        // and callers read the parts back by splitting on "-".
        return today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH)+1) + "-" + today.get(Calendar.DATE);
    }    
    /**
     * The barcode column's source decides how many copies doMarcAddHold creates; with no mapping
     * the count is 0 and no copy is made.
     */
    private static int getOneColNum(String sDL_1,BulkTable fieldBt,BulkTable conditionBt,String colNameStr)
        throws Exception
    {
        int totalNum = 0;
        String barField = getsourceMarc(conditionBt,colNameStr);
        if(!barField.equals(""))
        {
            totalNum = getColNum(sDL_1,fieldBt,barField);
        }
        return totalNum;
    }   
    private static String getSubFieldVAl(String sDL_1,String val,String sub_idx)
        throws Exception
    {
        String sub_val = "";
        // Only the first occurrence of sub_idx counts; an absent subfield and an empty one both
        // give "".
        if(val.indexOf(sub_idx)!=-1)
        {
            String before_str = val.substring(0,val.indexOf(sub_idx));
            String after_str = val.substring(val.indexOf(sub_idx)+sub_idx.length());
            if(after_str.indexOf(sDL_1)!=-1)
            {
                sub_val = after_str.substring(0,after_str.indexOf(sDL_1));
            }
            else
            {
                sub_val = after_str;
            }
        }
        return sub_val;
    }
    //getMarcCallno,从书目数据中获到索书号.
     public static String getMarcCallno(String sDL_1,BulkTable fieldBt,String composeCallno)
        throws Exception
    {
        // composeCallno is a tag followed by pairs of a subfield code and a separator, so "905k/f"
        // joins the text of subfield k, "/", then the text of subfield f; a spec under three
        // characters yields "".
        if(composeCallno.length()<3)
        {
            return "";
        }
        String marcName = composeCallno.substring(0,3);
        String subFields = "";
        if(composeCallno.length()>3)
        {
            subFields = composeCallno.substring(3);
        }
        String callno = "";
        for (int i=0;i<fieldBt.getRowCounts();i++)
        {
            String tmpName = fieldBt.getValue(i, "name") +"";
            if(tmpName.equals(marcName))
            {
                String marcVal = fieldBt.getValue(i, "value") +"";
                if(!subFields.equals(""))
                {
                    String tmp_subFileds = subFields;
                    while(tmp_subFileds.length()>0){
                        // Takes one code and, if there is one, the next character as its
                        // separator; an odd trailing code has no separator.
                        String this_subField = sDL_1+tmp_subFileds.substring(0,1);
                        String splitStr = "";
                        if(tmp_subFileds.length()>1)
                        {
                            splitStr = tmp_subFileds.substring(1,2);
                            tmp_subFileds = tmp_subFileds.substring(2);
                        }
                        else if(tmp_subFileds.length()==1)
                        {
                            tmp_subFileds = tmp_subFileds.substring(1);
                        }
                        String subFieVal = getSubFieldVAl(sDL_1,marcVal,this_subField);
                        // A missing subfield is skipped together with its separator, so "905k/f"
                        // on a field with only f gives just the f text.
                        if(!subFieVal.equals(""))
                        {
                            callno = callno + subFieVal + splitStr;
                        }                        
                    }
                    // With subfields given, only the first row with the tag is used.
                    break;
                }
                else
                {
                    // Without subfields the whole value is taken, and because there is no break,
                    // the last row with the tag wins.
                    callno = marcVal;
                }
            }
        }
        return callno;
    }
    //**getPrice**,获取价格;
    private static String getPrice(String sDL_1,BulkTable fieldBt)
        throws Exception
    {
        // Prefers subfield d of tag 010 and falls back to subfield d of tag 011; for a repeated
        // tag the last row read wins, even if its d is empty.
        String book_price_val="";
        String series_price_val="";
        for (int i=0;i<fieldBt.getRowCounts();i++)
        {
            String tmpName = fieldBt.getValue(i, "name") +"";
            String marcVal = fieldBt.getValue(i, "value") +"";
            if(tmpName.equals("010"))
            {
                book_price_val = getSubFieldVAl(sDL_1,marcVal,sDL_1+"d");
            }
            else if(tmpName.equals("011"))
            {
                series_price_val = getSubFieldVAl(sDL_1,marcVal,sDL_1+"d");
            }
        }  
        if(!book_price_val.equals("")) return book_price_val;
        if(!series_price_val.equals("")) return series_price_val;
        return "";
    }    
        
    /**
     * Escapes & before <, so the & inside a produced &lt; is not escaped again; no other
     * characters are changed.
     */
    private static String getXmlStr(String in)
    {
        in = in.replaceAll("&","&amp;");
        in = in.replaceAll("<","&lt;");
        return in;
    }
    //get the number of a string
    public static String getNumberStr(String tmpStr)
    {
        // Returns the first run of digits and dots after skipping anything else: "ab12.50cd" gives
        // "12.50". A lone "." or a run with two dots, such as "1.2.3", gives "".
        try
        {
            String returnStr = "";
            if(tmpStr != null) tmpStr = tmpStr.trim();
            while(tmpStr.length()>0
                    && !java.lang.Character.isDigit(tmpStr.charAt(0))
                    && !java.lang.Character.toString(tmpStr.charAt(0)).equals(".")
                   )
            {
                tmpStr = tmpStr.substring(1);
            }
            while(tmpStr.length()>0
                    && (java.lang.Character.isDigit(tmpStr.charAt(0))
                        || java.lang.Character.toString(tmpStr.charAt(0)).equals(".")
                       )
                  )
            {
                returnStr = returnStr + tmpStr.charAt(0);
                tmpStr = tmpStr.substring(1);
            }        
            String tmp_Str = returnStr;
            if(tmp_Str.equals("."))
            {
                returnStr = "";
            }
            else if(tmp_Str.indexOf(".")!=-1)
            {
                tmp_Str = tmp_Str.substring(tmp_Str.indexOf(".")+1);
                if(tmp_Str.indexOf(".")!=-1)
                {
                    returnStr = "";
                }
            }
            return returnStr;
        } 
        catch (Exception e)
        {
            System.out.println("The method getNumberStr for class compose_marc Throws Exception:"+e);
            // Any exception, including the one a null input raises at tmpStr.length(), yields
            // "0.00" instead of an empty string.
            return "0.00";
        }
    }

    
    //如果showSign为0,则生成原字符串,1为添加的sql中的内容,需要加:""
    //如果tmpColValue不是纯数字则取第一个数字或含有'.'的字符串
    private static String getColValFormat(String sDL_1,BulkTable fieldBt,String holdColStr,String tmpColValue,int showSign)
    {
        // Formats one holding column value. Dates become an SQL to_date call or plain text, prices
        // and numeric columns are reduced to their numeric part, and other columns are cut to
        // fixed widths. With showSign 1, text is quoted for SQL. Column names select the branch
        // exactly, so an unlisted name falls to the text branch with no width limit.
        String returnStr = "";
        try
        {
            if(holdColStr.equals("regdate") || holdColStr.equals("indate"))
            {
                try
                {
                    // Only values of at least eight characters that contain "/" or "-" are parsed;
                    // anything else becomes sysdate.
                    if (tmpColValue.length() >= 8
                            && (tmpColValue.indexOf("/") != -1 || tmpColValue
                                    .indexOf("-") != -1))
                    {
                        int tYear = Integer.parseInt(getTodayStr().split("-")[0]);
                        tmpColValue = tmpColValue.substring(0, tmpColValue
                                .length());
                        // Splitting "a" on a string it does not contain yields a one-element
                        // array, so s.length is not 3 unless a separator split replaces it.
                        String s[] = "a".split("hhhh");
                        if (tmpColValue.indexOf("/") != -1)
                        {
                            s = tmpColValue.split("/");
                        }
                        // If both separators occur, the "-" split is the one kept.
                        if (tmpColValue.indexOf("-") != -1)
                        {
                            s = tmpColValue.split("-");
                        }
                        // Accepts year-first (yyyy-mm-dd) or year-last (dd-mm-yyyy) with a
                        // four-character year. The year must be above 1000 and not after the
                        // current year, the month 1 to 12 and the day 1 to 31, and the numbers are
                        // written back without padding.
                        if (s.length == 3 && (s[0].length() == 4 || s[2].length() == 4))
                        {
                            int y = tYear;
                            int m = Integer.parseInt(getTodayStr().split("-")[1]);
                            int d = Integer.parseInt(getTodayStr().split("-")[2]);
                            if (s[0].length() == 4)
                            {
                                y = Integer.parseInt(s[0]);
                                if (y > 1000 && y <= tYear)
                                {
                                    m = Integer.parseInt(s[1]);
                                    if (m <= 12 && m > 0)
                                    {
                                        d = Integer.parseInt(s[2]);
                                        if (d > 0 && d <= 31)
                                        {
                                            returnStr = " to_date('" + y + "-" + m + "-" + d + "','YYYY-MM-DD') ";
                                            if (showSign == 0)
                                            {
                                                returnStr = y + "-" + m + "-" + d;
                                            }
                                        }
                                    }
                                }
                            }
                            // Checked after the year-first case, so a value with four characters
                            // in both outer parts is read year-last when that reading also passes.
                            if (s[2].length() == 4)
                            {
                                y = Integer.parseInt(s[2]);
                                if (y > 1000 && y <= tYear)
                                {
                                    m = Integer.parseInt(s[1]);
                                    if (m <= 12 && m > 0)
                                    {
                                        d = Integer.parseInt(s[0]);
                                        if (d > 0 && d <= 31)
                                        {
                                            returnStr = " to_date('" + y + "-" + m + "-" + d + "','YYYY-MM-DD') ";
                                            if (showSign == 0)
                                            {
                                                returnStr = y + "-" + m + "-" + d;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        returnStr = "sysdate";
                    }
                    // SQL mode accepts only a parsed to_date; any other result, including plain
                    // date text, becomes sysdate.
                    if (showSign == 1 && returnStr.indexOf("to_date") == -1)
                    {// 用于生成sql
                        returnStr = "sysdate";
                    }
                    // In text mode a value that failed to parse also becomes sysdate, so returnStr
                    // is never empty here.
                    if ("".equals(returnStr))
                    {
                        returnStr = "sysdate";
                    }
                } catch (Exception e)
                {
                    returnStr = "sysdate";
                }
            }
            else if (holdColStr.equals("singleprice") || holdColStr.equals("totalprice"))
            {
                // An empty price is taken from the record via getPrice. A value that
                // Common.isDigitS rejects is cut to its numeric part, then to eight characters,
                // and "0" stands in when nothing is left. Price values are never quoted.
                if (tmpColValue.trim().equals(""))
                {
                    tmpColValue = getPrice(sDL_1,fieldBt);
                }
                if (!Common.isDigitS(tmpColValue))
                {
                    tmpColValue = getNumberStr(tmpColValue);
                }
                if (tmpColValue.length() > 8)
                {
                    tmpColValue = tmpColValue.substring(0, 8);
                }
                if (tmpColValue.equals(""))
                {
                    tmpColValue = "0";
                }
                returnStr = tmpColValue;
            }
            else if (holdColStr.equals("state") || holdColStr.equals("volnum")
                    || holdColStr.equals("bindrecno")) {
                // Numeric columns are reduced to their numeric part and cut to 1, 6 or 10
                // characters; an empty result becomes the unquoted word null, which also appears
                // as text in XML mode.
                if (!Common.isDigitS(tmpColValue)) {
                    tmpColValue = getNumberStr(tmpColValue);
                }
                if (holdColStr.equals("state") && tmpColValue.length() > 1) {
                    tmpColValue = tmpColValue.substring(0, 1);
                } else if (holdColStr.equals("volnum") && tmpColValue.length() > 6) {
                    tmpColValue = tmpColValue.substring(0, 6);
                } else if (holdColStr.equals("bindrecno") && tmpColValue.length() > 10) {
                    tmpColValue = tmpColValue.substring(0, 10);
                }
                if (tmpColValue.equals("")) {
                    tmpColValue = "null";
                }
                returnStr = tmpColValue;
            } else {
                // Text columns are cut to their width; names not listed here keep their full
                // length.
                if (holdColStr.equals("barcode") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("orglib") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("curlib") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("orglocal") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("curlocal") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("cirtype") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("vendorno") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("budgetno") && tmpColValue.length() > 10) {
                    tmpColValue = tmpColValue.substring(0, 10);
                } else if (holdColStr.equals("booksource") && tmpColValue.length() > 10) {
                    tmpColValue = tmpColValue.substring(0, 10);
                } else if (holdColStr.equals("mediatype") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("bindinfo") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("regno") && tmpColValue.length() > 20) {
                    tmpColValue = tmpColValue.substring(0, 20);
                } else if (holdColStr.equals("volinfo") && tmpColValue.length() > 100) {
                    tmpColValue = tmpColValue.substring(0, 100);
                } else if (holdColStr.equals("memoifno") && tmpColValue.length() > 100) {
                    tmpColValue = tmpColValue.substring(0, 100);
                } else if (holdColStr.equals("countsign") && tmpColValue.length() > 10) {
                    tmpColValue = tmpColValue.substring(0, 10);
                } else if (holdColStr.equals("batchno") && tmpColValue.length() > 30) {
                    tmpColValue = tmpColValue.substring(0, 30);
                }
                if (showSign == 0) {
                    returnStr = tmpColValue;
                } else {
                    // SQL literal: single quotes are doubled, so it's becomes 'it''s'.
                    returnStr = "'" + tmpColValue.replace("'", "''") + "'";
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(e.toString());
            returnStr = "";
        }
        // XML mode escapes & and <, and this also runs on the empty result of a failed conversion.
        if(showSign == 0) returnStr = getXmlStr(returnStr);
        return returnStr;
    }
    /**
     * Returns the idx-th value (0-based) of sourceMarc. It counts subfield occurrences across all
     * rows of the tag in order, or rows of the tag when no subfield is given. With occurrences B1,
     * B2, B3, idx 1 gives B2. defaultValue is used only when defaultMod is "1" and either no
     * source is set or the source has too few values.
     */
    private static String getColValue(String sDL_1,BulkTable fieldBt,String sourceMarc,String defaultMod,String defaultValue,int idx)
        throws Exception
    {
        if(sourceMarc.equals("") && defaultMod.equals("1"))//没有默认原始关联值,且默认模式为 定值
        {
            return defaultValue;
        }
        if(sourceMarc.equals(""))
        {
            return "";
        }
        String marcName = sourceMarc.substring(0,3);
        String this_subField = "";
        if(sourceMarc.length()>3)
        {
            this_subField = sDL_1+sourceMarc.substring(3);
        }
        String this_fie_val="";
        int tmp_idx = 0;
        boolean isGetVal = false;
        for (int i=0;i<fieldBt.getRowCounts();i++)
        {
            String tmpName = fieldBt.getValue(i, "name") +"";
            String marcVal = fieldBt.getValue(i, "value") +"";
            if(tmpName.equals(marcName))
            {
                if(!this_subField.equals(""))
                {            
                    // tmp_idx keeps counting from one row to the next, so idx indexes the whole
                    // record rather than one field.
                    while(marcVal.indexOf(this_subField)!=-1 )
                    {
                        String before_Str = marcVal.substring(0,marcVal.indexOf(this_subField));
                        String after_Str = marcVal.substring(marcVal.indexOf(this_subField) + this_subField.length());  
                        marcVal = after_Str;
                        if(idx==tmp_idx)
                        {    
                            String this_idx_value = "";
                            if(after_Str.indexOf(sDL_1) == -1)
                            {
                                this_idx_value = after_Str;
                            }
                            else
                            {
                                this_idx_value = after_Str.substring(0,after_Str.indexOf(sDL_1));
                            }
                            this_fie_val = this_idx_value;
                            isGetVal = true;
                            break;
                        }
                        else
                        {
                            tmp_idx ++;
                        }
                    }
                    if(isGetVal) break;
                }
                else
                {
                    if(idx==tmp_idx)
                    {                                
                        this_fie_val = marcVal;
                        isGetVal = true;
                        break;
                    }
                    else
                    {
                        tmp_idx ++;
                    }
                }
            }
        }
        // With a defaultMod other than "1", a missing value stays "".
        if(!isGetVal && defaultMod.equals("1"))
        {
            this_fie_val = defaultValue;
        }
        return this_fie_val;
    }    
    /**
     * Creates one copy for each value the barcode source yields. For copy i, every condition row
     * supplies column holdColStr from the i-th source value, or the first one when isSameValue is
     * "1". Each value is formatted once for SQL and once for XML. Statements are joined with "]]"
     * and XML rows wrapped in ROWSET. mod "XML" or "sql" picks the result, and any other mode
     * gives "".
     */
    private static String doMarcAddHold(String bookrecno,String sDL_1,BulkTable fieldBt,BulkTable conditionBt,String callno,String mod
        ,String isDoHoldBarcodes) throws Exception
        {
    
        String sql ="";
        String xmlString = "";
        int totalNum = 0;
        // No barcode mapping or no barcode value means zero copies and an empty result in both
        // modes.
        totalNum = getOneColNum(sDL_1,fieldBt,conditionBt,"barcode");
        for(int i=0;i<totalNum;i++)
        {   
            String tmpXml = "";
            boolean isInval = true;
            String sqlColName = "";
            String sqlColValue = "";
            
            boolean isbarcodes = false;
            int barcodesNum = 0;
            // Expanded barcodes are collected per copy, so one i can produce several rows that
            // share its other columns.
            ArrayList<String> bacodesList=new ArrayList<String>();
            String barcodeTmp="";
            
            for(int j=0;j<conditionBt.getRowCounts();j++)
            {
                String sourceMarc = conditionBt.getValue(j,"sourceMarc")+"";
                String holdColStr = conditionBt.getValue(j,"holdColStr")+"";
                String defaultMod = conditionBt.getValue(j,"defaultMod")+"";
                String defaultValue = conditionBt.getValue(j,"defaultValue")+"";
                String isSameValue = conditionBt.getValue(j,"isSameValue")+"";
    
                String tmpColValue = "";
                if("1".equals(isSameValue))
                {
                    tmpColValue = getColValue(sDL_1,fieldBt,sourceMarc,defaultMod,defaultValue,0);
                }else{
                    tmpColValue = getColValue(sDL_1,fieldBt,sourceMarc,defaultMod,defaultValue,i);
                }
                
                //"barcode"为索引,如果没有则不添加
                if(holdColStr.equals("barcode") && tmpColValue.equals(""))
                {
                   // The barcode acts as the key; without it the copy is dropped, though its other
                   // columns are still computed.
                   isInval = false;
                }
                //处理 条码;当isDoHoldBarcodes为1时,将多个条码分开放到多个复本中;
                //条码中以;或,为分隔符,以-整数连接的条码.认为是序列条码;
                boolean ismorebarcode = false;
                // With isDoHoldBarcodes "1", one barcode value may hold a list separated by ","
                // (when present) or ";", and each item may be a range written as start-end.
                if (holdColStr.equals("barcode") && !tmpColValue.equals("")
                        && isDoHoldBarcodes.equals("1"))
                {
                    // 多个条码分开赋值
                    String splitStr = ";";
                    if (tmpColValue.indexOf(",") != -1)
                    {
                        splitStr = ",";
                    }
                    String[] colValues = tmpColValue.split(splitStr);
                    for (int k = 0; k < colValues.length; k++)
                    {
                        // A dash at position 0 does not make a range, so such an item is taken as
                        // a plain barcode.
                        if (colValues[k].indexOf("-") > 0)
                        {
                            long beginNum = 0;
                            long lastNum = 0;
                            barcodeTmp = colValues[k].substring(0,
                                    colValues[k].indexOf("-"));
                            String last = colValues[k].substring(colValues[k]
                                    .indexOf("-") + 1);
                            //取起始条码末尾与结束号相同的位数
                            int len = last.length();
                            // The end part is matched against the same number of trailing
                            // characters of the start. For "X9-10", last is "10"; the two
                            // characters "X9" fail to parse, so one character, "9", is used, and
                            // the range yields X9 and X10. A start shorter than the end part makes
                            // substring throw, and marcAddHold returns "-1".
                            String begin = barcodeTmp.substring(barcodeTmp
                                    .length()
                                    - len, barcodeTmp.length());
                            //解析起始号码为数字;
                            try
                            {
                                beginNum = Long.parseLong(begin);
                            } catch (Exception e)
                            {
                                // Only one shorter retry is made; if it also fails, beginNum stays
                                // 0.
                                len--;
                                begin = barcodeTmp.substring(barcodeTmp.length()
                                        - len, barcodeTmp.length());
                                try
                                {
                                    beginNum = Long.parseLong(begin);
                                } catch (Exception e1)
                                {

                                }
                            }
                            try
                            {
                                lastNum = Long.parseLong(last);
                            } catch (Exception e)
                            {

                            }
                            // The count includes both ends, so "A0001-0005" gives 5; a number that
                            // failed to parse counts as 0.
                            barcodesNum = (int) (lastNum - beginNum) + 1;
                            for (int g = 0; g < barcodesNum; g++)
                            {
                                String barcode = "";
                                if (g == 0)
                                {
                                    barcode = barcodeTmp;
                                } else
                                {
                                    // Each next barcode increments the trailing digits of the
                                    // previous one; if it comes back unchanged, as with no
                                    // trailing digits, the expansion stops early.
                                    barcode = getNextBarcode(barcodeTmp);
                                    if (barcodeTmp.equals(barcode))
                                    {
                                        break;
                                    }
                                    barcodeTmp = barcode;
                                }
                                bacodesList.add(barcode);
                            }
                        }else if(!colValues[k].trim().equals(""))
                        {
                            bacodesList.add(colValues[k].trim());
                        }
                            
                    }
                    if(bacodesList.size()>0)
                    {
                        ismorebarcode = true;
                        isbarcodes = true;
                    }
                }
    
                // Expanded barcodes stay out of the shared column lists and are added per barcode
                // below; every other column, and a single barcode, is added here.
                if(!ismorebarcode){
                    sqlColName = sqlColName + ","+holdColStr;
                    sqlColValue = sqlColValue + ","+getColValFormat(sDL_1,fieldBt,holdColStr,tmpColValue,1);
                    tmpXml = tmpXml+"<"+holdColStr.toUpperCase()+">"+getColValFormat(sDL_1,fieldBt,holdColStr,tmpColValue,0)+"</"+holdColStr.toUpperCase()+">";
                }
            }   
            if(isInval)
            {
                // callno is quoted for SQL but written into the XML as given.
                if(!callno.equals(""))
                {
                    sqlColName = sqlColName + ","+"callno";
                    sqlColValue = sqlColValue + ",'"+callno.replace("'","''")+"'";
                    tmpXml     = tmpXml+"<CALLNO>"+callno+"</CALLNO>";
                }
                if(isbarcodes)
                {
                    String curxml = tmpXml;
                    String cursqlColName = sqlColName;
                    String cursqlColValue = sqlColValue;
                    for(int k=0;k<bacodesList.size();k++)
                    {
                        String barcode = bacodesList.get(k);
                        sqlColName =cursqlColName + ","+"barcode";
                        sqlColValue = cursqlColValue + ",'"+barcode.replace("'","''")+"'";
                        tmpXml     = curxml+"<BARCODE>"+barcode+"</BARCODE>";
                        if(!sqlColName.equals(""))    
                        {
                            String tmpsql ="";
                            // Column lists start with a comma, e.g. ",barcode,orglib", so they
                            // append straight onto the fixed list. regdate and indate default to
                            // sysdate only when the condition table does not map them. recno comes
                            // from the holding_sq sequence, and bookrecno is placed into the
                            // statement as given, without quotes.
                            tmpsql = " insert into holding (recno,bookrecno,regdate,indate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate,sysdate"+sqlColValue+")";
                            if(sqlColName.indexOf("regdate")!=-1
                                        && sqlColName.indexOf("indate")==-1){
                                tmpsql =" insert into holding (recno,bookrecno,indate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate"+sqlColValue+")";
                            }
                            if(sqlColName.indexOf("regdate")==-1
                                    && sqlColName.indexOf("indate")!=-1){
                                tmpsql =" insert into holding (recno,bookrecno,regdate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate"+sqlColValue+")";
                            }
                            if(sqlColName.indexOf("regdate")!=-1
                                    && sqlColName.indexOf("indate")!=-1){
                                tmpsql =" insert into holding (recno,bookrecno"+sqlColName+") values (holding_sq.nextval,"+bookrecno+" "+sqlColValue+")";
                            }
                            // 0 return sql
                            sql = sql + tmpsql + "]]";
                            // 1 return xml
                            xmlString = xmlString + "<ROW>"+tmpXml+"</ROW>";
                        }
                    }
               }
               else
                {
                    // Single-barcode copy: the same statement shapes as above, emitted once.
                    if(!sqlColName.equals(""))    
                    {
                        String tmpsql ="";
                        tmpsql = " insert into holding (recno,bookrecno,regdate,indate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate,sysdate"+sqlColValue+")";
                        if(sqlColName.indexOf("regdate")!=-1
                                    && sqlColName.indexOf("indate")==-1){
                            tmpsql =" insert into holding (recno,bookrecno,indate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate"+sqlColValue+")";
                        }
                        if(sqlColName.indexOf("regdate")==-1
                                && sqlColName.indexOf("indate")!=-1){
                            tmpsql =" insert into holding (recno,bookrecno,regdate"+sqlColName+") values (holding_sq.nextval,"+bookrecno+",sysdate"+sqlColValue+")";
                        }
                        if(sqlColName.indexOf("regdate")!=-1
                                && sqlColName.indexOf("indate")!=-1){
                            tmpsql =" insert into holding (recno,bookrecno"+sqlColName+") values (holding_sq.nextval,"+bookrecno+" "+sqlColValue+")";
                        }
                        // 0 return sql
                        sql = sql + tmpsql + "]]";
                        // 1 return xml
                        xmlString = xmlString + "<ROW>"+tmpXml+"</ROW>";
                    }
                }
            }
        }
        // The ROWSET wrapper is added only when at least one row was produced.
        if(!xmlString.equals(""))
        {
            xmlString= "<ROWSET>"+xmlString+"</ROWSET>";
        }
        if(mod.equals("XML"))
        {
            return xmlString;
        }
        else if(mod.equals("sql"))
        {
            return sql;
        }
        return "";
        
        
    }
    /*被doMarcAddHold调用*/
       private static String getNextBarcode(String barcodeTmp)
        {
            // Increments the trailing run of digits while keeping its width: "B0099" gives
            // "B0100", "B99" gives "B100". A barcode without trailing digits comes back trimmed.
            // On any exception the input is returned unchanged, which the range loop reads as the
            // end of the range.
            try {
                String beforStr = "";
                String returnStr = "";
                String tmpStr = barcodeTmp;
                if(tmpStr != null) tmpStr = tmpStr.trim();
                while(tmpStr.length()>0
                        && java.lang.Character.isDigit(tmpStr.charAt(tmpStr.length()-1))
                        )
                {
                    returnStr = tmpStr.charAt(tmpStr.length()-1)+returnStr;
                    tmpStr = tmpStr.substring(0,tmpStr.length()-1);
                }        
                beforStr = tmpStr;
                if(returnStr.equals(""))
                {
                    return beforStr;
                }
                return beforStr+getNextNumber(returnStr);
            }catch (NullPointerException sqle)
            {
                System.out.println("The method getNextBarcode for class compose_marc Throws NullPointerException:"+sqle.toString());
            } catch (Exception e) {
                System.out.println("The method getNextBarcode for class compose_marc Throws Exception:"+e.toString());
            }
            return barcodeTmp;
        }
       private static String getNextNumber(String numbStr)
        {
            try {
                // A digit run too long for a long makes parseLong throw NumberFormatException,
                // which is not caught here and reaches the general catch in getNextBarcode.
                long returnNumber = Long.parseLong(numbStr);
                returnNumber ++;
                String nextNumStr = (returnNumber+"");
                // Zeros are added back up to the original width, so "0009" becomes "0010"; a carry
                // past the width, "99" to "100", makes the result longer.
                while(nextNumStr.length()<numbStr.length())
                {
                    nextNumStr = "0"+nextNumStr;
                }
                return nextNumStr;
            } catch (NullPointerException ne) {
                System.out.println("The method getNextNumber for class compose_marc Throws NullPointerException:"+ne.toString());
            }
            return numbStr;
        } 

    /**
     * Entry point for copy creation. isDoHold "0" or an empty condition table gives "" without any
     * work, and any exception from doMarcAddHold gives "-1", so callers can tell a failure from no
     * output.
     */
    public static String marcAddHold(String bookrecno,Connection con,String sDL_1,
        BulkTable fieldBt,BulkTable conditionBt,String isDoHold,String callno,String mod
        ,String isDoHoldBarcodes)
        throws Exception
    {
        if(isDoHold.equals("0"))//表示不增加复本
        {
            return "";
        }
        if(conditionBt.getRowCounts()<1)
        {
            return "";
        }
        sDL_1 = marcUtil.sDL_1;//marcUtil 已将文件的子字段分隔符换成标准分隔符
        String retStr = "";
        try{
            retStr = doMarcAddHold(bookrecno,sDL_1,fieldBt,conditionBt,callno,mod,isDoHoldBarcodes);
            return retStr;
        }
        catch (SQLException sqle)
        {
            System.out.println(sqle.toString());
            return "-1";
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            return "-1";
        }
    }
 
     /**
      * Replaces tag 001 wholesale with two spaces plus newCtrlno; because the update works on idx
      * and value joined, the spaces become the idx. With isAddField 1 a missing 001 is created,
      * but only for a non-empty newCtrlno, since the new text must be longer than two characters.
      */
     public static BulkTable marcUpdField_Ctrlno(BulkTable bulktable,String newCtrlno)
        throws Exception
    {
        String marcName = "001";
        int marcIdx = -1;
        String marcValue = "";
        String marcValueNew = "  "+newCtrlno;
        int isRePart = 0;
        int isAddField = 1;
        return marcUpdField_one_new(bulktable,marcName,marcIdx,marcValue,marcValueNew,isRePart,isAddField);
    }
  
    /*
    *增加一个isAddField选项,如果有此项,如果没有此字段则新增字段;
    */
    private static BulkTable marcUpdField_one_new(BulkTable bulktable,String marcName,int marcIdx,
        String marcValue,String marcValueNew,int isRePart,int isAddField) throws Exception
    {
        // Updates every row of the tag, either the whole field or one subfield code, and with
        // isAddField 1 inserts a missing subfield or a missing field. Each row's idx is padded to
        // two characters and joined to its value so the result can be split back at offset 2. The
        // updated string must therefore keep at least two characters, or substring throws.
        BulkTable bt = new BulkTable(); 
        String sub_idx = ""; 
        String sDL_1 = java.lang.Character.toString((char)0x1f);
        if(marcName.length()>3)
        {    
            sub_idx = sDL_1 + marcName.substring(3);
            marcName = marcName.substring(0,3);
        }
        String val = ""; String new_val = "";
        boolean isExist_field = false;
        int rowCounts_old = bulktable.getRowCounts();
        for (int i = 0; i < rowCounts_old; i++)
        {
            if (((String) bulktable.getValue(i, "name")).equals(marcName))
            {
                isExist_field = true;
                String tmp_idx = (String) bulktable.getValue(i, "idx");
                while(tmp_idx.length()<2)
                {
                    tmp_idx = tmp_idx + " ";
                }
                // Example: idx "1" and value delimiter + "aX" become "1 " + delimiter + "aX";
                // marcIdx offsets count from the start of this joined text.
                val = tmp_idx+bulktable.getValue(i, "value");
                if(sub_idx.equals(""))
                {
                    new_val = marcUpdOneField(val,marcIdx,marcValue,marcValueNew,isRePart);
                }
                else
                {
                    //如果根本就没有该子字段,则分两种情况
                    //若isAddField为1表示新增，若非1，则该更新操作无效
                    if(val.indexOf(sub_idx)== -1)
                    {
                        // A row of the tag without the subfield is copied unchanged unless
                        // isAddField is 1, in which case sortSubField inserts the subfield in code
                        // order.
                        if(isAddField != 1)
                        {
                            bt.putValueByRow(bulktable.getRow(i+1));
                            continue;
                        }
                        new_val = sortSubField(val,sub_idx,marcValueNew);
                    }
                    else
                    {
                        new_val = marcUpdSubField(val,sub_idx,sDL_1,marcIdx,marcValue,marcValueNew,isRePart);
                    }
                }
                RowHash rowhash = new RowHash(); 
                rowhash.put("name", marcName);
                rowhash.put("idx", new_val.substring(0,2));
                rowhash.put("value", new_val.substring(2));      
                bt.putValueByRow(rowhash);
            }
            else
            {
                bt.putValueByRow(bulktable.getRow(i+1));
            }
        }
        // No row had the tag, so marcValueNew is used as idx and value joined and its first two
        // characters become the idx. The subfield code from marcName is not applied here. Nothing
        // is added unless isAddField is 1 and the text is longer than two characters.
        if(!isExist_field)//如果原始字段中没有
        {
            if(new_val.equals(""))
            {
                //字段不存在,直接使用新值
                new_val = marcValueNew;
            }
            if(isAddField == 1 && !new_val.equals("") && new_val.length()>2)
            {//如果本来就没这个字段,而且字段值存在，而且设置插入字段，则直接新添加这个字段;
                // isNewField 1 makes marcAddField insert the field in tag order without the
                // duplicate check.
                bt = marcAddField(bt,marcName,"",new_val.substring(0,2),new_val.substring(2),1);     
            }
        }
        return bt;
    }
    
    //更新kindno表;
    private static boolean doUpdKindno(Connection con,String classno,String kindnum,
                String marcformat ,String booktype,String libcode)
    {
        // Sets kindnum for one class within a library, MARC format and book type. Returns true
        // only when exactly one row changed; no match, several matches or an SQL error, printed
        // with the statement, give false.
        String sql="update kindno set kindnum = ? where classno = ? and libcode = ? and marcformat = ? and booktype = ?";
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement(sql);
            ps.setString(1, kindnum);
            ps.setString(2, classno);
            ps.setString(3, libcode);
            ps.setString(4, marcformat);
            ps.setString(5, booktype);
            int res = ps.executeUpdate();
            return res == 1;
        }
        catch (SQLException e)
        {
            System.out.println("修改种次号:"+sql);//系统內部错误,拒绝执行该命令.
            return false;
        }
        finally
        {
            closeStatement(ps);
        }
    }
    /**
     * Closes quietly and accepts null, so the finally blocks can call it whether or not
     * prepareStatement succeeded.
     */
    private static void closeStatement(PreparedStatement ps)
    {
        if(ps != null)
        {
            try
            {
                ps.close();
            }
            catch (SQLException e)
            {
            }
        }
    }
    /**
     * Inserts the first counter row for a class; returns true only when one row was inserted.
     */
    private static boolean doAddKindno(Connection con,String classno,String kindnum,
                String marcformat ,String booktype,String libcode)
    {
        String sql="insert into kindno (libcode,marcformat,booktype,classno,kindnum) values(?,?,?,?,?)";
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement(sql);
            ps.setString(1, libcode);
            ps.setString(2, marcformat);
            ps.setString(3, booktype);
            ps.setString(4, classno);
            ps.setString(5, kindnum);
            int res = ps.executeUpdate();
            return res == 1;
        }
        catch (SQLException e)
        {
            System.out.println(sql);//系统內部错误,拒绝执行该命令.
            return false;
        }
        finally
        {
            closeStatement(ps);
        }
    }
    /**
     * Reads the stored kindnum for the key: the first row's value, "" when no row matches, or null
     * on an SQL error. updKindno treats all of these, as well as "null" and "-1", as absent.
     */
    private static String  getClassFromKindNo(Connection con,String classno,
                String marcformat ,String booktype,String libcode)
    {
        String sql="select kindnum from kindno where classno = ? and libcode = ? and marcformat = ? and booktype = ?";
        PreparedStatement ps = null;
        try
        {
            ps = con.prepareStatement(sql);
            ps.setString(1, classno);
            ps.setString(2, libcode);
            ps.setString(3, marcformat);
            ps.setString(4, booktype);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                return rs.getString(1);
            }
            return "";
        }
        catch (SQLException e)
        {
            System.out.println(sql);//系统內部错误,拒绝执行该命令.
            return null;
        }
        finally
        {
            closeStatement(ps);
        }
    }
    /**
     * Finds the first condition row for column orglib. A non-empty defaultValue is returned before
     * any record lookup; otherwise the index-th source value is read with an empty default, so no
     * fallback applies. Errors and a missing mapping both give "".
     */
    public static String getConditionOrglib(BulkTable conditionBt,String sDL_1,BulkTable fieldBt,int index)
    {
        sDL_1 = marcUtil.sDL_1;//marcUtil 已将文件的子字段分隔符换成标准分隔符
        for(int j=0;j<conditionBt.getRowCounts();j++)
        {
            String sourceMarc = conditionBt.getValue(j,"sourceMarc")+"";
            String holdColStr = conditionBt.getValue(j,"holdColStr")+"";
            String defaultMod = conditionBt.getValue(j,"defaultMod")+"";
            String defaultValue = conditionBt.getValue(j,"defaultValue")+"";
            if(holdColStr.equals("orglib"))
            {
                if(!defaultValue.equals(""))
                {
                    return defaultValue;
                }
                try{
                    return  getColValue(sDL_1,fieldBt,sourceMarc,defaultMod,"",index);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return "";
    }
    /**
     * Keeps the kindno counter for a class at least one above the number in a call number of the
     * form class/number. "K12/7" gives classno "K12" and stores 8 when no row exists or the stored
     * value is lower. An empty libcode, a missing slash, a slash first or a slash last leaves the
     * table untouched.
     */
    public static void updKindno(Connection con,String bookrecno,String callnoStr,String marcformat,String booktype,String libcode)
    {
        if ((libcode == null)||(libcode.equals("")))
        {
            return ;
        }
        if ((callnoStr == null)
                || (callnoStr.equals(""))
                || (callnoStr.indexOf("/")<1)
                || (callnoStr.lastIndexOf("/") == callnoStr.length()-1))
        {
            return ;
        }
        // Splits on the first slash; classno is cut to 50 characters and kindnum to 9 before
        // trimming.
        String classno = callnoStr.substring(0,callnoStr.indexOf("/"));
        String kindnum = callnoStr.substring(callnoStr.indexOf("/")+1);
        if(classno.length()>50)
        {
            classno = classno.substring(0,50);
        }
        if(kindnum.length()>9)
        {
            kindnum = kindnum.substring(0,9);
        }
        kindnum = kindnum.trim();
        if(!Common.isDigitS(kindnum))
        {
            try{
                kindnum = getNumberStr(kindnum);
            } catch (Exception e)
            {
                System.out.println("The method updKindno for class compose_marc throws Exception:"+e.toString());
            }
        }
        // A kindnum that is still not an integer after getNumberStr, such as "", ends the method
        // without touching the table.
        try{
            kindnum = (Integer.parseInt(kindnum)+1)+"";
        } catch (NumberFormatException e)
        {
            return ;
        }
        String kn = getClassFromKindNo(con,classno,marcformat,booktype,libcode);
        if(kn == null || kn.trim().equals("") || kn.trim().equals("null") || kn.trim().equals("-1"))
        {
            doAddKindno(con,classno,kindnum,marcformat,booktype,libcode);
        }
        else
        {
            // The counter only moves up; an equal or smaller number leaves the row as it is.
            if(Integer.parseInt(kindnum)>Integer.parseInt(kn))
            {
                doUpdKindno(con,classno,kindnum,marcformat,booktype,libcode);
            }
        }
    }
    
    /**
     * Demonstrates sortSubField: inserting subfield b into a value holding subfields a and c
     * prints a, then the new b, then c.
     */
    public static void main(String [] args)
    {
        try{
            
            String sDL_1 = java.lang.Character.toString((char)0x1f);
            String marcValueOld = sDL_1+"a"+"子字段a"+sDL_1+"c"+"子字段c";
            System.out.println(sortSubField(marcValueOld,sDL_1+"b","新插入的子字段b"));
            
        }
        catch(Exception sqle)
        {
            System.out.println(sqle.toString());
        }
    }
}
