-- Oracle functions the code's SQL uses that H2 (MODE=Oracle) lacks; they are in the stand-in
-- oracle.jdbc.pool.OracleH2. Note for the schema files: a column declared NUMBER without
-- precision is turned into NUMBER(38,10) after all files ran (see schema.sql).
CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR 'oracle.jdbc.pool.OracleH2.emptyBlob';
CREATE ALIAS IF NOT EXISTS EMPTY_CLOB FOR 'oracle.jdbc.pool.OracleH2.emptyClob';
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR 'oracle.jdbc.pool.OracleH2.toNumber';
CREATE ALIAS IF NOT EXISTS NLSSORT FOR 'oracle.jdbc.pool.OracleH2.nlssort';
CREATE ALIAS IF NOT EXISTS ORACLE_NUMBERS FOR 'oracle.jdbc.pool.OracleH2.numbers';
CREATE ALIAS IF NOT EXISTS ORACLE_TO_DATE DETERMINISTIC FOR 'oracle.jdbc.pool.OracleH2.toDate';
CREATE ALIAS IF NOT EXISTS ORACLE_TO_TIMESTAMP DETERMINISTIC FOR 'oracle.jdbc.pool.OracleH2.toTimestamp';
