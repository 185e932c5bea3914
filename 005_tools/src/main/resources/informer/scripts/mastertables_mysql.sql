-- Queue schema, master tables: the version and status rows of InformerDbSetup, and the lock
-- rows that the catalog and notification queue code update to run one at a time.
CREATE TABLE israwschemaversion (
    schemaversion INT NOT NULL,
    tableset VARCHAR(30) NOT NULL,
    infversion VARCHAR(30),
    status VARCHAR(20) NOT NULL,
    PRIMARY KEY (schemaversion, tableset)
) ENGINE=InnoDB;

CREATE TABLE lockauxiliary (
    locktype VARCHAR(30) NOT NULL PRIMARY KEY
) ENGINE=InnoDB;

INSERT INTO lockauxiliary (locktype) VALUES ('catalog');
INSERT INTO lockauxiliary (locktype) VALUES ('notification');
