-- schema of the cataloguing part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS

CREATE SEQUENCE IF NOT EXISTS biblios_sq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS middles_sq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS holding_sq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS authorno_seq START WITH 1;
CREATE SEQUENCE IF NOT EXISTS authordup_seq START WITH 1;

-- bibliographic records: MARC text plus the unified fields marcUtil.preparedUniFld writes
CREATE TABLE IF NOT EXISTS biblios (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  bookrecno NUMBER PRIMARY KEY,
  marccontent CLOB, marcformat VARCHAR2(20), booktype NUMBER, booksign NUMBER DEFAULT 0,
  finish NUMBER DEFAULT 1, libcode VARCHAR2(20), orglib VARCHAR2(20),
  createman VARCHAR2(50), createtime DATE DEFAULT SYSDATE,
  catalogman VARCHAR2(50), catalogtime DATE, checkman VARCHAR2(50), checktime DATE,
  address VARCHAR2(200), attachment VARCHAR2(200), author VARCHAR2(500), classno VARCHAR2(100),
  pubdate VARCHAR2(50), isbn VARCHAR2(100), issn VARCHAR2(100), language VARCHAR2(50),
  orderno VARCHAR2(100), orderfor VARCHAR2(100), page VARCHAR2(100), price VARCHAR2(100),
  booksize VARCHAR2(100), title VARCHAR2(1000), type VARCHAR2(100), unionno VARCHAR2(100),
  edition VARCHAR2(200), publisher VARCHAR2(300), notes VARCHAR2(4000), subject VARCHAR2(1000),
  summary VARCHAR2(4000), controlno VARCHAR2(100), frequency VARCHAR2(100), shelfno VARCHAR2(200)
);

-- index tables of biblios and middles (marcUtil.prepareFieldIDX)
CREATE TABLE IF NOT EXISTS bib_autidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), author VARCHAR2(200));
CREATE TABLE IF NOT EXISTS bib_claidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), classno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS bib_ctrlidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), ctrlno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS bib_isbnidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), isbn VARCHAR2(100));
CREATE TABLE IF NOT EXISTS bib_ordidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), orderno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS bib_pubidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), publisher VARCHAR2(200));
CREATE TABLE IF NOT EXISTS bib_subidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), subject VARCHAR2(200));
CREATE TABLE IF NOT EXISTS bib_titidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), title VARCHAR2(300));
CREATE TABLE IF NOT EXISTS bib_uniidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), unionno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS bib_shelfnoidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), shelfno VARCHAR2(200));
CREATE INDEX IF NOT EXISTS bib_titidx_i ON bib_titidx(bookrecno);
CREATE INDEX IF NOT EXISTS bib_isbnidx_i ON bib_isbnidx(bookrecno);

-- middles ("中间库") records and their indexes
CREATE TABLE IF NOT EXISTS middles (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  bookrecno NUMBER PRIMARY KEY,
  marccontent CLOB, marcformat VARCHAR2(20), booktype NUMBER, finish NUMBER DEFAULT 1,
  entryman VARCHAR2(50), entrytime DATE DEFAULT SYSDATE, createman VARCHAR2(50), createtime DATE DEFAULT SYSDATE,
  catalogman VARCHAR2(50), checkman VARCHAR2(50), batchno VARCHAR2(50), recno NUMBER, barcode VARCHAR2(50),
  address VARCHAR2(200), attachment VARCHAR2(200), author VARCHAR2(500), classno VARCHAR2(100),
  pubdate VARCHAR2(50), isbn VARCHAR2(100), issn VARCHAR2(100), language VARCHAR2(50),
  orderno VARCHAR2(100), orderfor VARCHAR2(100), page VARCHAR2(100), price VARCHAR2(100),
  booksize VARCHAR2(100), title VARCHAR2(1000), type VARCHAR2(100), unionno VARCHAR2(100),
  edition VARCHAR2(200), publisher VARCHAR2(300), notes VARCHAR2(4000), subject VARCHAR2(1000),
  summary VARCHAR2(4000), controlno VARCHAR2(100), frequency VARCHAR2(100), shelfno VARCHAR2(200)
);
CREATE TABLE IF NOT EXISTS mid_autidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), author VARCHAR2(200));
CREATE TABLE IF NOT EXISTS mid_claidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), classno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS mid_ctrlidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), ctrlno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS mid_isbnidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), isbn VARCHAR2(100));
CREATE TABLE IF NOT EXISTS mid_ordidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), orderno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS mid_pubidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), publisher VARCHAR2(200));
CREATE TABLE IF NOT EXISTS mid_subidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), subject VARCHAR2(200));
CREATE TABLE IF NOT EXISTS mid_titidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), title VARCHAR2(300));
CREATE TABLE IF NOT EXISTS mid_uniidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), unionno VARCHAR2(100));
CREATE TABLE IF NOT EXISTS mid_shelfnoidx (bookrecno NUMBER, marcformat VARCHAR2(20), booktype NUMBER, fieldtype VARCHAR2(20), shelfno VARCHAR2(200));

-- MARC formats: index specs per MARC name and book type (tag$subfield;...)
CREATE TABLE IF NOT EXISTS p_marc (
  marcname VARCHAR2(20), booktype NUMBER, descripe VARCHAR2(100), language VARCHAR2(50),
  autidx VARCHAR2(500), claidx VARCHAR2(500), ctrlidx VARCHAR2(500), isbnidx VARCHAR2(500),
  ordidx VARCHAR2(500), pubidx VARCHAR2(500), subidx VARCHAR2(500), titidx VARCHAR2(500),
  uniidx VARCHAR2(500), shelfnoidx VARCHAR2(500),
  PRIMARY KEY (marcname, booktype)
);
-- unified fields: which tag/subfield fills each biblios column (marcUtil.getUFLD)
CREATE TABLE IF NOT EXISTS p_m_unifield (
  marcname VARCHAR2(20), booktype NUMBER,
  address VARCHAR2(10), attachment VARCHAR2(10), author VARCHAR2(10), classno VARCHAR2(10),
  pubdate VARCHAR2(10), isbn VARCHAR2(10), issn VARCHAR2(10), language VARCHAR2(10),
  orderno VARCHAR2(10), orderfor VARCHAR2(10), page VARCHAR2(10), price VARCHAR2(10), sprice VARCHAR2(10),
  booksize VARCHAR2(10), title VARCHAR2(10), type VARCHAR2(10), unionno VARCHAR2(10),
  edition VARCHAR2(10), publisher VARCHAR2(10), notes VARCHAR2(10), subject VARCHAR2(10),
  summary VARCHAR2(10), controlno VARCHAR2(10), frequency VARCHAR2(10), shelfno VARCHAR2(10),
  PRIMARY KEY (marcname, booktype)
);
MERGE INTO p_marc KEY(marcname, booktype) VALUES ('CNMARC', 1, '中文图书', 'chi',
  '200$f;200$g;701$a;702$a;711$a;712$a', '690$a', '001', '010$a', '091$a', '210$c', '606$a',
  '200$a;225$a;517$a', '091$a', '905$d');
MERGE INTO p_marc KEY(marcname, booktype) VALUES ('USMARC', 1, '西文图书', 'eng',
  '100$a;700$a;110$a', '050$a', '001', '020$a', '037$a', '260$b', '650$a',
  '245$a;246$a;490$a', '028$a', '090$b');
MERGE INTO p_m_unifield KEY(marcname, booktype) VALUES ('CNMARC', 1,
  '210 a', '215 e', '200 f', '690 a', '210 d', '010 a', '011 a', '101 a',
  '091 a', '', '215 a', '010 d', '011 d', '215 d', '200 a', '', '091 a',
  '205 a', '210 c', '300 a', '606 a', '330 a', '001', '', '905 d');
MERGE INTO p_m_unifield KEY(marcname, booktype) VALUES ('USMARC', 1,
  '260 a', '300 e', '100 a', '050 a', '260 c', '020 a', '022 a', '041 a',
  '037 a', '', '300 a', '020 c', '022 c', '300 c', '245 a', '', '028 a',
  '250 a', '260 b', '500 a', '650 a', '520 a', '001', '', '090 b');

-- copies
CREATE TABLE IF NOT EXISTS holding (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  recno NUMBER PRIMARY KEY, bookrecno NUMBER, checkrecno NUMBER, state NUMBER DEFAULT 0,
  barcode VARCHAR2(50), callno VARCHAR2(100), shelfno VARCHAR2(100), packageno VARCHAR2(100),
  orglib VARCHAR2(20), orglocal VARCHAR2(50), curlib VARCHAR2(20), curlocal VARCHAR2(50),
  regdate DATE, indate DATE, singleprice NUMBER(12,2), totalprice NUMBER(12,2),
  cirtype VARCHAR2(20), booksource VARCHAR2(50), mediatype VARCHAR2(50), bindinfo VARCHAR2(50),
  regno VARCHAR2(50), volnum NUMBER, volinfo VARCHAR2(200), vendorno VARCHAR2(50), budgetno VARCHAR2(50),
  memoinfo VARCHAR2(500), bindrecno NUMBER, ordyear VARCHAR2(10), batchno VARCHAR2(50), copies NUMBER,
  countsign NUMBER DEFAULT 0, isattachmentlost NUMBER DEFAULT 0, datatypeid VARCHAR2(20),
  totalloannum NUMBER DEFAULT 0, totalrenewnum NUMBER DEFAULT 0, totallibnum NUMBER DEFAULT 0,
  loginid VARCHAR2(50)
);
CREATE INDEX IF NOT EXISTS holding_bar_i ON holding(barcode);
CREATE INDEX IF NOT EXISTS holding_bib_i ON holding(bookrecno);

-- class-number kind counters (种次号)
CREATE TABLE IF NOT EXISTS kindno (
  libcode VARCHAR2(20), marcformat VARCHAR2(20), booktype NUMBER, classno VARCHAR2(100), kindnum NUMBER
);

-- author numbers (著者号) and their duplicate numbers (复分号)
CREATE TABLE IF NOT EXISTS authorno (
  id NUMBER PRIMARY KEY, hanzi VARCHAR2(100), pinyin VARCHAR2(100), authorno VARCHAR2(50),
  dupno VARCHAR2(50), freq NUMBER, type NUMBER DEFAULT 0, authorno1 VARCHAR2(50)
);
CREATE TABLE IF NOT EXISTS authordup (
  id NUMBER PRIMARY KEY, dupno VARCHAR2(50), single VARCHAR2(20), pinyin VARCHAR2(100), "OFFSET" VARCHAR2(50)
);

-- subject headings
CREATE TABLE IF NOT EXISTS subject (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  classno VARCHAR2(100), subject VARCHAR2(500)
);

-- new-book bulletins and their titles; title-page/cover images
CREATE TABLE IF NOT EXISTS catalog_new (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  cataname VARCHAR2(200), libcode VARCHAR2(20), createdate DATE DEFAULT SYSDATE, memo VARCHAR2(500)
);
CREATE TABLE IF NOT EXISTS book_new (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  bookrecno NUMBER, booktype NUMBER, cataname VARCHAR2(200), libcode VARCHAR2(20),
  address VARCHAR2(200), attachment VARCHAR2(200), author VARCHAR2(500), classno VARCHAR2(100),
  controlno VARCHAR2(100), pubdate VARCHAR2(50), isbn VARCHAR2(100), issn VARCHAR2(100),
  language VARCHAR2(50), orderno VARCHAR2(100), orderfor VARCHAR2(100), page VARCHAR2(100),
  price VARCHAR2(100), publisher VARCHAR2(300), booksize VARCHAR2(100), title VARCHAR2(1000),
  type VARCHAR2(100), unionno VARCHAR2(100), edition VARCHAR2(200), subject VARCHAR2(1000), callno VARCHAR2(100)
);
CREATE TABLE IF NOT EXISTS b_s_cover (
  ROWID VARCHAR(36) INVISIBLE DEFAULT RANDOM_UUID(),
  bookrecno NUMBER, cover BLOB, regdate DATE DEFAULT SYSDATE, is_quintessential NUMBER DEFAULT 0
);

-- records replaced during batch copy-cataloguing
CREATE TABLE IF NOT EXISTS bookrecnosign (
  libcode VARCHAR2(20), oldbookrecno NUMBER, newbookrecno NUMBER, oldtype VARCHAR2(20), oldmarcfield VARCHAR2(200)
);

-- duplicate-check settings of imports
CREATE TABLE IF NOT EXISTS p_research (marcname VARCHAR2(20), booktype NUMBER, researchsign VARCHAR2(500));
CREATE TABLE IF NOT EXISTS p_order_research (marcname VARCHAR2(20), booktype NUMBER, researchsign VARCHAR2(500));
