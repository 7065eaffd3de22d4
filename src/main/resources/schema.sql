-- Run at each opening of the database (INIT of the Url in Connection.properties), in this order.
RUNSCRIPT FROM 'classpath:schema/oracle.sql';
RUNSCRIPT FROM 'classpath:schema/core.sql';
RUNSCRIPT FROM 'classpath:schema/circulation.sql';
RUNSCRIPT FROM 'classpath:schema/cataloguing.sql';
RUNSCRIPT FROM 'classpath:schema/acquisitions.sql';
RUNSCRIPT FROM 'classpath:schema/readers-system.sql';
RUNSCRIPT FROM 'classpath:schema/opac-mail.sql';
RUNSCRIPT FROM 'classpath:schema/search.sql';
RUNSCRIPT FROM 'classpath:schema/cluster-outside.sql';
-- Oracle's NUMBER: columns declared NUMBER without precision (H2 makes them DECFLOAT, which
-- prints 100 as 1E+2) become NUMBER(38,10), which prints as Oracle does.
CALL ORACLE_NUMBERS();
