-- schema of the readers-system part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS

-- e-reading room (EleReadingManager, EleReadingManagerCS, EleReadingListen)
CREATE TABLE IF NOT EXISTS p_elereading (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  rdid VARCHAR2(50), libcode VARCHAR2(20), machineno VARCHAR2(50), startdate DATE, enddate DATE,
  testtime DATE DEFAULT SYSDATE, regman VARCHAR2(50), ruleno VARCHAR2(50), states NUMBER DEFAULT 0,
  costtime NUMBER DEFAULT 0, fee NUMBER(12,2) DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_elereadingrule (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  ruleno VARCHAR2(50) PRIMARY KEY, rulename VARCHAR2(100), libcode VARCHAR2(20), unittime NUMBER,
  fee NUMBER(12,2), overtime NUMBER, freefee NUMBER(12,2), rdtypestr VARCHAR2(500), maxtime NUMBER,
  predaymaxtime NUMBER, intervaltime NUMBER, predaytimes NUMBER);
CREATE TABLE IF NOT EXISTS p_elereadingconf (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  libcode VARCHAR2(20), isloginmachine NUMBER DEFAULT 0, islogoutbymachine NUMBER DEFAULT 0,
  beforetime NUMBER DEFAULT 0, alerttime NUMBER DEFAULT 0, maxtime NUMBER DEFAULT 0,
  intervaltime NUMBER DEFAULT 0, isnopaycando NUMBER DEFAULT 0, isautochange NUMBER DEFAULT 0,
  isautoaccount NUMBER DEFAULT 0, ispreautoaccount NUMBER DEFAULT 0, is_logout_mine NUMBER DEFAULT 0,
  iscontrolbyprepay NUMBER DEFAULT 0, datecontent VARCHAR2(500), predaytimes NUMBER DEFAULT 0,
  predaymaxtime NUMBER DEFAULT 0, iscountpretime NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_machine (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  libcode VARCHAR2(20), machineno VARCHAR2(50), machinename VARCHAR2(100));
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS elereadrule VARCHAR2(200);
ALTER TABLE reader ADD COLUMN IF NOT EXISTS elereadingnocontrol NUMBER DEFAULT 0;

-- reading-room registration (regRead, regRdUtil)
CREATE TABLE IF NOT EXISTS reg_read (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  rdid VARCHAR2(50), barcode VARCHAR2(50), libcode VARCHAR2(20), liblocal VARCHAR2(50), regdate DATE,
  dueman VARCHAR2(50), readtype VARCHAR2(50), rdname VARCHAR2(100), birthday DATE);
CREATE TABLE IF NOT EXISTS reg_readsingle (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  rdid VARCHAR2(50), barcode VARCHAR2(50), libcode VARCHAR2(20), liblocal VARCHAR2(50), regdate DATE,
  dueman VARCHAR2(50), readtype VARCHAR2(50), rdname VARCHAR2(100), birthday DATE, issingle NUMBER);

-- web registrations awaiting approval (readerSta; the OPAC's WebReader writes them)
CREATE SEQUENCE IF NOT EXISTS tmp_reader_sq;
CREATE TABLE IF NOT EXISTS tmp_reader (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  id NUMBER DEFAULT NEXT VALUE FOR tmp_reader_sq PRIMARY KEY, rdid VARCHAR2(50),
  rdloginid VARCHAR2(100), rdpasswd VARCHAR2(100), rdname VARCHAR2(100), rdcertify VARCHAR2(50),
  rdborndate DATE, rdsex NUMBER, rdlib VARCHAR2(20), rdaddress VARCHAR2(200), rdpostcode VARCHAR2(20),
  rdemail VARCHAR2(100), rdphone VARCHAR2(50), rdunit VARCHAR2(200), rdremark VARCHAR2(500),
  rdinterest VARCHAR2(200), rdspecialty VARCHAR2(200), rdsort1 VARCHAR2(100), rdsort2 VARCHAR2(100),
  rdsort3 VARCHAR2(100), rdsort4 VARCHAR2(100), rdsort5 VARCHAR2(100), rdnation VARCHAR2(50),
  rdnative VARCHAR2(50), rdscore NUMBER DEFAULT 0, socialsecuritycard VARCHAR2(50),
  creationdate DATE DEFAULT SYSDATE, rdhostip VARCHAR2(50), rdstate NUMBER DEFAULT 0, photo BLOB);
CREATE TABLE IF NOT EXISTS reader_check (
  tmp_reader_id NUMBER, checkstate NUMBER DEFAULT 0, content VARCHAR2(1000));

-- card printing formats and fee receipt print settings (ReaderCommon, readerSta)
CREATE TABLE IF NOT EXISTS book_card_print (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  card_no VARCHAR2(50), is_check NUMBER DEFAULT 0, card_format CLOB);
CREATE TABLE IF NOT EXISTS fin_print (
  libcode VARCHAR2(20), configprintrows VARCHAR2(2000), finprintformatrows VARCHAR2(2000),
  num NUMBER, width NUMBER);

-- reader guide and book reviews (Config, DbImplJDBC)
CREATE TABLE IF NOT EXISTS navigator (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  libcode VARCHAR2(20), localcode VARCHAR2(50), httpurl VARCHAR2(500), sign NUMBER, content CLOB);
CREATE SEQUENCE IF NOT EXISTS book_review_sq;
CREATE TABLE IF NOT EXISTS book_review (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  id VARCHAR2(50) DEFAULT TO_CHAR(NEXT VALUE FOR book_review_sq) PRIMARY KEY, bookrecno NUMBER,
  rdid VARCHAR2(50), title VARCHAR2(500), rate NUMBER DEFAULT 0, createtime DATE DEFAULT SYSDATE,
  checkup NUMBER DEFAULT 0, content CLOB);

-- statistics (StatisServlet, WebSta, OpacStaAnalyse, DispUsers)
CREATE TABLE IF NOT EXISTS statis_userconfig (
  loginid VARCHAR2(50), statisid VARCHAR2(50), statistitle VARCHAR2(200), xmlconfig CLOB);
CREATE TABLE IF NOT EXISTS book_stat_category (
  name VARCHAR2(100), categorydesc VARCHAR2(200), libcode VARCHAR2(20));
CREATE TABLE IF NOT EXISTS hold_sta (
  libcode VARCHAR2(20), localcode VARCHAR2(50), totalnum NUMBER, stadate DATE DEFAULT SYSDATE);
CREATE TABLE IF NOT EXISTS reader_sta (
  libcode VARCHAR2(20), rdtype VARCHAR2(50), totalnum NUMBER, stadate DATE DEFAULT SYSDATE);
CREATE TABLE IF NOT EXISTS visit_detail (
  membername VARCHAR2(100), ip VARCHAR2(50), area VARCHAR2(100), os VARCHAR2(100),
  browsername VARCHAR2(100), visittime DATE, visitpagetype VARCHAR2(100));
CREATE TABLE IF NOT EXISTS hot_search (
  search_key VARCHAR2(500), search_count NUMBER DEFAULT 0, search_time DATE);
CREATE TABLE IF NOT EXISTS online_stat (statnum NUMBER);

-- special-collection loans and services (SerLoanService, SerLoanUtil, regRead)
CREATE TABLE IF NOT EXISTS p_serloan (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  ruleno VARCHAR2(50) PRIMARY KEY, sprdtype NUMBER DEFAULT 1, spdesc VARCHAR2(200), libcode VARCHAR2(20),
  liblocal VARCHAR2(50), price NUMBER(12,2) DEFAULT 0, rdtype VARCHAR2(500), spdeposit NUMBER(12,2) DEFAULT 0,
  spvalidate NUMBER DEFAULT 0, regtype VARCHAR2(50), isautoopenwhenzero NUMBER DEFAULT 0,
  is_book_overdue_lend_fail NUMBER DEFAULT 0, borrowdate NUMBER DEFAULT 30, renewnum NUMBER DEFAULT 0,
  renew_type VARCHAR2(10) DEFAULT '0', loannum NUMBER DEFAULT 0, overfee NUMBER(12,2) DEFAULT 0,
  overfree NUMBER DEFAULT 0, maxfee NUMBER(12,2) DEFAULT 0, feenumber NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS ser_loanwork (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  rdid VARCHAR2(50), bookrecno VARCHAR2(50), title VARCHAR2(500), barcode VARCHAR2(50), year VARCHAR2(20),
  serno VARCHAR2(50), memoinfo VARCHAR2(500), loancount NUMBER DEFAULT 0, loandate DATE, returndate DATE,
  ruleno VARCHAR2(50), liblocal VARCHAR2(50), recno NUMBER, num NUMBER);
CREATE TABLE IF NOT EXISTS p_toys_opening_time (
  time_no VARCHAR2(50), type VARCHAR2(20), type_content VARCHAR2(200), libcode VARCHAR2(20),
  time_content VARCHAR2(200));
CREATE TABLE IF NOT EXISTS p_toys_loan (
  rule_no VARCHAR2(50), libcode VARCHAR2(20), rdtype VARCHAR2(200), loannum NUMBER, loandays NUMBER);
-- operator desk preferences (regRead, SerLoanService; other parts add their columns)
CREATE TABLE IF NOT EXISTS work_para (userid VARCHAR2(50));
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS dobrdid NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS regrdisotherlib NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS listlocalread NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS islimitcertify NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS handputname NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS regrdisowed NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS ismusic NUMBER DEFAULT 0;
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS serloanbooktype NUMBER DEFAULT 0;
