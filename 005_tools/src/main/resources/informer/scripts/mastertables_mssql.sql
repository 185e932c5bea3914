-- Queue schema, master tables: the version and status rows of InformerDbSetup, and the lock
-- rows that the catalog and notification queue code update to run one at a time.
CREATE TABLE israwschemaversion (
    schemaversion INT NOT NULL,
    tableset NVARCHAR(30) NOT NULL,
    infversion NVARCHAR(30),
    status NVARCHAR(20) NOT NULL,
    PRIMARY KEY (schemaversion, tableset)
);

CREATE TABLE lockauxiliary (
    locktype NVARCHAR(30) NOT NULL PRIMARY KEY
);

INSERT INTO lockauxiliary (locktype) VALUES ('catalog');
INSERT INTO lockauxiliary (locktype) VALUES ('notification');
