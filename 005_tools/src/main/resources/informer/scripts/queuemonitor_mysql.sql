-- State of each running queue processor, one row per host, server and processor.
CREATE TABLE isqueueprocessorstate (
    host VARCHAR(128) NOT NULL,
    mxname VARCHAR(128) NOT NULL,
    name VARCHAR(128) NOT NULL,
    category VARCHAR(30),
    type VARCHAR(50),
    state VARCHAR(30),
    lastupdated DATETIME(3),
    PRIMARY KEY (host, mxname, name)
) ENGINE=InnoDB;
