-- State of each running queue processor, one row per host, server and processor.
CREATE TABLE isqueueprocessorstate (
    host VARCHAR2(128) NOT NULL,
    mxname VARCHAR2(128) NOT NULL,
    name VARCHAR2(128) NOT NULL,
    category VARCHAR2(30),
    type VARCHAR2(50),
    state VARCHAR2(30),
    lastupdated TIMESTAMP,
    PRIMARY KEY (host, mxname, name)
);
