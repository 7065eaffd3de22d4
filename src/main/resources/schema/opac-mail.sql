-- schema of the opac-mail part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS

-- 发信账号（MailManager、AutoSendMail、WatchWebHandler、readerSta、regRead）：smtpserver 为 host 或 host:port
CREATE TABLE IF NOT EXISTS smtpserver (
	ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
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
	ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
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
