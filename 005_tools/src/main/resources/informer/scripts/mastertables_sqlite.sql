-- Queue schema, master tables: the version and status rows of InformerDbSetup, and the lock
-- rows that the catalog and notification queue code update to run one at a time.
-- SQLite keeps a table name as written, and InformerDbSetup looks for ISRAWSCHEMAVERSION in
-- upper case, so the tables of these scripts are named in upper case.
CREATE TABLE ISRAWSCHEMAVERSION (
    schemaversion INTEGER NOT NULL,
    tableset VARCHAR(30) NOT NULL,
    infversion VARCHAR(30),
    status VARCHAR(20) NOT NULL,
    PRIMARY KEY (schemaversion, tableset)
);

CREATE TABLE LOCKAUXILIARY (
    locktype VARCHAR(30) NOT NULL PRIMARY KEY
);

INSERT INTO LOCKAUXILIARY (locktype) VALUES ('catalog');
INSERT INTO LOCKAUXILIARY (locktype) VALUES ('notification');
