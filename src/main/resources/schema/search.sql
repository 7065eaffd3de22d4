-- schema of the search part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS

-- records found at a Z39.50 target (Z3950Result)
CREATE TABLE IF NOT EXISTS z39_result (bookrecno NUMBER, name VARCHAR2(100));

-- MARC worksheet fields (superServ getMarcConfig, getUserInfo)
CREATE TABLE IF NOT EXISTS p_m_field (
  marcname VARCHAR2(20), booktype NUMBER, identify VARCHAR2(10), fieldname VARCHAR2(100),
  fixlen VARCHAR2(10), need VARCHAR2(10), len VARCHAR2(10), remore VARCHAR2(200)
);

-- the cataloguer's context (superServ getUserInfo, CalSession; the tables are other parts')
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS callnosign VARCHAR2(10);
-- the author number settings AuthorNo / FoursquareAuthorNo read (superServ getAuthorMsg)
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS getauthororder VARCHAR2(10);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS usecateauthorfield VARCHAR2(10);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS callno_marc_field VARCHAR2(20);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS isneedzero VARCHAR2(10);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS rulecallno VARCHAR2(100);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS titlefield VARCHAR2(20);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS istitleup VARCHAR2(10);
ALTER TABLE work_para ADD COLUMN IF NOT EXISTS titlength VARCHAR2(10);
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS z3950_datacenter VARCHAR2(200);
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS predisthold VARCHAR2(2000);
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS predistlocal VARCHAR2(2000);
ALTER TABLE p_operator ADD COLUMN IF NOT EXISTS ismorewindows VARCHAR2(10);

-- the record state superServ getBookrecnoMsg reads
ALTER TABLE biblios ADD COLUMN IF NOT EXISTS bibstate NUMBER;
