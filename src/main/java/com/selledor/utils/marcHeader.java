/*
 * Parses a 24-character MARC leader into its fixed-position fields and derives the record,
 * directory and data lengths from the record-length and base-address digits. The constructor stops
 * at the first failed check: wrong length, non-digit numbers, or a negative derived length. Fields
 * after that point keep their defaults, and isRight stays false. right is set only when every
 * check passes.
 */
package com.selledor.utils;

class marcHeader {
    int hdLen = 24; //定长
    int marcLen = 0; //所有数据总长度
    int idxLen = 0; //目次区长度
    int datLen = 0; //数据区长度
    int datStart = 0; //从头标开始到第一个数据项的长度
    boolean right = false;
    
    String header; //头部信息

    //========分段========
    String hLen_5; //头部0~4
    String hStat_1; //头部5~5
    String hExe_4; //头部6~9
    String hExeType_1; //头部6~6
    String hExeLevel_1; //头部7~7
    String hExeClass_1; //头部8~8
    String hExeUdef_1; //头部9~9    
    String hIdx_1; //头部10~10
    String hSubfield_1; //头部11~11
    String hDatStart_5; //头部12~16
    String hAnnexDef_3; //头部17~19
    String hAnexUdef_1; //头部17~17
    String hAnexFormat_1; //头部18~18
    String hAnexClass_1;//头部19~19
    String hAddrStruct_4;//头部20~23

    public marcHeader(String srcHeader) {
        // A leader of any other length leaves every field unset, so getDat returns null.
        if (srcHeader.length() != hdLen)
            return;
        header = srcHeader;//头部信息
        // '?' characters are turned into spaces before slicing.
        if (header.indexOf("?") > -1)
            header = header.replaceAll("\\?", " ");
        hLen_5 = header.substring(0, 5);
        if (!Common.isDigitS(hLen_5))
            return;

        hStat_1 = header.substring(5, 6);
        hExe_4 = header.substring(6, 10);
        hExeType_1 = hExe_4.substring(0, 1);
        hExeLevel_1 = hExe_4.substring(1, 2);
        hExeClass_1 = hExe_4.substring(2, 3);
        hExeUdef_1 = hExe_4.substring(3, 4);
        hIdx_1 = header.substring(10, 11);
        hSubfield_1 = header.substring(11, 12);
        hDatStart_5 = header.substring(12, 17);
        if (!Common.isDigitS(hDatStart_5))
            return;

        hAnnexDef_3 = header.substring(17, 20);
        hAnexUdef_1 = hAnnexDef_3.substring(0, 1);
        hAnexFormat_1 = hAnnexDef_3.substring(1, 2);
        hAnexClass_1 = hAnnexDef_3.substring(2, 3);
        hAddrStruct_4 = header.substring(20, 24);

        marcLen = new Integer(hLen_5).intValue();
        datStart = new Integer(hDatStart_5).intValue();
        // The directory length excludes the leader and the directory's terminating character. With
        // a base address of 121 and a record length of 500, idxLen is 96 and datLen is 500 - 96 -
        // 24 - 2 = 378.
        idxLen = datStart - hdLen - 1;
        if (idxLen < 0)
            return;
        datLen = marcLen - idxLen - hdLen - 2;
        if (datLen < 0)
            return;
        right = true;
    }

    public boolean isRight() {
        return right;
    }

    /**
     * Returns the leader with '?' replaced. It is set even when a later check fails, so isRight
     * should be checked first.
     */
    public String getDat() {
        return header;
    }
}
