-- Queue schema, master tables: the version and status rows of InformerDbSetup, and the lock
-- rows that the catalog and notification queue code update to run one at a time.
CREATE TABLE israwschemaversion (
    schemaversion NUMBER(10) NOT NULL,
    tableset VARCHAR2(30) NOT NULL,
    infversion VARCHAR2(30),
    status VARCHAR2(20) NOT NULL,
    PRIMARY KEY (schemaversion, tableset)
);

CREATE TABLE lockauxiliary (
    locktype VARCHAR2(30) NOT NULL PRIMARY KEY
);

INSERT INTO lockauxiliary (locktype) VALUES ('catalog');
INSERT INTO lockauxiliary (locktype) VALUES ('notification');
