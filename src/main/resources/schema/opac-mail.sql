-- schema of the opac-mail part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS

-- 发信账号（MailManager、AutoSendMail、WatchWebHandler、readerSta、regRead）：smtpserver 为 host 或 host:port
CREATE TABLE IF NOT EXISTS smtpserver (
	ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''),
	userid VARCHAR2(100) PRIMARY KEY,
	smtpserver VARCHAR2(100),
	password VARCHAR2(100),
	sendport VARCHAR2(10),
	libcode VARCHAR2(20)
);

-- 读者站内信（WebEMail、MessageAdmin、RSS）
CREATE SEQUENCE IF NOT EXISTS forum_message_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS message_folder_seq START WITH 1;
CREATE TABLE IF NOT EXISTS forum_message (
	ROWID VARCHAR(36) INVISIBLE DEFAULT REPLACE(RANDOM_UUID(),'-',''),
	messageID NUMBER PRIMARY KEY,
	folderID NUMBER,
	messageSenderID VARCHAR2(50),
	messageSenderName VARCHAR2(100),
	messageToList VARCHAR2(2000),
	messageTopic VARCHAR2(500),
	messageReadStatus NUMBER DEFAULT 0,
	messageIP VARCHAR2(50),
	messageBody VARCHAR2(4000),
	messageCreationDate DATE DEFAULT SYSDATE,
	publicMessage NUMBER DEFAULT 0
);
CREATE TABLE IF NOT EXISTS message_folder (
	id NUMBER PRIMARY KEY,
	folderName VARCHAR2(100),
	memberID VARCHAR2(50),
	folderOrder NUMBER,
	folderCreationDate DATE DEFAULT SYSDATE,
	folderModifiedDate DATE DEFAULT SYSDATE
);

-- WebIM：操作员向 web1800 在线客服的请求状态
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS isaskweb1800 NUMBER DEFAULT 0;
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS askweb1800_time VARCHAR2(20);

-- 专题书柜（BookcaseServlet、BookcaseWebopacServlet）与读者个人书架
CREATE SEQUENCE IF NOT EXISTS special_bookcase_seq START WITH 1;
CREATE TABLE IF NOT EXISTS special_bookcase_name (
	bookcase_id NUMBER PRIMARY KEY,
	bookcase_name VARCHAR2(200),
	description VARCHAR2(1000),
	create_time DATE DEFAULT SYSDATE,
	create_user VARCHAR2(100)
);
CREATE TABLE IF NOT EXISTS public_collection (
	bookcase_id NUMBER,
	bookrecno NUMBER,
	operator_id VARCHAR2(100)
);
CREATE TABLE IF NOT EXISTS private_collection (
	rdid VARCHAR2(100),
	bookrecno NUMBER,
	create_time DATE DEFAULT SYSDATE
);

-- 操作员推荐的新书（ExtendServlet）
CREATE TABLE IF NOT EXISTS t_recommendBook (
	loginid VARCHAR2(100),
	bookrecno NUMBER,
	createtime DATE DEFAULT SYSDATE
);

-- 电子资源账号（ResServlet、ResHandler）：allowRdtype 形如 ",1,2,"；sign 0 绑定账号，1 临时账号
CREATE TABLE IF NOT EXISTS resList (
	resId VARCHAR2(50) PRIMARY KEY,
	resName VARCHAR2(200),
	isOpened NUMBER DEFAULT 0,
	allowRdtype VARCHAR2(500),
	validDays NUMBER DEFAULT 0,
	loanDays NUMBER DEFAULT 0,
	loginURL VARCHAR2(500),
	linkURL VARCHAR2(500)
);
CREATE TABLE IF NOT EXISTS resUserList (
	resId VARCHAR2(50),
	username VARCHAR2(100),
	password VARCHAR2(100),
	expire DATE,
	bindRdid VARCHAR2(100),
	sign NUMBER DEFAULT 0
);
CREATE TABLE IF NOT EXISTS log_res (
	logType VARCHAR2(10),
	libcode VARCHAR2(20),
	ipaddr VARCHAR2(50),
	userid VARCHAR2(100),
	data1 VARCHAR2(200),
	data2 VARCHAR2(200),
	data3 VARCHAR2(200),
	data4 VARCHAR2(200),
	regtime DATE DEFAULT SYSDATE
);

-- OPAC 新书目录与封面（WebBookNew）
ALTER TABLE catalog_new ADD COLUMN IF NOT EXISTS createman VARCHAR2(100);
ALTER TABLE catalog_new ADD COLUMN IF NOT EXISTS description VARCHAR2(500);
ALTER TABLE b_s_cover ADD COLUMN IF NOT EXISTS covernail BLOB;

-- 书标打印参数（BookMarks、bookMark）
CREATE TABLE IF NOT EXISTS p_bookmark (
	libcode VARCHAR2(20),
	callsign VARCHAR2(10),
	marksign NUMBER DEFAULT 1,
	markCount NUMBER,
	markrow NUMBER,
	markcol NUMBER,
	markwidth NUMBER,
	markheight NUMBER,
	pwidth NUMBER,
	markspace NUMBER,
	paperspace NUMBER,
	topheight NUMBER
);
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS bookprint VARCHAR2(4000);
ALTER TABLE p_libpara ADD COLUMN IF NOT EXISTS bookprint VARCHAR2(4000);
ALTER TABLE p_libpara ADD COLUMN IF NOT EXISTS zhongjinBookmark_print VARCHAR2(4000);

-- 读者分类 1-5 的取值表（WebReader 网上办证页、readerSta、SerLoanService）
CREATE TABLE IF NOT EXISTS rdsort1 (rdsort1 VARCHAR2(100) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS rdsort2 (rdsort2 VARCHAR2(100) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS rdsort3 (rdsort3 VARCHAR2(100) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS rdsort4 (rdsort4 VARCHAR2(100) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS rdsort5 (rdsort5 VARCHAR2(100) PRIMARY KEY);

-- 读者空间的个人资料页（WebReader listReader）读出办证操作员
ALTER TABLE reader ADD COLUMN IF NOT EXISTS operator VARCHAR2(100);

-- 全文传递（MailManager TFsendMAIL）：申请、结果邮件、传递服务读者账号
CREATE TABLE IF NOT EXISTS rd_request (
	recno NUMBER PRIMARY KEY,
	nrdid VARCHAR2(100),
	notes VARCHAR2(4000),
	reqstate NUMBER DEFAULT 0,
	reqfee NUMBER DEFAULT 0,
	acceptman VARCHAR2(100),
	acceptime DATE
);
CREATE TABLE IF NOT EXISTS rd_result (
	resultno NUMBER PRIMARY KEY,
	nrdid VARCHAR2(100),
	mailsub VARCHAR2(500),
	mailbody VARCHAR2(4000),
	mailpath VARCHAR2(500),
	regman VARCHAR2(100),
	regtime DATE
);
CREATE TABLE IF NOT EXISTS net_reader (
	nrdid VARCHAR2(100) PRIMARY KEY,
	rdstate NUMBER DEFAULT 0,
	rdprefee NUMBER DEFAULT 0
);
