package com.selledor.servlets;
import com.selledor.utils.Isbn;
import javax.servlet.http.HttpServlet;

public final class Catalog extends HttpServlet {

    /** 多条件，单种marc的构建查询 */
    public String getSearchSQL(String[][] searchArr, String bookType, String marcType, String userLib){
        String returnSql = "";
        bookType = sqlLiteral(bookType);
        marcType = marcType == null ? null : marcType.replace("'", "''");
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            if(!valone.equals("")){
                // 条码以外的检索值转大写
                if(colone.indexOf("hld.barcode") == -1){
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 通过各索引表构造检索条件
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            // 获取前13位符号
                            if(isbn_trim.length() > 13){
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            // 获取空格前的内容
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 补全尾号（校验）
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                // ISBN10转ISBN13
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                // 补全尾号（校验）
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                        + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                            }else{
                                //非标准isbn的处理
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                        + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                            }
                        }else{
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno and " + bib_idxArr[k][2]
                                    + ".booktype=" + bookType + " and " + bib_idxArr[k][2] + ".marcformat='" + marcType+"'" + ")";
                        }
                    }
                }
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    if(colone.indexOf("hld.callno") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' " +
                                (userLib.equals("999") ? "" : "") +
                                " and hld.bookrecno=z.bookrecno)" + " and z.booktype=" + bookType + " and z.marcformat='" + marcType+"'";
                        //条码
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' " +
                                (userLib.equals("999") ? "" : "") +
                                " and hld.bookrecno=z.bookrecno) and z.booktype=" + bookType + " and z.marcformat='" + marcType+"'";
                    }
                }
            }
        }
        returnSql = sql_select + sql_where;
        return returnSql;
    }

    // 多条件，不限marc格式的构建查询
    public String getSearchSQL(String[][] searchArr){
        String returnSql = "";
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            if(!valone.equals("")){
                if(colone.indexOf("hld.barcode") == -1){
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 选择对应类型的查询
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            if(isbn_trim.length() > 13){
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 校验补全
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                            }else{
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                            }
                        }else{
                            //构建其他索引的sql
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno)";
                        }
                    }
                }
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    if(colone.indexOf("hld.callno") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' and hld.bookrecno=z.bookrecno)";
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' and hld.bookrecno=z.bookrecno)";
                    }
                }
            }
        }
        returnSql = sql_select + sql_where;
        return returnSql;	// 返回查询sql
    }

    //多条件，多种marc，sql嵌套查询
    public String getSearchSQL(String[][] searchArr, String marcTypes){
        String returnSql = "";
        String sql_select = "select z.bookrecno,z.ADDRESS,z.ATTACHMENT,z.AUTHOR,z.CLASSNO,z.CONTROLNO,z.PUBDATE,z.ISBN,z.ISSN,z.LANGUAGE,z.ORDERNO,z.ORDERFOR,z.PAGE,z.PRICE,z.PUBLISHER,z.BOOKSIZE," +
                "z.TITLE,z.TYPE,z.UNIONNO,z.EDITION,z.NOTES,z.SUBJECT,z.SUMMARY,z.FINISH,z.FREQUENCY,z.marcformat,z.booktype,z.checkman,z.catalogman,z.createman from biblios z";
        String sql_where = "";
        String prefix = "bib_";
        String colone = "";
        String valone = "";
        String[][] bib_idxArr = {{"a.title", "bib_titidx", "a"}, {"b.isbn", "bib_isbnidx", "b"},
                                 {"c.author", "bib_autidx", "c"}, {"d.classno", "bib_claidx", "d"},
                                 {"e.ctrlno", "bib_ctrlidx", "e"}, {"f.orderno", "bib_ordidx", "f"},
                                 {"g.publisher", "bib_pubidx", "g"}, {"h.unionno", "bib_uniidx", "h"},
                                 {"i.subject", "bib_subidx", "i"}};
        // marctype查询语句的后半段
        String marctypeStr = "";
        if(!(marcTypes == null) && !marcTypes.equals("all") && !marcTypes.equals("")){
            // 多种marctype
            if(marcTypes.indexOf(",") != -1){
                String[] arrayMarcType = marcTypes.split(",");
                for(int i = 0; i < arrayMarcType.length; i++){
                    String[] array = arrayMarcType[i].split("-");
                    if(array.length > 1){
                        if(!marctypeStr.equals("")){
                            marctypeStr += " or ";
                        }
                        marctypeStr += "({{tab}}.marcformat=" + sqlLiteral(array[0]) + " and {{tab}}.booktype=" + sqlLiteral(array[1]) + ")";
                    }
                }
                marctypeStr = " and (" + marctypeStr + ")";
            }else if(marcTypes.indexOf("-") != -1){
                String[] array = marcTypes.split("-");
                if(array.length > 1){
                    // 单种marc格式
                    return getSearchSQL(searchArr, array[1], array[0], "");
                }
            }
        }else{
            marctypeStr = "";
        }
        for(int i = 0; i < searchArr.length; i++){
            colone = searchArr[i][0];
            valone = searchArr[i][1];
            if(!valone.equals("")){
                if(colone.indexOf("hld.barcode") == -1){
                    valone = valone.toUpperCase();
                }
                // 转义单引号
                valone = valone.replace("'", "''");
                if(sql_where.equals("")){
                    sql_where += " where";
                }else{
                    sql_where += " and";
                }
                // 根据索引类型构造查询
                for(int k = 0; k < bib_idxArr.length; k++){
                    if(colone.indexOf(bib_idxArr[k][0]) != -1){
                        if(colone.equals("b.isbn")){
                            String isbn_trim = Isbn.trim_(valone);
                            if(isbn_trim.length() > 13){
                                isbn_trim = isbn_trim.substring(0, 13);
                            }
                            if(isbn_trim.indexOf(" ") > -1){
                                isbn_trim = isbn_trim.substring(0, isbn_trim.indexOf(" "));
                            }
                            if(isbn_trim.length() == 10 || isbn_trim.length() == 9
                                    || isbn_trim.length() ==13 || isbn_trim.length() == 12){
                                // 补全校验位并转换为ISBN13
                                if(isbn_trim.length() == 9){
                                    isbn_trim += Isbn.getCheckNumber_10(isbn_trim);
                                }
                                if(isbn_trim.length() == 10){
                                    isbn_trim = Isbn.change_ISBN10_to_ISBN13_trim(isbn_trim, "");
                                }
                                if(isbn_trim.length() == 12){
                                    isbn_trim += Isbn.getCheckNumber_13(isbn_trim);
                                }
                                String isbn_13 = isbn_trim;
                                String isbn_10 = Isbn.change_ISBN13_to_ISBN10_trim(isbn_13);
                                // 根据索引类型和marc构造sql查询
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where (upper(" + bib_idxArr[k][0] + ") like '" + isbn_10 + "%' or upper(" + bib_idxArr[k][0] +
                                        ") like '" + isbn_13 + "%') and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                            }else{
                                sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                        " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                            }
                        }else{
                            sql_where += " exists (select " + bib_idxArr[k][2] + ".bookrecno from " + bib_idxArr[k][1] + " " + bib_idxArr[k][2] +
                                    " where upper(" + bib_idxArr[k][0] + ") like '" + valone + "%' and " + bib_idxArr[k][2] + ".bookrecno=z.bookrecno " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", bib_idxArr[k][2]) + ")";
                        }
                    }
                }
                if(colone.indexOf("z.bookrecno") != -1){
                    sql_where += " z.bookrecno='" + valone + "'";
                }else{
                    if(colone.indexOf("hld.callno") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where upper(hld.callno) like '" + valone + "%' and hld.bookrecno=z.bookrecno) " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
                    }else if(colone.indexOf("hld.barcode") != -1){
                        sql_where += " exists (select hld.barcode from holding hld where hld.barcode = '" + valone + "' and hld.bookrecno=z.bookrecno) " + marctypeStr.replaceAll("\\{\\{tab\\}\\}", "z");
                    }
                }
            }
        }
        returnSql = sql_select + sql_where;
        return returnSql;
    }

    // 构造带引号的sql字符串常量
    private static String sqlLiteral(String value){
        return value == null ? "null" : "'" + value.replace("'", "''") + "'";
    }
}
