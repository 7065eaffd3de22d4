package com.selledor.utils;
import java.sql.Connection;
import java.sql.SQLException;

public class marcUtil {
    String mType = "CNMARC"; // marc类型 USMARC/CNMARC
    String bType = "1"; // 编目类型
    boolean exist = false; // 是否存在

    boolean isbnPrimary = false; // 是否启用ISBN查重主键
    boolean isOrderFindbook = false; // 是否启用排序查重

    public String isExistBibFree(Connection con, String marcIdxStr, String logicCon) throws SQLException {
        exist = false;
        boolean isUsmarc = false;
        if (this.mType.toUpperCase().equals("USMARC")) {
            isUsmarc = true;
        }
        if (marcIdxStr.trim().equals("")) { // 索引栏位为空,则返回 0
            return "0";
        }
        if (marcIdxStr.indexOf("standard") > -1) { // 标准查重表达式
            return isExistBibStandard(con, marcIdxStr);
        }
        String[] tmpArr = marcIdxStr.split(";"); // 多栏位查重判断
        if (tmpArr.length > 2) {
            return isExistBibFreeMore(con, marcIdxStr, logicCon);
        }

        String sql = "";
        String recno = "";
        String idx_val_1 = "", idx_table_1 = "", idx_col_1 = "", idx_marc_val_1 = "";
        boolean isOne = true;
        String idx_val_2 = "", idx_table_2 = "", idx_col_2 = "", idx_marc_val_2 = "";

        // 索引 iso245$a:catidx:title_proper;010$a:catidx:isbn
        for (int i = 0; i < tmpArr.length; i++) {
            String[] tmp_Arr = tmpArr[i].split(":");
            String getFieVal = getMarcSubDat(tmp_Arr[0]).trim();
            if (getFieVal == null) {
                getFieVal = "";
            }
            if (tmp_Arr[0].equals("010$a") && getFieVal.equals("")) {
                getFieVal = this.getMarcSubDat("011$a").trim();
            }
            if (tmp_Arr[0].equals("011$a") && getFieVal.equals("")) {
                getFieVal = this.getMarcSubDat("010$a").trim();
            }
            if (i == 0) {
                idx_val_1 = tmp_Arr[0];
                idx_table_1 = tmp_Arr[1];
                idx_col_1 = tmp_Arr[2];
                idx_marc_val_1 = getFieVal;
            } else if (i == 1) {
                isOne = false;
                idx_val_2 = tmp_Arr[0];
                idx_table_2 = tmp_Arr[1];
                idx_col_2 = tmp_Arr[2];
                idx_marc_val_2 = getFieVal;
            }
        }
        idx_marc_val_1 = idx_marc_val_1.toUpperCase();
        idx_marc_val_2 = idx_marc_val_2.toUpperCase();
        if (idx_col_1.toUpperCase().indexOf("ISBN") != -1) {
            idx_marc_val_1 = Isbn.trim_(idx_marc_val_1);
        } else {
            // 如果字段中有单引号', 则加单引号转义''
            if ((idx_marc_val_1.indexOf("'") != -1)) {
                idx_marc_val_1 = idx_marc_val_1.replaceAll("'", "''");
            }
        }
        if (idx_col_2.toUpperCase().indexOf("ISBN") != -1) {
            idx_marc_val_2 = Isbn.trim_(idx_marc_val_2);
        } else {
            // 如果字段中有单引号', 则加单引号转义''
            if ((idx_marc_val_2.indexOf("'") != -1)) {
                idx_marc_val_2 = idx_marc_val_2.replaceAll("'", "''");
            }
        }

        if (idx_marc_val_1.equals("") && idx_marc_val_2.equals("")) {
            return "0";
        } else if (!idx_marc_val_1.equals("") && !idx_marc_val_2.equals("")) {
            if (logicCon.equals("and")) { // 查重条件极其苛刻
                if (idx_marc_val_1.equals("") || idx_marc_val_2.equals("")) {
                    return "0";
                }
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ")";
                if (this.isbnPrimary) {// 启用ISBN查重主键
                    if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " like '" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "' ";
                    } else {
                        sql += "='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "' ";
                    }
                    if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    } else {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    }
                } else {
                    if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                        sql += " in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')";
                    } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                        sql += " in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')";
                    } else if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " like'" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "'";
                    } else {
                        sql += "='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "'";
                    }
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2)
                                + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "')";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978") + "','"
                                + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "')";
                    } else if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    } else {
                        sql += " and bookrecno in(select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype="
                                + bType + " and marcformat='" + mType + "')";
                    }
                }
                sql += " and booktype=" + bType + " and marcformat='" + mType + "'";
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
            } else if (logicCon.equals("or")) { // 查重条件较宽松
                if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") like '" + idx_marc_val_1 + "%'" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ")='" + idx_marc_val_1 + "'" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                        sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')"
                                + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                        sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','"
                                + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
                try {
                    if (!isOrderFindbook) {
                        // 排序查重时不限定rownum
                        sql += " and rownum<2";
                    }
                    recno = DbUtil.sqlSELECT(con, sql);
                } catch (SQLException e) {
                    System.out.println(e.toString());
                    recno = "-1";
                }
                if (recno != null && !recno.equals("-1") && !recno.equals("")) {
                    exist = true;
                    this.setBookRecno(recno);
                    return "1";
                }
                // 第一个索引未查到,再按第二个索引查重
                if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2)
                                + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql = "select bookrecno from " + idx_table_2 + "  where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978")
                                + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "') and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_2 + ".bookrecno)";
                try {
                    if (!isOrderFindbook) {
                        // 排序查重时不限定rownum
                        sql += " and rownum<2";
                    }
                    recno = DbUtil.sqlSELECT(con, sql);
                } catch (SQLException e) {
                    System.out.println(e.toString());
                    recno = "-1";
                }
                if (recno.equals("-1")) {
                    return "-1";
                } else if (recno.equals("")) {
                    return "0";
                } else {
                    exist = true;
                    this.setBookRecno(recno);
                    return "1";
                }
            }
        } else if (!idx_marc_val_1.equals("")) {
            if (isUsmarc && idx_col_1.toUpperCase().indexOf("TITLE") != -1) {
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ") like '" + idx_marc_val_1 + "%' and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='"
                        + mType + "'";
            } else {
                sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ")='" + idx_marc_val_1 + "' and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='"
                        + mType + "'";
            }
            if (!this.isbnPrimary) {
                if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 13) {
                    sql = "select bookrecno from " + idx_table_1 + " where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_1) + "')"
                            + " and fieldtype = '" + idx_val_1 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                } else if (idx_col_1.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_1.length() == 10) {
                    sql = "select bookrecno from " + idx_table_1 + "  where upper(" + idx_col_1 + ") in('" + idx_marc_val_1 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "978") + "','"
                            + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_1, "977") + "')" + " and fieldtype = '" + idx_val_1 + "'" + " and booktype=" + bType + " and marcformat='" + mType + "'";
                }
            }
            sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_1 + ".bookrecno)";
        } else {
            if (idx_marc_val_2.equals("")) {
                return "0";
            } else {
                if (isUsmarc && idx_col_2.toUpperCase().indexOf("TITLE") != -1) {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") like '" + idx_marc_val_2 + "%' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                } else {
                    sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ")='" + idx_marc_val_2 + "' and fieldtype = '" + idx_val_2 + "' and booktype=" + bType
                            + " and marcformat='" + mType + "'";
                }
                if (!this.isbnPrimary) {
                    if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 13) {
                        sql = "select bookrecno from " + idx_table_2 + " where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val_2) + "')"
                                + " and fieldtype = '" + idx_val_2 + "' and booktype=" + bType + " and marcformat='" + mType + "'";
                    } else if (idx_col_2.toUpperCase().indexOf("ISBN") != -1 && idx_marc_val_2.length() == 10) {
                        sql = "select bookrecno from " + idx_table_2 + "  where upper(" + idx_col_2 + ") in('" + idx_marc_val_2 + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "978")
                                + "','" + Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val_2, "977") + "')" + " and fieldtype = '" + idx_val_2 + "'" + " and booktype=" + bType + " and marcformat='" + mType
                                + "'";
                    }
                }
                sql += " and exists (select bookrecno from biblios " + " where bookrecno = " + idx_table_2 + ".bookrecno)";
            }
        }
        try {
            if (sql.equals("")) {
                return "0";
            }
            if (!isOrderFindbook) {
                // 排序查重时不限定rownum
                sql += " and rownum<2";
            }
            recno = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException e) {
            System.out.println(e.toString());
            recno = "-1";
        }
        if (recno.equals("-1")) {
            return "-1";
        } else if (recno.equals("")) {
            return "0";
        } else {
            exist = true;
            this.setBookRecno(recno);
            return "1";
        }
    }
}
