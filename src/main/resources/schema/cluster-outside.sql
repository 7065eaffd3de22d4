-- schema of the cluster-outside part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS
-- outside services: invoicing flag (WebServiceServlet), suspension time (SmsMonitorListener.suspendReader)
ALTER TABLE cir_fin ADD COLUMN IF NOT EXISTS kp_sign NUMBER;
ALTER TABLE reader ADD COLUMN IF NOT EXISTS duetime DATE;
-- cluster lending (P_Cluster, ClusterLoanClient, ClusterLoanClientUtil, ColonyCenter)
CREATE TABLE IF NOT EXISTS p_cluster_center (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), clustercode VARCHAR2(50), clustername VARCHAR2(100),
  protocol VARCHAR2(20), ipaddress VARCHAR2(100), port VARCHAR2(20), rootdir VARCHAR2(100), localcentercode VARCHAR2(50));
CREATE TABLE IF NOT EXISTS p_cluster_info (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), clustercode VARCHAR2(50), clustername VARCHAR2(100),
  protocol VARCHAR2(20), ipaddress VARCHAR2(100), port VARCHAR2(20), rootdir VARCHAR2(100), isstaticip NUMBER DEFAULT 0,
  isclusterloan NUMBER DEFAULT 1, isclusterreturn NUMBER DEFAULT 1, isunionopac NUMBER DEFAULT 1, iscannotconnect NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_cluster_libcode (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), clustercode VARCHAR2(50), libcode VARCHAR2(20),
  simplename VARCHAR2(100), name VARCHAR2(200), workmode NUMBER, retsite VARCHAR2(50), address VARCHAR2(200), deferdate NUMBER,
  attachment NUMBER, renewres NUMBER, resservice NUMBER, prelendlocalsign NUMBER, prelendwholesign NUMBER, sendbooksign NUMBER,
  libsendbooksign NUMBER, isnotinterlibreturn NUMBER);
CREATE TABLE IF NOT EXISTS p_cluster_rctype (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), readertype VARCHAR2(20), libcode VARCHAR2(20),
  descripe VARCHAR2(100), sign NUMBER, libsign NUMBER, valdate NUMBER, startdate DATE, score NUMBER, deposity NUMBER, rate NUMBER,
  checkfee NUMBER, servicefee NUMBER, idfee NUMBER, maxduty NUMBER, borrownum NUMBER, maxresnum NUMBER, resdatenum NUMBER,
  maxlibres NUMBER, peccancynum NUMBER, overdateborrow NUMBER, ressign NUMBER, prelendsign NUMBER, prelenddate NUMBER, maxborrownum NUMBER);
CREATE TABLE IF NOT EXISTS p_cluster_bctype (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), cirtype VARCHAR2(20), libcode VARCHAR2(20),
  descripe VARCHAR2(100), name VARCHAR2(100), loannumsign NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_cluster_local (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), libcode VARCHAR2(20), localcode VARCHAR2(50),
  name VARCHAR2(100), cirtype VARCHAR2(20));
CREATE TABLE IF NOT EXISTS p_cluster_loanrule (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), ruleno VARCHAR2(20), rulestate NUMBER,
  libcode VARCHAR2(20), descripe VARCHAR2(100), mindate NUMBER, maxdate NUMBER, loannum NUMBER, losetype NUMBER, losefeetype NUMBER,
  loserate NUMBER, renewtype NUMBER, renewnum NUMBER, renewdate NUMBER, maxfee NUMBER, overfee NUMBER, overrate NUMBER, overfree NUMBER,
  rentfee NUMBER, renttype NUMBER, rentfeetype NUMBER, startdate DATE, enddate DATE, starttime DATE, endtime DATE);
CREATE TABLE IF NOT EXISTS cluster_cirrule (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), libcode VARCHAR2(20), readertype VARCHAR2(20),
  cirtype VARCHAR2(20), ruleno VARCHAR2(20), localcode VARCHAR2(50));
CREATE TABLE IF NOT EXISTS cluster_loanwork (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), rdid VARCHAR2(100), rdlib VARCHAR2(20),
  orglib VARCHAR2(20), orglocal VARCHAR2(50), cirtype VARCHAR2(20), barcode VARCHAR2(100), rulestate NUMBER, loancount NUMBER DEFAULT 0,
  loandate DATE, returndate DATE, duetime DATE, attachment NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS log_cluster (ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''), logtype VARCHAR2(20), libcode VARCHAR2(20),
  userid VARCHAR2(50), ipaddr VARCHAR2(50), tablename VARCHAR2(50), data1 VARCHAR2(200), data2 VARCHAR2(200), data3 VARCHAR2(200),
  data4 VARCHAR2(200), data5 VARCHAR2(200), data6 VARCHAR2(200), remark VARCHAR2(500), regtime DATE DEFAULT SYSDATE);
CREATE TABLE IF NOT EXISTS log_clustertype (logtype VARCHAR2(20), typename VARCHAR2(100));
ALTER TABLE rdclusterloan ADD COLUMN IF NOT EXISTS bookrecno NUMBER;
ALTER TABLE holding ADD COLUMN IF NOT EXISTS labelno VARCHAR2(100);
ALTER TABLE loan_sta ADD COLUMN IF NOT EXISTS barcode VARCHAR2(100);
ALTER TABLE loan_sta ADD COLUMN IF NOT EXISTS totalloannum NUMBER DEFAULT 0;
ALTER TABLE loan_sta ADD COLUMN IF NOT EXISTS totallibnum NUMBER DEFAULT 0;
-- inter-center lending (CenterHomeConfig, CenterHomeService, CenterRemoteService, CenterUtil, CenterServiceUtil)
CREATE TABLE IF NOT EXISTS p_centeraddress (libsign VARCHAR2(20), libname VARCHAR2(100), ipaddress VARCHAR2(100), port VARCHAR2(20),
  centercode VARCHAR2(50), centername VARCHAR2(100), loginid VARCHAR2(50), passwd VARCHAR2(100), hostsign NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS p_centerloan (c_ruleno VARCHAR2(20), description VARCHAR2(100), price NUMBER, borrowdate NUMBER,
  loannum NUMBER, overfee NUMBER, maxfee NUMBER, renewnum NUMBER, overborrow NUMBER, maxduty NUMBER, deposit NUMBER);
CREATE TABLE IF NOT EXISTS p_localloan (ruleno VARCHAR2(20), description VARCHAR2(100), libcode VARCHAR2(20), liblocal VARCHAR2(500),
  booktype VARCHAR2(500), pass NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS center_holding (bookrecno NUMBER, barcode VARCHAR2(100), title VARCHAR2(500), attachment NUMBER DEFAULT 0,
  isbn VARCHAR2(100), publisher VARCHAR2(200), pubdate VARCHAR2(50), author VARCHAR2(200), classno VARCHAR2(100), price VARCHAR2(100),
  state NUMBER DEFAULT 0, orglib VARCHAR2(20), orglocal VARCHAR2(50), curlib VARCHAR2(20), curlocal VARCHAR2(50));
CREATE TABLE IF NOT EXISTS center_loanwork (rdid VARCHAR2(100), rdlibcode VARCHAR2(20), rdlibname VARCHAR2(100), liblocalname VARCHAR2(100),
  booklibname VARCHAR2(100), barcode VARCHAR2(100), title VARCHAR2(500), loancount NUMBER DEFAULT 0, loandate DATE, returndate DATE,
  duedate DATE, ruleno VARCHAR2(20), attachment NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS center_rdaccount (rdid VARCHAR2(100), deposit NUMBER DEFAULT 0);
CREATE TABLE IF NOT EXISTS fin_center_home (rdid VARCHAR2(100), rdlibcode VARCHAR2(20), feetype VARCHAR2(20), fee NUMBER, regtime DATE,
  regman VARCHAR2(50), reglib VARCHAR2(20), orglib VARCHAR2(20), barcode VARCHAR2(100), bookrecno NUMBER, paysign NUMBER DEFAULT 0,
  feememo VARCHAR2(500));
CREATE TABLE IF NOT EXISTS fin_center_host (rdid VARCHAR2(100), rdlibcode VARCHAR2(20), feetype VARCHAR2(20), fee NUMBER, regtime DATE,
  regman VARCHAR2(50), reglib VARCHAR2(20), orglib VARCHAR2(20), barcode VARCHAR2(100), bookrecno NUMBER, paysign NUMBER DEFAULT 0,
  feememo VARCHAR2(500));
CREATE TABLE IF NOT EXISTS log_center_home (logtype VARCHAR2(20), libcode VARCHAR2(20), userid VARCHAR2(50), ipaddr VARCHAR2(50),
  tablename VARCHAR2(50), data1 VARCHAR2(200), data2 VARCHAR2(200), data3 VARCHAR2(200), data4 VARCHAR2(200), regtime DATE DEFAULT SYSDATE);
CREATE TABLE IF NOT EXISTS log_center_host (logtype VARCHAR2(20), libcode VARCHAR2(20), userid VARCHAR2(50), ipaddr VARCHAR2(50),
  tablename VARCHAR2(50), data1 VARCHAR2(200), data2 VARCHAR2(200), data3 VARCHAR2(200), data4 VARCHAR2(200), regtime DATE DEFAULT SYSDATE);
ALTER TABLE log_center_home ADD COLUMN IF NOT EXISTS ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-','');
ALTER TABLE log_center_host ADD COLUMN IF NOT EXISTS ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-','');
CREATE TABLE IF NOT EXISTS log_centertype (logtype VARCHAR2(20), typename VARCHAR2(100));
ALTER TABLE reader ADD COLUMN IF NOT EXISTS rdcenter NUMBER DEFAULT 0;
ALTER TABLE reader ADD COLUMN IF NOT EXISTS centerrule VARCHAR2(20);
